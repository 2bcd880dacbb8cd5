package Sam;

import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;

public class Drawer {

	//	flag to know if I can tell to the operator that the drawer can't tell it's state
	static boolean canReportStatus = true;
	
	static boolean closeDialog = false;
	
	static boolean shouldOpenDrawer = false;
	
	private static boolean isOpen = false;
	
	/**
	 * Sets the cached state to open as soon as the command is sent, without waiting for the device
	 * to confirm. Also arms closeDialog so the next closed event closes the info dialog.
	 */
	public void Open(boolean logOperation, Sam_2 ws) {
		SamMain.logger.info("Request to open drawer");
		ws.jsonFactory.sendJson("JHIM", " ", null, "Drawer", "Open", 0,ws);
		closeDialog = true;
		if (logOperation)
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 10, "OPNDRW", "Drawer opened by " + ws.userId, ws.operator_id,"SAM",ws);
		isOpen = true;
	}

	public static void noStatus(JsonRootNode rn, Sam_2 ws) {
		SamMain.logger.info("The cash drawer cannot return its status");
		// Nothing in this class sets the flag back to true.
		canReportStatus = false;
	}

	public static void closed(JsonRootNode rn, Sam_2 ws) {
		// cambio lo stato interno
		isOpen = false;
		MainElvis.logger.info("Cash drawer is CLOSED");
		
		// Se sono un kiosk non devo fare nulla
		if (ws.isKiosk())
			return;
			
		//	controllo che non sia in corso un pagamento da POS	
		if (EftResp.isInsideEFTxact()) {
			SamMain.logger.warning("Performing an EFT transaction. DO NOT process CLOSE DRAWER!");
			return;
		}
		//	controllo che non sia in corso la procedura di stampa
		if (PrinterEvent.bWaitingEndTransResult) {
			SamMain.logger.warning("Waiting for printer end transaction result. DO NOT process CLOSE DRAWER!");
			return;
		}
		// processo la richiesta
		if (closeDialog)
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
		closeDialog = false;
		// riabilito lo scanner, a meno che le vendite non siano legate allo stato del cassetto
		if (!ws.deviceOptions.bl_sales_drawer_open) Scanner.enable(ws,true);		
	}

	public static void opened(JsonRootNode rn, Sam_2 ws) {
		MainElvis.logger.info("Cash drawer is OPENED");
		// cambio lo stato interno
		isOpen = true;
	}


	public static boolean isDrawerOpened() {
		return isOpen;
	}

	public static void getDrawerOpened(Sam_2 ws) {
		SamMain.logger.info("Request to know cash drawer status...");
		// Only sends the request. isOpen changes only when opened or closed is called.
		ws.jsonFactory.sendJson("JHIM", " ", null, "Drawer", "GetDrawerOpened", 0,ws);
	}

	public static void setCloseDialog(boolean b) {
		closeDialog = b;
	}

	

}
