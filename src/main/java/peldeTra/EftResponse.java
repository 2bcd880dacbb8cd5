/*
 * Public-field holder for a payment result; nothing is computed or validated.
 */
package peldeTra;

public class EftResponse
{
	public int ReturnCode;
	public String Result;
	public String Time;
	public int CardType;
	public String acquirer;
	public int amountPaid;
	public String PAN;
}
