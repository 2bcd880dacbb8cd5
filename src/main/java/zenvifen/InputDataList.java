package zenvifen;

/**
 * One option of a select field of an input mask: the text shown and the value sent back.
 */
public class InputDataList {
	public String descr;
	public String id;

	public InputDataList(String descr, String id) {
		this.descr = descr;
		this.id = id;
	}
}
