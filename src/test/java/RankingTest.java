/*
 * Checks the ranking tables that the game keeps in the "brick" record store: saving and reloading
 * across starts, rebuilding a store whose record count differs, the name form filing entries by
 * mode, and how packed values are shown. restart(true) deletes the store file first, so the next
 * start builds the default tables.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RankingTest
{
	private static String[] names( int table ) throws Exception
	{
		return ( (String[][])Game.get( "rankNames" ) )[table];
	}

	private static int[] values( int table ) throws Exception
	{
		return ( (int[][])Game.get( "rankScores" ) )[table];
	}

	private static String format( int value, int part ) throws Exception
	{
		return (String)Game.call( "BrickEngine", "formatRankValue", value, part );
	}

	@Test
	public void aSavedRankingIsShownByTheNextStart() throws Exception
	{
		Game.restart( true );
		Game.set( "shownScore", 1234 );
		Game.nameForm( "ann", true );
		// Restarting without deleting loads the table saved by the name form.
		Game.restart( false );
		assertEquals( "ann", names( 0 )[0] );
		assertEquals( 1234, values( 0 )[0] );
	}

	@Test
	public void aStoreWithAnotherNumberOfRecordsIsRebuiltWithTheDefaultTable() throws Exception
	{
		Game.start();
		Game.set( "shownScore", 99999 );
		Game.nameForm( "bob", true );
		RecordStore store = RecordStore.openRecordStore( "brick", false );
		// A fourth record makes the count differ from the three the store normally holds, so the
		// next start rebuilds it with default rows of "(无)" and 0.
		store.addRecord( new byte[1], 0, 1 );
		store.closeRecordStore();
		Game.restart( false );
		assertEquals( "(无)", names( 0 )[0] );
		assertEquals( 0, values( 0 )[0] );
		store = RecordStore.openRecordStore( "brick", false );
		assertEquals( 3, store.getNumRecords() );
		store.closeRecordStore();
	}

	@Test
	public void nameFormStoresInTheModesTableOrNothingOnCancel() throws Exception
	{
		Game.start();
		Game.set( "mode", (byte)1 );
		Game.set( "minutes", (byte)2 );
		Game.set( "seconds", (byte)5 );
		Game.set( "shownScore", 1234 );
		String[] before = names( 1 ).clone();
		// Cancel goes back to the main menu and leaves table 1 as it was.
		Game.nameForm( "cat", false );
		assertEquals( 3, Game.num( "screen" ) );
		assertArrayEquals( before, names( 1 ) );

		Game.set( "mode", (byte)1 );
		// OK files the entry in the mode's table and opens the ranking screen on that table
		// (selected 1).
		Game.nameForm( "cat", true );
		assertEquals( 4, Game.num( "screen" ) );
		assertEquals( 1, Game.num( "selected" ) );
		assertEquals( "cat", names( 1 )[0] );
		// Challenge values pack minutes * 10^7 + seconds * 10^5 + score: 2 * 10^7 + 5 * 10^5 +
		// 1234 = 20501234.
		assertEquals( 20501234, values( 1 )[0] );
	}

	@Test
	public void rankValuesShowTimeAndFiveScoreDigits() throws Exception
	{
		Game.start();
		// Part 1 shows minutes:seconds and part 0 the five score digits; 4203300 unpacks to 0
		// minutes, 42 seconds and score 3300.
		assertEquals( "0:42", format( 4203300, 1 ) );
		assertEquals( "03300", format( 4203300, 0 ) );
		assertEquals( "7:05", format( 70501234, 1 ) );
		assertEquals( "01234", format( 70501234, 0 ) );
		assertEquals( "0:00", format( 0, 1 ) );
		// A score of 0 shows as "0", not "00000".
		assertEquals( "0", format( 0, 0 ) );
	}
}
