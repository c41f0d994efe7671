import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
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
	private Display display;

	public PlayerView(Display display) {
		this.display = display;
		setCommandListener(this);
	}

	/**
	 * Shows a command a code; on the event thread, as the phone updates its menu there.
	 */
	public void configure(final byte[] codes, byte[] icons) {
		display.callSerially(new Runnable() {
			public void run() {
				for (int i = 0; i < commands.length; i++) {
					removeCommand(commands[i]);
				}
				commands = new Command[codes.length];
				for (int i = 0; i < codes.length; i++) {
					commands[i] = new Command(String.valueOf(codes[i]), Command.SCREEN, i + 1);
					addCommand(commands[i]);
				}
			}
		});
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
		if (waitText != null) {
			drawText(g, waitText, 0);
			return;
		}
		int y = drawText(g, text, 0) + g.getFont().getHeight();
		if (message != null && message.image != null) {
			g.drawImage(message.image, 0, y, Graphics.TOP | Graphics.LEFT);
			y += message.image.getHeight();
		}
		if (message != null) {
			drawText(g, message.text, y);
		}
	}

	/**
	 * Draws text from y down, broken into lines as wide as the screen; gives the y below it.
	 */
	private int drawText(Graphics g, String text, int y) {
		Font font = g.getFont();
		int start = 0;
		for (int end = 1; text != null && end <= text.length(); end++) {
			if (end == text.length() || font.substringWidth(text, start, end + 1 - start) > getWidth()) {
				g.drawSubstring(text, start, end - start, 0, y, Graphics.TOP | Graphics.LEFT);
				y += font.getHeight();
				start = end;
			}
		}
		return y;
	}
}
