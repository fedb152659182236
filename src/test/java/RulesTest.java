/*
 * Calls the board and engine rules straight through reflection, without play: tryRemove's cluster
 * test and the special bricks it sets off, canPlace for new rows, getDropInterval for each mode
 * and level, rank placing and insertion, and text wrapping. cluster() lays a kind-0 run down
 * column 0 with a chosen brick beside its end, plus a lone kind 0 at (7, 3), and then runs
 * tryRemove from the run's top brick.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RulesTest
{
	private static boolean removing( int col, int row ) throws Exception
	{
		// tryRemove sets marked on each brick it will remove.
		return (Boolean)Game.of( Game.brick( col, row ), "marked" );
	}

	/** Kind 0 down column 0, count bricks long, with a brick of the given kind beside its end, then the cluster test on it. */
	private static boolean cluster( int count, int beside ) throws Exception
	{
		Game.play( 0 );
		Game.plainBoard();
		for( int row = 0; row < count; row++ )
			Game.paint( 0, row, 0 );
		Game.paint( 1, count - 1, beside );
		Game.paint( 7, 3, 0 );
		return (Boolean)Game.call( Game.board(), "tryRemove", 0, count - 1, 0 );
	}

	@Test
	public void clustersOfFourAreRemovedAndSetOffTheirSpecialBricks() throws Exception
	{
		// Three kind 0 and a row brick make no cluster, so nothing is marked.
		assertFalse( cluster( 3, 12 ) );
		assertFalse( removing( 0, 0 ) || removing( 1, 2 ) );

		// Kind 6 clears colour 0, so it counts as a fourth kind 0 and sets off every kind 0,
		// including the lone one at (7, 3).
		assertTrue( cluster( 3, 6 ) );
		assertTrue( removing( 0, 0 ) && removing( 1, 2 ) && removing( 7, 3 ) );

		// The row brick sits on row 3 and clears that row only, so (5, 3) is marked and (5, 2) is
		// not.
		assertTrue( cluster( 4, 12 ) );
		assertTrue( removing( 5, 3 ) && !removing( 5, 2 ) );

		// The column brick sits in column 1 and clears that column only.
		assertTrue( cluster( 4, 13 ) );
		assertTrue( removing( 1, 0 ) && !removing( 2, 3 ) );

		// The freeze brick sets frozen with a timer of 50.
		assertTrue( cluster( 4, 14 ) );
		assertTrue( (Boolean)Game.get( "frozen" ) );
		assertEquals( 50, Game.num( "freezeTimer" ) );

		Game.play( 0 );
		Game.plainBoard();
		// For kind 16, topType reports -1, and Down takes nothing from the column.
		Game.paint( 4, 3, 16 );
		assertEquals( -1, ( (Number)Game.call( Game.board(), "topType", 4 ) ).intValue() );
		Game.key( Game.DOWN );
		assertEquals( 4, Game.height( 4 ) );
		assertTrue( (Boolean)Game.of( Game.cursor(), "ready" ) );
	}

	private static boolean canPlace( int column, int type, int... row ) throws Exception
	{
		// Each row is padded with zeros to the board's 8 columns; canPlace checks whether type
		// fits at the column.
		return (Boolean)Game.call( Game.board(), "canPlace", Arrays.copyOf( row, 8 ), column, type );
	}

	@Test
	public void aNewRowNeverHoldsFourOfAKindInARow() throws Exception
	{
		Game.play( 0 );
		// Types 1, 1, 1 in columns 0 to 2 refuse a fourth 1 at column 3, yet a 2 fits there, and
		// three in a row are allowed.
		assertFalse( canPlace( 3, 1, 1, 1, 1 ) );
		assertTrue( canPlace( 3, 2, 1, 1, 1 ) );
		assertTrue( canPlace( 4, 1, 2, 1, 1, 2 ) );
		assertTrue( canPlace( 2, 1, 1, 1 ) );
		// Type -1 is refused.
		assertFalse( canPlace( 0, -1 ) );
	}

	private static int interval( int mode, int level ) throws Exception
	{
		Game.set( "mode", (byte)mode );
		Game.set( "level", (byte)level );
		return ( (Number)Game.call( Game.engine, "getDropInterval" ) ).intValue();
	}

	@Test
	public void rowsDropFasterWithTheLevelAndFasterInNormalMode() throws Exception
	{
		Game.start();
		// Normal mode drops from 100 at level 0 down to 5, and stays at 5 past level 9; challenge
		// starts slower at 110 and reaches 5 by level 7.
		assertEquals( 100, interval( 0, 0 ) );
		assertEquals( 5, interval( 0, 9 ) );
		assertEquals( 5, interval( 0, 12 ) );
		assertEquals( 110, interval( 1, 0 ) );
		assertEquals( 40, interval( 1, 3 ) );
		assertEquals( 5, interval( 1, 7 ) );
		// Mode and level are static and shared with later tests, so they are set back.
		Game.set( "mode", (byte)0 );
		Game.set( "level", (byte)0 );
	}

	private static int place( int score ) throws Exception
	{
		Game.set( "shownScore", score );
		return ( (Number)Game.call( "BrickEngine", "findRankPosition" ) ).intValue();
	}

	@Test
	public void rankingPlacesTiesBelowAndDropsTheTenth() throws Exception
	{
		Game.start();
		int[] scores = ( (int[][])Game.get( "rankScores" ) )[0];
		String[] names = ( (String[][])Game.get( "rankNames" ) )[0];
		// Scores 1000, 900, down to 100.
		for( int i = 0; i < 10; i++ )
		{
			scores[i] = 1000 - i * 100;
			names[i] = "n" + i;
		}
		// Places count from 1, a tie goes below the equal score, and 0 means not ranked, so a tie
		// with the tenth score misses the table.
		assertEquals( 2, place( 1000 ) );
		assertEquals( 1, place( 1001 ) );
		assertEquals( 10, place( 150 ) );
		assertEquals( 0, place( 100 ) );
		// Place 0 inserts nothing; an entry at 10 replaces the last row, and one at 1 moves the
		// rest down, dropping the tenth.
		Game.call( "BrickEngine", "insertRanking", 0, "x", 5000 );
		assertEquals( "n9", names[9] );
		Game.call( "BrickEngine", "insertRanking", 10, "x", 150 );
		assertEquals( "x", names[9] );
		assertEquals( "n8", names[8] );
		Game.call( "BrickEngine", "insertRanking", 1, "y", 2000 );
		assertArrayEquals( new int[] { 2000, 1000, 900, 800, 700, 600, 500, 400, 300, 200 }, scores );
		assertEquals( "n8", names[9] );
	}

	private static String[] wrap( String text, int width ) throws Exception
	{
		return (String[])Game.call( "BrickEngine", "wrapText", text, Game.get( "font" ), width );
	}

	@Test
	public void wrappedTextKeepsNewlinesAndFindsTheItemLine() throws Exception
	{
		Game.start();
		// Empty lines and a trailing newline each keep an empty line, and highlightLine marks the
		// first ">" line.
		assertArrayEquals( new String[] { "a", "", ">b", ">c" }, wrap( "a\n\n>b\n>c", 174 ) );
		assertEquals( 2, Game.num( "highlightLine" ) );
		assertArrayEquals( new String[] { "a", "" }, wrap( "a\n", 174 ) );
		// Text without spaces still breaks at the width and loses no characters.
		String[] lines = wrap( "一二三四五六七八九十一二三四五六七八九十", 60 );
		assertTrue( lines.length > 2 );
		assertEquals( "一二三四五六七八九十一二三四五六七八九十", String.join( "", lines ) );
	}
}
