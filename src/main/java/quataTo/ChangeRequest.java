/*
 * Change request carrying amount, recharge, transaction type and currencies; amt can be set by
 * constructor.
 */
package quataTo;

public class ChangeRequest {
	public int amt;
	public int recharge;
	public int xactType;
	public String[] currency;

	public ChangeRequest() {
	}

	public ChangeRequest(int _amt) {
		this.amt = _amt;
	}
}
