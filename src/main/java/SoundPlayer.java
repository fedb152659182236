/*
 * Plays MIDI resources through one shared JSR-135 player. playTrack records the track id, loads
 * that track's file into the player if none is open, stops any started sound and starts it, with
 * loop count 254 for the title track and 1 for the others. When the id differs from the last one,
 * the old player is closed first so the new file gets loaded; with the same id the existing player
 * is restarted. Files are read into an 8000-byte buffer, trimmed to the count read, and given to
 * Manager as audio/midi.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

//声音播放，需要库<JSR-135>支持
public final class SoundPlayer
{
	/**
	 * There is one shared player. A new track is opened only after closeSound has set this back
	 * to null.
	 */
	private static Player player;

	/**
	 * Starts at 0, which matches no track, so the first track played counts as a change.
	 */
	public static byte currentSound;

	private static boolean soundChanged = false ;

	SoundPlayer()
	{
	}

	/**
	 * Ids outside 1 to 4 still update currentSound but play nothing.
	 */
	public final static void playTrack( byte soundID )
	{
		setCurrentSound( soundID );
		switch( soundID )
		{
		case 1:
			playTitle();
			break;
		case 2:
			playEffect();
			break;
		case 3:
			playWin();
			break;
		case 4:
			playLose();
			break;
		}
	}

	public final static void loadSound( String filePath )
	{
		try
		{
			if( player == null )
			{
				System.out.println( "loadSound()" );
				player = openSound( filePath );
				player.realize();
				player.prefetch();
			}
		}
		catch( Exception ex )
		{
			System.out.println( "loadSound().error>>>>>>>>>>>>>>>" + ex );
		}
	}

	/**
	 * Same guard as loadSound. currentSound is updated even when the old player is kept.
	 */
	public final static void loadTrack( byte id )
	{
		setCurrentSound( id );
		try
		{
			if( player == null )
			{
				System.out.println( "loadSound()" );
				player = openSound( getTrackPath( id ) );
				player.realize();
				player.prefetch();
			}
		}
		catch( Exception ex )
		{
			System.out.println( "loadSound().error>>>>>>>>>>>>>>>" + ex );
		}
	}

	public final static void stopSound()
	{
		System.out.println( "stopsound!!!" );
		try
		{
			// Only a started player is stopped and deallocated; deallocating drops it back to
			// REALIZED, which playLoop prefetches again.
			if( ( player != null ) && ( player.getState() == Player.STARTED ) )
			{
				player.stop();
				player.deallocate();
			}
		}
		catch( Exception ex )
		{
			System.out.println( "StopSound().error>>>>>>>>>" + ex );
		}
	}

	public final static void closeSound()
	{
		System.out.println( "closeSound!!!" );
		try
		{
			if( player != null )
			{
				player.close();
				// Waits for CLOSED before clearing the reference, so loadSound sees null only once
				// the old player is gone.
				while( player.getState() != Player.CLOSED )
				{
					Thread.yield();
				}
				player = null;
			}
		}
		catch( Exception ex )
		{
			System.out.println( "closeSound().error>>>>>>>>>" + ex );
		}
	}

	public final static String getTrackPath( byte id )
	{
		String path = "";
		switch( id )
		{
		case 1: //Title
			path = "/00.mid";
			break;
		case 2: //Effect
			path = "/01.mid";
			break;
		case 3: //Win
			path = "/02.mid";
			break;
		case 4: //Lose 
			path  = "/03.mid" ;
		}
		// Unknown ids give the empty string.
		return path ;
	}

	private static void playLoop( String sound, int loopCount )
	{
		if( soundChanged )
		{
			closeSound();
		}

		loadSound( sound );

		try
		{
			stopSound();
			// If loading failed, player is null here and the resulting exception is caught and
			// logged below.
			if( player.getState() == Player.UNREALIZED )
				player.realize();
			if( player.getState() == Player.REALIZED )
				player.prefetch();
			player.setLoopCount( loopCount );
			player.start();
		}
		catch( Exception ex )
		{
			System.out.println( "PlaySound error!! " + ex );
		}
	}

	private static void setCurrentSound( byte id )
	{
		if( currentSound != id )
		{
			// A change makes the next playLoop close the old player so the new file is opened.
			soundChanged = true;
			currentSound = id;
		}
		else
			soundChanged = false;
	}

	private static void playTitle()
	{
		System.out.println( "playTitle()" );
		playLoop( getTrackPath( (byte)1 ), 254 );
	}

	private static void playEffect()
	{
		System.out.println( "playEffect()" );
		playLoop( getTrackPath( (byte)2 ), 1 );
	}

	private static void playWin()
	{
		System.out.println( "playWin()" );
		playLoop( getTrackPath( (byte)3 ), 1 );
	}

	private static void playLose()
	{
		System.out.println( "playLose()" );
		playLoop( getTrackPath( (byte)4 ), 1 );
	}

	public final static Player openSound( String name ) throws Exception
	{
		return createPlayer( name, 8000 );
	}

	public final static Player createPlayer( String name, int maxlen ) throws Exception
	{
		Player p = null;
		byte[] data = new byte[maxlen];
		InputStream is = BrickEngine.openResource( name );
		int i = BrickEngine.readFully( data, is );
		is.close();
		// Copies out only the bytes read; if none were read, p stays null and is returned as null.
		if( i != maxlen )
		{
			byte[] actualData = new byte[i];
			System.arraycopy( data, 0, actualData, 0, i );
			data = actualData;
		}

		if( i > 0 )
			try
			{
				p = Manager.createPlayer( new ByteArrayInputStream( data ), "audio/midi" );
			}
			catch( MediaException e )
			{
				System.out.println( "getSound error!!" + e );
			}

		return p;
	}
}
