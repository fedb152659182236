public final class Piece
{
	public byte command;
	public byte capacity;
	public byte direction;
	public byte column;
	public int x;
	public int y;
	public boolean ready;
	public boolean arrived;
	public byte heldCount;
	public byte heldVariant;

	/**
	 * The state argument only picks the starting capacity: 0 gives capacity 6, and other values
	 * leave it at 0. The command field always starts at 0.
	 */
	public Piece( byte state ,int x ,int y ,byte column , byte id)
	{
		this.command = 0;
		this.direction = 0;
		ready = true;
		arrived = false;
		heldCount = 0;
		heldVariant = -1;
		this.x = x;
		this.y = y;
		this.column = column;
		switch(state)
		{
			case 0:
				capacity = 6;
		}
	}
}
