package zenvifen.eurecartStoreManager;

/**
 * Settings of the e-commerce store-manager service (address, transport through the back end, login),
 * static and shared as in DiTechFidelityClient.
 */
public class EureCartSMClient {

	private static String baseApiURL = "http://localhost:34347/api";
	private static Boolean viaYB = false;
	private static String username;
	private static String password;

	public static void setBaseAPIUrl(String url) {
		baseApiURL = url;
	}

	public void useYB(Boolean use) {
		viaYB = use;
	}

	public void onSetLoginParms(String user, String pw) {
		username = user;
		password = pw;
	}
}
