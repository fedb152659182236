public final class Sprite
{

	public byte kind;
	public byte variant;
	public boolean hit;
	public boolean dead;
	public boolean visible;
	public byte speed;
	public byte lives;
	public boolean falling;
	public boolean moving ;
	public boolean flying ;	
	public byte col ;
	public byte row ;
	public short vx , vy;
	public short width ;
	public short timer ;
	public byte phase ;
	public byte frames ;
	public byte direction = 0 ;
	public byte yOffset = 0 ;
	public short angle ;
	
	/**
	 * c, r, d, x and y set col, row, variant, kind and speed in that order. Every flag starts
	 * false and frames starts at 10.
	 */
	public Sprite( int c, int r, byte d, byte x, byte y)
	{
		col = (byte)c ;
	    row = (byte)r ;
	    width=(short)r;
	    timer = 0 ;
	    phase = 0 ;
	    frames = 10 ;
		variant = d ;
		kind = x ;
	    speed = y ;
	    moving = false ;
	    hit=false;
	    flying = false ;
	    dead = false ;
	    visible = false ;
	    falling = false ;
	}
}
