/*
 * Starts the MIDlet: copies the app properties into Config and loads the song page, then stands in
 * for the pages' controller. Every page it opens is a Form titled with the page number, whose
 * items are its arguments, with a Back command. show remembers the screen before the current one,
 * which back returns to, so going back reaches one step only.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the pages' controller: it shows the song that the setting songId names.
 * The other pages belong to the larger program; a page is shown as a Form listing its arguments.
 */
public class UiHost extends MIDlet implements CommandListener {

	static UiHost instance;
	SongPage page;
	private Displayable shown;
	private Displayable previous;

	public UiHost() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again each time the MIDlet resumes from pause; this check limits setup to
		// the first start.
		if (page != null) {
			return;
		}
		String platform = System.getProperty("microedition.platform");
		if (platform != null) {
			Config.model = platform;
		}
		Config.catalogueUrl = getAppProperty("catalogueUrl");
		Config.carrierType = Integer.parseInt(getAppProperty("carrierType"));
		Config.phoneNumber = getAppProperty("phoneNumber");
		Config.requireAuth = getAppProperty("requireAuth");
		Config.orderUrl = getAppProperty("orderUrl");
		Config.orderParams = getAppProperty("orderParams");
		page = new SongPage(this);
		try {
			page.load(getAppProperty("songId"), 1);
		} catch (Exception e) {
			e.printStackTrace();
			showAlert(e.toString(), null);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	void show(Displayable next) {
		// Showing the same screen again leaves previous as it was, so back still leads away from
		// it.
		if (next != shown) {
			previous = shown;
			shown = next;
		}
		Display.getDisplay(this).setCurrent(next);
	}

	public void openPage(int page, Object[] args) {
		Form form = new Form(String.valueOf(page));
		for (int i = 0; i < args.length; i++) {
			append(form, args[i]);
		}
		form.addCommand(new Command("Back", Command.BACK, 1));
		form.setCommandListener(this);
		show(form);
	}

	private void append(Form form, Object arg) {
		// A Vector is appended element by element, nested ones too; an Entry shows its name,
		// anything else its String.valueOf text.
		if (arg instanceof Vector) {
			for (int i = 0; i < ((Vector) arg).size(); i++) {
				append(form, ((Vector) arg).elementAt(i));
			}
		} else if (arg instanceof Entry) {
			form.append(((Entry) arg).name);
		} else {
			form.append(String.valueOf(arg));
		}
	}

	public void navigate(int page) {
		openPage(page, new Object[] {});
	}

	public void back() {
		show(previous);
	}

	public void commandAction(Command c, Displayable d) {
		back();
	}

	public void handleAction(int action, ActionListener page) {
		navigate(action);
	}

	public void showAlert(String text, Image image) {
		Display.getDisplay(this).setCurrent(new Alert(null, text, image, AlertType.INFO));
	}

	public void showLink(String title, String url, int mode, String params) {
		try {
			openUrl(url, params);
		} catch (Exception e) {
			showAlert(e.toString(), null);
		}
	}

	public static void alert(String text) {
		instance.showAlert(text, null);
	}

	public static void openUrl(String url, String params) throws Exception {
		// "?" and params are added only when params has text: ("u", "a=1") opens "u?a=1", while
		// ("u", "") opens "u".
		instance.platformRequest(params == null || params.length() == 0 ? url : url + "?" + params);
	}

	/**
	 * Asks url in the background; listener.onMessage(3) when it answers, else an alert.
	 */
	public static void download(final String url, String id, final ActionListener listener) {
		new Thread() {
			public void run() {
				try {
					// The body is read but not used; only a 200 answer leads to onMessage(3), and
					// anything else to an alert with the exception's message.
					MediaUtils.request(url, "GET", null);
					listener.onMessage((byte) 3);
				} catch (Exception e) {
					e.printStackTrace();
					alert(e.getMessage());
				}
			}
		}.start();
	}
}
