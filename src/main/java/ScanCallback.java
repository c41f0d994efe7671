/**
 * Callback for scan results: onItem per path with a root index and type, and onRoot with a
 * message.
 */
public interface ScanCallback {

	public void onItem(int rootIndex,String path,int type);
	
	public void onRoot(String msg);
}
