/*
 * Picks the computer's next shot on the player's grid and leaves it in targetX and targetY.
 * chooseTarget first rebuilds three lists from the board's cell states: linked runs of hits, lone
 * hits, and hits that touch another hit. It then takes the first cell that is neither hit nor
 * already in the salvo, checking in this order: a neighbour of a lone hit, the cell past either
 * end of a run, a neighbour of the touching hits, and finally a random board pick. In salvo mode,
 * each pick is also kept in salvoHits so later picks in the same salvo avoid it, and reset empties
 * that list.
 */
import java.util.Random;
import java.util.Vector;

public final class TargetingAi 
{
	private Scenario board = null;
	
	public int targetX = -1;
	public int targetY = -1;
	
	/**
	 * Runs found by findHits, kept longest first by addHit.
	 */
	private Vector linkedHits = new Vector();
	/**
	 * Non-sunk hit cells none of whose four neighbours is a hit with non-negative state.
	 */
	private Vector isolatedHits = new Vector();
	/**
	 * Non-sunk hit cells with such a neighbour that lie inside no linked run.
	 */
	private Vector unknownHits = new Vector();
	/**
	 * Cells already chosen in the current salvo; it grows only in salvo mode and is emptied by
	 * reset.
	 */
	private Vector salvoHits = new Vector();
	
	private Random random = new Random();
	
	/**
	 * A random permutation of 0..3 that sets the order in which the four neighbours of a hit are
	 * probed.
	 */
	private int[] directionOrder = new int[4];

	//-----------------------------------------------------------	
	private int randomIndex(int max)
	{
		if (max == 0)
		{
			System.out.println("Sanity check " + max);
			
			return 0;
		}
		
		// Taking the remainder before abs keeps the result in 0..max-1, even when nextInt returns
		// Integer.MIN_VALUE; max 0 returns 0 instead of dividing by zero.
		return Math.abs(random.nextInt() % max);
	}

	//-----------------------------------------------------------
	public TargetingAi(Scenario board)
	{
		this.board = board;		

		random = new Random();
	}
	
	//-----------------------------------------------------------	
	public void reset()
	{
		targetY = -1;
		targetX = -1;
		random = new Random();
		
		salvoHits.removeAllElements();	
	}
	
	//-----------------------------------------------------------	
	public void chooseTarget()
	{
		System.out.println("\n--- Choosing Target ------------------------");
		findHits();		
		chooseFromHits();
		
		if (board.gamePlayType == Scenario.SALVO_MODE)
		{
			System.out.println("Adding hit " + targetX + "," + targetY);
			// Recording the pick here is what makes inSalvo reject it on the next chooseTarget
			// call of the same salvo.
			salvoHits.addElement(new HitMarker(targetX, targetY));
		}
	}
	
	//-----------------------------------------------------------
	private void chooseFromHits()
	{
		if (isolatedHits.size() > 0)
		{
			for (int h = 0; h < 4; h++)
			{
				directionOrder[h] = -1;
			}
			
			// Shuffles by putting h into a random empty slot and retrying on a filled one; a
			// result of {2,0,3,1} probes x-1, y-1, x+1 and then y+1, because value 2 calls
			// direction 3 and value 3 calls direction 2 below.
			for (int h = 0; h < 4; h++)
			{
				int index = randomIndex(4);
					
				while (directionOrder[index] != -1)
				{
					index = randomIndex(4);
				}
				
				directionOrder[index] = h;
			}
			
			//---------------------------------------------------------
			// Isolated Hits -------------------------------------
			//---------------------------------------------------------
			for (int h = 0; h < isolatedHits.size(); h++)
			{	
				HitMarker m = (HitMarker)isolatedHits.elementAt(h);
								
				System.out.println("Investigating hit " + m.toString());
											
				for(int i=0; i < 4; i++)
				{
					if (directionOrder[i] == 0)
					{
						if (tryDirection(m.startX, m.startY, 0))
						{
							return;
						}
					}
					else if (directionOrder[i] == 1)
					{	
						if (tryDirection(m.startX, m.startY, 1))
						{
							return;
						}
					}
					else if (directionOrder[i] == 2)
					{	
						if (tryDirection(m.startX, m.startY, 3))
						{
							return;
						}
					}
					else if (directionOrder[i] == 3)
					{	
						if (tryDirection(m.startX, m.startY, 2))
						{
							return;
						}
					}	
				}			
			}			
		}
			
		//---------------------------------------------------------		
		// Linked Hits -------------------------------------
		//---------------------------------------------------------
		HitMarker m = null;
		
		for (int i = 0; i < linkedHits.size(); i++)
		{
			m = (HitMarker)linkedHits.elementAt(i);
			
			// A run whose ends share x spans y from startY to endY, since findHits extends it in
			// increasing y, so the cells tried are startY-1 and then endY+1; a run sharing y tries
			// startX-1 and then endX+1. Runs are visited longest first, and the first one with an
			// open end wins.
			if (m.startX == m.endX)
			{
				// Horizontal 
				if (!board.isPlayerCellHit(m.startX, m.startY-1) && !inSalvo(m.startX, m.startY-1))
				{
					System.out.println(" AI2: L-132");
					
					targetX = m.startX;
					targetY = m.startY-1;
					
					return;
				}
				else if (!board.isPlayerCellHit(m.endX, m.endY+1) && !inSalvo(m.endX, m.endY+1))
				{
					targetX = m.endX;
					targetY = m.endY+1;
					
					return;
				}
			}
			else
			{
				// Vertical
				if (!board.isPlayerCellHit(m.startX-1, m.startY) && !inSalvo(m.startX-1, m.startY))
				{
					targetX = m.startX-1;
					targetY = m.startY;
					
					return;
				}
				else if (!board.isPlayerCellHit(m.endX+1, m.endY) && !inSalvo(m.endX+1, m.endY))
				{					
					targetX = m.endX+1;
					targetY = m.endY;
					
					return;
				}
			}
		}
		
		//---------------------------------------------------------
		// Undestroyed Hits -------------------------------------
		//---------------------------------------------------------
				
		if (unknownHits.size() > 0)
		{			
			for (int h = 0; h < 4; h++)
			{
				directionOrder[h] = -1;
			}
			
			for (int h = 0; h < 4; h++)
			{
				int index = randomIndex(4);
					
				while (directionOrder[index] != -1)
				{
					index = randomIndex(4);
				}
				
				directionOrder[index] = h;
			}
			
			// Same shuffled probing as for lone hits, applied to hits that touch another hit but
			// lie in no run.
			for (int h = 0; h < unknownHits.size(); h++)
			{	
				HitMarker m2 = (HitMarker)unknownHits.elementAt(h);			
				
				System.out.println("Investigating unknown hit " + m2.toString());
				
				for(int i=0; i < 4; i++)
				{
					if (directionOrder[i] == 0)
					{
						if (tryDirection(m2.startX, m2.startY, 0))
						{
							return;
						}
					}
					if (directionOrder[i] == 1)
					{	
						if (tryDirection(m2.startX, m2.startY, 1))
						{
							return;
						}
					}
					if (directionOrder[i] == 2)
					{	
						if (tryDirection(m2.startX, m2.startY, 3))
						{
							return;
						}
					}
					if (directionOrder[i] == 3)
					{	
						if (tryDirection(m2.startX, m2.startY, 2))
						{
							return;
						}
					}
				}			
			}
		}
		
		// Reached only when no hit offers an open neighbour.
		targetRandomly();		
	}
	
	//-----------------------------------------------------------
	private boolean isCoveredByHit(int x, int y)
	{
		// True when (x, y) lies inside any linked run, testing the start-to-end range along the
		// axis the run spans.
		HitMarker m = null;
		
		for(int i=0; i < linkedHits.size(); i++)
		{
			m = (HitMarker)linkedHits.elementAt(i);
			
			if (m.startX == m.endX)
			{
				if (m.startX == x)
				{
					if (m.startY <= y && m.endY >= y)
					{
						return true;
					}
				}
			}
			else
			{
				if (m.startY == y)
				{
					if (m.startX <= x && m.endX >= x)
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	//-----------------------------------------------------------	
	// dir: 0 = y-1, 1 = y+1, 3 = x-1, 2 = x+1
	private boolean tryDirection(int x, int y, int dir)
	{
		if (dir == 0)
		{
			y = y - 1;
		}
		else if (dir == 1)
		{
			y = y + 1;
		}
		else if (dir == 3)
		{
			x = x - 1;
		}
		else if (dir == 2)
		{
			x = x + 1;	
		}
			
		System.out.println ("Checking " + x + "," + y);
			
		// The probed cell is accepted only when it has not been hit and is not in this salvo; the
		// target fields change only on success.
		if (!board.isPlayerCellHit(x, y) && !inSalvo(x, y))
		{
			System.out.println ("Got It!!");
			
			targetX = x;
			targetY = y;
				
			return true;
		}		
		
		return false;
	}
	
	//-----------------------------------------------------------
	private void addHit(HitMarker h)
	{
		System.out.println("Found " + h.toString());
	
		boolean added = false;
		HitMarker m = null;
		
		// Entries longer than h are skipped, and h goes before the first entry of equal or shorter
		// length; on equal length a coin flip may put h just after that entry instead, so lengths
		// [4,3,2] plus a 3 give [4,3new,3,2] or [4,3,3new,2]. If every entry is longer, h is
		// appended.
		for (int i = 0; i < linkedHits.size(); i++)
		{
			m = (HitMarker)linkedHits.elementAt(i);			
			
			if (h.length() < m.length())
			{
				continue;
			}
			
			// Break ties at random
			if (h.length() == m.length())
			{
				if (randomIndex(100) < 50)
				{
					linkedHits.insertElementAt(h, i+1);
					added = true;
					break;
				}
			}
			
			linkedHits.insertElementAt(h, i);
			added = true;
			break;
		}
		
		if (!added)
		{
			linkedHits.addElement(h);
		}	
	}
	
	//-----------------------------------------------------------
	private void findHits()
	{
		HitMarker m = null;
		
		// The lists are rebuilt from the board on every call, so only salvoHits carries over
		// between calls.
		linkedHits.removeAllElements();
		unknownHits.removeAllElements();
		isolatedHits.removeAllElements();
				
		System.out.println("Finding horizontally linked hits");
		
		//---------------------------------------------------------
		// Find horizontal linked hits
		//---------------------------------------------------------
		for(int x=0; x < Grid.COLUMNS; x++)
		{
			for(int y=0; y < Grid.ROWS; y++)
			{
				if (board.isPlayerCellHit(x, y))
				{
					// A run grows over consecutive hit cells with non-negative state where
					// isSunkPlayerShipAt is false. Any other cell closes the current marker.
					if (board.getPlayerCellState(x, y) >= 0)
					{
						if (!board.isSunkPlayerShipAt(x, y))
						{					
							if (m == null)
							{
								m = new HitMarker(x, y);
							}
							else
							{							
								m.extendTo(x, y);							
							}											
						}
						else
						{
							if (m != null)
							{
								// Only markers whose endX is not -1 are kept as runs.
								if (m.endX != -1)
								{
									addHit(m);
								}
							}	
							m = null;
						}					
					}
					else
					{
						if (m != null)
						{
							if (m.endX != -1)
							{	
								// When a hit cell with negative state closes the run, the run is
								// kept only if the cell before its start (y-1 here, x-1 in the
								// second pass) is not hit.
								if (!board.isPlayerCellHit(m.startX, m.startY-1))
								{
									addHit(m);
								}
							}
						}
						m = null;
					}
				}
				else
				{
					if (m != null)
					{
						if (m.endX != -1)
						{
							addHit(m);
						}					
					}

					m = null;
				}
			}
			
			if (m != null)
			{
				if (m.endX != -1)
				{
					addHit(m);
				}
			}
			
			m = null;
		}
		
		m = null;
		
		System.out.println("Finding vertically linked hits");
		
		//---------------------------------------------------------
		// Find vertically linked hits
		//---------------------------------------------------------
		for(int y=0; y < Grid.ROWS; y++)
		{
			for(int x=0; x < Grid.COLUMNS; x++)
			{
				if (board.isPlayerCellHit(x, y))
				{					
					if (board.getPlayerCellState(x, y) >= 0)
					{
						if (!board.isSunkPlayerShipAt(x, y))
						{					
							if (m == null)
							{
								m = new HitMarker(x, y);
							}
							else
							{							
								m.extendTo(x, y);							
							}											
						}
						else
						{
							if (m != null)
							{
								if (m.endX != -1)
								{
									addHit(m);
								}
							}	
							m = null;
						}					
					}
					else
					{
						if (m != null)
						{
							if (m.endX != -1)
							{	
								if (!board.isPlayerCellHit(m.startX-1, m.startY))
								{
									addHit(m);
								}
							}
						}
						m = null;
					}
				}
				else
				{
					if (m != null)
					{
						if (m.endX != -1)
						{
							addHit(m);
						}					
					}

					m = null;
				}
			}
			
			if (m != null)
			{
				if (m.endX != -1)
				{
					addHit(m);
				}
			}
			
			m = null;			
		}
		
		m = null;
		
		System.out.println("Finding isolated hits");
		
		//---------------------------------------------------------
		// Find isolated hits
		//---------------------------------------------------------
		for (int x=0; x < Grid.COLUMNS; x++)
		{
			for (int y=0; y < Grid.ROWS; y++)
			{
				if (board.isPlayerCellHit(x, y))
				{
					if (board.getPlayerCellState(x, y) >= 0)
					{
						// Each clause reduces to "that neighbour is hit with non-negative state",
						// because the inner !isPlayerCellHit is false once the outer test has
						// passed; a hit with such a neighbour goes to unknownHits unless it is
						// sunk or covered by a run, and otherwise to isolatedHits unless it is
						// sunk.
						if ( (board.isPlayerCellHit(x-1, y) && (!board.isPlayerCellHit(x-1, y) || (board.getPlayerCellState(x-1, y) >= 0))) ||
							 (board.isPlayerCellHit(x+1, y) && (!board.isPlayerCellHit(x+1, y) || (board.getPlayerCellState(x+1, y) >= 0))) ||
							 (board.isPlayerCellHit(x, y-1) && (!board.isPlayerCellHit(x, y-1) || (board.getPlayerCellState(x, y-1) >= 0))) ||
							 (board.isPlayerCellHit(x, y+1) && (!board.isPlayerCellHit(x, y+1) || (board.getPlayerCellState(x, y+1) >= 0))) )
						{
							if (!board.isSunkPlayerShipAt(x, y) && !isCoveredByHit(x, y))
							{
								HitMarker m2 = new HitMarker(x, y);
								
								System.out.println("Undestroyed: " + m2.toString());
							
								unknownHits.addElement(m2);
							}
						}						
						else
						{
							if (!board.isSunkPlayerShipAt(x, y))
							{
								HitMarker m2 = new HitMarker(x, y);
								
								System.out.println(m2.toString());
							
								isolatedHits.addElement(m2);
							}									
						}
					}
				}
			}
		}		
	}	

	//-----------------------------------------------------------
	private void targetRandomly()
	{
		System.out.println("Targetting Random Location");
		
		int[] loc = new int[2];				
		boolean foundTarget = false;
						
		while (!foundTarget)
		{
			// In normal mode inSalvo always returns false, so the first location from
			// pickEnemyTarget is used.
			board.pickEnemyTarget(loc);
			
			// Accept the location if it is not already part of the current salvo
			if (!inSalvo(loc[0], loc[1]))
			{
				foundTarget = true;
			}
		}		
		
		targetX = loc[0];
		targetY = loc[1];	
		
		System.out.println("New Target:" + targetX + "," + targetY);		
	}	
	
	//-----------------------------------------------------------
	private boolean inSalvo(int x, int y)
	{
		// Only salvo-mode games keep salvoHits, and each entry is compared here by its start cell.
		if (board.gamePlayType == Scenario.NORMAL_MODE)
		{
			return false;
		}
		
		for (int i = 0; i < salvoHits.size(); i++)
		{
			HitMarker m = (HitMarker)salvoHits.elementAt(i);
			
			System.out.println("inSalvo():  " + m.toString());
			
			if (m.startX == x && m.startY == y)
			{
				return true;
			}
		}
		
		return false;
	}	
}
