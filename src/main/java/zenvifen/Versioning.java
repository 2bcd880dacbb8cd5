package zenvifen;

/**
 * The version of the running build, for the start-up log.
 */
public class Versioning {

	/** Logs the implementation title and version of the jar (from its manifest) and the Java version. */
	public static void show() {
		Package p = Versioning.class.getPackage();
		String title = p == null ? null : p.getImplementationTitle();
		String version = p == null ? null : p.getImplementationVersion();
		BaseElvis.logger.info("Version: " + (title == null ? "elvis" : title) + " " + (version == null ? "(development build)" : version)
				+ ", Java " + System.getProperty("java.version"));
	}
}
