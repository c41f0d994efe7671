/**
 * Told of each step of MediaFileManager.scanMedia; a null root and -1 counts end the scan.
 */
public interface ScanListener {

	public void onProgress(String root, int dirs, int files, int musicFiles);
}
