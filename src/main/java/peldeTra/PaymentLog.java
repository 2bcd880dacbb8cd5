package peldeTra;

/**
 * One payment already made, for the payment screen.
 */
public class PaymentLog {
	public int Id;
	public String Descr;
	public int Amt;
	public int Index;
}
