/*
 * Connects JSON requests to one shared GunneboService and answers each request with a JsonMessage
 * addressed to "SAM" under the "Gunnebo" topic. initialize must run first: it builds the service,
 * logs it out and starts a background worker that reports device status every two seconds to
 * jLock.lastClient. Most request handlers log the device in, run one operation, log it out and
 * send rc 0 on success or -1 on failure. A success also clears the shared gsl.urgentMessage, which
 * the status worker and CheckOnlineStatus report.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;

import gunnebo.service.GunneboService;

import java.util.List;

import json.JsonMessage;

public class Gunnebo {
	/**
	 * Polling thread that keeps running until _stop sets the flag; one static instance is created
	 * when the class loads and is started at most once, by initialize.
	 */
	private static class GunneboStatusWorker extends Thread {
		private boolean _stopped = false;
	    @Override
	    public void run() {
	    	while(!_stopped) {
	    		// The status array holds the result code at index 0 and the status code at index
	    		// 1. The first pending message is read here on every cycle, even when no client is
	    		// known yet.
	    		int[] _status = gunneboSvc.status();
	    		String result = gunneboSvc.Message();
	    		String hopperMessages = "";
	    		int _resultCode = _status[0];
	    	    int _statusCode = _status[1];
	    	    
	    	    if (jLock.lastClient != null) {
		    	    
		    	    BaseElvis.logger.fine("statusCode: " + _statusCode + " Message: "+result);
		    	    
		    	    if (gunneboSvc.gsl.urgentMessage.length() > 0) {
		    	    	BaseElvis.logger.info("urgentMessage: "+gunneboSvc.gsl.urgentMessage);
		    		} else {
		    			gunneboSvc.gsl.urgentMessage = "";
		    		}
		    	    
		    	    // Drains the message queue until Message returns an empty string, and the
		    	    // final empty read still adds a break. For example, queued "A" then "B" give
		    	    // "A<br>B<br><br>".
		    	    if (result.length() > 0) {
		    	    	hopperMessages = result+"<br>";
		    	    	do{
		    	    		result = gunneboSvc.Message();
		    	    		hopperMessages += result+"<br>";
		    	    	} while(result.length() > 0);	    	    	
		    	    }
		    	    
		    		// The reply JSON is built by string concatenation, so message text goes into
		    		// the quoted fields as it is.
		    		new JsonMessage(
		    				"SAM",
		    				null, 
		    							null,
		    							null, 
		    							"Gunnebo", 
		    							"StatusResponse", 
		    							1,
		    							"{\"rc\": "+_resultCode
		    							+ ", \"value\": "+_statusCode
		    							+ ", \"urgentMessage\": \""+gunneboSvc.gsl.urgentMessage
		    							+ "\",\"hopperMessage\": \""+hopperMessages
		    							+ "\" }",
		    							jLock.lastClient 
		    						);
	    	    	} else {
	    	    		BaseElvis.logger.warning("Last Client is NULL, Not ready yet!!!");
	    	    	}
		    	   
		    	// Sets the two-second polling period; an interrupt from _stop ends the sleep
		    	// early, and the loop then exits on the flag.
		    	try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					;
				}
	    	}
	    }
	    /**
	     * The flag is set before the interrupt so that the woken thread sees it at the loop test.
	     */
	    public void _stop() {
	    	_stopped = true;
	    	this.interrupt();
	    }
	}
	
	private static GunneboService gunneboSvc = null;
	
	private static GunneboStatusWorker gunneboStatusWorker = new GunneboStatusWorker();

	/**
	 * Only the first call creates the service, while gunneboSvc is still null. A
	 * NoClassDefFoundError from the service classes is logged, gunneboSvc then stays null, and the
	 * worker is not started.
	 */
	public static void initialize(String connection_string, String _serialPath) {
		try {
			if(gunneboSvc == null) {
				BaseElvis.logger.config("Sono dentro alla initialize");
				gunneboSvc = new GunneboService(connection_string, _serialPath);
				BaseElvis.logger.config("GunneboSvc inizializzato");
				gunneboSvc.logOut();


				gunneboStatusWorker.start();
			}
			
		} catch (java.lang.NoClassDefFoundError e) {
			BaseElvis.logger.warning(e.getMessage());
		}
	}//initialize
	
	/**
	 * gunneboSvc is not reset to null here, so a later initialize call does nothing and the
	 * stopped worker is not restarted.
	 */
	public static void terminate() {
		if(gunneboSvc != null) {
			gunneboStatusWorker._stop();
			gunneboSvc.logOut();
			gunneboSvc.terminate();
		}
	}//terminate
	
	public static void LogIn(JsonRootNode n, JhimRunner tsc) {
		boolean _success = false;
		try {
			// The login name is "DEVICE_" followed by the ELVIS_DEVICE_ID environment variable;
			// for example, id 7 gives "DEVICE_7".
			_success = gunneboSvc.logIn("DEVICE_"+System.getenv("ELVIS_DEVICE_ID"));
		} catch(Exception e) {
			BaseElvis.logger.logException(e);
		}
		int _resultCode = (_success) ? 0 : (-1);
		new JsonMessage("SAM", null, null, null, "Gunnebo", "LogInResponse", 1,	"{\"rc\": "+_resultCode+" }", tsc);
	}//LogIn
	
	public static void LogOut(JsonRootNode n, JhimRunner tsc) {
		boolean _success = false;
		try {
			_success = gunneboSvc.logOut();
		} catch(Exception e) {
			BaseElvis.logger.logException(e);
		}
		int _resultCode = (_success) ? 0 : (-1);
		new JsonMessage("SAM", null, null, null, "Gunnebo", "LogOutResponse", 1,	"{\"rc\": "+_resultCode+" }", tsc);
	}//LogOut
	
	/**
	 * rc is 0 only when getDeposit returns a positive amount. A deposit of 0, or any exception
	 * while parsing or calling the device, gives rc -1 with value 0.
	 */
	public static void GetDeposit(JsonRootNode n, JhimRunner tsc) {
		int resultCode = (-1);
		int deposit = 0;
		
		try {			
			JsonNode jsonParms = n.getNode("parms");
			// getNumberValue returns the number as text, which parseInt converts; a fractional
			// value such as "10.5" throws and ends up as rc -1.
			int amt = Integer.parseInt(jsonParms.getNumberValue("amt"));
			int xactType = Integer.parseInt(jsonParms.getNumberValue("xactType"));
			deposit = gunneboSvc.getDeposit(amt,xactType);
		} catch(Exception e) {
			BaseElvis.logger.logException(e);
		}

		if(deposit > 0) {
			resultCode = 0;
		}
	
		if (resultCode == 0)
			gunneboSvc.gsl.urgentMessage = "";

		BaseElvis.logger.info("Depost Confirmed: " + deposit + "try Send it to SAM");
		new JsonMessage("SAM", null, null, null, "Gunnebo", "GetDepositResponse", 1,
				"{\"rc\": " + resultCode + ", \"value\": " + deposit + "}", tsc);
	}

	/**
	 * The logIn result is ignored. The device is logged out even when parsing or dispensing
	 * throws.
	 */
	public static void Dispense(JsonRootNode n, JhimRunner tsc) {
		boolean _success = false;
		gunneboSvc.logIn("DEVICE_"+System.getenv("ELVIS_DEVICE_ID"));

		try {			
			JsonNode jsonParms = n.getNode("parms");
			int amt = Integer.parseInt(jsonParms.getNumberValue("amt"));
			int xactType = Integer.parseInt(jsonParms.getNumberValue("xactType"));
			
			String[] values = null;
			try {
				List<JsonNode> currency = jsonParms.getArrayNode("currency");
				String coinValues = currency.get(0).getStringValue();
				String billValues = currency.get(1).getStringValue();
				// The coin and bill strings are joined with ";" into the first slot and the second
				// slot is left empty. If the currency array is missing, values stays null and
				// dispense is still called with null.
				values = new String[] { coinValues + ";" + billValues, "" };
				BaseElvis.logger.info("values[0]: " + values[0] + " values[1]:" + values[1]);
			} catch (Exception e2) {
				BaseElvis.logger.logException(e2);
			}

			_success = gunneboSvc.dispense(amt, values, xactType);
		} catch(Exception e) {
			BaseElvis.logger.logException(e);
		}
		gunneboSvc.logOut();
		int _resultCode = (_success) ? 0 : (-1);
		if (_resultCode == 0)
			gunneboSvc.gsl.urgentMessage = "";

		new JsonMessage("SAM", null, null, null, "Gunnebo", "DispenseResponse", 1, "{\"rc\": " + _resultCode + "}", tsc);
	}//Dispense
	
	/**
	 * A recharge value of 0 selects depositForRecharge and any other value selects deposit. Unlike
	 * GetDeposit, a returned 0 counts as success here.
	 */
	public static void Deposit(JsonRootNode n, JhimRunner tsc) {
		int resultCode = (-1);
		int deposit = 0;
		String error = "";
		
		try {			
			JsonNode jsonParms = n.getNode("parms");
			int recharge = Integer.parseInt(jsonParms.getNumberValue("recharge"));
			if(recharge == 0)
				deposit = gunneboSvc.depositForRecharge();
			else
			 	deposit = gunneboSvc.deposit();
		} catch(Exception e) {
			BaseElvis.logger.logException(e);
			deposit = -1;
		}

		// Any exception above sets deposit to -1, which is reported here as rc -1.
		if(deposit >= 0) {
			resultCode = 0;
		} else {
			error = "Errore Generico";
		}
	
		if (resultCode == 0)
			gunneboSvc.gsl.urgentMessage = "";

		new JsonMessage("SAM", null, null, null, "Gunnebo", "DepositResponse", 1,
				"{\"rc\": " + resultCode + ", \"value\": " + deposit + ", \"error\": \""+ error +"\"}", tsc);
	}

	/**
	 * Answers without logging in. When initialize has not created the service, it replies rc -1
	 * and value 0 without asking the device.
	 */
	public static void CheckOnlineStatus(JsonRootNode n, JhimRunner tsc) {
		int _resultCode = 0;
		int _statusCode = 0;
		String urgetMessages = "";
		
		if (gunneboSvc == null) {
			_resultCode = -1;
			_statusCode = 0;
		}
		else {
			int[] _status = gunneboSvc.status();
			_resultCode = _status[0];
			_statusCode = _status[1];
			
			if (gunneboSvc.gsl.urgentMessage.length() > 0) {
				BaseElvis.logger.info("urgentMessage: "+gunneboSvc.gsl.urgentMessage);
				urgetMessages = gunneboSvc.gsl.urgentMessage;
			} else {
				gunneboSvc.gsl.urgentMessage = "";
				urgetMessages = "";
			}
				
		}
		new JsonMessage("SAM", null, null, null, "Gunnebo", "StatusResponse", 1,"{\"rc\": "+_resultCode+ ", \"value\": "+_statusCode + ", \"urgentMessage\": \""+urgetMessages+"\" }", tsc);
	}//CheckOnlineStatus
	
	/**
	 * Returns the given amount by calling dispense with no currency split and transaction type 5,
	 * with 300 ms pauses after login and before logout.
	 */
	public static void UndoDeposit(JsonRootNode n, JhimRunner tsc) {
		boolean _success = false;
		gunneboSvc.logIn("DEVICE_"+System.getenv("ELVIS_DEVICE_ID"));

		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			
		}
		try {		
			JsonNode jsonParms = n.getNode("parms");
			int amt = Integer.parseInt(jsonParms.getNumberValue("amt"));
			_success = gunneboSvc.dispense(amt, null, 5);
		} catch(Exception e) {
			BaseElvis.logger.logException(e);
		}
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			
		}
		
		
		gunneboSvc.logOut();
		int _resultCode = (_success) ? 0 : (-1);
		if (_resultCode == 0)
			gunneboSvc.gsl.urgentMessage = "";
		
		new JsonMessage("SAM", null, null, null, "Gunnebo", "UndoDepositResponse", 1, "{\"rc\": "+_resultCode+"}", tsc);
	}//UndoDeposit
	
	/**
	 * When the service is missing, it replies rc -1 and an empty value and skips login. An
	 * inventory failure is thrown, logged and leaves the value null.
	 */
	public static void Inventory (JsonRootNode n, JhimRunner tsc) {        
    	boolean _success = false;
    	int _resultCode = 0;
			
		String _gunneboInventory = null;


		if (gunneboSvc == null) {
			_resultCode = -1; _gunneboInventory = "";
		}
		else {
			
			gunneboSvc.logIn("DEVICE_"+System.getenv("ELVIS_DEVICE_ID"));
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				
			}
			
			try {
				_success = gunneboSvc.inventory();
				if (!_success) {
					BaseElvis.logger.warning("Inventory failed");
					throw new Exception("Inventory failed");
				}
				_gunneboInventory = BaseElvis.gson.toJson(gunneboSvc._inventory._counters);
	            // Double quotes in the counters JSON become single quotes so the text can sit
	            // inside the quoted "value" string; for example, {"a":1} is sent as {'a':1}.
	            _gunneboInventory = _gunneboInventory.replace("\"", "'");
			} catch(Exception e) {
				BaseElvis.logger.logException(e);
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				
			}
			
			gunneboSvc.logOut();
			_resultCode = (_success) ? 0 : (-1);
			if (_resultCode == 0)
				gunneboSvc.gsl.urgentMessage = "";			
        }	
		new JsonMessage(
				"SAM", 
				null, 
				null, 
				null, 
				"Gunnebo", 
				"InventoryResponse" , 
				1, 
				"{ \"rc\": "+_resultCode
					+", \"value\": \""+_gunneboInventory+"\" }", 
					tsc);
    }//Inventory
	
	/**
	 * Any exception from FullStatus is discarded and leaves the array null, which gives rc -1. The
	 * status values are only logged and are not included in the reply.
	 */
	public static void FullStatus (JsonRootNode n, JhimRunner tsc) {
	    gunneboSvc.logIn("DEVICE_"+System.getenv("ELVIS_DEVICE_ID"));
		int[] _status  = null;
		try {
			_status = gunneboSvc.FullStatus();
		} catch (Exception e) {			
		}
		gunneboSvc.logOut();
		int _resultCode;
		if (_status != null) {
			for (int i=0; i<_status.length; i++) {
				BaseElvis.logger.info("_status["+i+"]: "+_status[i]);	
			}
			_resultCode = 0; 
		}
		else { 
			BaseElvis.logger.warning("Mancata comunicazione Gunnebo"); 
			_resultCode = -1;
		}
		new JsonMessage(
				"SAM",
				null, 
				null, 
				null, 
				"Gunnebo", 
				"FullStatusResponse", 
				1, 
				"{ \"rc\": "+_resultCode+" }", 
				tsc);
	}//FullStatus
	
	/**
	 * Both parameters arrive as strings and are parsed before login and outside the try, so a
	 * non-numeric value throws out of the method before any device call and no reply is sent.
	 */
	public static void NoteTransfer(JsonRootNode n, JhimRunner tsc) {
		boolean _success = false;
		int mode = 0;
		int cassette = 0;
		JsonNode jsonParms = n.getNode("parms");
		String stringCassette = jsonParms.getStringValue("cassetteLoc");
		cassette = Integer.parseInt(stringCassette );
		BaseElvis.logger.warning("stringCassette: " + stringCassette + " int value cassette: " + cassette );
		String stringMod = jsonParms.getStringValue("dumpMode");
		mode = Integer.parseInt( stringMod );
		BaseElvis.logger.warning("stringMod: " + stringMod + " int value mode: " + mode );
		gunneboSvc.logIn("DEVICE_"+System.getenv("ELVIS_DEVICE_ID"));
		try {
			_success = gunneboSvc.noteTransfer(cassette, mode);
		} catch(Exception e) {
			BaseElvis.logger.logException(e);
		}

		gunneboSvc.logOut();
		int _resultCode = (_success) ? 0 : (-1);
		if (_resultCode == 0)
			gunneboSvc.gsl.urgentMessage = "";

		new JsonMessage("SAM", null, null, null, "Gunnebo", "NoteTransferResponse", 1, "{ \"rc\": "+_resultCode+" }", tsc);
	}//NoteTransfer
	
	/**
	 * cover_id is parsed outside the try, so an invalid value ends the method before logIn is
	 * called or a reply is sent.
	 */
	public static void UnlockBillHeaderCover(JsonRootNode n, JhimRunner tsc) {
		boolean _success = false;
		String stringCoverId = "";
		JsonNode jsonParms = n.getNode("parms");
		stringCoverId = jsonParms.getStringValue("cover_id");
		int cover_id = Integer.parseInt(stringCoverId);
		gunneboSvc.logIn("DEVICE_"+System.getenv("ELVIS_DEVICE_ID"));
		
		try {
			_success = gunneboSvc.OpenCover(cover_id);
		} catch(Exception e) {
			BaseElvis.logger.logException(e);
		}

		gunneboSvc.logOut();
		int _resultCode = (_success) ? 0 : (-1);
		if (_resultCode == 0)
			gunneboSvc.gsl.urgentMessage = "";

		new JsonMessage("SAM", null, null, null, "Gunnebo", "UnlockBillHeaderCoverResponse", 1, "{ \"rc\": "+_resultCode+" }", tsc);
	}//UnlockBillHeaderCover
	
	public static void UnlockBillCassette(JsonRootNode n, JhimRunner tsc) {
		boolean _success = false;
		String stringState = "";
		JsonNode jsonParms = n.getNode("parms");
		stringState = jsonParms.getStringValue("new_state");
		int new_state = Integer.parseInt(stringState);
		
		// The cassette location is always 0; only the requested state comes from the request.
		int _cassetteLocation = 0;
		
		gunneboSvc.logIn("DEVICE_"+System.getenv("ELVIS_DEVICE_ID"));
		
		try {
			_success = gunneboSvc.SetCassetteState(_cassetteLocation, new_state);
		} catch(Exception e) {
			BaseElvis.logger.logException(e);
		}

		gunneboSvc.logOut();
		int _resultCode = (_success) ? 0 : (-1);
		if (_resultCode == 0)
			gunneboSvc.gsl.urgentMessage = "";

		new JsonMessage("SAM", null, null, null, "Gunnebo", "UnlockBillCassetteResponse", 1, "{ \"rc\": "+_resultCode+" }", tsc);
	}//UnlockBillCassette
	
	
}
