/*
 * Exercises the song page the way a user would. A one-time setup starts the phone and keeps its
 * page and the raw text of catalogue entry 1001. Before each test, entry 1001 is reloaded as type
 * 1 with carrier type, membership and phone number reset. Helpers load an entry and block until
 * the player shows, serve an edited copy under the id "changed", and wait for a form by title or
 * an alert by text. Tests pick commands, press keys or call dispatch and callbacks directly, then
 * check commands, screens, the recent list, music files and requests sent.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The song page's jobs, driven through the started MIDlet's screen as a user drives it.
 */
public class SongPageTest {

	/**
	 * Set once for the whole class, so every test depends on showShippedSong to bring it back to a
	 * known song.
	 */
	static SongPage page;
	/**
	 * Template for loadChanged, which edits it by plain substring replacement.
	 */
	static String shipped;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		page = UiHost.instance.page;
		shipped = new String(Files.readAllBytes(new File("stubs/catalogue/1001").toPath()), "UTF-8");
	}

	@Before
	public void showShippedSong() throws Exception {
		// Config is static and several tests change these fields, so they are reset before
		// loading; otherwise one test's carrier type or membership would change the commands the
		// next one sees.
		Config.carrierType = 0;
		Config.membership = 0;
		Config.phoneNumber = "";
		load("1001", 1);
	}

	/**
	 * Returns only once the player is the current screen, so assertions after it see the newly
	 * loaded song.
	 */
	static void load(String id, int type) throws Exception {
		page.load(id, type);
		Phone.waitFor(() -> Phone.current() == page.player);
	}

	static void loadChanged(String from, String to, int type) throws Exception {
		// The replacement is literal: if from does not occur, "changed" serves the unaltered song.
		Phone.songs.put("changed", shipped.replace(from, to));
		load("changed", type);
	}

	static Form waitForPage(String number) throws Exception {
		Phone.waitFor(() -> Phone.current() instanceof Form && ((Form) Phone.current()).getTitle().equals(number));
		return (Form) Phone.current();
	}

	static String item(Form form, int index) {
		// Throws ClassCastException when the item at index is not a StringItem.
		return ((StringItem) form.get(index)).getText();
	}

	static void waitForAlert(String text) throws Exception {
		Phone.waitFor(() -> Phone.current() instanceof Alert && ((Alert) Phone.current()).getString().equals(text));
	}

	static File inMusicDirectory(String name) {
		// Drops the first eight characters of the music directory string and resolves the rest
		// under the phone's file system root.
		return new File(Phone.fileSystem, MediaFileManager.getInstance().getMusicDirectory().substring(8) + name);
	}

	@Test
	public void openSongShowsItsMessageAndCommands() throws Exception {
		assertEquals("A short tune to try the song page", page.player.text);
		assertEquals("A short tune to try the song page", page.player.message.text);
		assertArrayEquals(new byte[] { 36, 44, 45, 16, 101, 89, 18, 2 }, page.commandList);

		// An unknown id never changes the screen, so no wait is needed; the previous song's text
		// and commands stay.
		page.load("unknown", 1);
		assertSame(page.player, Phone.current());
		assertEquals("A short tune to try the song page", page.player.text);
		assertArrayEquals(new byte[] { 36, 44, 45, 16, 101, 89, 18, 2 }, page.commandList);
	}

	@Test
	public void commandsFollowFlagsTypeCarrierSourceAndMembership() throws Exception {
		// Clearing the flags leaves only the last four codes of the default eight.
		loadChanged("flags=1111", "flags=0000", 1);
		assertArrayEquals(new byte[] { 101, 89, 18, 2 }, page.commandList);

		// Changing type=3 to type=1 drops only code 36, and the message gets no image.
		loadChanged("type=3", "type=1", 1);
		assertArrayEquals(new byte[] { 44, 45, 16, 101, 89, 18, 2 }, page.commandList);
		assertNull(page.player.message.image);

		// Loading as type 2 inserts 99 before 18; carrier 1 adds 98 and 100 as well, while carrier
		// 2 or membership 1 drop 89 with no 99.
		load("1001", 2);
		assertArrayEquals(new byte[] { 36, 44, 45, 16, 101, 89, 99, 18, 2 }, page.commandList);

		Config.carrierType = 1;
		load("1001", 2);
		assertArrayEquals(new byte[] { 36, 44, 45, 16, 101, 98, 100, 99, 18, 2 }, page.commandList);

		Config.carrierType = 2;
		load("1001", 1);
		assertArrayEquals(new byte[] { 36, 44, 45, 16, 101, 18, 2 }, page.commandList);

		Config.carrierType = 0;
		Config.membership = 1;
		load("1001", 1);
		assertArrayEquals(new byte[] { 36, 44, 45, 16, 101, 18, 2 }, page.commandList);
	}

	@Test
	public void playAddsTheSongToTheRecentListAndOpensIt() throws Exception {
		Phone.choose(36);
		Form form = waitForPage("6");
		assertEquals("0", item(form, 0));
		assertEquals(Phone.address + "1001.mp3", item(form, 1));
		// The recent list is newest first, so the song just played sits at index 0.
		Entry first = (Entry) CacheManager.getInstance().getRecent().elementAt(0);
		assertEquals(Phone.address + "1001.mp3", first.name);
		assertEquals("Morning Tune", first.value.title);

		// An empty address, as the phone's own String gives it from the catalogue's answer, plays nothing.
		int before = CacheManager.getInstance().getRecent().size();
		load("1001", 1);
		page.currentSong.imageUrl = new String("");
		page.dispatch((byte) 36);
		assertEquals(before, CacheManager.getInstance().getRecent().size());
	}

	@Test
	public void recentListKeepsEachUrlOnceNewestFirst() throws Exception {
		CacheManager cache = CacheManager.getInstance();
		// The cache outlives each test, so sizes are counted from the starting size. Re-adding
		// a.mp3 moves it to the front instead of adding a third entry.
		int before = cache.getRecent().size();
		cache.addRecent("1", "a.mp3", "A", "Song A");
		cache.addRecent("2", "b.mp3", "B", "Song B");
		cache.addRecent("1", "a.mp3", "A", "Song A");
		assertEquals(before + 2, cache.getRecent().size());
		assertEquals("a.mp3", ((Entry) cache.getRecent().elementAt(0)).name);
		assertEquals("b.mp3", ((Entry) cache.getRecent().elementAt(1)).name);
	}

	@Test
	public void downloadOpensTheSongUnlessItsFileIsThere() throws Exception {
		// Removed first so the command opens form "2" rather than the already-exists alert.
		inMusicDirectory("1001.mp3").delete();
		page.dispatch((byte) 32);
		assertEquals("1", item(waitForPage("2"), 1));
		assertEquals("1001.mp3", page.currentSong.notice);
		assertEquals(Phone.address + "1001.mp3", page.currentSong.pendingUrl);

		// A one-byte file is enough to trigger the existence check.
		Files.write(inMusicDirectory("1001.mp3").toPath(), new byte[] { 1 });
		load("1001", 1);
		page.dispatch((byte) 32);
		waitForAlert("此文件已存在");
		inMusicDirectory("1001.mp3").delete();

		load("1001", 1);
		// A distinct empty String, so a content check rather than identity must catch it; after
		// 200 ms the player must still be showing.
		page.currentSong.songUrl = new String("");
		page.dispatch((byte) 32);
		Thread.sleep(200);
		assertSame(page.player, Phone.current());
	}

	@Test
	public void downloadAlertsWhenTheMediaAddressFails() throws Exception {
		inMusicDirectory("1001.3gp").delete();
		loadChanged("videoMediaUrl=http://127.0.0.1:8765/1001.3gp", "videoMediaUrl=http://127.0.0.1:8765/none", 1);
		page.dispatch((byte) 47);
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertTrue(((Alert) Phone.current()).getString().endsWith("none: 404"));
	}

	@Test
	public void queueDownloadsTheSongIntoTheMusicDirectory() throws Exception {
		inMusicDirectory("1001.mp3").delete();
		// With the task list empty, the wait needs the final file present and the .tmp file gone
		// before the bytes are compared.
		DownloadQueue.getInstance().getTasks().clear();
		page.dispatch((byte) 37);
		waitForPage("14");
		Phone.waitFor(() -> inMusicDirectory("1001.mp3").exists() && !inMusicDirectory("1001.tmp").exists());
		assertArrayEquals(Files.readAllBytes(new File("stubs/catalogue/1001.mp3").toPath()),
				Files.readAllBytes(inMusicDirectory("1001.mp3").toPath()));

		load("1001", 1);
		// Tasks are not cleared this time, so the second request for the same song meets the
		// duplicate alert.
		page.dispatch((byte) 37);
		waitForAlert("队列中已存在此下载项");
		inMusicDirectory("1001.mp3").delete();
	}

	@Test
	public void orderNeedsThePhoneNumber() throws Exception {
		// The phone number was reset to empty, so the order command shows an alert instead of a
		// form.
		Phone.choose(16);
		waitForAlert("没有取到您的手机号，您暂时不能订购彩铃。");

		Config.phoneNumber = "13800000000";
		load("1001", 1);
		Phone.choose(16);
		Form form = waitForPage("36");
		assertEquals("Morning Tune", item(form, 1));
		assertEquals(Config.requireAuth, page.player.waitText);
		// Event 3 with no argument clears the wait text the order form set.
		page.handleEvent(3, null);
		assertNull(page.player.waitText);
	}

	@Test
	public void linksOpenThePrimaryLinkAndHandTheLinkToThePhone() throws Exception {
		Phone.display().keyPressed(page.player.getKeyCode(Canvas.FIRE));
		Form form = waitForPage("12");
		assertEquals(Phone.address + "1001", item(form, 0));
		assertEquals("C1001", item(form, 1));

		load("1001", 1);
		Phone.choose(101);
		// Requests accumulate, so the wait only shows the command sent a request containing the
		// song address.
		Phone.waitFor(() -> Phone.requests.toString().indexOf(Phone.address + "1001") >= 0);
	}

	@Test
	public void membershipOrderMakesTheUserAMember() throws Exception {
		Phone.choose(89);
		waitForPage("98");

		Config.carrierType = 1;
		load("1001", 1);
		Phone.choose(98);
		waitForPage("7");

		// Message 29 leads to an alert and an order request, and it sets membership to 1.
		page.onMessage((byte) 29);
		Phone.waitFor(() -> Phone.current() instanceof Alert && ((Alert) Phone.current()).getString().startsWith("您已经递交"));
		Phone.waitFor(() -> Phone.requests.toString().indexOf(Phone.address + "order?song=1001") >= 0);
		assertEquals(1, Config.membership);
	}

	@Test
	public void navigationCommandsKeysAndCallbacks() throws Exception {
		Config.carrierType = 1;
		load("1001", 2);
		Phone.choose(100);
		waitForPage("18");
		Phone.choose("Back");
		Phone.waitFor(() -> Phone.current() == page.player);
		Phone.choose(99);
		waitForPage("18");

		load("1001", 2);
		Phone.choose(2);
		waitForPage("2");
		page.onMessage((byte) 64);
		assertEquals("Morning Tune", item(waitForPage("41"), 0));

		load("1001", 1);
		// Keys 1, 2 and 3 open the same forms as commands 36, 32 and 16. The file is deleted and
		// the number set so that each key reaches its form.
		Phone.display().keyPressed(Canvas.KEY_NUM1);
		waitForPage("6");
		inMusicDirectory("1001.mp3").delete();
		load("1001", 1);
		Phone.display().keyPressed(Canvas.KEY_NUM2);
		waitForPage("2");
		Config.phoneNumber = "13800000000";
		load("1001", 1);
		Phone.display().keyPressed(Canvas.KEY_NUM3);
		waitForPage("36");

		// With the flags cleared, keys 1 and 3 open nothing.
		loadChanged("flags=1111", "flags=0000", 1);
		Phone.display().keyPressed(Canvas.KEY_NUM1);
		Phone.display().keyPressed(Canvas.KEY_NUM3);
		Thread.sleep(200);
		assertSame(page.player, Phone.current());
	}
}
