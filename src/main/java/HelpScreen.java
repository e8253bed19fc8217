/*
 * Shows a scrollable help screen: a centred list of topics, or, once a topic is opened, that
 * topic's text wrapped to the screen width and drawn one window of lines at a time. keyPressed
 * switches between the two modes through openedTopic, which is -1 for the list and otherwise the
 * open topic's index, and through scrollOffset, then calls repaint. paintMenu draws whichever mode
 * is active; while it draws the text it sets moreBelow, which the next DOWN press reads to decide
 * whether scrolling may go on. All images come from the GameAssets theme except the scroll arrow,
 * which loadImages loads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen extends BaseCanvas {
	// Help texts.
	// ===========================================================================================
	private static final String[] helpTexts = new String[] {
		"Arctic Frenzy is the ultimate Winter showdown. Find out where the other team is hiding and snowball them before they do the same to you.\n\n"
		+ "Before play begins, each player arranges their team on the battle map, which takes the form of a grid. Each team member occupies a number of "
		+ "squares on the grid, the number of squares it takes up is determined by the type of the team member. The team member cannot overlap.\n\n"
		+ "After each player has positioned their team the game proceeds in a number of rounds. In each round each player has a turn, during a turn the player "
		+ "targets a square on the battle map to attack. If a team member occupies that square then it takes a hit and the player is given another go, once all "
		+ "the squares of a team member have been hit then it is beaten. If a player misses a team member on his turn then it is the other player's turn.\n\n"
		+ "Once all of one player's team has been beaten the game ends and the other player wins.\n\n"
		+ "New Game:\n"
		+ "Single Player - Pit your wits against a virtual opponent\n\n"
		+ "Multiplayer - Go head to head via Bluetooth\n\n"
		+ "Classic Game - The original style of play\n\n"
		+ "Salvo game - One shot per team for intense action!",
			
		"Manual Deployment -\n"
		+ "In this game mode you deploy your team manually before you start. Team members are deployed one at a time, from the largest to the smallest. You will be "
		+ "shown the team member you are about to deploy with some background information. Select the deploy button to position it. Once you have selected deploy "
		+ "you are taken to the battle area, use the joystick or keys 2, 4, 6 and 8 to move the team member around, when you are happy with its positioning hit "
		+ "OK to deploy it. If the team member is red then you cannot deploy it in that position, if it is green then it is ok to deploy it there. The Swimmers have "
		+ "to be deployed on water and the rest of the team has to be deployed on land. The units cannot overlap.\n\n"
			
		+ "Auto Deployment -\n"
		+ "If you want to jump straight into the game without having to deploy the team yourself select 'Auto Deployment'. The computer will deploy the team "
		+ "randomly on the battle map for you and you will be able to begin playing immediately.",
			
		"When it is your go, use the joystick or keys 2, 4, 6 and 8 to move the red crosshair to the square you want to attack and press the joystick or the 5 key to fire.\n\n"
			
		+ "If you have hit a team member then the area will be highlighted in red and you will be awarded another shot.\n\n"
			
		+ "If you miss then it will be your opponent's turn, during an opponents turn you will see your team and their red crosshair as they take their shot.\n\n"
			
		+ "When it is your turn the number of team members you have destroyed or shots fired is visible at the top of the screen.\n\n"
			
		+ "Select 'Info' at any time to view more detailed statistics on your team or your opponent's.",
			
		"Arctic Frenzy also allows you to play against other human players via Bluetooth. This is only supported by the following handsets:\n\n"
		+ "Sony Ericsson k750, d750, w800, k600, v600, w550, w900, k800, k610\n"
		+ "Nokia 3230, 3250, 6260, 6620, 6630, 6670, 6680, 6681, 6682, 7610, n70\n\n"
			
		+ "Start a Game\n\n"
		+ "Select this if you want to host a Bluetooth multiplayer game. Once you have selected this option you will be asked to wait for other players to join your game.\n\n"
			
		+ "Connect to a Game\n\n"
		+ "Select this to join a Bluetooth multiplayer game if your opponent has selected 'Start a Game'. You will be shown a list of available Bluetooth handsets in range, you "
		+ "will need to select the name of the phone that is hosting the game.\n\n"
			
		+ "Once the phones are connected you will be asked if you want to deploy your team manually or if you want the computer to deploy them for you. Select 'Manual' deploy them "
		+ "yourself or 'auto deployment' for the computer to do it. The user who has started the game on their phone has the first turn.\n\n"
			
		+ "Troubleshooting\n\n"
		+ "If you are having trouble make sure that your handset's Bluetooth is switched on, and set to discoverable (see your handset instructions for more details on this)\n\n"
			
		+ "If the game encounters problems while you are playing make sure that you are within suitable range of the opponent or try reversing roles i.e. if you were joining "
		+ "your opponent's game, try hosting and have them join yours instead.\n\n",

		"This game is brought to you by Glacierworks.\n\n"
				+ "For more information visit www.glacierworks.example or contact us on support@glacierworks.example",
	};
	// ===========================================================================================

	// Game features.
	// ===========================================================================================
	private BattleShips game = null;
	/**
	 * Supplies the fonts, images, screen height and soft-key drawing used by paintMenu.
	 */
	private GameAssets theme = null;
	// ===========================================================================================

	/**
	 * Create the help screen.
	 * 
	 * @param parent reference to the parent window.
	 */
	public HelpScreen(BattleShips parent, GameAssets theme) {
		this.game = parent;
		this.theme = theme;
	}

	// Images & fonts.
	// ===========================================================================================

	/** Load the required image files. */
	public final void loadImages() {
		try {
			// Loaded from the root of the application's resources; a load failure is only printed.
			arrowImage = Image.createImage("/arrows.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Release the loaded image files. */
	public final void releaseImages() {
		try {
			// Dropping the reference lets the image be collected; System.gc() is only a request.
			arrowImage = null;
			System.gc();
		} catch (Exception e) { }
	}

	// Input & showing hidden.
	// ===========================================================================================
	public final void onShow() {

	}
	
	// Menu features.
	// ===========================================================================================
	public final void paintMenu(Graphics g, int gw, int gh) {
		// Paint background.
			g.setColor(0x67C4FD);
			// The background is filled down to theme.screenHeight.
			g.fillRect(0,0,gw,theme.screenHeight);

		// Paint bottom strip.
			int stripY = theme.screenHeight - theme.bottomBarImage.getHeight();
			// centerImage only sets the layout: the list starts 50 pixels below where that image
			// would sit if centred vertically. For example, a screen height of 320 and an image
			// height of 200 give centerTop 60 and menuY 110.
			int centerTop = (theme.screenHeight-theme.centerImage.getHeight()) / 2;
			int centerLeft = (gw - theme.centerImage.getWidth()) / 2;
			int menuY = centerTop + 50;
			
			g.drawImage(theme.bottomBarImage,0,stripY,Graphics.TOP | Graphics.LEFT);
			g.drawImage(theme.logoImage,(this.getWidth() - theme.logoImage.getWidth()) / 2,5,Graphics.TOP | Graphics.LEFT);

		// Draw help text.
			if ( this.openedTopic >= 0 ) {
				// An open topic starts 10 pixels higher than the list, with its text beginning 5
				// pixels below that, at x 20, in an area 115 pixels tall.
				menuY -= 10;
				drawHelpText(g, 20, menuY + 5, 115);
				
				// The arrow is shown while more text lies below or while the view has been
				// scrolled down.
				if ( moreBelow || scrollOffset > 0 ) {
					g.drawImage(arrowImage,
							(this.getWidth() - arrowImage.getWidth()) / 2,
							theme.screenHeight - arrowImage.getHeight() - 6, Graphics.TOP | Graphics.LEFT);
				}
				
			} else {	
				for(int i=0;i<menuItems.length;i++) {
					String str = menuItems[i];
					if ( selectedIndex == i ) {
						// The selected item is drawn twice, first one pixel right and down and
						// then at its final spot, which gives a shadowed look; it sits 3 to 4
						// pixels above where an unselected item would be drawn.
						theme.highlightFont.draw(g,str,(1 + (this.getWidth() - theme.highlightFont.stringWidth(menuItems[i])) / 2), menuY-3);
						theme.highlightFont.draw(g,str,((this.getWidth() - theme.highlightFont.stringWidth(menuItems[i])) / 2), menuY-4);
					} else {
						theme.normalFont.draw(g,str,((this.getWidth() - theme.normalFont.stringWidth(menuItems[i])) / 2), menuY);
					}
					// Rows advance by the highlight font's line height plus 5, whichever font drew
					// the row.
					menuY += theme.highlightFont.lineHeight + 5;
				}
				theme.drawSoftKey(g, "Select");
			}
			theme.drawSoftKey(g, "Back",this);
	}
		
	private boolean moreBelow = false;
	/**
	 * Draws wrapped lines starting at scrollOffset, each lineHeight - 2 pixels below the one
	 * before, and stops after the first line that pushes the running height past height, setting
	 * moreBelow. For example, with a lineHeight of 14 each step is 12, so at a height of 115 the
	 * tenth line brings h to 120 and ends the pass with moreBelow set.
	 */
	private void drawHelpText(Graphics g, int x, int y, int height) {
		int h = 0;
		moreBelow = false;
		
		for(int i=0;i<wrappedLines.length;i++) {
			if ( i >= scrollOffset ) {
				theme.descriptionFont.draw(g,wrappedLines[i],x,y);
				y += (theme.descriptionFont.lineHeight - 2);
				h += (theme.descriptionFont.lineHeight - 2);
				if ( h > height ) {
					moreBelow = true;
					// Moving i past the end finishes the loop after the line just drawn.
					i = wrappedLines.length;
				}
			}
		}
	}
	
	private Image arrowImage;
	
	
	// Input & showing hidden.
	// ===========================================================================================
	private int menuCount = 5;
	/**
	 * Wraps within 0 to menuCount - 1, which matches the five entries in menuItems and helpTexts.
	 */
	private int selectedIndex = 0;
	/**
	 * -1 shows the topic list; any other value is the index of the topic being read.
	 */
	private int openedTopic = -1;
	
	
	/**
	 * When a key is pressed on the help screen.
	 * 
	 * @param keyCode Code of the key that was pressed.
	 */
	public final void keyPressed(int keyCode) {
		// Pressed left softkey.
			if (
					(keyCode == GameAssets.KEY_SOFT_LEFT)
				) {
					// What are we selecting?
						if ( this.openedTopic == -1 ) {
							// The left soft key opens the highlighted topic only from the list;
							// inside a topic it does nothing but still consumes the key.
							this.openedTopic = this.selectedIndex;
							// The text is wrapped to the screen width less 40 pixels, matching the
							// 20-pixel margin that drawHelpText uses, then split on the newline
							// separator into wrappedLines, and scrolling restarts at the top.
							this.wrappedLines = ( StringUtils.split("\n",this.theme.descriptionFont.wrap(
									this.helpTexts[this.openedTopic],(this.getWidth() - 40 )) ) );
							this.scrollOffset = 0;
							repaint();
						}
					return;
			}
				
			if (
					(keyCode == GameAssets.KEY_SOFT_RIGHT) ||
					(keyCode == -11) 
				) {
				// The right soft key, or key code -11, returns from an open topic to the list, or
				// leaves for the options menu when the list is already showing.
				if ( this.openedTopic >= 0 ) {
					this.openedTopic = -1;
					repaint();
				} else {
					game.showOptionsMenu();
				}
				return;
			}

		// Get code for key press.
			int gameAction = getGameAction(keyCode);

		// Menu navigation.
			if ( this.openedTopic == -1 ) {
					
					// UP and DOWN wrap around: from the first item UP goes to the last, and from
					// the last item DOWN goes back to 0.
					if ( gameAction == UP || (keyCode == KEY_NUM2) ) {
						selectedIndex--;
						if ( selectedIndex < 0 )
							selectedIndex = menuCount - 1;
						repaint();
						return;
					}
					if ( gameAction == DOWN || (keyCode == KEY_NUM8) ) {
						selectedIndex++;
						if ( selectedIndex >= menuCount )
							selectedIndex = 0;
						repaint();
						return;
					}
						
					// FIRE or the 5 key opens the topic in the same way as the left soft key.
					if ( gameAction == FIRE || (keyCode == KEY_NUM5) ) {
						this.openedTopic = this.selectedIndex;
						this.wrappedLines = ( StringUtils.split("\n",this.theme.descriptionFont.wrap(
								this.helpTexts[this.openedTopic],(this.getWidth() - 40 )) ) );
						this.scrollOffset = 0;
							
						repaint();
						return;
					}
			} else {

				// Scrolling moves one wrapped line per press. UP stops at 0, and DOWN advances
				// only while the last paint reported moreBelow.
				if ( gameAction == UP || (keyCode == KEY_NUM2) ) {
					if( this.scrollOffset > 0 ) {
						this.scrollOffset--;
					}
					repaint();
					return;
				}
				
				if ( gameAction == DOWN || (keyCode == KEY_NUM8) ) {
					
					if( this.moreBelow ) {
						this.scrollOffset++;
					}
					
					repaint();
					return;
				}
				
			}
	}
	/**
	 * Index of the first wrapped line drawn; it is reset to 0 whenever a topic is opened.
	 */
	private int scrollOffset = 0;
	
	// Menu entries.
	// ===========================================================================================
	public static final String[] menuItems = new String[] {
		"Overview",
		"New Game",
		"In-Game Controls",
		"Bluetooth Multiplayer",
		"About",
	};
	/**
	 * Null until a topic is opened, and read only while openedTopic is not -1.
	 */
	private String[] wrappedLines;
}
