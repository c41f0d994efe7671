/**
 * The ID3v1 tag of a music file, as MediaUtils.readTags reads it.
 */
public class TagInfo {

	public String title;
	public String artist;
	public String album;
	public String genre;
	public String year;
}
