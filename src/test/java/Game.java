import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BrickMIDlet in MicroEmulator (Headless, file record stores under a temporary home) and drives
 * it through its key handlers. The game's own thread runs the splash and the loading; once the main
 * menu shows, the engine is paused and each frame is one call of its renderScreen, so a test decides
 * exactly how many frames pass. The game's classes live in the MIDlet class loader and are reached by
 * reflection.
 */
final class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -21, OK = -22;

	static final File home;
	static MIDlet midlet;
	static Object engine;

	static
	{
		try
		{
			home = Files.createTempDirectory( "brick-home" ).toFile();
		}
		catch( Exception e )
		{
			throw new IllegalStateException( e );
		}
		System.setProperty( "user.home", home.getPath() );
		System.setProperty( "java.awt.headless", "true" );
	}

	/** Starts the MIDlet and waits for the main menu; when it runs already, goes back to the main menu. */
	static void start() throws Exception
	{
		if( engine != null )
		{
			set( "screen", (byte)0 );
			call( engine, "setScreen", (byte)3 );
			return;
		}
		Headless.main( new String[] { "--rms", "file", "--device", "handset/device.xml", "--appclasspath", "target/classes", "BrickMIDlet" } );
		midlet = MIDletBridge.getCurrentMIDlet();
		long end = System.currentTimeMillis() + 60000;
		while( num( "screen" ) != 3 )
		{
			assertTrue( "main menu within a minute", System.currentTimeMillis() < end );
			Thread.sleep( 20 );
		}
		engine = get( "BrickMIDlet", "game" );
		call( engine, "pauseGame" );
		Thread.sleep( 100 );
		set( "gfx", Image.createImage( 176, 204 ).getGraphics() );
	}

	/** Chooses the menu's last item, 退出游戏, and waits until the run loop has ended and the host has destroyed the MIDlet. */
	static void quit() throws Exception
	{
		key( LEFT );
		assertEquals( "退出游戏", ( (String[])get( "menuItems" ) )[num( "selected" )] );
		key( FIRE );
		assertEquals( -1, num( "screen" ) );
		for( int i = 0; i < 200 && ( gameThreads() > 0 || MIDletBridge.getCurrentMIDlet() == midlet ); i++ )
			Thread.sleep( 20 );
		assertEquals( 0, gameThreads() );
		assertTrue( "MIDlet destroyed", MIDletBridge.getCurrentMIDlet() != midlet );
		engine = null;
	}

	/** Threads running a BrickEngine loop. */
	static int gameThreads()
	{
		int count = 0;
		for( StackTraceElement[] stack : Thread.getAllStackTraces().values() )
			for( StackTraceElement frame : stack )
				if( frame.getClassName().equals( "BrickEngine" ) && frame.getMethodName().equals( "run" ) )
					count++;
		return count;
	}

	/** Leaves the run and starts the MIDlet again, after deleting the record store when fresh is set. */
	static void restart( boolean fresh ) throws Exception
	{
		start();
		quit();
		if( fresh )
			for( File suite : new File( home, ".microemulator" ).listFiles() )
				new File( suite, "brick.rs" ).delete();
		start();
	}

	/** Opens the name form as the result screen does, types a name and presses OK or Cancel. */
	static void nameForm( String name, boolean ok ) throws Exception
	{
		call( engine, "setScreen", (byte)13 );
		Object form = get( "rankingScreen" );
		( (TextField)of( form, "nameField" ) ).setString( name );
		call( form, "commandAction", of( form, ok ? "okCommand" : "cancelCommand" ), form );
	}

	static void frames( int count ) throws Exception
	{
		for( int i = 0; i < count; i++ )
			call( engine, "renderScreen" );
	}

	/** A tap: pressed and released within one frame, which is drawn with the key down and one more without. */
	static void key( int code ) throws Exception
	{
		call( engine, "keyPressed", code );
		call( engine, "keyReleased", code );
		frames( 2 );
	}

	/** Picks a mode on the mode select screen and plays the ready screen into the game. */
	static void play( int mode ) throws Exception
	{
		start();
		key( FIRE );
		if( mode == 1 )
			key( DOWN );
		key( FIRE );
		assertEquals( 9, num( "screen" ) );
		frames( 29 );
		assertEquals( 8, num( "screen" ) );
		// The mode select leaves combo alone, so a combo still running when a game ended goes on in the next.
		set( "combo", (byte)0 );
	}

	static Class<?> type( String name ) throws Exception
	{
		return Class.forName( name, true, midlet.getClass().getClassLoader() );
	}

	static Field field( Class<?> c, String name ) throws Exception
	{
		Field f = c.getDeclaredField( name );
		f.setAccessible( true );
		return f;
	}

	static Object get( String c, String name ) throws Exception
	{
		return field( type( c ), name ).get( null );
	}

	static Object get( String name ) throws Exception
	{
		return get( "BrickEngine", name );
	}

	static int num( String name ) throws Exception
	{
		return ( (Number)get( name ) ).intValue();
	}

	static void set( String name, Object value ) throws Exception
	{
		field( type( "BrickEngine" ), name ).set( null, value );
	}

	static Object of( Object o, String name ) throws Exception
	{
		return field( o.getClass(), name ).get( o );
	}

	static int numOf( Object o, String name ) throws Exception
	{
		return ( (Number)of( o, name ) ).intValue();
	}

	static void put( Object o, String name, Object value ) throws Exception
	{
		field( o.getClass(), name ).set( o, value );
	}

	/** Calls a method by name and argument count; target is an object or, for a static method, a class name. */
	static Object call( Object target, String name, Object... args ) throws Exception
	{
		Class<?> c = target instanceof String ? type( (String)target ) : target.getClass();
		for( Method m : c.getDeclaredMethods() )
			if( m.getName().equals( name ) && m.getParameterCount() == args.length )
			{
				m.setAccessible( true );
				return m.invoke( target instanceof String ? null : target, args );
			}
		throw new NoSuchMethodException( name );
	}

	static Object board() throws Exception
	{
		return get( "board" );
	}

	static Object cursor() throws Exception
	{
		return get( "cursor" );
	}

	/** The brick standing at a cell of the current board, or null. */
	static Object brick( int col, int row ) throws Exception
	{
		int id = ( (int[][])of( board(), "grid" ) )[row][col];
		Object b = ( (Hashtable<?, ?>)of( board(), "brickMap" ) ).get( id );
		return b != null && numOf( b, "col" ) == col && numOf( b, "row" ) == row ? b : null;
	}

	static int height( int col ) throws Exception
	{
		return ( (byte[])of( board(), "columnHeights" ) )[col];
	}

	/** Gives a brick a kind: kinds 0 to 5 are plain, 6 to 11 clear the colour kind - 6, 12 a row, 13 a column, 14 freeze. */
	static void paint( int col, int row, int kind ) throws Exception
	{
		Object b = brick( col, row );
		put( b, "kind", (byte)kind );
		put( b, "variant", (byte)( kind > 5 && kind < 12 ? kind - 6 : kind ) );
	}

	/**
	 * Gives the board a layout with no two neighbours alike: kinds 2 to 5, changing by one down a column
	 * and by two across a row. Kinds 0 and 1 are left for the test to place.
	 */
	static void plainBoard() throws Exception
	{
		Enumeration<?> e = ( (Hashtable<?, ?>)of( board(), "brickMap" ) ).elements();
		while( e.hasMoreElements() )
		{
			Object b = e.nextElement();
			int kind = ( numOf( b, "col" ) * 2 + numOf( b, "row" ) ) % 4 + 2;
			put( b, "kind", (byte)kind );
			put( b, "variant", (byte)kind );
		}
		set( "dropTimer", (byte)0 );
	}

	/**
	 * Makes the board plain, then kind 0 at rows 2 and 3 of column 4 (the cursor's) and of column 1, and
	 * at row 2 of column 2. Down, Left three times and Up then join five bricks of kind 0.
	 */
	static void pickMoveThrow( int... kind5Rows ) throws Exception
	{
		plainBoard();
		for( int row : kind5Rows )
			paint( 3, row, 5 );
		paint( 4, 2, 0 );
		paint( 4, 3, 0 );
		paint( 1, 2, 0 );
		paint( 1, 3, 0 );
		paint( 2, 2, 0 );
		key( DOWN );
		for( int i = 0; i < 3; i++ )
			key( LEFT );
		key( UP );
		frames( 1 );
	}
}
