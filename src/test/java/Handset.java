import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * A handset for the tests: BattleShips run by MicroEmulator in this JVM with no window, as its
 * Headless mode runs it. Further handsets are further MIDlets in the same emulator.
 */
final class Handset {

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static final String DEVICE = "org/microemu/device/default/device.xml";

    private static NoUiDisplayComponent displayComponent;

    final BattleShips midlet;

    private Handset(BattleShips midlet) {
        this.midlet = midlet;
    }

    /** A new emulator, with BattleShips started in it as the current MIDlet. */
    static Handset start() {
        displayComponent = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Handset.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList<>(Arrays.asList("--device", DEVICE, "--rms", "memory",
                "--appclassloader", "system", "BattleShips")),
                new DeviceEntry("Default device", null, DEVICE, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        return new Handset((BattleShips) MIDletBridge.getCurrentMIDlet());
    }

    /** One more handset in the running emulator, on its own emulated Bluetooth stack if bluetooth(). */
    static Handset another() throws Exception {
        BattleShips[] created = new BattleShips[1];
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                if (bluetooth) {
                    BlueCoveImpl.releaseThreadBluetoothStack();
                    EmulatorTestsHelper.useThreadLocalEmulator();
                }
                created[0] = new BattleShips();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        return new Handset(created[0]);
    }

    private static boolean bluetooth = false;

    /**
     * MicroEmulator keeps the MIDlet of a thread, and BlueCove its stack, in thread locals: here
     * every thread inherits them from the thread that starts it, so each handset keeps its own.
     */
    private static void inherit(Class<?> type, Object owner, String field) throws Exception {
        Field local = type.getDeclaredField(field);
        local.setAccessible(true);
        local.set(owner, new InheritableThreadLocal<Object>());
    }

    static {
        try {
            inherit(MIDletBridge.class, null, "threadMIDletContexts");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Runs BlueCove's emulator in this JVM and gives this thread its own stack. */
    static void bluetooth() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        BlueCoveImpl.useThreadLocalBluetoothStack();
        Field field = BlueCoveImpl.class.getDeclaredField("threadStack");
        field.setAccessible(true);
        Object wrapper = field.get(null);
        inherit(wrapper.getClass(), wrapper, "threadLocal");
        EmulatorTestsHelper.useThreadLocalEmulator();
        bluetooth = true;
    }

    static void stopBluetooth() {
        bluetooth = false;
        EmulatorTestsHelper.stopInProcessServer();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases each key on the current screen, waiting until each is handled. */
    void press(int... keys) throws Exception {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int key : keys) {
            access.keyPressed(key);
            access.keyReleased(key);
            // Twice: the repaint that the key asks for is queued behind the first.
            for (int round = 0; round < 2; round++) {
                CountDownLatch done = new CountDownLatch(1);
                Display.getDisplay(midlet).callSerially(done::countDown);
                if (!done.await(5, TimeUnit.SECONDS)) {
                    throw new TimeoutException("key " + key + " not handled");
                }
            }
        }
    }

    /** Waits until the condition holds, or fails after the given seconds. */
    static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until a screen of the given class is shown, and returns it. */
    <T extends Displayable> T waitForScreen(Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(current()), 10);
        return type.cast(current());
    }

    /** Leads on from the intro to the main menu. */
    Handset toMenu() throws Exception {
        waitForScreen(BattleScreen.class);
        press(FIRE);
        waitForScreen(MainMenu.class);
        return this;
    }

    /** The pixels of the current screen, painted anew. */
    int[] pixels() {
        Canvas canvas = (Canvas) current();
        canvas.repaint();
        canvas.serviceRepaints();
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) displayComponent.getDisplayImage()).getImage();
        return screen.getRGB(0, 0, screen.getWidth(), screen.getHeight(), null, 0, screen.getWidth());
    }
}
