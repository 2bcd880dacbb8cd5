/*
 * Public-field data holder with no methods; every field starts at its default.
 */
package peldeTra;

public class UPBRechargeData {
	public int xact;
	public int amt;
	public String EAN;
	public String phone_serial_num;
}
