import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void thrownBricksJoinTheirKindAndTheGroupIsRemoved() throws Exception
	{
		Game.play( 0 );
		Object gapFiller = Game.brick( 2, 3 );
		Game.pickMoveThrow();
		Object cursor = Game.cursor();
		assertTrue( (Boolean)Game.of( cursor, "alive" ) );
		assertEquals( 0, Game.numOf( cursor, "phase" ) );
		assertEquals( -1, Game.numOf( cursor, "target" ) );
		assertEquals( 1, Game.numOf( cursor, "type" ) );
		assertEquals( 0, Game.numOf( Game.brick( 1, 5 ), "variant" ) );
		Game.frames( 12 );
		assertEquals( 250, Game.num( "score" ) );
		assertEquals( 2, Game.height( 1 ) );
		assertEquals( 2, Game.height( 4 ) );
		assertEquals( 3, Game.height( 2 ) );
		assertNull( Game.brick( 1, 2 ) );
		assertTrue( Game.brick( 2, 2 ) == gapFiller );
	}

	@Test
	public void refusesTooLongRunsAndMovesOffTheBoardOrOverAColumnsTop() throws Exception
	{
		Game.play( 0 );
		Game.plainBoard();
		for( int row = 0; row < 4; row++ )
			Game.paint( 4, row, 0 );
		Game.put( Game.cursor(), "frame", (byte)3 );
		Game.key( Game.DOWN );
		Game.frames( 1 );
		assertEquals( 4, Game.height( 4 ) );
		assertTrue( (Boolean)Game.of( Game.cursor(), "alive" ) );

		Game.put( Game.cursor(), "frame", (byte)6 );
		Game.key( Game.DOWN );
		Game.frames( 1 );
		assertEquals( 4, Game.numOf( Game.cursor(), "phase" ) );
		( (byte[])Game.of( Game.board(), "columnHeights" ) )[3] = 13;
		Game.key( Game.LEFT );
		assertEquals( 4, Game.numOf( Game.cursor(), "type" ) );
		for( int i = 0; i < 4; i++ )
			Game.key( Game.RIGHT );
		assertEquals( 7, Game.numOf( Game.cursor(), "type" ) );
		assertEquals( 7, Game.numOf( Game.brick( 7, 15 ), "col" ) );
	}
}
