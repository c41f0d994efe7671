/**
 * One file of the download queue.
 */
public class DownloadTask {

	public String songId;
	public String fileName;
	public String url;
	public String sourceUrl;
	public String index;
	public String quality;
	public String title;
	public String owner;
}
