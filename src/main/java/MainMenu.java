/*
 * Runs a multi-level menu on a canvas. menuState picks the current row of menuItems and
 * menuDescriptions, and selectedIndex keeps a separate cursor for each row. keyPressed moves the
 * cursor with wraparound, steps back to a parent state, or calls selectItem. selectItem either
 * moves menuState to a sub-menu or passes the cursor and state to game.handleCommand. paintMenu
 * draws whichever state is current after each repaint. getGameTypeIndex and getScenarioIndex let
 * the game read the choices remembered in rows 2 and 7 after the menus are left.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenu extends BaseCanvas
{
    private BattleShips game=null;
    private GameAssets assets=null;

    public boolean resumeAvailable=false;
    public boolean multiplayerAvailable=true;
    /**
     * Indexes menuItems, menuDescriptions and selectedIndex together. The shown transitions use 0
     * main, 1 single/multiplayer, 2 single-player mode, 3 single-player setup, 4 multiplayer mode,
     * 5 multiplayer connection, 7 scenarios and 8 scenario setup.
     */
    private int menuState=0;
    /**
     * One cursor per menu row, so going back to a menu shows the item last chosen there. The
     * length must equal the number of rows in menuItems.
     */
    private int[] selectedIndex=new int[9];
    /**
     * Row positions are fixed by the menuState numbers used in selectItem and keyPressed. Item 2
     * of row 0 has "On" or "Off" appended when painted.
     */
    public String[][] menuItems={
    		{"New Game","Resume Game","Sound: ","Help","Exit"},
    		{"Single Player","Multiplayer" },
    		//Single Player	
    		{"Classic Game","Salvo Game"},
    		{"Manual Setup","Auto Setup"},
    		//Multiplayer
    		{"Classic Game","Salvo Game"},
    		{"Start a Game","Connect to Game"},
    		{"Manual Setup","Auto setup"},
    		//Scenario
    		{"Sub Warfare","Chopper Assault","Ambush!!","Land Invasion","Destroyer Stand-Off!"},
    		{"Manual Setup","Auto Setup"}
    
    };
    /**
     * Row i describes row i of menuItems, one entry per item. Row 0 is empty because the main menu
     * paints no description, and row 7 is never painted because paintMenu skips descriptions in
     * state 7.
     */
    public String[][] menuDescriptions={
    		new String[]{},
			{"Pit your wits against a virtual opponent","Use Bluetooth to play a wireless game against a friend"}, 
    		{"One shot per turn with an extra shot if you hit","One shot per Penguin or Elf still remaining!"},    
			{"Deploy your own units and play against a fiendish AI opponent!","Auto-Deploy your units and jump straight into the action!!"},    
			     		
			{"The original style of play - one shot per turn with an extra shot if you hit","One shot per Penguin or Elf still remaining!"},   
			{"Start a new Bluetooth game and wait for your opponent to join","If your opponent has started a game, select this option to join them"},    
			{"Deploy your own units and play against a fiendish AI opponent!","Auto-Deploy your units and jump straight into the action!!"},
			{"bla, ","bla","bla","bla",},    
			{"Deploy your own units and play against a fiendish AI opponent!","Auto-Deploy your units and jump straight into the action!!"}

    };
    
    public MainMenu(BattleShips game,GameAssets assets)
    {
        this.game=game;
        this.assets = assets;
        for(int x=0;x<selectedIndex.length;x++)
            selectedIndex[x]=0;
    }
    /**
     * Keeps the main-menu cursor off Resume once it is disabled, so Select cannot fire an
     * unavailable command.
     */
    public final void setResumeAvailable(boolean available)
    {
        resumeAvailable=available;
        //If the selected item is Resume and available is false, move back to the first item
        if (!resumeAvailable && selectedIndex[0]==1)
            selectedIndex[0]=0;
    }    
    /**
     * Called when Back is pressed in state 5, returning to the single/multiplayer choice.
     */
    public final void backToModeMenu()
    {
        menuState=1;
        this.repaint();
    }
    public final void showMainMenu()
    {
        menuState=0;
        this.repaint();
    }
    public final void showModeMenu()
    {
        menuState=1;
        this.repaint();
    }
    public final void onHide()
    {
    }
    /**
     * Fills the background, draws the bottom bar and logo, then lays items out top to bottom from
     * centerY. centerImage is not drawn here; it only sets where the items start and how wide
     * descriptions wrap.
     */
    public final void paintMenu(Graphics g,int width,int height)
    {
        int y;
        g.setColor(0x67C4FD);
        int topEnd=assets.screenHeight;
        g.fillRect(0,0,this.getWidth(),assets.screenHeight);
        int bottomStart=topEnd-assets.bottomBarImage.getHeight();
        int logoStart=(topEnd-assets.centerImage.getHeight())/2;
        // Items start 55 pixels below the top at which centerImage would sit if centered
        // vertically in the screen height.
        int centerY=logoStart+55;
        y=centerY;
        //Draw the panel
        g.drawImage(assets.bottomBarImage,0,bottomStart,Graphics.TOP|Graphics.LEFT);
       
        g.drawImage(assets.logoImage,(width-assets.logoImage.getWidth())/2,5,Graphics.TOP|Graphics.LEFT);
        if (menuState==0)
        {
            for(int x=0;x<menuItems[menuState].length;x++)
            {
                if (selectedIndex[menuState]==x)
                {
                    // Item 2 is the sound toggle, so its label is built at paint time from
                    // assets.soundEnabled, e.g. "Sound: On".
                    if (x==2)
                    {
                        if (assets.soundEnabled)
                        {
                        	// The selected item is drawn twice, the first copy one pixel right and
                        	// one pixel lower, giving it an offset shadow. Both copies are raised
                        	// 3 to 4 pixels above unselected rows.
                        	assets.highlightFont.draw(g, menuItems[menuState][x]+"On", 1+(width-assets.highlightFont.stringWidth(menuItems[menuState][x]+"On"))/2,y-3);
                            assets.highlightFont.draw(g, menuItems[menuState][x]+"On", (width-assets.highlightFont.stringWidth(menuItems[menuState][x]+"On"))/2,y-4);
                        }
                        else
                        {
                        	assets.highlightFont.draw(g, menuItems[menuState][x]+"Off", 1+(width-assets.highlightFont.stringWidth(menuItems[menuState][x]+"Off"))/2,y-3);
                            assets.highlightFont.draw(g, menuItems[menuState][x]+"Off", (width-assets.highlightFont.stringWidth(menuItems[menuState][x]+"Off"))/2,y-4);
                        }
                    }
                    else
                    {
                    	assets.highlightFont.draw(g, menuItems[menuState][x], 1+(width-assets.highlightFont.stringWidth(menuItems[menuState][x]))/2,y-3);
                        assets.highlightFont.draw(g, menuItems[menuState][x], (width-assets.highlightFont.stringWidth(menuItems[menuState][x]))/2,y-4);
                    }
                }
                else
                {
                    // Resume is greyed when resumeAvailable is false. It is checked only in the
                    // unselected branch, because the cursor is kept off it in that case.
                    if ((x==1 && !this.resumeAvailable))
                    {
                        assets.disabledFont.draw(g, menuItems[menuState][x], (width-assets.disabledFont.stringWidth(menuItems[menuState][x]))/2,y);
                    }
                    else
                    {
                        if (x==2)
                        {
                            if (assets.soundEnabled)
                                assets.normalFont.draw(g, menuItems[menuState][x]+"On", (width-assets.normalFont.stringWidth(menuItems[menuState][x]+"On"))/2,y);
                            else
                                assets.normalFont.draw(g, menuItems[menuState][x]+"Off", (width-assets.normalFont.stringWidth(menuItems[menuState][x]+"Off"))/2,y);
                        }
                        else
                            assets.normalFont.draw(g, menuItems[menuState][x], (width-assets.normalFont.stringWidth(menuItems[menuState][x]))/2,y);
                    }
                }
                // The main menu spaces rows by lineHeight+1, tighter than the 5-pixel gap used in
                // the other states.
                y+=assets.highlightFont.lineHeight+1;
            }
        }
        else if (menuState==1)
        {
            for(int x=0;x<menuItems[menuState].length;x++)
            {
                if (selectedIndex[menuState]==x)
                {
                	assets.highlightFont.draw(g,menuItems[menuState][x] , 1+(width-assets.highlightFont.stringWidth(menuItems[menuState][x]))/2,y-3);
                    assets.highlightFont.draw(g, menuItems[menuState][x], (width-assets.highlightFont.stringWidth(menuItems[menuState][x]))/2,y-4);
                }
                else
                {
                    // Multiplayer is greyed when unavailable; keyPressed then freezes the cursor
                    // so it stays on Single Player.
                    if ((x==1 && !this.multiplayerAvailable))
                    {
                        assets.disabledFont.draw(g, menuItems[menuState][x], (width-assets.disabledFont.stringWidth(menuItems[menuState][x]))/2,y);
                    }
                    else
                        assets.normalFont.draw(g, menuItems[menuState][x], (width-assets.normalFont.stringWidth(menuItems[menuState][x]))/2,y);
                }
                y+=5+assets.highlightFont.lineHeight;
            }
            //Description
            y+=20;
            // The wrap width is centerImage's width minus 40, and the wrapped text is split on
            // newlines. Each line is centered separately, and lines are spaced 2 pixels closer
            // than the font's lineHeight.
            String[] lines=StringUtils.split("\n",assets.descriptionFont.wrap(menuDescriptions[menuState][selectedIndex[menuState]],assets.centerImage.getWidth()-40));
            for(int x=0;x<lines.length;x++)
            {
            	assets.descriptionFont.draw(g, lines[x], (width-assets.descriptionFont.stringWidth(lines[x]))/2,y);
                y+=assets.descriptionFont.lineHeight-2;
            }
            // Only sub-menus get a Back soft key; the main menu shows Select alone.
            assets.drawSoftKey(g, "Back", this);
        }
        else
        {
            //Menu Item
            for(int x=0;x<menuItems[menuState].length;x++)
            {
                if (selectedIndex[menuState]==x)
                {
                	
                	assets.highlightFont.draw(g,menuItems[menuState][x] , 1+(width-assets.highlightFont.stringWidth(menuItems[menuState][x]))/2,y-3);
                    assets.highlightFont.draw(g, menuItems[menuState][x], (width-assets.highlightFont.stringWidth(menuItems[menuState][x]))/2,y-4);
                }
                else
                    assets.normalFont.draw(g, menuItems[menuState][x], (this.getWidth()-assets.normalFont.stringWidth(menuItems[menuState][x]))/2,y);
                y+=5+assets.highlightFont.lineHeight;
            }
           //Description
            if (menuState!=7)
            {
                y+=20;
                String[] lines=StringUtils.split("\n",assets.descriptionFont.wrap(menuDescriptions[menuState][selectedIndex[menuState]],assets.centerImage.getWidth()-40));
                for(int x=0;x<lines.length;x++)
                {
                	assets.descriptionFont.draw(g, lines[x], (width-assets.descriptionFont.stringWidth(lines[x]))/2,y);
                    y+=assets.descriptionFont.lineHeight-2;
                }
            }
            assets.drawSoftKey(g, "Back", this);
        }
        assets.drawSoftKey(g, "Select");
    } 
    /**
     * Maps a selection to the next step. State 1 goes to 5 for multiplayer (also reloading the
     * scenario) or to 2 otherwise; 2 goes to 3, 7 to 8, and 5 with "Start a Game" goes to 4.
     * States 0, 3, 4 and 8, and 5 with "Connect to Game", call game.handleCommand(cursor, state),
     * e.g. handleCommand(1,5).
     */
    private void selectItem()
    {   
        System.out.println("menuState: "+menuState+"  selectedIndex:"+selectedIndex[menuState]);
        if (menuState==0)
        {
            game.handleCommand(selectedIndex[menuState],menuState);
        }
        else if (menuState==1)
        {
            if(selectedIndex[menuState]==1)//multiplayer
            {
                menuState=5;
                game.reloadScenario();
            }
            else
            {//single player and everything else goes in here...
                menuState=2;
            }
            
        }
        else if (menuState==2)//mode
            menuState=3;
        else if (menuState==7)//scenarios
            menuState=8;
        else if (menuState==3 || menuState==8)//placement
            game.handleCommand(selectedIndex[menuState],menuState);
       
        else if (menuState==4)//multi mode
            game.handleCommand(selectedIndex[menuState],menuState);
        
        else if (menuState==5)//multiplayer connection
        {
            if(selectedIndex[menuState]==0)//start a game
                menuState=4;
            else//connect to a game
            {
                game.handleCommand(selectedIndex[menuState],menuState);
            }
        }           
        // Repaints even when the game handled the command, so a state change made here is shown at
        // once.
        this.repaint();        
        
    }
    /**
     * Checks run in a fixed order: select, back, up, down, fire. The game action is computed only
     * inside the up test, which runs whenever the first two tests fail, so the down and fire tests
     * can reuse action.
     */
    public final void keyPressed(int keyCode)
    {
        int action;
        if (keyCode==GameAssets.KEY_SELECT)
            selectItem();
        else if (keyCode==GameAssets.KEY_BACK || keyCode==-11)
        {
            // Each state steps to its parent; state 0 has no parent, so it stays as it is and is
            // only repainted. State 5 repaints twice, once inside backToModeMenu and once below.
            if (menuState==5)//multiplayer connection
                backToModeMenu();
            else if (menuState==1)//mode
                menuState=0;
            else if (menuState==2)//game type
                menuState=1;
            else if (menuState==3)//setup
                menuState=2;
            else if (menuState==4)//multiplayer game type
                menuState=5;
            else if (menuState==7)//scenarios
                menuState=2;
            else if (menuState==8)//setup
                menuState=7;
            this.repaint();
        }
        else if ((action=this.getGameAction(keyCode))==Canvas.UP || keyCode==Canvas.KEY_NUM2)
        {
            // Example with Resume unavailable: the cursor at 2 moves to 1 and is forced on to 0.
            // From 0 it becomes -1 and wraps to the last item, Exit.
            if (menuState==0)
            {
                selectedIndex[menuState]--;
                if (selectedIndex[menuState]==1 && !this.resumeAvailable)
                    selectedIndex[menuState]=0;
                if (selectedIndex[menuState]<0)
                    selectedIndex[menuState]=menuItems[menuState].length-1;
            }
            else if (menuState==1)
            {
                // If multiplayer is unavailable, up and down do nothing in this state, so the
                // cursor cannot reach the greyed item.
                if (multiplayerAvailable)
                {
                    selectedIndex[menuState]--;
                    if (selectedIndex[menuState]<0)
                        selectedIndex[menuState]=menuItems[menuState].length-1;
                }
            }
            else
            {
                selectedIndex[menuState]--;
                if (selectedIndex[menuState]<0)
                    selectedIndex[menuState]=menuItems[menuState].length-1;
            }   
            this.repaint();
        }
        else if ((action==Canvas.DOWN || keyCode==Canvas.KEY_NUM8))
        {
            if (menuState==0)
            {
                // Example with Resume unavailable: the cursor at 0 moves to 1 and jumps to 2. At
                // Exit (4) it becomes 5 and wraps to 0.
                selectedIndex[menuState]++;                
                if (selectedIndex[menuState]==1 && !this.resumeAvailable)
                    selectedIndex[menuState]=2;
                if (selectedIndex[menuState]>=menuItems[menuState].length)
                    selectedIndex[menuState]=0;
            }
            else if (menuState==1)
            {
                if (multiplayerAvailable)
                {
                    selectedIndex[menuState]++;
                    if (selectedIndex[menuState]>=menuItems[menuState].length)
                        selectedIndex[menuState]=0;
                }
            }
            else
            {
                selectedIndex[menuState]++;
                if (selectedIndex[menuState]>=menuItems[menuState].length)
                    selectedIndex[menuState]=0;
            }
            this.repaint();
        }
        else if ((action==Canvas.FIRE || keyCode==Canvas.KEY_NUM5))
            selectItem();
    }
    
    /**
     * Returns the cursor of row 2, the single-player Classic/Salvo choice. The multiplayer mode
     * choice is held in row 4 and is not read here.
     */
    public final int getGameTypeIndex()
    {
        return selectedIndex[2];
    }
    /**
     * Returns the cursor of row 7, the scenario list, which keeps its last value even after the
     * menu moves on to state 8.
     */
    public final int getScenarioIndex()
    {
        return selectedIndex[7];
    }
    
}
