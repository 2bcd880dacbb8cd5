package zenvifen;

/**
 * Default Configuration of Java Hardware Integration Module
 * 
 */
public class JhimConfig {

	/** flag that determines printer connection status */

	public static boolean bFiscalPrinterConfigured = false; // false by default	
}
