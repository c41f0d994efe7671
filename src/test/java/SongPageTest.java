import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class SongPageTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void startShowsTheShippedSong() throws Exception {
		SongPage page = UiHost.instance.page;
		assertEquals("A short tune to try the song page", page.player.text);
		assertEquals("A short tune to try the song page", page.player.message.text);
		assertArrayEquals(new byte[] { 36, 44, 45, 16, 101, 89, 18, 2 }, page.commandList);
	}
}
