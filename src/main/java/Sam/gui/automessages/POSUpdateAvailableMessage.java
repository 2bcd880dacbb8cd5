/*
 * Reads this device's device_release row and sends the GUI its update flag together with
 * forceReboot. shouldUpdate is static, so when the query fails or returns no row, the value from
 * the previous call is sent again.
 */
package Sam.gui.automessages;

import Sam.Parms;
import Sam.SamMain;
import Sam.Sam_2;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import jwebsocket.ParmVal;

public class POSUpdateAvailableMessage {
	
	/**
	 * The query is built once at class load from Parms.deviceId, so a later change to that id is
	 * not reflected.
	 */
	static String query = "SELECT * FROM swdist.device_release WHERE n0_device_id = " + Parms.deviceId + " LIMIT 1";
	static boolean lastState = false;
	static boolean shouldUpdate = false;
	
	static boolean forceReboot = false;
	
	public static void send(Sam_2 sam){
		String result = SendYB.execute(1008, query, sam, sam.dbManager, SamMain.pgPool);
		
		if (BaseElvis.isQueryResultOk(result)){
			DeviceReleaseData[] deviceRelease = BaseElvis.gson.fromJson(result, DeviceReleaseData[].class);
			
			try {
				// An empty result array throws here; the exception is logged and shouldUpdate
				// keeps its earlier value.
				shouldUpdate = deviceRelease[0].bl_update_trigger;
			} catch (Exception e){
				BaseElvis.logger.logException(e);
			}
			
			BaseElvis.logger.finest("Device update FLAG received! Sending " + shouldUpdate + " to POS...");
			
		} else {
			BaseElvis.logger.finest("Unable to get Device update FLAG from Remote Server! Sending FALSE to POS...");
		}
		
		JsonObjectNodeBuilder parms = sam.jsonFactory.BuildParms(
	            new ParmVal("shouldUpdate", shouldUpdate),
	            new ParmVal("forceReboot", forceReboot)
	        );
        
        sam.jsonFactory.sendJson("GUI", "POS_UPDATE_AVAILABLE",parms,null,null,0,sam);

		lastState = shouldUpdate;
		
	}
	
}
