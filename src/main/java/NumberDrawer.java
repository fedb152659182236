/*
 * Draws strings from a horizontal strip image, one glyph cell at a time, by clipping to the cell
 * and shifting the image left so the wanted glyph lands in it. The group number picks the cell
 * size and, in the highlight and level methods, the image from BrickEngine.images. Those two also
 * animate changed digits using BrickEngine's flag arrays and frame counters, which they count down
 * and clear as they draw, so each call advances the animation one step. Every draw ends by setting
 * the clip to 0,0,176,204.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberDrawer
{
	/**
	 * Sets the shared cell size for groups 33 to 35; any other group leaves the previous size, so
	 * drawing then uses whatever size was set last.
	 */
	private final static void setDigitSize( byte group )
	{
		switch( group )
		{
		case 33:
			digitWidth = 4;
			digitHeight = 7;
			break;
		case 34:
			digitWidth = 3;
			digitHeight = 5;
			break;
		case 35:
			digitWidth = 4;
			digitHeight = 7;
			break;
		}
	}

	private static int digitWidth ;
	private static int digitHeight ;
	
	/**
	 * Gives the same widths as setDigitSize without touching the shared fields; unknown groups
	 * give 0.
	 */
	public final static short getDigitWidth( byte group )
	{
		switch( group )
		{
		case 33:
			return 4;
		case 34:
			return 3;
		case 35:
			return 4;
		}
		return 0 ;
	}

	public final static void drawNumber( Graphics g, Image img, byte group, int x, int y, String number )
	{
		if( ( number == null ) || number.equals( "" ) )
			return;
		
		setDigitSize( group );

		int xx = x;
		int yy = y;

		int len = number.length();
		for( int i = 0; i < len; i++ )
		{
			// Offset from '0': digits give 0 to 9 and ':' gives 10, upper-case letters start at 17
			// and lower-case at 49, so each range counts from its own first glyph in the strip.
			int index = number.charAt( i ) - '0';
			g.setClip( xx, yy, digitWidth, digitHeight );

			if( ( index >= 0 ) && ( index <= 10 ) )
			{
				// Example: with width 4, digit 3 draws at xx - 12, putting strip cell 3 inside the
				// clip at xx; anchor 0x14 is TOP|LEFT.
				g.drawImage( img, xx - index * digitWidth, yy, 0x14 );
				xx += digitWidth;
			}
			else if( ( index >= 17 ) && ( index <= 43 ) )
			{
				// Indices 29, 30, 36, 38, 40 and 41 (M, N, T, V, X, Y) get one extra pixel after
				// them.
				if( ( index == 29 ) || ( index == 36 ) || ( index == 38 ) || ( index == 30 ) || ( index == 40 ) || ( index == 41 ) )
				{
					g.drawImage( img, xx - ( index - 17 ) * digitWidth, yy, 0x14 );
					xx += digitWidth + 1;
				}
				else
				{
					g.drawImage( img, xx - ( index - 17 ) * digitWidth, yy, 0x14 );
					xx += digitWidth;
				}
			}
			else if( ( index >= 49 ) && ( index <= 85 ) )
			{
				g.drawImage( img, xx - ( index - 49 ) * digitWidth, yy, 0x14 );
				xx += digitWidth;
			}

			// '/' 作为间隔
			if( index == -1 )
			{
				// '/' draws nothing and only adds a 4-pixel gap; other unmatched characters draw
				// nothing and do not advance.
				xx += 4;
			}
			
			
		}

		g.setClip( 0, 0, 176 , 204 );
	}

	public final static void drawNumberHighlight( Graphics g, byte group, int x, int y, int space, String number )
	{
		if( ( number == null ) || number.equals( "" ) )
			return;
		Image img = BrickEngine.images[group];
		
		setDigitSize( group );

		int xx = x;
		int yy = y;

		int len = number.length();
		for( int i = 0; i < len; i++ )
		{
			int index = number.charAt( i ) - '0';
			g.setClip( xx, yy, digitWidth, digitHeight );

			if( ( index >= 0 ) && ( index <= 10 ) )
			{
				// digitChanged is indexed from the right, with the last character at index 0, so
				// the array needs an entry for every character.
				if( !BrickEngine.digitChanged[len - 1 - i] )
					g.drawImage( img, xx - index * digitWidth, yy, 0x14 );
				else
				{
					// At digitFlash 2 a flagged digit is drawn half a cell higher and shownScore
					// is set to score; at 1 it is drawn half a cell lower and its flag cleared; at
					// 0 it is not drawn. Example: height 7 gives a 3-pixel shift.
					if( BrickEngine.digitFlash == 2 )
					{
						g.drawImage( img, xx - index * digitWidth, yy - ( digitHeight >> 1 ), 0x14 );
						// shownScore catches up with score on the raised frame.
						BrickEngine.shownScore = BrickEngine.score;
					}
					else if( BrickEngine.digitFlash == 1 )
					{
						g.drawImage( img, xx - index * digitWidth, yy + ( digitHeight >> 1 ), 0x14 );
						BrickEngine.digitChanged[len - 1 - i] = false;

					}
				}
				// space adds extra pixels only after digits.
				xx += digitWidth + space;
			}
			else if( ( index >= 17 ) && ( index <= 43 ) )
			{
				if( ( index == 29 ) || ( index == 36 ) || ( index == 38 ) || ( index == 30 ) || ( index == 40 ) || ( index == 41 ) )
				{
					g.drawImage( img, xx - ( index - 17 ) * digitWidth, yy, 0x14 );
					xx += digitWidth + 1;
				}
				else
				{
					g.drawImage( img, xx - ( index - 17 ) * digitWidth, yy, 0x14 );
					xx += digitWidth;
				}
			}
			else if( ( index >= 49 ) && ( index <= 85 ) )
			{
				g.drawImage( img, xx - ( index - 49 ) * digitWidth, yy, 0x14 );
				xx += digitWidth;
			}

			// '/' 作为间隔
			if( index == -1 )
			{
				xx += 4;
			}
			
			
		}

		// One decrement per call makes the raised and lowered frames each last one call.
		if( BrickEngine.digitFlash > 0 )
		{
			BrickEngine.digitFlash--;
		}
		g.setClip( 0, 0, 176, 204 );
	}

	


	public final static void drawLevel( Graphics g, byte group, int x, int y, int space )
	{
		String number;

		// While levelFlash is 2 the stored level shows; otherwise level + 1 shows. levelDigitChanged
		// flash the same right-indexed way as digitChanged.
		if(BrickEngine.levelFlash == 2 )
		{
			number = BrickEngine.formatTwoDigits( BrickEngine.level );
		}
		else
			number = BrickEngine.formatTwoDigits( BrickEngine.level + 1 );//显示层次问题
		
		
		if( ( number == null ) || number.equals( "" ) )
			return;
		Image img = BrickEngine.images[group];
		
		setDigitSize( group );

		int xx = x;
		int yy = y;

		int len = number.length();
		for( int i = 0; i < len; i++ )
		{
			int index = number.charAt( i ) - '0';
			g.setClip( xx, yy, digitWidth, digitHeight );

			if( ( index >= 0 ) && ( index <= 10 ) )
			{
				// Same raise-then-lower as drawNumberHighlight, driven by levelFlash and leaving
				// the score untouched.
				if( !BrickEngine.levelDigitChanged[len - 1 - i] )
					g.drawImage( img, xx - index * digitWidth, yy, 0x14 );
				else
				{
					if( BrickEngine.levelFlash == 2 )
					{
						g.drawImage( img, xx - index * digitWidth, yy - ( digitHeight >> 1 ), 0x14 );//highlight
					}
					else if( BrickEngine.levelFlash == 1 )
					{
						g.drawImage( img, xx - index * digitWidth, yy + ( digitHeight >> 1 ), 0x14 );
						BrickEngine.levelDigitChanged[len - 1 - i] = false;
					}
				}
				xx += digitWidth + space ;
			}
			else if( ( index >= 17 ) && ( index <= 43 ) )
			{
				if( ( index == 29 ) || ( index == 36 ) || ( index == 38 ) || ( index == 30 ) || ( index == 40 ) || ( index == 41 ) )
				{
					g.drawImage( img, xx - ( index - 17 ) * digitWidth, yy, 0x14 );
					xx += digitWidth + 1;
				}
				else
				{
					g.drawImage( img, xx - ( index - 17 ) * digitWidth, yy, 0x14 );
					xx += digitWidth;
				}
			}
			else if( ( index >= 49 ) && ( index <= 85 ) )
			{
				g.drawImage( img, xx - ( index - 49 ) * digitWidth, yy, 0x14 );
				xx += digitWidth;
			}

			// '/' 作为间隔
			if( index == -1 )
			{
				xx += 4;
			}
			
		}

		if( BrickEngine.levelFlash > 0 )
		{
			BrickEngine.levelFlash--;
		}
		g.setClip( 0, 0, 176, 204 );
	}
		
}
