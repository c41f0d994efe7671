import javax.microedition.lcdui.Image;

/**
 * A notice shown on a page, as text or image; choosing it sends command 35.
 */
public class Message {

	public boolean modal;
	public String text;
	public Image image;
}
