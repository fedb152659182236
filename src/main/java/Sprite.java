public final class Sprite
{

	public byte kind;
	public byte variant;
	public boolean hit;
	public boolean arrived;
	public boolean thrown;
	public byte image;
	public byte effectFrame;
	public boolean falling;
	public boolean marked ;
	public boolean matchOnLanding ;	
	public byte col ;
	public byte row ;
	public short vx , vy;
	public short targetY ;
	public short startY ;
	public byte dropRows ;
	public byte frames ;
	public byte direction = 0 ;
	public byte motion = 0 ;
	public short id ;
	
	/**
	 * The arguments set col, row, variant, kind and image in that order. Every flag starts
	 * false and frames starts at 10.
	 */
	public Sprite( int col, int row, byte variant, byte kind, byte image)
	{
		this.col = (byte)col ;
	    this.row = (byte)row ;
	    targetY=(short)row;
	    startY = 0 ;
	    dropRows = 0 ;
	    frames = 10 ;
		this.variant = variant ;
		this.kind = kind ;
	    this.image = image ;
	    marked = false ;
	    hit=false;
	    matchOnLanding = false ;
	    arrived = false ;
	    thrown = false ;
	    falling = false ;
	}
}
