/*
 * Shows a loading screen: a solid fill over the whole canvas plus, if it loaded, one image placed
 * 20 pixels in from the bottom-right corner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends BaseCanvas 
{
	private Image image = null;
	
	/**
	 * The resources argument is not used.
	 */
	public LoadingScreen(GameAssets resources)
	{
	}
	
	public void loadImage()
	{
		try
		{
			image = Image.createImage("/loading.png");
		}
		catch (Exception e)
		{
		}
	}

	public void update()
	{
		
	}
	
	public void paint(Graphics graphics, int offsetX, int offsetY)
	{
		graphics.setColor(0x69BEFF);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		
		if (image != null)
		{
			graphics.drawImage(image, getWidth()-image.getWidth()-20, getHeight()-image.getHeight()-20, Graphics.TOP | Graphics.LEFT);	
		}
	}	
}
