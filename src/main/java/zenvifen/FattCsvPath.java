package zenvifen;

/**
 * Where the electronic invoices and their CSV files are written: csvPath (one folder per store
 * when storeCsvDivided; created when missing if createPathIfNotExists), falling back to fattPath.
 */
public class FattCsvPath {
	public String fattPath;
	public String csvPath;
	public boolean storeCsvDivided;
	public boolean createPathIfNotExists;
}
