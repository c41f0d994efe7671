import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The view of a page: its text and message, and a command a code, labelled with the code.
 * A command reaches the listener's handleEvent(code, null), the fire key handleEvent(35, message)
 * and the keys 1 to 3 onShortcut(1..3).
 */
public class PlayerView extends Canvas implements CommandListener {

	public String text;
	public Message message;
	public String waitText;
	public ActionListener listener;
	public Hashtable data = new Hashtable();
	private Command[] commands = new Command[0];

	public PlayerView() {
		setCommandListener(this);
	}

	public void configure(byte[] codes, byte[] icons) {
		for (int i = 0; i < commands.length; i++) {
			removeCommand(commands[i]);
		}
		commands = new Command[codes.length];
		for (int i = 0; i < codes.length; i++) {
			commands[i] = new Command(String.valueOf(codes[i]), Command.SCREEN, i + 1);
			addCommand(commands[i]);
		}
	}

	public void send(byte code, byte[] bytes) {
		data.put(new Byte(code), bytes);
	}

	public void commandAction(Command c, Displayable d) {
		listener.handleEvent(Integer.parseInt(c.getLabel()), null);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3) {
			listener.onShortcut(keyCode - KEY_NUM0);
		} else if (message != null && getGameAction(keyCode) == FIRE) {
			listener.handleEvent(35, message);
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		int line = Font.getDefaultFont().getHeight();
		if (waitText != null) {
			g.drawString(waitText, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (text != null) {
			g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (message != null && message.image != null) {
			g.drawImage(message.image, 0, 2 * line, Graphics.TOP | Graphics.LEFT);
		}
		if (message != null && message.text != null) {
			g.drawString(message.text, 0, 2 * line, Graphics.TOP | Graphics.LEFT);
		}
	}
}
