import java.io.InputStream;

/**
 * A music file of the library, one record in the record store "MediaInfo1".
 * Its bytes are UTF-8, the fields joined by '@' in this order, which is the kind that
 * queryRecords and getCategories take:
 * 0 title, 1 artist, 2 album, 3 genre, 4 path, 5 fileName, 6 size, 7 year, 8 date.
 * recordId is not stored; stream is the open file that readRecord gives.
 */
public class MediaRecord {

	public String title = "";
	public String artist = "";
	public String album = "";
	public String genre = "";
	public String path = "";
	public String fileName = "";
	public String size = "";
	public String year = "";
	public String date = "";
	public String recordId;
	public InputStream stream;

	public MediaRecord() {
	}

	public MediaRecord(byte[] data) throws Exception {
		String[] list = MediaUtils.split(new String(data, "UTF-8"), "[@#$]");
		title = list[0];
		artist = list[1];
		album = list[2];
		genre = list[3];
		path = list[4];
		fileName = list[5];
		size = list[6];
		year = list[7];
		date = list[8];
	}

	public byte[] toBytes() throws Exception {
		return (title + "@" + artist + "@" + album + "@" + genre + "@" + path + "@" + fileName + "@"
				+ size + "@" + year + "@" + date).getBytes("UTF-8");
	}
}
