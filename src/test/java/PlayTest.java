/*
 * Plays on the board with scripted taps and exact frame counts, then checks the results: removals
 * and their score, refused picks and moves, chains and combo pay, stage ends in both modes, pause,
 * and losing into the result and the name form. Each test begins with Game.play, which leaves the
 * game in play (8) with no combo running. The frame counts are how many renderScreen calls each
 * phase of removal, stage change or row drop takes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void thrownBricksJoinTheirKindAndTheGroupIsRemoved() throws Exception
	{
		Game.play( 0 );
		// This brick sits above the kind-0 brick at row 2 of column 2 and should fall into the gap
		// the removal leaves.
		Object gapFiller = Game.brick( 2, 3 );
		Game.pickMoveThrow();
		Object cursor = Game.cursor();
		// The two bricks taken from column 4 land on rows 4 and 5 of column 1, joining rows 2 and
		// 3 of that column and row 2 of column 2 for five in all.
		assertTrue( (Boolean)Game.of( cursor, "ready" ) );
		assertEquals( 0, Game.numOf( cursor, "heldCount" ) );
		assertEquals( -1, Game.numOf( cursor, "heldVariant" ) );
		assertEquals( 1, Game.numOf( cursor, "column" ) );
		assertEquals( 0, Game.numOf( Game.brick( 1, 5 ), "variant" ) );
		// After 12 frames the five bricks are gone and score 250: column 1 goes from 6 to 2,
		// column 4 from 4 to 2 and column 2 from 4 to 3.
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
		// A capacity of 3 is shorter than the four-brick run on top of column 4, so Down picks
		// nothing and the cursor stays ready.
		Game.put( Game.cursor(), "capacity", (byte)3 );
		Game.key( Game.DOWN );
		Game.frames( 1 );
		assertEquals( 4, Game.height( 4 ) );
		assertTrue( (Boolean)Game.of( Game.cursor(), "ready" ) );

		Game.put( Game.cursor(), "capacity", (byte)6 );
		Game.key( Game.DOWN );
		Game.frames( 1 );
		assertEquals( 4, Game.numOf( Game.cursor(), "heldCount" ) );
		( (byte[])Game.of( Game.board(), "columnHeights" ) )[3] = 13;
		Game.key( Game.LEFT );
		assertEquals( 4, Game.numOf( Game.cursor(), "column" ) );
		// Four Rights stop at column 7, the last column.
		for( int i = 0; i < 4; i++ )
			Game.key( Game.RIGHT );
		assertEquals( 7, Game.numOf( Game.cursor(), "column" ) );
		assertEquals( 7, Game.numOf( Game.brick( 7, 15 ), "col" ) );
	}

	@Test
	public void aGapClosingBrickStartsAChainAndTheComboPays() throws Exception
	{
		Game.play( 0 );
		Game.set( "level", (byte)2 );
		// Rows 0 to 2 of column 3 become kind 5; the brick that falls into column 2's gap
		// completes a second group of them, which forms a chain.
		Game.pickMoveThrow( 0, 1, 2 );
		Game.frames( 12 );
		// combo counts the linked removals, reaching 2 by the second step.
		assertEquals( 2, Game.num( "combo" ) );
		Game.frames( 12 );
		assertEquals( 450, Game.num( "score" ) );
		Game.frames( 16 );
		assertEquals( 0, Game.num( "combo" ) );
		// When the combo ends it pays (combo + level - 1) * 32, here (2 + 2 - 1) * 32 = 96 on top
		// of 450.
		assertEquals( 450 + ( 2 + 2 - 1 ) * 32, Game.num( "score" ) );
		assertEquals( 2, Game.height( 2 ) );
		assertEquals( 1, Game.height( 3 ) );
	}

	@Test
	public void normalModeClearsTheStageAtTheGoalAndStartsANewBoard() throws Exception
	{
		Game.play( 0 );
		Object board = Game.board();
		// 4800 plus the removal's 250 passes level 0's goal of 5000.
		Game.set( "progress", 4800 );
		Game.pickMoveThrow();
		Game.frames( 12 );
		assertEquals( 10, Game.num( "screen" ) );
		// Stage clear (10) lasts 30 frames and the ready screen (9) 30 more; then level 1 starts
		// with goal 6500, progress 0 and a new board.
		Game.frames( 30 );
		assertEquals( 9, Game.num( "screen" ) );
		Game.frames( 30 );
		assertEquals( 8, Game.num( "screen" ) );
		assertEquals( 1, Game.num( "level" ) );
		assertEquals( 6500, Game.num( "goal" ) );
		assertEquals( 0, Game.num( "progress" ) );
		assertTrue( board != Game.board() );
	}

	@Test
	public void challengeModeRunsTheClockAndLevelsUpOnTheSameBoard() throws Exception
	{
		Game.play( 1 );
		Object board = Game.board();
		Game.frames( 40 );
		// 40 frames count 2 seconds on the challenge clock.
		assertEquals( 2, Game.num( "seconds" ) );
		// Reaching the goal in challenge mode shows the level-up screen (14) for 50 frames, then
		// play resumes on the same board.
		Game.set( "progress", 5000 );
		Game.frames( 1 );
		assertEquals( 14, Game.num( "screen" ) );
		Game.frames( 50 );
		assertEquals( 8, Game.num( "screen" ) );
		assertEquals( 1, Game.num( "level" ) );
		assertTrue( board == Game.board() );
		// The row drop lands on the 90th frame after that, raising column 0 from 4 to 5.
		Game.frames( 89 );
		assertEquals( 4, Game.height( 0 ) );
		Game.frames( 1 );
		assertEquals( 5, Game.height( 0 ) );
	}

	@Test
	public void pauseResumesOrEndsTheGame() throws Exception
	{
		Game.play( 0 );
		// OK opens pause (11) and FIRE resumes; OK, Down, OK picks the second pause item, which
		// ends the game on the result screen (15).
		Game.key( Game.OK );
		assertEquals( 11, Game.num( "screen" ) );
		Game.key( Game.FIRE );
		assertEquals( 8, Game.num( "screen" ) );
		Game.key( Game.OK );
		Game.key( Game.DOWN );
		Game.key( Game.OK );
		assertEquals( 15, Game.num( "screen" ) );
	}

	@Test
	public void aFullColumnAtARowDropLosesAndTheResultRanksOrNot() throws Exception
	{
		int[] table = ( (int[][])Game.get( "rankScores" ) )[0];
		for( int score : new int[] { 50, 5000 } )
		{
			// Filling the normal table with 1000 sets the bar: 50 falls short and 5000 ranks.
			java.util.Arrays.fill( table, 1000 );
			Game.play( 0 );
			Game.set( "score", score );
			// Frames run until play ends, capped at 1400 so a stuck game fails the test rather
			// than hanging.
			for( int i = 0; i < 1400 && Game.num( "screen" ) == 8; i++ )
				Game.frames( 1 );
			assertEquals( 12, Game.num( "screen" ) );
			assertEquals( 16, Game.height( 0 ) );
			// Game over lasts 60 frames, then the result shows the score for 20 more before the
			// name form (13) or the main menu (3).
			Game.frames( 60 );
			assertEquals( 15, Game.num( "screen" ) );
			assertEquals( score, Game.num( "shownScore" ) );
			Game.frames( 20 );
			assertEquals( score > 1000 ? 13 : 3, Game.num( "screen" ) );
		}
	}
}
