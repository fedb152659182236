/*
 * Checks that Game.start reaches the main menu (3) with assets loaded, every entry of images set,
 * and three images at their expected sizes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
	@Test
	public void passesSplashAndLoadingIntoMainMenu() throws Exception
	{
		Game.start();
		assertEquals( 3, Game.num( "screen" ) );
		assertTrue( (Boolean)Game.get( "assetsLoaded" ) );
		Image[] images = (Image[])Game.get( "images" );
		for( Image image : images )
			assertTrue( image != null );
		assertEquals( 176, images[1].getWidth() );
		assertEquals( 204, images[28].getHeight() );
		assertEquals( 169, images[49].getWidth() );
	}
}
