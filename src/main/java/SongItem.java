/**
 * One song of the online catalogue; SongRepository fills the fields it is given.
 */
public class SongItem {

	/**
	 * Every field starts as "", so a field that the catalogue answer leaves out reads as empty
	 * rather than null.
	 */
	public String id = "";
	public String type = "";
	public String code = "";
	public String title = "";
	public String artist = "";
	public String notice = "";
	public String description = "";
	public String flags = "";
	public String quality = "";
	public String imageUrl = "";
	public String linkUrl = "";
	public String primaryLink = "";
	public String secondaryLink = "";
	public String songUrl = "";
	public String videoUrl = "";
	public String mediaUrl = "";
	public String videoMediaUrl = "";
	public String sourceUrl = "";
	public String altSourceUrl = "";
	/**
	 * SongRepository.find never sets pendingUrl or pendingSource, so they keep "" after it.
	 */
	public String pendingUrl = "";
	public String pendingSource = "";
}
