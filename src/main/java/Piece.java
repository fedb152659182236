public final class Piece
{
	public byte state;
	public byte frame;
	public byte lastState;
	public byte type;
	public int x;
	public int y;
	public boolean alive;
	public boolean moved;
	public byte phase;
	public byte target;

	/**
	 * The state argument only picks the starting frame: 0 gives frame 6, and other values leave it
	 * at 0. The state field always starts at 0.
	 */
	public Piece( byte state ,int x ,int y ,byte frameID , byte id)
	{
		this.state = 0;
		this.lastState = 0;
		alive = true;
		moved = false;
		phase = 0;
		target = -1;
		this.x = x;
		this.y = y;
		this.type = frameID;
		switch(state)
		{
			case 0:
				frame = 6;
		}
	}
}
