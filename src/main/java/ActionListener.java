/**
 * What the view and the controller call on a page.
 */
public interface ActionListener {

	public void handleEvent(int action, Object param);

	public void onMessage(byte code);

	public void onShortcut(int code);
}
