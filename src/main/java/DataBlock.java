/**
 * The value of a recent list Entry: the song's id, artist and title.
 */
public class DataBlock {

	public String id;
	public String artist;
	public String title;
}
