import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the MIDlet once in MicroEmulator's Headless phone, its file system in a temporary folder,
 * with the shipped settings and the catalogue played by a server on 127.0.0.1 that serves
 * stubs/catalogue, or the bodies put in songs.
 */
public class Phone {

	static File fileSystem;
	static String address;
	static Hashtable songs = new Hashtable();
	static Vector requests = new Vector();

	static synchronized void start() throws Exception {
		// UiHost's constructor sets instance, so a second call returns at once and the phone
		// starts only once per run.
		if (UiHost.instance != null) {
			return;
		}
		File home = Files.createTempDirectory("phone").toFile();
		// The emulator keeps its file system under user.home, so this places it in the temporary
		// folder.
		System.setProperty("user.home", home.getPath());
		fileSystem = new File(home, ".microemulator/filesystem");
		// Port 0 lets the system pick a free port, which is read back into address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			File file = new File("stubs/catalogue", name);
			String body = songs.containsKey(name) ? (String) songs.get(name)
					: file.isFile() ? new String(Files.readAllBytes(file.toPath()), "ISO-8859-1") : null;
			// ISO-8859-1 maps each byte to one char and back, so bodies pass through unchanged
			// apart from the address.
			byte[] data = body == null ? null : body.replace("http://127.0.0.1:8765/", address).getBytes("ISO-8859-1");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
			if (data != null) {
				OutputStream out = exchange.getResponseBody();
				out.write(data);
			}
			exchange.close();
		});
		server.start();
		File settings = new File(home, "songpage.jad");
		String shipped = new String(Files.readAllBytes(new File("src/main/jad/songpage.jad").toPath()), "UTF-8");
		Files.write(settings.toPath(), shipped.replace("http://127.0.0.1:8765/", address).getBytes("UTF-8"));
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.addElement(text);
			}
		});
		Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
				"UiHost", "--propertiesjad", settings.getPath() });
		waitFor(new Check() {
			public boolean done() {
				// Startup is done once the song page's view is on screen.
				return current() instanceof PlayerView;
			}
		});
	}

	interface Check {
		boolean done() throws Exception;
	}

	static void waitFor(Check check) throws Exception {
		// Makes up to 200 tries 25 ms apart, about 5 seconds, then one last check before failing.
		for (int i = 0; i < 200 && !check.done(); i++) {
			Thread.sleep(25);
		}
		if (!check.done()) {
			throw new AssertionError("timed out");
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(UiHost.instance).getDisplayAccess();
	}

	static Displayable current() {
		return Display.getDisplay(UiHost.instance).getCurrent();
	}

	/**
	 * Chooses the command with that label on the current screen, as the phone's menu does.
	 */
	static void choose(Object label) throws Exception {
		final Command[] found = new Command[1];
		waitFor(() -> {
			Vector commands = display().getCurrentUI().getCommandsUI();
			for (int i = 0; i < commands.size(); i++) {
				Command command = ((CommandUI) commands.elementAt(i)).getCommand();
				// String.valueOf lets a byte code match PlayerView's labels; if several commands
				// match, the last one found is chosen.
				if (command.getLabel().equals(String.valueOf(label))) {
					found[0] = command;
				}
			}
			return found[0] != null;
		});
		display().commandAction(found[0], current());
	}
}
