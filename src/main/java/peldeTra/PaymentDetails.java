package peldeTra;

/**
 * What the GUI's payment screen shows: totals, labels, the tenders to choose from and the payments
 * made so far.
 */
public class PaymentDetails {
	public String Title;
	public String Info1;
	public String Info2;
	public String Info3;
	public String Button;
	public String Callback;
	public String szTotalLabel;
	public String szBalanceDueLabel;
	public String szPaidLabel;
	public int ItemCnt;
	public int n0Total;
	public int n0Discount;
	public int n0BalanceDue;
	public TenderDetails[] Tenders;
	public PaymentLog[] PaymentsLog;
	public boolean disableKeypad;
	public String szInfo;
	public String szInfoValue;
}
