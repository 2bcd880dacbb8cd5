package zenvifen;

/**
 * One button of the function list sent to the GUI (SET_FUNC, "Functions"): the menu it sits in,
 * its command and function number, text, state, image and position in the menu.
 */
public class FuncDataList {
	public String menu;
	public String func;
	public String fnum;
	public String descr;
	public int status;
	public String image;
	public String position;

	public FuncDataList(String menu, String func, String fnum, String descr, int status, String image, String position) {
		this.menu = menu;
		this.func = func;
		this.fnum = fnum;
		this.descr = descr;
		this.status = status;
		this.image = image;
		this.position = position;
	}
}
