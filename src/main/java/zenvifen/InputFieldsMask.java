package zenvifen;

/**
 * One field of an input mask sent to the GUI, built from a system.maint_def row (TmpFieldList)
 * with its label texts already translated, and the options of a select field (DataList, null
 * for other fields).
 */
public class InputFieldsMask {
	public int Id;
	public String Dbfieldname;
	public String Label;
	public String Val;
	public String Type;
	public String Mask;
	public int Maxlen;
	public int Minlen;
	public int Required;
	public int ReadOnly;
	public String LabelAfter;
	public String HiddenVal;
	public int HiddenField;
	public int LinkedField;
	public InputDataList[] DataList;

	/** ws is the session the mask is built for; nothing of it is kept. */
	public InputFieldsMask(int id, String dbfieldname, String label, String val, String type, String mask, int maxlen,
			int minlen, int required, int readOnly, String labelAfter, String hiddenVal, int hiddenField, int linkedField,
			InputDataList[] dataList, BaseElvis ws) {
		Id = id;
		Dbfieldname = dbfieldname;
		Label = label;
		Val = val;
		Type = type;
		Mask = mask;
		Maxlen = maxlen;
		Minlen = minlen;
		Required = required;
		ReadOnly = readOnly;
		LabelAfter = labelAfter;
		HiddenVal = hiddenVal;
		HiddenField = hiddenField;
		LinkedField = linkedField;
		DataList = dataList;
	}
}
