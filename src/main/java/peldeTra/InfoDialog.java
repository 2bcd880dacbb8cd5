package peldeTra;

/**
 * The parms of the GUI's INFO_DIALOG_OPEN: title, image, three info lines, the button's label and
 * the callback the button sends.
 */
public class InfoDialog {
	public String Title;
	public String Image;
	public String Info1;
	public String Info2;
	public String Info3;
	public String Button;
	public String Callback;

	public InfoDialog(String title, String image, String info1, String info2, String info3, String button, String callback) {
		Title = title;
		Image = image;
		Info1 = info1;
		Info2 = info2;
		Info3 = info3;
		Button = button;
		Callback = callback;
	}
}
