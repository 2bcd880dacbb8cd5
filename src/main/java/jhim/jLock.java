package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import java.util.concurrent.Semaphore;

import jpos.JposConst;

import jwebsocket.ParmVal;

public class jLock implements JhimConstants,JposConst
{
	private static boolean persistent = false;
	static Semaphore s = new Semaphore(1);
	static JhimRunner ActiveClient;
	static public JhimRunner lastClient; // last client granted the lock, used for drawer status updates
	static int timeout;

	public static void get(JsonRootNode n, JhimRunner tsc)
	{
		JsonNode jsonParms = n.getNode("parms");
		timeout = Integer.parseInt(jsonParms.getStringValue("Timeout"));
		//timeout is now deprecated
		if (timeout == -1)  // client wants "mutex" behaviour --> persistent JHIMs 
		{
			ActiveClient = tsc;
			lastClient = tsc;
			persistent = true;
			return;
		}
		timeout = timeout * 1000;
		boolean green = s.tryAcquire();
		Jhim.logger.info("Lock.get request. Timeout =  "+timeout+" (deprecated), "+"green = "+green);
		if (green)
		{
			ActiveClient = tsc;
			lastClient = tsc;
		} else if (tsc == ActiveClient) {
			Jhim.logger.warning("Thread "+tsc+" requested a lock it already owned");
			green=true;
		}

		String jsonString = tsc.jsonFactory.Build("JHIM","SAM","GetLock","Lock","LockResp",1,
				tsc.jsonFactory.BuildParms(new ParmVal("green",green?1:0)));
		Jhim.logger.finest(jsonString);
		tsc.sendData(jsonString);

		//send the current printer status to the client
		//that has just obtained the lock
		if (green) {
			jsonString = tsc.jsonFactory.Build("JHIM","SAM","NONE","PrinterEvent","statusUpdate",1,
					tsc.jsonFactory.BuildParms(new ParmVal("PrinterStatus",tsc.getPrinterStatus())));
			Jhim.logger.info(jsonString);
			tsc.sendData(jsonString);
		}
	}

	public static JhimRunner getActiveClient() {
		return ActiveClient;
	}
	
	public static void release(JsonRootNode n, JhimRunner tsc)
	{
		Jhim.logger.info("Received request to release JHIM");
		if (persistent)
		{
			Jhim.logger.warning("Request to release JHIM ignored because it is a persistent connection");
			return;
		}
		if (tsc != ActiveClient)
		{
			Jhim.logger.warning("Request to release JHIM ignored because "+tsc+" does not own the lock");
			return;
		}
		ActiveClient = null;
		s.release();
		Jhim.logger.finest("Lock released");
	}

	
	//implicit lock release: to be called when
	//a client disconnects
	public static void releaseIfOwned(JhimRunner tsc)
	{
		if (ActiveClient != null)
			if (ActiveClient == tsc) release(null,tsc);
	}
	
	//Ritorna true se serve desse thread

	public static boolean isLocked(JhimRunner tsc)
	{
		if (tsc == ActiveClient) return true;
		else return false;
	}

	public static boolean isPersistent() { return persistent; }
		
}
