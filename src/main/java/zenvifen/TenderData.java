package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * One choice of a list dialog (FUNCTION_DIALOG_OPEN "Items"/"Tenders"): the id the GUI answers
 * with (ID_SELECTED), its text, a value (tender type, price), its image and whether it is
 * selected. Lists read from SQL select the id AS n0_tender_no and the text AS "Descr".
 */
public class TenderData {
	@SerializedName("n0_tender_no") public int id;
	@SerializedName("Descr") public String descr;
	@SerializedName("Value") public int value;
	@SerializedName("Image") public String image;
	@SerializedName("Selected") public boolean selected;

	public TenderData(int id, String descr, int value, String image, boolean selected) {
		this.id = id;
		this.descr = descr;
		this.value = value;
		this.image = image;
		this.selected = selected;
	}
}
