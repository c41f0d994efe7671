import java.io.InputStream;
import java.util.Hashtable;

/**
 * The download queue: its tasks by index, each downloaded in the background into the music
 * directory, through "<base>.tmp" until it is complete.
 */
public class DownloadQueue {

	private static DownloadQueue instance = null;

	private Hashtable tasks = new Hashtable();

	public static DownloadQueue getInstance() {
		if (instance == null) {
			instance = new DownloadQueue();
		}
		return instance;
	}

	public Hashtable getTasks() {
		return tasks;
	}

	public void add(final DownloadTask task) {
		new Thread() {
			public void run() {
				try {
					MediaFileManager files = MediaFileManager.getInstance();
					String tmpFileName = task.fileName.substring(0, task.fileName.indexOf('.')) + ".tmp";
					InputStream is = MediaUtils.request(task.url, "GET", null);
					byte[] data = new byte[is.available()];
					is.read(data);
					files.saveFile(data, tmpFileName);
					files.removeFile(task.fileName);
				} catch (Exception e) {
					e.printStackTrace();
					UiHost.alert(e.getMessage());
				}
			}
		}.start();
	}
}
