package zenvifen;

/**
 * What the GUI sends to sign an operator on: user, password, mode ("test" for training), and the
 * device, store and device type it runs on.
 */
public class LoginData {
	public String operator;
	public String operator_pw;
	public String mode;
	public String deviceId;
	public String storeId;
	public String deviceType;
}
