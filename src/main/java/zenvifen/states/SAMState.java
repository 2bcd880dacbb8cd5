/*
 * Mutable state of one device session: operator and device identity, serial number, cart items,
 * session logs, transaction number and totals, item count, error and status text, supervisor and
 * multi-login flags, and scale state. The Boolean flags are wrapper objects, so they stay null
 * until assigned.
 */
package zenvifen.states;

import zenvifen.models.SessionLog;
import zenvifen.models.SlimPlu;

import java.util.ArrayList;

public class SAMState {
	
	public String operatorId;
	public int deviceId;
	
	public int deviceNumber;
	public int deviceType;
	
	public String serialNumber;
	public ArrayList<SlimPlu> cart = new ArrayList<SlimPlu>();
	public ArrayList<SessionLog> logs = new ArrayList<SessionLog>();
	public int transactionNumber;
	public int transactionTotal;
	public int transactionTotalDiscount;
	public int numberOfItems;
	public String error;
	public String errorLevel;
	public String status;
	
	public Boolean waitingForSupervisor;
	public Boolean supervisorMode;
	public Boolean requireSupervisorForPayment;
	public Boolean isMultiLoginOperator;
	
	
	public CurrentScaleState scaleState;

}
