/*
 * Checks MediaFileManager's storage paths, scanning, record queries and file handling inside the
 * emulated phone that Phone.start sets up once per run. Each test starts with no library records,
 * because clear runs clearRecords before it, though files written by one test may stay for the
 * next. The helpers map file URLs into the temporary folder and build tagged files and plain
 * records.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The music library's jobs, through MediaFileManager as the program creates it, on the phone's
 * record store and file connections over a temporary folder.
 */
public class MediaFileManagerTest {

	static MediaFileManager files;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		files = MediaFileManager.getInstance();
	}

	@Before
	public void clear() throws Exception {
		MediaFileManager.clearRecords();
	}

	static File local(String url) {
		return new File(Phone.fileSystem, url.substring("file:///".length()));
	}

	static String write(String url, byte[] data) throws Exception {
		local(url).getParentFile().mkdirs();
		Files.write(local(url).toPath(), data);
		return url;
	}

	static MediaRecord record(String path, String artist) {
		MediaRecord record = new MediaRecord();
		record.path = path;
		record.artist = artist;
		return record;
	}

	static byte[] tagged(String title, String artist) {
		// Builds a 200-byte file whose ID3v1 tag fills the last 128 bytes: 200 - 128 = 72, so
		// "TAG" sits at 72, the title at 72 + 3 = 75 and the artist at 72 + 33 = 105. Byte 199 is
		// the genre, set to 255 for none.
		byte[] data = new byte[200];
		System.arraycopy("TAG".getBytes(), 0, data, 72, 3);
		System.arraycopy(title.getBytes(), 0, data, 75, title.length());
		System.arraycopy(artist.getBytes(), 0, data, 105, artist.length());
		data[199] = (byte) 255;
		return data;
	}

	Vector scan() throws Exception {
		final Vector progress = new Vector();
		files.scanMedia(new ScanListener() {
			boolean stopped;

			public void onProgress(String root, int dirs, int allFiles, int musicFiles) {
				progress.addElement(root + " " + dirs + " " + allFiles + " " + musicFiles);
				// On the first progress under "stop/" that has a directory counted, asks the scan
				// to stop, once only.
				if ("stop/".equals(root) && dirs > 0 && !stopped) {
					stopped = true;
					MediaFileManager.stopRequested = true;
				}
			}
		});
		// The scan ends with a null root and counts of -1, so the test waits for that notice.
		Phone.waitFor(() -> progress.contains("null -1 -1 -1"));
		return progress;
	}

	@Test
	public void storageUsesTheLastRootAndCreatesTheDirectories() {
		String[] roots = files.getRoots();
		// There is one root for each entry in the emulator's file system folder, and the library
		// lives under the last one.
		assertEquals(new File(Phone.fileSystem, "").list().length, roots.length);
		assertEquals(roots[roots.length - 1], files.storageRoot);
		assertEquals("file:///" + files.storageRoot + "music/12530/", files.getMusicDirectory());
		assertEquals(files.getMusicDirectory() + "cache/", files.getCacheDirectory());
		assertTrue(local(files.getCacheDirectory()).isDirectory());
	}

	@Test
	public void scanStoresAMusicFileARecordFromItsTagOrName() throws Exception {
		String dir = "file:///" + files.storageRoot + "scan/";
		write(dir + "tagged.mp3", tagged("Tag Title", "Tag Artist"));
		write(dir + "deeper/plain.WAV", new byte[10]);
		write(dir + "odd%name.mp3", new byte[10]);
		write(dir + "notes.txt", new byte[10]);

		Vector progress = scan();
		assertEquals("null -1 -1 -1", progress.lastElement());
		MediaRecord tagged = (MediaRecord) files.queryRecords(dir + "tagged.mp3", 4).elementAt(0);
		assertEquals("Tag Title", tagged.title);
		assertEquals("Tag Artist", tagged.artist);
		assertEquals("200", tagged.size);
		Calendar today = Calendar.getInstance();
		// The date is year-month-day without leading zeros; Calendar months count from 0, hence
		// the + 1.
		assertEquals(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DATE), tagged.date);
		// A file without a tag takes its file name, extension included, as its title, and an
		// upper-case extension is still scanned.
		assertEquals("plain.WAV", ((MediaRecord) files.queryRecords(dir + "deeper/plain.WAV", 4).elementAt(0)).title);
		// A name with '%' gets no record, and neither does a file that is not music.
		assertEquals(0, files.queryRecords(dir + "odd%name.mp3", 4).size());
		assertEquals(0, files.queryRecords(dir + "notes.txt", 4).size());
	}

	@Test
	public void stopRequestedEndsTheWholeScan() throws Exception {
		File root = new File(Phone.fileSystem, "stop");
		write("file:///stop/one/a.mp3", new byte[10]);
		write("file:///stop/two/b.mp3", new byte[10]);
		write("file:///stop/three/c.mp3", new byte[10]);
		try {
			scan();
			Vector records = files.queryRecords(null, 0);
			for (int i = 0; i < records.size(); i++) {
				assertFalse(((MediaRecord) records.elementAt(i)).path.startsWith("file:///stop/"));
			}
		} finally {
			// Files are deleted before their folders and the root last, since File.delete removes
			// only empty directories.
			for (String dir : new String[] { "one/a.mp3", "two/b.mp3", "three/c.mp3", "one", "two", "three", "" }) {
				new File(root, dir).delete();
			}
		}
	}

	@Test
	public void queryMatchesAFieldIgnoringCaseAndListsItsValues() throws Exception {
		files.insertRecord(record("file:///a.mp3", "Singer"));
		files.insertRecord(record("file:///b.mp3", ""));
		files.insertRecord(record("file:///c.mp3", "Band"));
		files.insertRecord(record("file:///d.mp3", "singer"));
		files.insertRecord(record("file:///e.mp3", "Band"));

		// Kind 1 is the artist; the match ignores case, and a null value lists every record.
		assertEquals(2, files.queryRecords("SINGER", 1).size());
		assertEquals(5, files.queryRecords(null, 1).size());
		Vector artists = files.getCategories(1);
		// The categories are the distinct non-empty artists with their case kept: "Band" once,
		// "Singer" and "singer" apart, and "" left out.
		assertEquals(3, artists.size());
		assertTrue(artists.contains("Singer") && artists.contains("singer") && artists.contains("Band"));
	}

	@Test
	public void recordsByPath() throws Exception {
		String path = write(files.getMusicDirectory() + "kept.mp3", new byte[] { 7, 8 });
		MediaRecord record = record(path, "");
		files.insertRecord(record);
		assertEquals(Integer.parseInt(record.recordId), files.findRecordId(path));
		MediaRecord again = record(path, "");
		files.insertRecord(again);
		// A second insert of a path already stored adds nothing and leaves recordId null.
		assertNull(again.recordId);
		assertEquals(1, files.queryRecords(null, 0).size());
		assertEquals(-1, files.findRecordId(path + "x"));

		// readRecord finds the record by file name and opens the file; it gives null for an empty
		// file, a missing file or a directory.
		MediaRecord read = files.readRecord("kept.mp3");
		assertEquals(7, read.stream.read());
		read.stream.close();
		String empty = write(files.getMusicDirectory() + "empty.mp3", new byte[0]);
		files.insertRecord(record(empty, ""));
		files.insertRecord(record(path + "x", ""));
		files.insertRecord(record(files.getCacheDirectory(), ""));
		assertNull(files.readRecord(empty));
		assertNull(files.readRecord(path + "x"));
		assertNull(files.readRecord(files.getCacheDirectory()));

		files.deleteRecord(Integer.parseInt(record.recordId));
		assertEquals(-1, files.findRecordId(path));
		MediaFileManager.clearRecords();
		assertEquals(0, files.queryRecords(null, 0).size());
	}

	@Test
	public void filesInTheMusicDirectory() throws Exception {
		assertFalse(files.fileExists("new.mp3"));
		assertEquals(0, files.getFileSize("new.mp3"));
		assertTrue(files.hasFreeSpace(1));
		assertFalse(files.hasFreeSpace(Long.MAX_VALUE));

		// saveFile appends, and removeFile puts new.tmp in place of new.mp3: afterwards new.mp3
		// holds 1, 2, 3 and new.tmp is gone.
		files.saveFile(new byte[] { 1, 2 }, "new.tmp");
		files.saveFile(new byte[] { 3 }, "new.tmp");
		write(files.getMusicDirectory() + "new.mp3", new byte[] { 9 });
		files.removeFile("new.mp3");
		assertTrue(files.fileExists("new.mp3"));
		assertFalse(files.fileExists("new.tmp"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(local(files.getMusicDirectory() + "new.mp3").toPath()));
		assertEquals(3, files.getFileSize("new.mp3"));
	}

	@Test
	public void deleteMediaDropsTheFileItsRecordAndItsCachedCopy() throws Exception {
		String path = write(files.getMusicDirectory() + "gone.mp3", new byte[] { 1 });
		String cached = write(files.getCacheDirectory() + "gone.mp3", new byte[] { 1 });
		files.insertRecord(record(path, ""));
		CacheManager.getInstance().addRecent("8", "other.mp3", "", "");
		CacheManager.getInstance().addRecent("9", path, "", "");
		// deleteMedia takes either a name in the music directory or a full path. It drops the
		// file, its cached copy, its record and its recent entry, and leaves the other entries.
		files.deleteMedia("gone.mp3");
		assertFalse(local(path).exists());
		assertFalse(local(cached).exists());
		assertEquals(-1, files.findRecordId(path));
		assertEquals("other.mp3", ((Entry) CacheManager.getInstance().getRecent().elementAt(0)).name);

		files.insertRecord(record(path, ""));
		files.deleteMedia(path);
		assertEquals(-1, files.findRecordId(path));
	}
}
