/*
 * Fetches one song by appending its id to Config.catalogueUrl, and fills a SongItem from the
 * name=value lines of the answer.
 */
import java.io.InputStream;

/**
 * Asks the catalogue at Config.catalogueUrl for a song: its answer holds a name=value line a field.
 */
public class SongRepository {

	public static SongItem find(String id) throws Exception {
		InputStream is;
		try {
			is = MediaUtils.request(Config.catalogueUrl + id, "GET", null);
		} catch (MediaException e) {
			// A non-200 answer means no such song and gives null; other failures, such as no
			// connection, are thrown.
			return null;
		}
		// request returns a ByteArrayInputStream over the whole body, so available() is its full
		// length and one read takes all of it.
		byte[] data = new byte[is.available()];
		is.read(data);
		String[] lines = MediaUtils.split(new String(data, "UTF-8"), "[\n]");
		SongItem song = new SongItem();
		for (int i = 0; i < lines.length; i++) {
			// trim drops the '\r' left by "\r\n" line ends and any spaces around the line.
			String line = lines[i].trim();
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			// The name ends at the first '=', so the value may hold more: "title=A=B" sets title
			// to "A=B". A repeated name keeps its last value, and an unknown name is skipped.
			String name = line.substring(0, eq);
			String value = line.substring(eq + 1);
			if (name.equals("id")) {
				song.id = value;
			} else if (name.equals("type")) {
				song.type = value;
			} else if (name.equals("code")) {
				song.code = value;
			} else if (name.equals("title")) {
				song.title = value;
			} else if (name.equals("artist")) {
				song.artist = value;
			} else if (name.equals("notice")) {
				song.notice = value;
			} else if (name.equals("description")) {
				song.description = value;
			} else if (name.equals("flags")) {
				song.flags = value;
			} else if (name.equals("quality")) {
				song.quality = value;
			} else if (name.equals("imageUrl")) {
				song.imageUrl = value;
			} else if (name.equals("linkUrl")) {
				song.linkUrl = value;
			} else if (name.equals("primaryLink")) {
				song.primaryLink = value;
			} else if (name.equals("secondaryLink")) {
				song.secondaryLink = value;
			} else if (name.equals("songUrl")) {
				song.songUrl = value;
			} else if (name.equals("videoUrl")) {
				song.videoUrl = value;
			} else if (name.equals("mediaUrl")) {
				song.mediaUrl = value;
			} else if (name.equals("videoMediaUrl")) {
				song.videoMediaUrl = value;
			} else if (name.equals("sourceUrl")) {
				song.sourceUrl = value;
			} else if (name.equals("altSourceUrl")) {
				song.altSourceUrl = value;
			}
		}
		return song;
	}
}
