/**
 * The settings, read from the app properties by UiHost.startApp.
 */
public class Config {

	public static String model = "";
	public static String catalogueUrl = "";
	public static String phoneNumber = "";
	public static String requireAuth = "";
	public static String orderUrl = "";
	public static String orderParams = "";
	public static int carrierType = -1;
	public static int membership = 0;
}
