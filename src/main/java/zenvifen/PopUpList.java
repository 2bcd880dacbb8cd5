package zenvifen;

/**
 * One choice of a list dialog (FUNCTION_DIALOG_OPEN): the id the GUI answers with, its text and
 * its image.
 */
public class PopUpList extends TenderData {

	public PopUpList(int id, String descr, String image) {
		super(id, descr, 0, image, false);
	}
}
