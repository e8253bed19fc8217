/*
 * Runs the Bluetooth multiplayer lobby screen as a small state machine, where the int in state
 * picks both what paint draws and how keyPressed reacts. Outside code moves it between states with
 * setState and enableDevices, and supplies error text through message. Key handlers move it to
 * SELECT_DEVICE or JOINING, or hand off to the game's multiplayer start or its menu return. Device
 * names and the device count are read from the Bluetooth manager on every paint of the list, and
 * pageOffset and pageSize page that list. update advances the searching animation frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BluetoothMenuScreen extends BaseCanvas 
{
	private BattleShips game = null;
	public BluetoothManager bluetoothManager = null;
	
	private GameAssets resources = null;
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Highlighted setup row, 0 or 1, indexing setupOptions; selectedIndex == 1, the second entry,
	 * is passed to startMultiplayer as true.
	 */
	private int selectedIndex;
	
	/**
	 * Read only by paint in the ERROR_MESSAGE state, and this class never writes it after
	 * construction, so it must be set before that state is shown.
	 */
	public String message = "";

	
	/**
	 * When true, the error states show a Devices soft key and the select key opens the device
	 * list; setState clears it, so each state change needs a new enableDevices call.
	 */
	private boolean devicesEnabled = false;
	
	/**
	 * Holds one of the constants below.
	 */
	public int state;
	public static int WAITING_FOR_PLAYERS = 0;
	public static int SEARCHING = 1;
	public static int SELECT_DEVICE = 2;
	public static int JOINING = 3;
	public static int GUEST_SETUP = 4;
	public static int HOST_SETUP = 5;
	public static int BLUETOOTH_ERROR = 6;
	public static int ERROR_MESSAGE = 7;
	public static int WAITING_FOR_OPPONENT = 8;
	
	/**
	 * Number of device names per page; keys 1 to pageSize pick from the page that starts at device
	 * index pageOffset.
	 */
	private int pageSize;
	private int pageOffset;
	
	/**
	 * Frames are 15 pixels wide; paint clips a 15x15 window and shifts the image left by
	 * searchFrame*15 to show one frame.
	 */
	private Image searchImage;
	private int searchFrame;
	
	/**
	 * Upper-cased name of the device being connected to, set by selectDevice and shown in the
	 * JOINING state.
	 */
	private String joiningDeviceName;
	
	private String[] setupOptions = { "Manual Setup", "Auto Setup" };	
	
	public BluetoothMenuScreen(BattleShips game, GameAssets resources, BluetoothManager bluetoothManager, int width, int height)
	{
		searchImage = null;
		searchFrame = 0;
		pageSize = 4;
		pageOffset = 0;
		selectedIndex = 0;
		state = WAITING_FOR_PLAYERS;
		joiningDeviceName = "";
		
		this.game = game;
		this.resources = resources;
		screenWidth = width;
		screenHeight = height;
				
		this.bluetoothManager = bluetoothManager;
	}
	
	
	//-------------------------------------------------------------------------------------
	public void loadImage()
	{
		try
		{
			// A failed load is swallowed and leaves searchImage null; the SEARCHING state draws
			// this image, so it has to be loaded before that state is shown.
			searchImage = Image.createImage("/searching.png");			
		}
		catch(Exception e)
		{
		}		
	}
	
	public void releaseImage()
	{
		searchImage = null;
		// Drops this screen's reference to the animation image and asks the VM to collect it;
		// loadImage must run again before SEARCHING is drawn.
		System.gc();
	}

	//-------------------------------------------------------------------------------------
	public void setState(int state)
	{
		this.state = state;
		devicesEnabled = false;		
		
		if (this.state == SELECT_DEVICE)
		{
			// Entering the device list always starts on its first page.
			pageOffset = 0;	
		}
		
		repaint();
		// serviceRepaints blocks until the queued repaint has run, so the new state is already on
		// screen when setState returns.
		serviceRepaints();
	}
	
	//-------------------------------------------------------------------------------------
	public void enableDevices()
	{
		devicesEnabled = true;
		repaint();
	}

	//-------------------------------------------------------------------------------------
	public void paint(Graphics graphics, int offsetX, int offsetY) 
	{		
		
		graphics.setColor(0x67C4FD);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		int bottomBarY 	= getHeight() - resources.bottomBarImage.getHeight();
		int panelX 		= (getWidth() - resources.centerImage.getWidth())/2;
		int panelY 		= (getHeight() - resources.centerImage.getHeight())/2;
		// Text in every state starts 55 pixels below the top of where centerImage would sit when
		// centred on screen.
		int y			= panelY + 55;

		graphics.drawImage(resources.bottomBarImage, 0, bottomBarY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(resources.logoImage, (getWidth()-resources.logoImage.getWidth())/2, 5, Graphics.TOP | Graphics.LEFT);
		
		
		
		if (state == WAITING_FOR_PLAYERS)
		{
			String localName = game.bluetoothManager.getLocalName();
			
			if (localName.length() > 0)
			{
				// The local name is shown only when the manager reports a non-empty one.
				drawCenteredText(graphics, "Waiting for players to join your game. Your opponent should look for the handset named:\n\n'" + localName.toUpperCase() + "'\n\nPlease wait...", y);
			}
			else
			{
				drawCenteredText(graphics, "Waiting for players to join your game.\n\nPlease wait...", y);
			}
			
			resources.drawSoftKey(graphics, "Cancel", this);
		}
		else if (state == WAITING_FOR_OPPONENT)
		{			
			drawCenteredText(graphics, "Waiting for your opponent\n\nPlease wait...", y);
			
			resources.drawSoftKey(graphics, "Cancel", this);
		}
		else if (state == SEARCHING)
		{	
			// drawCenteredText returns the y below its last line, so the animation frame sits 20
			// pixels under the text however it wrapped.
			y = drawCenteredText(graphics, "Searching for Bluetooth games\n\nPlease wait...", y);
			
			graphics.setClip((getWidth()-15)/2, y + 20, 15, 15);
			graphics.drawImage(searchImage, (getWidth()-15)/2 - (searchFrame*15), y + 20, Graphics.TOP | Graphics.LEFT );
			// Restores the full-screen clip so the soft key and later drawing are not cut to the
			// 15x15 animation window.
			graphics.setClip(0,0,getWidth(),getHeight());
						 
			resources.drawSoftKey(graphics, "Cancel", this);
		}
		else if (state == BLUETOOTH_ERROR)
		{
			drawCenteredText(graphics, "Bluetooth Error\n\nSorry an error has occurred trying to establish a Bluetooth connection.\n\nPlease check that you have turned on Bluetooth on your handset.", y);
					 
			resources.drawSoftKey(graphics, "Menu", this);
			
			if (devicesEnabled)
			{
				resources.drawSoftKey(graphics, "Devices");
			}
		}
		else if (state == ERROR_MESSAGE)
		{
			drawCenteredText(graphics, message, y);
					 
			resources.drawSoftKey(graphics, "Menu", this);
			
			if (devicesEnabled)
			{
				resources.drawSoftKey(graphics, "Devices");
			}
		}
		else if (state == SELECT_DEVICE)
		{			
			String str = "Press the corresponding keypad number to select the game you wish to join:\n\n";
			
			int itemIndex = 1;
			// Only indices in [pageOffset, pageOffset+pageSize) are listed, numbered from 1 on
			// each page; for example, with 6 devices and pageOffset 4, indices 4 and 5 are shown
			// as "1." and "2.".
			for(int i=0; i < bluetoothManager.getDeviceCount(); i++)
			{
				if ( (i >= pageOffset) && (i < (pageOffset + pageSize)) )				
				{
					str = str + itemIndex + ". " + bluetoothManager.getDeviceName(i).toUpperCase() + "\n";
					
					itemIndex++;
				}
			}
			
			// The More Devices entry appears when there is more than one page or a later page is
			// showing, so key 0 can also wrap back to the first page.
			if (bluetoothManager.getDeviceCount() > pageSize || pageOffset > 0)
			{
				str = str + "\n0. More Devices\n";
			}			
			
			drawCenteredText(graphics, str, y);

			resources.drawSoftKey(graphics, "Cancel", this);
		}
		else if (state == JOINING)
		{
			drawCenteredText(graphics, "Joining Game...\n\nAttempting to connect to '" + joiningDeviceName + "'.\n\nPLEASE WAIT...", y);
			
			resources.drawSoftKey(graphics, "Cancel", this);
		}
		else if (state == HOST_SETUP || state == GUEST_SETUP)
		{						
			for (int i = 0; i < setupOptions.length; i++)
			{
				if (selectedIndex == i)
				{
					// The highlighted option uses highlightFont raised 4 pixels; every row
					// advances by highlightFont's line height plus 5, whichever font drew it.
					resources.highlightFont.draw(graphics, setupOptions[i], (getWidth() - resources.highlightFont.stringWidth(setupOptions[i]))/2, y - 4);	
				}
				else
				{
					resources.normalFont.draw(graphics, setupOptions[i], (getWidth() - resources.normalFont.stringWidth(setupOptions[i]))/2, y);	
				}
				
				y += (resources.highlightFont.lineHeight + 5);
			}
			
			resources.drawSoftKey(graphics, "Cancel", this);
			resources.drawSoftKey(graphics, "Start");
		}		
	}
	
	//-------------------------------------------------------------------------------------
	private int drawCenteredText(Graphics graphics, String text, int y)
	{
		// Wraps to the panel width less 30 pixels, then centres each line on the screen width and
		// steps down by lineHeight-2; the returned y lies under the last line.
		String[] lines = StringUtils.split("\n", 
		resources.descriptionFont.wrap(text, resources.centerImage.getWidth()-30));
		for(int line = 0; line < lines.length; line++)
		{
			int strX = (screenWidth - resources.descriptionFont.stringWidth(lines[line]))/2;
			
			resources.descriptionFont.draw(graphics, lines[line], strX, y);
			
			y += (resources.descriptionFont.lineHeight - 2);
		}
		
		return y;
	}
	
	//-------------------------------------------------------------------------------------
	private void selectDevice(int selectionId)
	{
		// selectionId is relative to the current page. An index past the page or the device count
		// is ignored.
		int deviceIndex = pageOffset + selectionId;
		
		// Example with pageOffset 4 and 6 devices: key 2 gives index 5 and connects, while key 3
		// gives index 6 and is dropped.
		if (selectionId < pageSize && bluetoothManager.getDeviceCount() > deviceIndex)
		{
			joiningDeviceName = bluetoothManager.getDeviceName(deviceIndex).toUpperCase();
			// joiningDeviceName must be set before setState(JOINING), whose synchronous repaint
			// displays it.
			bluetoothManager.connectToDevice(deviceIndex);
			setState(JOINING);
		}
	}
	
	//-------------------------------------------------------------------------------------
	public void keyPressed(int keyCode)
	{
		// The back key and key code -11 both leave the screen, restart music when sound is on and
		// return to the menu; the state checks below still run afterwards for the same key.
		if (keyCode == GameAssets.KEY_BACK || keyCode == -11)
		{
			leaveScreen();
			
			// Return to the main menu
			if (resources.soundEnabled)
			{
				game.playMusic();	
			}
			
			game.returnToMenu();
		}	 
		else if (keyCode == GameAssets.KEY_SELECT)
		{
			// In the error states, select opens the device list only after enableDevices;
			// otherwise it does nothing.
			if (state == BLUETOOTH_ERROR || state == ERROR_MESSAGE)
			{
				if (devicesEnabled)
				{
					setState(SELECT_DEVICE);
				}
			}
			else if (state == GUEST_SETUP)
			{
				// The second argument is true when the second option, "Auto Setup", is
				// highlighted.
				game.startMultiplayer(false, (selectedIndex==1));
			}
			else if (state == HOST_SETUP)
			{
				game.startMultiplayer(true, (selectedIndex==1));
			}
		}
			
		// This check runs after the branch above, not instead of it; the select key, handled
		// there, is not taken as fire here.
		if (state == GUEST_SETUP || state == HOST_SETUP)
		{
			int gameActionCode = getGameAction(keyCode);
			
			// With only two options, up and down (or keys 2 and 8) both just flip the highlight
			// between rows 0 and 1.
			if (gameActionCode == UP || keyCode == KEY_NUM2 || gameActionCode == DOWN || keyCode == KEY_NUM8)
			{				
				if (selectedIndex == 0)
				{
					selectedIndex = 1;
				}
				else
				{
					selectedIndex = 0;
				}
			}
			else if (gameActionCode == FIRE && keyCode != GameAssets.KEY_SELECT)
			{
				if (state == GUEST_SETUP)
				{
					game.startMultiplayer(false, (selectedIndex==1));
				}
				else if (state == HOST_SETUP)
				{
					game.startMultiplayer(true, (selectedIndex==1));
				}
			}																					
			
			repaint();						
		}	
		else if (state == SELECT_DEVICE)
		{												
			// Keys 1..9 map to indices pageOffset+0..8. selectDevice drops any index past the
			// page or at or past the device count.
			switch(keyCode)
			{
				case KEY_NUM1:
					selectDevice(0);
					break;
				
				case KEY_NUM2:
					selectDevice(1);
					break;
								
				case KEY_NUM3:
					selectDevice(2);
					break;
									
				case KEY_NUM4:
					selectDevice(3);
					break;
									
				case KEY_NUM5:
					selectDevice(4);
					break;
									
				case KEY_NUM6:
					selectDevice(5);
					break;
									
				case KEY_NUM7:
					selectDevice(6);
					break;
									
				case KEY_NUM8:
					selectDevice(7);
					break;
									
				case KEY_NUM9:
					selectDevice(8);
					break;
				
				case KEY_NUM0:
					
					// Key 0 advances one page while devices remain beyond the current page, and
					// otherwise wraps to the first; with 6 devices, offset 0 gives 6-0-4=2, so the
					// offset becomes 4, and then 6-4-4=-2 sends it back to 0.
					if (game.bluetoothManager.getDeviceCount() - pageOffset - pageSize <= 0)
					{
						pageOffset = 0;
					}
					else if (game.bluetoothManager.getDeviceCount() - pageOffset - pageSize > 0)
					{
						pageOffset += pageSize;
					}
					
					repaint();
								
					break;				
			}		
		}							
	}
	
	/**
	 * Stops the search animation and tells reloadScenario what the next entry to Multiplayer
	 * must do: drop the connection of a setup in progress, or else start a new manager.
	 */
	private void leaveScreen()
	{
		stop();
		GameAssets.stateFlag = (state == GUEST_SETUP || state == HOST_SETUP) ? GameAssets.STATE_DISCONNECT : GameAssets.STATE_RESET;
	}
	
	public void update()
	{
		// Cycles searchFrame through 0, 1, 2, 3, so paint shows one of four 15-pixel frames of
		// searchImage.
		searchFrame += 1;
		
		if (searchFrame == 4)
		{
			searchFrame = 0;
		}
	}
}
