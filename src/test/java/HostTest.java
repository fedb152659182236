/*
 * Checks how the game works with its host: the sound effects asked for during play and the
 * lifecycle calls that stop and resume its own frame thread. tracks() plays a normal game through
 * a removal, a stage clear and a game over, and reads SoundPlayer.currentSound after each one.
 * forget() zeroes that field between readings, so each reading shows only the latest request.
 * clock() folds two frame counters into one value, so the lifecycle test can tell whether the
 * game's thread drew anything while the test slept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class HostTest
{
	private static int sound() throws Exception
	{
		return ( (Number)Game.get( "SoundPlayer", "currentSound" ) ).intValue();
	}

	private static void forget() throws Exception
	{
		// Zeroing the field makes a later reading of 0 mean that no sound was asked for since.
		Game.field( Game.type( "SoundPlayer" ), "currentSound" ).set( null, (byte)0 );
	}

	/** The tracks asked for by a removal, a stage clear and a game over; the ready screen loads track 2 as music. */
	private static int[] tracks() throws Exception
	{
		Game.play( 0 );
		// Level 0 of normal mode has a goal of 5000, so the 250 points of the coming five-brick
		// removal take progress from 4800 to 5050 and clear the stage.
		Game.set( "progress", 4800 );
		forget();
		int[] tracks = new int[3];
		Game.pickMoveThrow();
		tracks[0] = sound();
		Game.frames( 12 );
		assertEquals( 10, Game.num( "screen" ) );
		tracks[1] = sound();
		// Stage clear (10) takes 30 frames to reach the ready screen and 30 more to return to play
		// on a new board.
		Game.frames( 60 );
		forget();
		( (byte[])Game.of( Game.board(), "columnHeights" ) )[0] = 16;
		Game.set( "dropTimer", (byte)( (Byte)Game.call( Game.engine, "getDropInterval" ) - 1 ) );
		Game.frames( 1 );
		assertEquals( 12, Game.num( "screen" ) );
		tracks[2] = sound();
		return tracks;
	}

	@Test
	public void effectSoundsPlayOnlyWithSoundOn() throws Exception
	{
		Game.start();
		// Sound is on after the first start, so all three events ask for tracks.
		assertArrayEquals( new int[] { 2, 3, 4 }, tracks() );
		assertNotNull( Game.get( "SoundPlayer", "player" ) );
		Game.start();
		// Item 2 toggles sound, so FIRE turns it off and the next round of tracks must read all
		// zeros.
		Game.set( "selected", (byte)2 );
		Game.key( Game.FIRE );
		assertArrayEquals( new int[] { 0, 0, 0 }, tracks() );
		// Toggling again turns sound back on, so tests that run later still start with sound on.
		Game.start();
		Game.set( "selected", (byte)2 );
		Game.key( Game.FIRE );
	}

	private static int clock() throws Exception
	{
		// Mixing both counters makes any drawn frame change the value.
		return Game.num( "animFrame" ) * 6 + Game.num( "tick" );
	}

	@Test
	public void pauseAppStopsFramesAndStartAppResumesTheSameEngine() throws Exception
	{
		Game.start();
		MIDletAccess host = MIDletBridge.getMIDletAccess( Game.midlet );
		// Game.start paused the engine, so startApp has to resume its own thread before 300 ms of
		// sleep can show frames.
		host.startApp();
		int before = clock();
		Thread.sleep( 300 );
		assertNotEquals( before, clock() );
		host.pauseApp();
		// The wait lets a frame already under way finish before the first sample.
		Thread.sleep( 100 );
		before = clock();
		Thread.sleep( 300 );
		assertEquals( before, clock() );
		host.startApp();
		Thread.sleep( 300 );
		assertNotEquals( before, clock() );
		host.pauseApp();
		Thread.sleep( 100 );
		// Resuming must reuse the one engine and its single run loop, never start a second; the
		// final pause hands frame control back to the tests.
		assertEquals( Game.engine, Game.get( "BrickMIDlet", "game" ) );
		assertEquals( 1, Game.gameThreads() );
	}
}
