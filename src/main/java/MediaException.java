/**
 * A failure of the music library or of a request, with a message for the user.
 */
public class MediaException extends Exception {

	public MediaException(String message) {
		super(message);
	}
}
