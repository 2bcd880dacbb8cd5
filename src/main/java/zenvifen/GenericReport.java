package zenvifen;

/**
 * One line of a report sent to the GUI (e.g. ReportManager.salesByHour): a label and up to three
 * data columns. Read with gson from the report query, whose columns carry these names.
 */
public class GenericReport {
	public String labelx;
	public String data1;
	public String data2;
	public String data3;
}
