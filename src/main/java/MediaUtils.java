/*
 * Splits text, tells music files by extension, reads ID3v1 tags and makes HTTP requests for the
 * library and the catalogue. request reads a whole answer into memory before its connection is
 * closed, so callers get a stream they can read at any pace; readTags reads only the last 128
 * bytes of a file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public class MediaUtils {

	/**
	 * Splits text on each character between the brackets of separators, such as "[@#$]";
	 * empty fields are kept.
	 */
	public static String[] split(String text, String separators) {
		// Only the characters inside the brackets are separators, with no pattern syntax:
		// split("a@@b", "[@]") gives "a", "", "b", and a trailing separator adds a last empty
		// field.
		String chars = separators.substring(1, separators.length() - 1);
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (chars.indexOf(text.charAt(i)) >= 0) {
				parts.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static boolean isMusicFile(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		// The extension is wrapped in dots so only whole extensions match: "plain.WAV" gives
		// ".wav."; a name with no dot is refused.
		return name.indexOf('.') >= 0 && ".mp3.wav.mid.midi.amr.aac.m4a.wma.".indexOf("." + extension + ".") >= 0;
	}

	/**
	 * The ID3v1 tag in the last 128 bytes of the file at url, or null where it has none.
	 */
	public static TagInfo readTags(String url) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			long size = fc.fileSize();
			if (size < 128) {
				return null;
			}
			byte[] tag = new byte[128];
			DataInputStream in = fc.openDataInputStream();
			in.skip(size - 128);
			in.readFully(tag);
			in.close();
			if (!new String(tag, 0, 3, "ISO-8859-1").equals("TAG")) {
				return null;
			}
			TagInfo info = new TagInfo();
			// ID3v1 layout: title at 3, artist at 33, album at 63, each 30 bytes, then the year at
			// 93 in 4 bytes.
			info.title = new String(tag, 3, 30, "ISO-8859-1").trim();
			info.artist = new String(tag, 33, 30, "ISO-8859-1").trim();
			info.album = new String(tag, 63, 30, "ISO-8859-1").trim();
			info.year = new String(tag, 93, 4, "ISO-8859-1").trim();
			// The genre is the last byte read as 0 to 255, where 255 stands for no genre.
			info.genre = (tag[127] & 0xFF) == 255 ? "" : String.valueOf(tag[127] & 0xFF);
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Asks url over HTTP and gives the body of a 200 answer; any other answer throws a MediaException.
	 */
	public static InputStream request(String url, String method, String params) throws Exception {
		HttpConnection conn = (HttpConnection) Connector.open(url);
		try {
			conn.setRequestMethod(method);
			if (params != null) {
				OutputStream os = conn.openOutputStream();
				os.write(params.getBytes("UTF-8"));
				os.close();
			}
			// A code other than 200 throws, and the finally still closes the connection.
			if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new MediaException(url + ": " + conn.getResponseCode());
			}
			InputStream is = conn.openInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			is.close();
			return new ByteArrayInputStream(body.toByteArray());
		} finally {
			conn.close();
		}
	}
}
