import javax.microedition.lcdui.Display;

/**
 * Base of the pages: shows a page in its view, player.
 */
public class BasePlayer {

	public PlayerView player;
	public byte[] commandList = new byte[] {};
	protected UiHost host;

	public BasePlayer(UiHost host) {
		this.host = host;
		player = new PlayerView(Display.getDisplay(host));
	}

	/**
	 * The page waits showing text, or stops waiting.
	 */
	public void prepare(boolean waiting, String text) {
		player.waitText = waiting ? text : null;
		player.repaint();
	}

	public void play(String id, String text, byte mode, byte[] options, byte[] extras, Message message,
			ActionListener listener, int position) {
		player.text = text;
		player.message = message;
		player.listener = listener;
		host.show(player);
		player.repaint();
	}
}
