/*
 * Plain holder pairing a payment id with its host id.
 */
package Sam.api;

public class APIPaymentData {
	public int Id;
	public int HostId;

	public APIPaymentData(int id, int hostId){
		this.Id = id;
		this.HostId = hostId;
	}
}
