/*
 * Keeps the recent list and deletes cached copies, with one shared instance from getInstance.
 * Every change to the list reads the whole record with getRecent, edits the Vector, and writes it
 * all back with save, so the stored order is the list order with index 0 the newest. Record 1
 * holds an int count, then four UTF strings for each entry: url, id, artist, title; getRecent and
 * save must keep that order in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Keeps the recently played songs, newest first, as one record of the record store "RecentList",
 * and the cached copies of music files under MediaFileManager's cache directory.
 */
public class CacheManager {

	private static CacheManager instance = null;

	public static CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	/**
	 * Drops every entry with this url before putting the new one first, so a url appears once:
	 * with the list [b, a], adding a gives [a, b].
	 */
	public void addRecent(String id, String url, String artist, String title) throws RecordStoreFullException {
		Vector recent = getRecent();
		remove(recent, url);
		Entry entry = new Entry();
		entry.name = url;
		entry.value = new DataBlock();
		entry.value.id = id;
		entry.value.artist = artist;
		entry.value.title = title;
		recent.insertElementAt(entry, 0);
		save(recent);
	}

	/**
	 * The recent songs as Entry: name is the url, value the rest.
	 */
	public Vector getRecent() throws RecordStoreFullException {
		Vector recent = new Vector();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("RecentList", true);
			// A store with no records means no list yet, and an empty Vector is returned.
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int count = in.readInt(); count > 0; count--) {
					Entry entry = new Entry();
					entry.name = in.readUTF();
					entry.value = new DataBlock();
					entry.value.id = in.readUTF();
					entry.value.artist = in.readUTF();
					entry.value.title = in.readUTF();
					recent.addElement(entry);
				}
			}
		} catch (RecordStoreFullException e) {
			// A full store is passed on to the caller; any other failure is printed and the
			// entries read before it are returned.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
		return recent;
	}

	/**
	 * Takes what pointed at path out of the recent list.
	 */
	public void refresh(String path) {
		try {
			Vector recent = getRecent();
			remove(recent, path);
			save(recent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the cached copy of the file at path: the same name in the cache directory.
	 */
	public void removeCache(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(MediaFileManager.getInstance().getCacheDirectory()
					+ path.substring(path.lastIndexOf('/') + 1), Connector.READ_WRITE);
			if (fc.exists()) {
				fc.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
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

	private void remove(Vector recent, String url) {
		// Walks from the end so that removing an element does not shift one not yet checked.
		for (int i = recent.size() - 1; i >= 0; i--) {
			if (((Entry) recent.elementAt(i)).name.equals(url)) {
				recent.removeElementAt(i);
			}
		}
	}

	private void save(Vector recent) throws RecordStoreFullException {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(recent.size());
			for (int i = 0; i < recent.size(); i++) {
				Entry entry = (Entry) recent.elementAt(i);
				out.writeUTF(entry.name);
				out.writeUTF(entry.value.id);
				out.writeUTF(entry.value.artist);
				out.writeUTF(entry.value.title);
			}
			byte[] data = bytes.toByteArray();
			rs = RecordStore.openRecordStore("RecentList", true);
			// setRecord keeps the list in record 1; on a new store the first added record gets ID
			// 1, which is where getRecent reads it.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreFullException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}

	private void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
