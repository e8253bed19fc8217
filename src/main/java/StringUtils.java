import java.util.Vector;

public final class StringUtils {

    /**
     * Splits text at every separator, keeping empty pieces, so "a\n\nb" gives "a", "" and "b".
     */
    public static String[] split(String separator, String text) {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            pieces.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        pieces.addElement(text.substring(start));

        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
