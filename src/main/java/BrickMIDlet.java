/*
 * Runs the game as a MIDlet: the first start builds the engine, shows it and runs it on a new
 * thread, while pauseApp and later starts pause and resume it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BrickMIDlet extends MIDlet
{
	public static BrickEngine game ;

	public static BrickMIDlet instance = null ;
	
	public static Display display = null ;

	public BrickMIDlet()
	{
		instance = this ;
	}

	protected final void startApp() throws MIDletStateChangeException
	{
		if( display == null )
			display = Display.getDisplay( this );
		// game stays set afterward, so no second thread starts.
		if( game == null )
		{
			game = new BrickEngine();
			display.setCurrent( game );
			( new Thread( game ) ).start();
		}
		else
		{
			game.resumeGame();
		}
	}

	protected final void pauseApp()
	{
		game.pauseGame();
	}

	protected final void destroyApp( boolean unconditional )
	{
		notifyDestroyed();
	}
}
