package zenvifen;

/**
 * One choice of a list dialog (FUNCTION_DIALOG_OPEN) without an image: the id the GUI answers
 * with, its text and a value.
 */
public class FunctionDialogItem extends TenderData {

	public FunctionDialogItem(int id, String descr, int value) {
		super(id, descr, value, null, false);
	}
}
