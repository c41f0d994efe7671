/*
 * Finds a storage root and a music folder on the device file system, reads, writes, renames and
 * deletes files there, and keeps one descriptive record per music file in the MediaInfo1 record
 * store inherited from MediaRecordStore. getMusicDirectory is the hub: the constructor,
 * fileExists, getFileSize, removeFile, hasFreeSpace and getCacheDirectory all call it, and each
 * call may create folders and overwrites musicPath. scanMedia runs a background thread that walks
 * every root through the recursive scanDirectory, adds a record per music file and reports running
 * counts to a ScanListener. Query methods split each stored record into fields and then filter or
 * collect by field index.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class MediaFileManager extends MediaRecordStore {
	/**
	 * Static, so a request from any thread reaches every level of the recursive scan;
	 * scanDirectory checks it before each item and scanMedia clears it at the start.
	 */
	public static boolean stopRequested = false;
	
	/**
	 * Base folder URL used to prefix relative names; each getMusicDirectory call overwrites it
	 * with the folder it resolves.
	 */
	public String musicPath = "file:///";
	/**
	 * Root name from FileSystemRegistry chosen by selectRoot; getMusicDirectory builds every path
	 * on it, so it must be set before that method runs.
	 */
	public String storageRoot = null;
	/**
	 * Running totals for the current scan, shared by all recursive scanDirectory calls and
	 * reported to the listener; scanMedia resets them.
	 */
	private int dirCount = 0;
	private int fileCount = 0;
	private int musicCount = 0;
	
	private static MediaFileManager instance = null; 

	/**
	 * Creates the shared instance lazily on the first call.
	 */
	public static MediaFileManager getInstance(){
		if(instance == null){
			instance = new MediaFileManager();
		}
		return instance;
	}
	/**
	 * Chooses a root, then resolves the music folder; any failure, such as a device with no roots,
	 * is printed and leaves musicPath at its last value.
	 */
	public MediaFileManager() {
		try{
			// Asks for a root with at least 100 bytes free.
			selectRoot(100);
			musicPath = getMusicDirectory();
			
			if (musicPath.indexOf("file:///") < 0) {
				musicPath = "file:///" + musicPath;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies FileSystemRegistry.listRoots into an array in enumeration order; on failure it
	 * returns the roots collected so far, possibly none.
	 */
	public String[] getRoots() {
		Vector vt = new Vector();
		try {
			Enumeration enums = FileSystemRegistry.listRoots();
			String root;
			while (enums.hasMoreElements()) {
				root = (String) enums.nextElement();
				vt.addElement(root);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		String[] roots = new String[vt.size()];
		vt.copyInto(roots);
		return roots;
	}
	
	/**
	 * Looks up the record id by full path and decodes that record; when nothing matches,
	 * findRecordId gives -1, getRecord throws, and null is returned after the error is printed.
	 */
	public MediaRecord loadRecord(String path) throws IOException {
		RecordStore rs = null;
		MediaRecord record = null;
		try {
			int recordId = findRecordId(path);
			rs = RecordStore.openRecordStore("MediaInfo1", true);
			byte[] data = rs.getRecord(recordId);
			record = new MediaRecord(data);
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(rs!=null){
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
				rs = null;
			}
		}
		return record;
	}

	/**
	 * Overrides the base lookup: resolves relative names against musicPath, then attaches an input
	 * stream for the file. Returns null when the path is a directory, missing or empty; when no
	 * stored record matches, setting the stream fails, is printed, and null is returned.
	 */
	public MediaRecord readRecord(String path) throws Exception {
		if (path.indexOf("file:///") < 0) {
			path = musicPath + path;
		}
		//check if file still exists
		MediaRecord record = loadRecord(path);
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(path, Connector.READ);
			if(fc.isDirectory() || (!fc.exists()) || fc.fileSize() <= 0){
				fc.close();
				record = null;
				return null;
			}
			record.stream = fc.openInputStream();
		}
		catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (fc != null) {
				fc.close();
				fc = null;
			}
		}
		return record;
	}

	/**
	 * Relative names are resolved against a fresh getMusicDirectory call, which may create
	 * folders; any failure to open counts as not existing.
	 */
	public boolean fileExists(String path) {
		FileConnection fc = null;
		try {
			String filePath = path;
			if (filePath.indexOf("file:///") < 0) {
				String musicPath = getMusicDirectory();
				filePath = musicPath + path;
			}

			fc = (FileConnection) Connector.open(filePath, Connector.READ);
			return fc.exists();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (fc != null) {
				try {
					fc.close();
					fc = null;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Sizes of zero or below, and any failure, are reported as 0.
	 */
	public long getFileSize(String path){
		if (path.indexOf("file:///") < 0) {
			String musicPath = getMusicDirectory();
			path = musicPath + path;
		}
		FileConnection fc = null;
		try{
			fc = (FileConnection) Connector.open(path, Connector.READ);
			return fc.fileSize() > 0 ? fc.fileSize() : 0;
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			if (fc != null) {
				try {
					fc.close();
					fc = null;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	
	/**
	 * Deletes musicPath plus fileName, then renames the .tmp file with the same base name to
	 * fileName; fileName must be relative to the music folder.
	 */
	public void removeFile(String fileName){
		FileConnection fc = null;
		String musicPath = getMusicDirectory();
		try {
			fc = (FileConnection) Connector.open(musicPath + fileName,Connector.READ_WRITE);
			if(fc.exists()){
				fc.delete();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(fc != null){
				try {
					fc.close();
					fc = null;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// put the matching .tmp file in place under the original name
		try{
			// The base ends at the first dot, so song.mp3 pairs with song.tmp and a.b.mp3 with
			// a.tmp; a name without a dot makes substring throw, which is printed and skips the
			// rename.
			String s = fileName.substring(0,fileName.indexOf('.'));
			String tmpfileName = s + ".tmp";
			
			fc = (FileConnection)Connector.open(musicPath + tmpfileName, Connector.READ_WRITE);
			fc.rename(fileName);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(fc != null){
				try {
					fc.close();
					fc = null;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Compares free bytes on the music folder's file system with requireSpace; if the folder
	 * cannot be opened or queried it returns true so the caller proceeds.
	 */
	public boolean hasFreeSpace(long requireSpace) {
		FileConnection fc = null;
		try {
			String musicPath = getMusicDirectory();
			fc = (FileConnection) Connector.open(musicPath, Connector.READ);
			if (fc.availableSize() >= requireSpace) {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		finally {
			if (fc != null) {
				try {
					fc.close();
				}
				catch (Exception e) {
				}
				fc = null;
			}
		}
		return false;
	}

	/**
	 * Refuses up front when hasFreeSpace reports too little room; any write failure is printed and
	 * replaced by a new Exception with a fixed message.
	 */
	public void saveFile(byte[] mediaData,String mediaName) throws Exception{
		FileConnection fc = null;
		OutputStream os = null;
		if(!hasFreeSpace(mediaData.length)){
			throw new Exception("手机存储空间不足");
		}
		try{
			String filePath = mediaName;
			if (filePath.indexOf("file:///") < 0) {
				filePath = musicPath + mediaName;
			}

			fc = (FileConnection) Connector.open(filePath);
			if(!fc.exists()){
				fc.create();
			}
			// Opening at the current size appends, so an existing file keeps its content and grows
			// by the length of mediaData.
			os = fc.openOutputStream(fc.fileSize());
			os.write(mediaData, 0, mediaData.length);
		}catch (Exception e) {
			e.printStackTrace();
			throw new Exception("保存数据失败");
		}finally {
			if (fc != null) {
				fc.close();
				fc = null;
			}
			if(os != null){
				os.close();
				os = null;
			}
			mediaData = null;
		}
	}
	
	/**
	 * A directory or missing file only loses its record; a real file is deleted, then its record
	 * and the cache entries keyed by the full URL go too. The original path is passed to
	 * removeRecord, which adds the prefix itself.
	 */
	public void deleteMedia(String path){
		FileConnection fc = null;
		try{
			String filePath = path;
			if (filePath.indexOf("file:///") < 0) {
				filePath = musicPath + path;
			}

			fc = (FileConnection) Connector.open(filePath);
			if(fc.isDirectory() || (!fc.exists())){
				removeRecord(path);
				return;
			}
			fc.delete();
			
			removeRecord(path);
			CacheManager cm = CacheManager.getInstance();
			cm.removeCache(filePath);
			cm.refresh(filePath);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(fc != null){
				try {
					fc.close();
					fc = null;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void removeRecord(String path){
		if (path.indexOf("file:///") < 0) {
			path = musicPath + path;
		}
		try{		
			int recordId = findRecordId(path);
			// Record ids start at 1, so this skips the -1 that findRecordId returns when nothing
			// matches.
			if(recordId > 0){
				deleteRecord(recordId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Takes the last listed root, and falls back to the one before it when there are at least two
	 * and the last has fewer than size bytes free. storageRoot is set before hasFreeSpace so the
	 * space check runs on that root; with no roots the index is -1 and an exception is thrown.
	 */
	public void selectRoot(long size) {
		
		String[] roots = getRoots();
		storageRoot = roots[roots.length-1];
		if (roots.length > 1 && !hasFreeSpace(size)) {
			storageRoot = roots[roots.length-2];
		}
	}

	public String getMusicDirectory() {
		String musicDir = "";
		String musicDirPath = System.getProperty("fileconn.dir.music");
		if (musicDirPath != null) {
			musicDir = musicDirPath.substring(musicDirPath.lastIndexOf(':') + 2);
		} 
		else {
			musicDir = "music/";
		}
		final String Sounds = "sounds/";
		// path is the 12530/ subfolder to return; musicDirPath is its parent, which is created
		// first because mkdir makes only the named folder.
		String path = "file:///" + storageRoot + musicDir + "12530/";
		musicDirPath = "file:///" + storageRoot + musicDir;
		// Two device models keep music elsewhere on roots other than c:, so path moves there;
		// musicDirPath stays unchanged and is still created.
		if(Config.model.toLowerCase().indexOf("sonyericssonw810") >= 0 || 
				Config.model.toLowerCase().indexOf("sonyericssonw200") >= 0 ){
			if(!storageRoot.startsWith("c:")){
				path = "file:///" + storageRoot + "MSSEMC/Media files/audio/" + "12530/";
			}
		}
		
		if (!fileExists(musicDirPath)) {
			FileConnection fc = null;
			try {
				fc = (FileConnection) Connector.open(musicDirPath);
				fc.mkdir();
			}
			catch (Exception e) {
				// If the parent cannot be created, the sounds/ folder on the same root is tried
				// instead and path moves under it.
				try{
					musicDirPath = "file:///" + storageRoot + Sounds;
					path = musicDirPath + "12530/";
					fc = (FileConnection) Connector.open(musicDirPath);
					fc.mkdir();
				}catch(Exception e2) {
					e2.printStackTrace();
				}
				e.printStackTrace();
			}
			finally {
				if (fc != null) {
					try {
						fc.close();
						fc = null;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// A failure to create the subfolder is printed, and the path is still returned and stored.
		if (!fileExists(path)) {
			FileConnection fc = null;
			try {
				fc = (FileConnection) Connector.open(path);
				fc.mkdir();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (fc != null) {
					try {
						fc.close();
						fc = null;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		musicPath = path;
		return path;
	}
	
	/**
	 * Returns the cache/ folder inside the music folder, creating it when absent; the path is
	 * returned even if creation fails.
	 */
	public String getCacheDirectory(){
		
		String cachePath = getMusicDirectory() + "cache/";
		FileConnection conn = null;
		try{
			conn = (FileConnection) Connector.open(cachePath, Connector.READ_WRITE);
			if(!conn.exists()){
				conn.mkdir();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(conn != null){
				try {
					conn.close();
					conn = null;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return cachePath;
		
	}
	
	/**
	 * Empties the store without deleting it; any failure is printed and replaced by a
	 * fixed-message Exception, and the store is closed either way.
	 */
	public static void clearRecords() throws Exception{
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("MediaInfo1", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int index = re.nextRecordId();
				rs.deleteRecord(index);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Exception("存储本地同步信息发生异常");
		}
		finally {
			if (rs != null) {
				rs.closeRecordStore();
				rs = null;
			}
		}
	
	}
	
	/**
	 * Clears the counters and the stop flag on the caller's thread, then scans every root on a new
	 * thread and returns at once.
	 */
	public void scanMedia(final ScanListener listener) {
		dirCount = 0;
		fileCount = 0;
		musicCount = 0;
		stopRequested = false;
		
		new Thread(){
			
			public void run(){
				FileConnection fc = null;
				String roots[] = getRoots();
				for(int i=0;i<roots.length;i++){
					if(listener != null){
						try{
							// Each root starts with a zero report.
							listener.onProgress(roots[i], 0, 0, 0);
						}catch(Exception e){
							
						}
					}
					try{
						fc = (FileConnection)Connector.open("file:///"+roots[i],Connector.READ);
						scanDirectory(roots[i], fc, listener);
					}catch(Exception e){
						e.printStackTrace();
						// A failure in one root skips all later roots; the final report below
						// still runs.
						break;
					}finally{
						if(fc != null){
							try {
								fc.close();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							fc = null;
						}
					}
				}
				
				// A null root with counts of -1 marks the end of the scan.
				if(listener != null){
					listener.onProgress(null, -1, -1, -1);
				}
			}
		}.start();
	}
	
	
	
	/**
	 * Walks fc's listing depth first with shared counters, recursing into folders and storing a
	 * record for each music file; it stops at the next item once stopRequested is set. Exceptions
	 * are printed and rethrown, which ends this root's whole scan.
	 */
	public void scanDirectory(String root,FileConnection fc,ScanListener listener) throws Exception {
		FileConnection fc2 = null;
		try{
			Enumeration contents = fc.list();
			while(contents.hasMoreElements() && (!stopRequested)){
				String item = (String)contents.nextElement();
				// Names containing % are skipped.
				if(item.indexOf("%") >= 0){
					continue;
				}
				String filePath = "file://" + fc.getPath() + fc.getName();
				fc2 = (FileConnection)Connector.open(filePath + item, Connector.READ);
				if(fc2.isDirectory()){
					dirCount ++;
					if(listener != null){
						listener.onProgress(root, dirCount, fileCount, musicCount);
					}
					scanDirectory(root, fc2, listener);
				}else{
					fileCount ++;
					if(MediaUtils.isMusicFile(item)){
						musicCount ++;
						MediaRecord record = new MediaRecord();
						// Only the text before the first slash is kept as the name.
						int index = item.indexOf("/");
						if(index > 0){
							item = item.substring(0, index);
						}
						record.fileName = item;
						record.path = filePath + item;
						record.title = item;
						record.size = fc2.fileSize() + "";
						try{
							TagInfo tagInfo = MediaUtils.readTags(record.path);
							if(tagInfo != null){
								if(tagInfo.title != null && tagInfo.title.length() != 0){
									record.title = tagInfo.title;
								}
								if(tagInfo.artist != null && tagInfo.artist.length() != 0){
									record.artist = tagInfo.artist;
								}
								if(tagInfo.album != null && tagInfo.album.length() != 0){
									record.album = tagInfo.album;
								}
								if(tagInfo.genre != null && tagInfo.genre.length() != 0){
									record.genre = tagInfo.genre;
								}
								if(tagInfo.year != null && tagInfo.year.length() != 0){
									record.year = tagInfo.year;
								}
							}
							Calendar cal = Calendar.getInstance();
							// Calendar.MONTH counts from 0, so January is stored as 1; the date is
							// the scan date.
							record.date = cal.get(Calendar.YEAR) + "-" +
								(cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.DATE);
							
							// Adds without checking for an existing record with the same path,
							// unlike insertRecord.
							addRecord(record.toBytes());
							
						}catch(Exception e){
							e.printStackTrace();
							throw e;
						}finally{
							record = null;
						}
					}
					if(listener != null){
						listener.onProgress(root, dirCount, fileCount, musicCount);
					}
				}
				// Closed per item; the finally closes it only when an exception left it open.
				fc2.close();
				fc2 = null;
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			if(fc2 != null){
				try {
					fc2.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * With a null value every record is returned; otherwise field kind must equal value ignoring
	 * case. A record whose split fails or has no field kind does not match. Any failure becomes a
	 * MediaException.
	 */
	public Vector queryRecords(String value,int kind) throws Exception{
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("MediaInfo1", true);
			RecordFilter rf = null;
			if(value != null){
				final String recordValue = value;
				final int i = kind;
				rf = new RecordFilter(){
					public boolean matches(byte[] data){
						try{
							String[] list = MediaUtils.split(new String(data,"UTF-8").trim(), "[@#$]");
							if(!list[i].toLowerCase().equals(recordValue.toLowerCase())){
								return false;
							}
							return true;
						}catch(Exception e){
						}
						return false;
					}
				};
			}
			RecordEnumeration re = rs.enumerateRecords(rf, null, false);
			MediaRecord record = null;
			Vector results = new Vector(re.numRecords());	
			while(re.hasNextElement()){
				byte[] data = re.nextRecord();
				record = new MediaRecord(data);
				results.addElement(record);
			}
			return results;
		}catch(Exception e){
			e.printStackTrace();
			throw new MediaException("查询信息时发生异常");
		}finally{
			if(rs != null){
				rs.closeRecordStore();
				rs=null;
			}
		}
	}
	
	/**
	 * Collects the distinct non-empty values of field kind in enumeration order; duplicates are
	 * found with case-sensitive equals, and a kind past a record's fields makes the whole call
	 * fail with a MediaException.
	 */
	public Vector getCategories(int kind)throws Exception{
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("MediaInfo1", true);
			RecordEnumeration re = rs.enumerateRecords(null,null,false);
			Vector results = new Vector();
			while(re.hasNextElement()){
				byte[] data = re.nextRecord();
				String[] list = MediaUtils.split(new String(data,"UTF-8"), "[@#$]");
				String name = list[kind];
				if(name == null || name.length() == 0){
					continue;
				} 
				if(results.contains(list[kind])){
					continue;
				}
				results.addElement(name);
			}
			return results;
		}catch(Exception e){
			e.printStackTrace();
			throw new MediaException("查询音乐分类时出现异常");
		}finally{
			if(rs != null){
				rs.closeRecordStore();
				rs=null;
			}
		}
	}

	/**
	 * Appends data as a new record with no duplicate check; a full store and other failures become
	 * MediaExceptions with different messages.
	 */
	public void addRecord(byte[] data)throws Exception{
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("MediaInfo1", true);
			rs.addRecord(data, 0, data.length);
		}catch(RecordStoreFullException e){
			throw new MediaException("手机存贮空间不足,保存信息失败");
		}catch(Exception e){
			e.printStackTrace();
			throw new MediaException("存储本地同步信息发生异常");
		}finally{
			if(rs != null){
				rs.closeRecordStore();
				rs=null;
			}
		}
	}

}
