/*
 * Drives the main menu and the screens it opens: help (5), about (6), ranking (4) and mode select
 * (7). open() sets the menu choice directly, taps FIRE and checks the screen number that follows,
 * and back() taps BACK and expects the main menu (3). Each screen's current item is read as
 * menuItems[selected], which the help and ranking screens use for their page and table titles. The
 * help and about tests also read the wrapped lines and the scroll position the engine keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
	private static String item() throws Exception
	{
		return ( (String[])Game.get( "menuItems" ) )[Game.num( "selected" )];
	}

	private static String[] lines() throws Exception
	{
		return (String[])Game.get( "textLines" );
	}

	private static void open( int item, int screen ) throws Exception
	{
		Game.start();
		Game.set( "selected", (byte)item );
		Game.key( Game.FIRE );
		assertEquals( screen, Game.num( "screen" ) );
	}

	private static void back() throws Exception
	{
		Game.key( Game.BACK );
		assertEquals( 3, Game.num( "screen" ) );
	}

	@Test
	public void mainMenuWrapsSwitchesSoundAndQuits() throws Exception
	{
		Game.start();
		// The menu wraps both ways: Up from the first item reaches the last, and Right from the
		// last goes back to the first.
		Game.key( Game.UP );
		assertEquals( "退出游戏", item() );
		Game.key( Game.RIGHT );
		assertEquals( "开始游戏", item() );
		Game.set( "selected", (byte)2 );
		// FIRE on the sound item turns sound off, and OK turns it back on; the label and soundOn
		// change together.
		Game.key( Game.FIRE );
		assertEquals( "音效：关", item() );
		assertFalse( (Boolean)Game.get( "soundOn" ) );
		Game.key( Game.OK );
		assertEquals( "音效：开", item() );
		assertTrue( (Boolean)Game.get( "soundOn" ) );
		// quit() taps Left from here, so starting from item 0 it lands on the last item, the one
		// it expects.
		Game.set( "selected", (byte)0 );
		Game.quit();
	}

	@Test
	public void helpHasThreePagesThatScrollAndBackReturns() throws Exception
	{
		open( 1, 5 );
		assertEquals( "游戏介绍", item() );
		String[] first = lines();
		Game.key( Game.RIGHT );
		assertEquals( "按键控制和道具说明", item() );
		assertNotSame( first, lines() );
		assertEquals( 12, lines().length );
		// highlightLine indexes the first wrapped line that starts with ">".
		assertEquals( ">普通冰块", lines()[Game.num( "highlightLine" )] );
		// With 12 lines and seven on a page, scrolling stops at 12 - 7 = 5, so the sixth Down
		// changes nothing.
		for( int i = 0; i < 6; i++ )
			Game.key( Game.DOWN );
		assertEquals( 5, Game.num( "scrollPos" ) );
		Game.key( Game.UP );
		assertEquals( 4, Game.num( "scrollPos" ) );
		// Two Lefts from the second page wrap past the first to the last, and changing pages sets
		// the scroll back to 0.
		Game.key( Game.LEFT );
		Game.key( Game.LEFT );
		assertEquals( "规则说明", item() );
		assertEquals( 0, Game.num( "scrollPos" ) );
		back();
	}

	@Test
	public void aboutShowsItsTextAndBackReturns() throws Exception
	{
		open( 4, 6 );
		assertEquals( "示例发行", lines()[0] );
		assertEquals( "www.publisher.example", lines()[6] );
		// Seven lines fit on the page, so Down does not scroll them.
		Game.key( Game.DOWN );
		assertEquals( 0, Game.num( "scrollPos" ) );
		back();
	}

	@Test
	public void rankingSwitchesTablesScrollsAndBackReturns() throws Exception
	{
		open( 3, 4 );
		// Two tables: two Rights pass the other one and return to the first.
		Game.key( Game.RIGHT );
		assertEquals( "挑战模式", item() );
		Game.key( Game.RIGHT );
		assertEquals( "普通模式", item() );
		for( int i = 0; i < 5; i++ )
			Game.key( Game.DOWN );
		assertEquals( 4, Game.num( "scrollPos" ) );
		Game.key( Game.UP );
		assertEquals( 3, Game.num( "scrollPos" ) );
		back();
	}

	@Test
	public void modeSelectStartsFreshGamesAndBackReturns() throws Exception
	{
		for( int mode = 0; mode < 2; mode++ )
		{
			// These stale values show that starting a game resets score, level, goal and minutes
			// and builds a new board, in both modes.
			Game.set( "score", 700 );
			Game.set( "level", (byte)3 );
			Game.set( "goal", 1 );
			Game.set( "minutes", (byte)4 );
			Object board = Game.board();
			Game.play( mode );
			assertEquals( mode, Game.num( "mode" ) );
			assertEquals( 0, Game.num( "score" ) );
			assertEquals( 0, Game.num( "level" ) );
			assertEquals( 5000, Game.num( "goal" ) );
			assertEquals( 0, Game.num( "minutes" ) );
			assertNotSame( board, Game.board() );
		}
		// Item 0 opens the mode select screen without choosing a mode.
		open( 0, 7 );
		back();
	}
}
