/*
 * Turns a JHIM barcode event into a scan queued for the GUI. barcode reads Data, Type and an
 * optional Qty from the "parms" node and rejects missing or short data. It builds a ScanData and
 * offers the JSON of a GUI-bound message onto the session's myQ, with command and callback taken
 * from its scannerCallBack.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import zenvifen.MainElvis;

import jhim.JhimConstants;

import json.JsonMessage;

import peldeTra.ScanData;

public class ScannerEvent implements JhimConstants {
	public static void barcode(JsonRootNode n, Sam_2 tsc) {
		ScanData sc = null;

		JsonNode jsonParms = n.getNode("parms");
		String barcodeData = jsonParms.getStringValue("Data");
		String barcodeType = jsonParms.getStringValue("Type");
		int qty = 1;

		if (barcodeData == null) {
			MainElvis.logger.severe("ERR: BarcodeData is null!");
			return;
		}
		MainElvis.logger.info("######SCANNER EVENT data: " + barcodeData + " type: " + barcodeType + " length: " + barcodeData.length());
		tsc.sellItem.setSkipBestSeller();

		// setSkipBestSeller has already run, so even a rejected code shorter than 8 characters
		// sets that flag.
		if (barcodeData.length() < 8) {
			MainElvis.logger.severe("ERR: BarcodeData is too short!");
			return;
		}
		if (barcodeType == null) {
			MainElvis.logger.severe("ERR: BarcodeData is null!");
			return;
		}

		// The qty field is not always available
		try {
			qty = Integer.parseInt(jsonParms.getNumberValue("Qty"));
		}
		catch (IllegalArgumentException e) {
			MainElvis.logger.warning("Qty field not found inside JSON");
			qty = 1;
		}

		sc = new ScanData();
		sc.Scanned = true;
		sc.Data = barcodeData;
		sc.Qty = qty;
		// Only the message field gets the leading zero: "123456789012" is sent as "0123456789012",
		// while sc.Data keeps the 12 digits.
		if (tsc.deviceOptions.bl_leading_zero_for_ean12 && barcodeData.length() == 12)
			barcodeData = "0" + barcodeData;

		JsonMessage jm = new JsonMessage("GUI", "SAM", tsc.scannerCallBack.scannerCommandGet(), tsc.scannerCallBack.scannerCallBackGet(), barcodeData,
				null, null, 0, sc);
		MainElvis.logger.info("Scanner Send Json " + jm.toString());
		tsc.myQ.offer(jm.toString());
	}
}
