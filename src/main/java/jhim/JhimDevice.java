package jhim;

/**
 * One enabled device: the Object name SAM addresses it with and its JavaPOS logical name.
 */
public class JhimDevice {
	public final String objectName;
	public final String jposName;

	public JhimDevice(String objectName, String jposName) {
		this.objectName = objectName;
		this.jposName = jposName;
	}
}
