/*
 * Keeps a grid of brick ids and a map from each id to its Sprite, generates rows of random bricks
 * and resolves matches on them. fillBoard clears the grid and builds the starting rows, and each
 * addRow moves every brick one row further and gives free ids to a new row at row 0. tryRemove
 * flood-fills a cluster through markConnected, and a cluster of four or more sets off its special
 * bricks through processRemoved. topType and countMatches pick the run at the end of a column into
 * heldBricks, and dropColumns uses pendingDrops to close the gaps. Grid cells are not cleared
 * when a brick moves, so a cell's id counts only when that brick's row and col point back to it.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class BrickBoard
{
	/**
	 * Maps an Integer id, the value stored in grid cells, to its Sprite.
	 */
	public Hashtable brickMap = new Hashtable();
	public Sprite freshBricks [] = null;
	public Sprite bricks [] = null;
	public Vector heldBricks = new Vector() ;//bricks held by the cursor
	public Vector connectedBricks = new Vector() ;
	public Vector specialBricks = new Vector() ;
	public Vector landedBricks = new Vector() ;
	private int connectedCount = 0;
	/**
	 * Indexed [row][col] and holding a brickMap id, or -1 after clearGrid.
	 */
	public int grid[][];
	//how many bricks each col has 
	public byte columnHeights[];
	public byte level = 0;
	
	public static Random random = new Random(	System.currentTimeMillis());			
	
	/**
	 * One row per level, each a rising list of percent thresholds whose index is the brick type. A
	 * repeated value makes a type unreachable: at level 0, type 5 would need a chance that is both
	 * above 92 and at most 92.
	 */
	private static byte normalProbabilities [][] =
	{
		{18,36,54,72,92,92,93,94,95,96,97,97,99,100,100,100,100,100},
		{15,30,45,60,75,90,91,92,93,94,95,96,98,99,100,100,100,100},
		{15,30,45,60,75,90,91,92,93,94,95,96,97,98,99,99,100,100},
		{13,26,39,52,65,78,81,84,87,90,93,96,97,98,99,99,100,100},
		{13,26,39,52,65,73,76,79,82,85,88,92,93,94,95,95,100,100}
	};
	
	//probabilities used when the mode is 0
	private static byte hardProbabilities [][] =
	{
		{18,37,56,74,96,96,97,98,99,100,100,100,100,100,100,100,100,100},
		{15,30,45,62,77,94,95,96,97,98,99,100,100,100,100,100,100,100},
		{15,30,45,60,76,93,94,95,96,97,98,99,100,100,100,100,100,100},
		{14,28,42,56,70,86,88,90,92,94,96,98,99,100,100,100,100,100},
		{13,26,39,52,65,82,85,87,89,91,93,95,97,99,100,100,100,100},
		{12,24,36,48,60,73,77,80,83,86,89,92,95,97,98,98,100,100},
		{12,24,36,48,60,72,75,78,81,84,87,90,92,94,95,95,100,100}
	};
	
	/**
	 * Indexed by brick type from randomBrickType, so it has one entry per table column plus one.
	 */
	private static final byte brickTypeCodes[] = {14,18,9,17,15,10,21,29,19,24,23,20,26,27,25,11,13,12,16};
	
	private int columns;
	private int rows;
	private int extraRows;
	/**
	 * Per column, the count that dropColumns subtracts from columnHeights. It stays null until
	 * fillBoard runs clearGrid.
	 */
	public byte pendingDrops[];
	BrickBoard(int columns, int rows, int extraRows, byte level)
	{
		this.columns = columns;this.rows = rows;this.extraRows = extraRows;
		// The level is taken from BrickEngine.level, capped to the last row of whichever table the
		// mode uses.
		clampLevel();
		grid=new int[this.rows][this.columns];
		freshBricks=new Sprite[this.columns];
		bricks=new Sprite[this.columns];	
		columnHeights=new byte[this.columns];
	}
	
	public final void clampLevel(){
		if(BrickEngine.mode == 0){
			if(BrickEngine.level<hardProbabilities.length) level = BrickEngine.level;
			else level = (byte)(hardProbabilities.length-1);
		}else{
			if(BrickEngine.level<normalProbabilities.length) level = BrickEngine.level;
			else level = (byte)(normalProbabilities.length-1);
		}
	}
	
	private final void clearGrid()
	{
		for( int row = 0; row < rows; ++row ) 
		{
            for( int column = 0; column < columns; ++column ) grid[row][column] = -1;
		}
		
		pendingDrops =new byte[columns];
		for( int col = 0; col < columns; ++col ) pendingDrops[col]=0;
	}
	
	/**
	 * Shifting left then unsigned right clears the sign bit, so the remainder is never negative
	 * and the result lies in 1..max.
	 */
	private final int randomInt(int max)
	{
		return ((random.nextInt()<<1)>>>1)%max + 1;
	}
	
	public final void fillBoard()
	{	
		clearGrid();
		generateBricks();
		//insert the first row brick 
		bricks = freshBricks;
		//generate new bricks as the next row bricks
       	generateBricks();
       	
       	//add the extra rows
       	for(int i=0; i<extraRows; i++) addRow();
	}
	
	private final void generateBricks()
	{
		int board[] = new int[columns];
		int number = 0, type = 0;		
		// Draws until every column holds a type that canPlace accepts; an invalid draw of -1 is
		// simply retried.
		while( number < columns ) 
		{
			type = randomBrickType();
			if( canPlace(board, number, type) ) 
			{
				board[number] = type;
				++number;
			}
		}
		
		for( int a = 0; a < columns; ++a )
		{
			byte t=(byte)board[a];
       		freshBricks[a] = new Sprite(a, -1, t,t, brickTypeCodes[board[a]]);
       		// Types 6 to 11 get variant t-6, so markConnected and markType treat them as the
       		// matching variant 0 to 5.
       		if(t>5 && t<12)freshBricks[a].variant -= 6;
       	}
    }
        
    //what kind of brick is generated
   	private final int randomBrickType()
   	{        
		// For example, chance 20 at normal level 0 passes 18, stops at 36 and returns type 1.
		int chance = randomInt(100);
		if(BrickEngine.mode == 0){
			for( int rangeIndex = 0; rangeIndex < hardProbabilities[level].length; ++rangeIndex) {
		           if( chance <= hardProbabilities[level][rangeIndex]) return rangeIndex;
			}
		}else{
			for( int rangeIndex = 0; rangeIndex < normalProbabilities[level].length; ++rangeIndex) {
		           if( chance <= normalProbabilities[level][rangeIndex]) return rangeIndex;
			}
		}
		// Reached only if chance exceeds the last threshold; canPlace rejects the -1.
		return -1;
    }

    //test whether the generated brick can be put in the row: no four of a kind in a row
    private final boolean canPlace(int layout[], int column, int brickType)
    {
    	if( column < 0 || column >= columns || brickType < 0 ) { return false; }
    	// Fewer than three bricks to the left cannot form four of a kind.
    	if( column < 3 ) return true;
       
    	if( ( layout[column -1] != brickType ) || 
    		( layout[column -2] != brickType ) || 
    		( layout[column -3] != brickType ) ) { return true; }
    	        
    	return false;
    }
    
    public final void printBoard(int grid[][])
    {
		System.out.print("  ");
		System.out.println();
		
		for(int i=0; i<grid.length; i++){
			for(int j=0; j<columns; j++)
			{
				int k = grid[i][j];
				if(k==-1) k=0;
				System.out.print("  "+k);
			}
			System.out.println();
		}
		
		for(int j=0; j<columns; j++)
			System.out.print("  "+columnHeights[j]);
		System.out.println();
	}
    
    private final void markConnected(int col, int row, int type)
	{
    	// The id in the cell may be stale, and the row/col check below drops such entries.
    	Integer key=new Integer(grid[row][col]);
    	
    	Sprite brick=(Sprite)brickMap.get(key);
		if(brick==null) return;
		
		// marked is the visited mark, so each brick joins the cluster at most once.
		if(brick.row!=row || brick.col!=col || brick.marked ) return;

		if(brick.variant!=type) {
			// A special neighbour of another variant is collected for processRemoved but does not
			// extend the fill.
			if(brick.variant>=12)
			{
				brick.marked=true;specialBricks.addElement(brick);
			}
			return;
		}
		
		brick.marked = true;
		if(brick.kind>5 && brick.kind<12) specialBricks.addElement(brick);
		connectedBricks.addElement(brick);
		connectedCount++;
		
		//move to left
		if (col>0) markConnected(col-1,row, type);
		
		//move to right
		if(col<columns-1) markConnected(col+1,row, type);
		
		//move to up
		if(row>0) markConnected(col,row-1, type);
		
		//move to down
		if(row<rows-1) markConnected(col, row+1, type);
	}
	
	//marks the cluster at (col,row); true if at least four bricks are connected
	public final boolean tryRemove(int col, int row, int type)
	{
		Sprite brick=(Sprite)brickMap.get(new Integer(grid[row][col]));
		
		// a missing brick is a fatal inconsistency
		if (brick==null) 
		{
			// Prints the grid before throwing so that the inconsistent state can be seen.
			printBoard(grid);
			throw new RuntimeException("commonBomb brick==null!!!!!");
		}
		
		// or brick is rolling
		if (brick.marked==true) return false;

		// mark the connected components
		markConnected(col, row, type);
		// fewer than four connected bricks: nothing is removed
		if(connectedCount<4)
		{
			// reset the marked bricks
			for (int i=0;i<connectedBricks.size();i++)
			{
				Sprite b=(Sprite)connectedBricks.elementAt(i);
				b.marked=false;
			}
			for (int i=0;i<specialBricks.size();i++)
			{
				Sprite b=(Sprite)specialBricks.elementAt(i);
				b.marked=false;
			}

			connectedBricks.removeAllElements();
			specialBricks.removeAllElements();
			connectedCount=0;
			return false;
		}
		
		// trigger the special bricks of the cluster
		processRemoved(specialBricks);

		// Bricks in the cluster keep marked set, which marks them as removed.
		connectedBricks.removeAllElements();
		connectedCount=0;
		
		return true;
	}
	
	public final boolean processRemoved(Vector specials)
	{
		int size=specials.size();
		for(int idx=0; idx<size; idx++){
			Sprite brick=(Sprite)specials.elementAt(idx);
			switch(brick.kind){
			case 7:case 8: 
			case 9: case 10: 
			case 11: case 6: 
				// A brick of kind 6 to 11 marks every brick sharing its lowered variant.
				markType(brick.variant);
				break;
			case 12: markRow(brick.row);
					 break;
			case 13: markColumn(brick.col);
					 break;
			case 14: BrickEngine.startFreeze(50);
					 break;
			}
		}
		return true;
	}
	
	public final boolean markType(int type)
	{
		Enumeration e=brickMap.elements();
		while(e.hasMoreElements())
		{
			Sprite spt=(Sprite)e.nextElement();
			// Bricks already hit by countMatches are left alone.
			if(spt.variant!=type | spt.hit) continue;
			
			spt.marked = true;
		}
		return true;
	}
	
	public final boolean markRow(int row)
	{
		for (int i=0;i<columns;i++)
		{
			Sprite brk=(Sprite)brickMap.get(new Integer(grid[row][i]));
			if(brk==null || brk.col!=i || brk.row!=row) continue;
			brk.marked=true;
		}		
		return true;
	}
	
	public final boolean markColumn(int column)
	{
		// Only the occupied rows 0..columnHeights-1 are visited, and a missing or stale brick
		// there is fatal.
		for (int i=0;i<columnHeights[column];i++)
		{
			Integer key=new Integer(grid[i][column]);
			Sprite brk=(Sprite)brickMap.get(key);
			if (brk==null || brk.col!=column || brk.row!=i) 
				throw new RuntimeException("findColumnBricks brick==null!!!!");
			brk.marked=true;
		}
		return true;
	}
	
	public final void dropColumns()
	{
		for (int i=0;i<columns;i++)
		{
			if(pendingDrops[i]==0) continue; 
			int drop=0;
			boolean nop=true;
			// Bricks in the unbroken run from row 0 stay in place; after the first gap each valid
			// brick gets dropRows = row minus the valid bricks before it. For example, with rows 0
			// and 1 filled, row 2 empty and row 3 filled, the brick at row 3 gets dropRows 3-2=1.
			for (int j=0;j<columnHeights[i];j++)
			{
				Sprite brick=(Sprite)brickMap.get(new Integer(grid[j][i]));
				if(nop && brick!=null && brick.col==i && brick.row==j)
				{
					drop++;
					continue;
				}
				else
					nop=false;
				
				if(brick==null || brick.row!=j || brick.col!=i)continue;
				brick.startY=brick.vy;
				brick.motion=3;
				brick.dropRows =(byte)(brick.row-drop);
				drop++;
				
				// j is at least 1 here, since a valid brick at row 0 is always counted in the
				// leading run.
				Sprite brk=(Sprite)brickMap.get(new Integer(grid[j-1][i]));
				if(brk!=null && brk.row==j-1 && brk.col==i) continue;
				// Set only when the cell just before it holds no valid brick.
				brick.matchOnLanding = true;
			}
			columnHeights[i]=(byte)(columnHeights[i]-pendingDrops[i]);
			pendingDrops[i]=0;
		}
	}
	
	public final byte topType(int col)
	{
		if(columnHeights[col]==0) return -1;
		// The brick at index columnHeights-1 is the end of the column that matching works on.
		Sprite top=(Sprite)(brickMap.get(new Integer(grid[columnHeights[col]-1][col])));
		
		// A brick already marked, or of variant 16, is never offered as a match.
		if(top.marked) return (byte)-1;	
		if(top.variant == 16) return (byte)-1;
		return top.variant;
	}
	
	public final int countMatches(byte topType,int column,int space)
	{
		if(topType==-1) return 0;
		Sprite top=null;
		int count=0;
		byte height = columnHeights[column];
		// Counts equal variants back from the end, returning 0 without marking anything once the
		// run exceeds space.
		for(int h = height-1; h >= 0; --h)
		{
			Integer key = new Integer(grid[h][column]);
			if((top=(Sprite)brickMap.get(key)).variant==topType && top!=null) count++;
			else break;
			
			if(count>space) {
				return 0;
			}
		}
		
		// With height 5 and a run of 3, max is 1, so rows 4, 3 and 2 are marked hit and queued.
		int max = height-1-count;
		for(int h = height-1; h > max; --h) {
			Integer key = new Integer(grid[h][column]);
			top = (Sprite)(brickMap.get(key));
			top.motion=2;
			top.direction=0;
			top.hit = true;
			top.startY=top.vy;
			heldBricks.addElement(top);
		}
		
		return count;
	}
	
	//set the held bricks falling
	public final void markFalling()
	{
		int size = heldBricks.size();
		for(int i=0; i<size; i++) {
			Sprite spt=(Sprite)heldBricks.elementAt(i);
			spt.motion=2;
			// Same motion as in countMatches but direction 2, moving the queued bricks on from
			// direction 0.
			spt.direction=2;
			spt.startY=spt.vy;
		}
	}

    //roll a row
	public final boolean addRow()
	{
		shiftBricks();
		
		// Every column gains one brick from the new row at row 0.
		for(int i = 0; i < columns; ++i ) { columnHeights[i] += 1; }		
		bricks=freshBricks;
		generateBricks();
		
		System.gc();
     
		return true;
	}

    //shift each brick 
    private final void shiftBricks()
    {		
	Enumeration e = brickMap.keys();
		    
	while(e.hasMoreElements())
	{
		Integer key = (Integer)e.nextElement();
		Sprite spt = (Sprite)brickMap.get(key);
		// Hit bricks keep their row, so their grid cells are not rewritten.
		if(spt.hit) continue;
		++spt.row;	
		spt.vy+=10;
		grid[spt.row][spt.col] = key.intValue();
	}      		
     
	int wi = 0;
	// Scans ids in order and gives the first free ones to the new row, one per column. For
	// example, the brick in column 2 gets vx 47+2*15 = 77 and vy 20.
	for(int i = 0; i < rows*columns; ++i) {
		Integer key = new Integer(i);
		if(brickMap.get(key)!=null) continue;
		if(wi<columns){
			bricks[wi].id = (short)i;
			bricks[wi].row = 0;
			bricks[wi].vx = (short)(47 + bricks[wi].col* 15);
			bricks[wi].vy = (short)(20 + bricks[wi].row * 10);

			brickMap.put(key,bricks[wi]);
			grid[0][wi] = i;
			wi++;
		}
	}
	}
}
