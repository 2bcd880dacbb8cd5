/*
 * Turns an array of DiTechMessaggi into printable lines. Each message with PRINT set has its
 * HEADER, DESCRIZIONE and FOOTER split on "<BR>" and joined in that order. The lines go into a
 * per-GUID list with barcode and notify markers, stored in msgsToPrint, and into definiteList,
 * which is sent to the GUI as XACTMESSAGES. Only the constructor empties these collections, so
 * repeated calls on one instance keep adding to them.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.ditech.models.DiTechMessaggi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jwebsocket.ParmVal;

public class DiTechUtility {
	String[]										descrizione;
	String[]										header;
	String[]										footer;
	String[]										stringArrayToPrint;

	/**
	 * Slot count for the current message's joined lines.
	 */
	int												cntprint					= 0;
	int												cntshow						= 0;

	private ArrayList<String>						definiteList				= new ArrayList<>();
	private ArrayList<String>						singleCoupon				= new ArrayList<>();
	private HashMap<String, ArrayList<String>>		msgsToPrint					= new HashMap<>();

	public DiTechUtility()
	{
		definiteList = new ArrayList<>();
		singleCoupon = new ArrayList<>();
		msgsToPrint  = new HashMap<>();
	}

	public void msgHandlerDisplay(DiTechMessaggi[] msgs, Sam_2 ws) {
		for (int i = 0; i < msgs.length; i++) {
			if (msgs[i].PRINT) {
				header = splitStrings(msgs[i].HEADER);
				if (header != null)
					cntprint = header.length;

				descrizione = splitStrings(msgs[i].DESCRIZIONE);
				if (descrizione != null)
					cntprint += descrizione.length;

				footer = splitStrings(msgs[i].FOOTER);
				if (footer != null)
					cntprint += footer.length;

				// Header goes at 0, description right after it, footer after both. Example: 2
				// header, 3 description and 1 footer lines give 6 slots, description at 2 and
				// footer at 5.
				stringArrayToPrint = new String[cntprint];
				if (header != null)
					System.arraycopy(header, 0, stringArrayToPrint, 0, header.length);

				if (descrizione != null) {
					if (header != null)
						System.arraycopy(descrizione, 0, stringArrayToPrint, header.length, descrizione.length);
					else
						System.arraycopy(descrizione, 0, stringArrayToPrint, 0, descrizione.length);
				}

				if (footer != null) {
					if (descrizione != null)
						System.arraycopy(footer, 0, stringArrayToPrint, (header != null ? header.length : 0) + descrizione.length, footer.length);
					else if (header != null)
						System.arraycopy(footer, 0, stringArrayToPrint, header.length, footer.length);
					else
						System.arraycopy(footer, 0, stringArrayToPrint, 0, footer.length);
				}
			}
			if (!msgs[i].PRINT)
				continue;
			singleCoupon = new ArrayList<>();
			for (int y = 0; y < stringArrayToPrint.length; y++) {
				definiteList.add(stringArrayToPrint[y]);
				singleCoupon.add(stringArrayToPrint[y]);
			}

			// Removes every empty and null line, including those from a "<BR>" at the end of a
			// field.
			definiteList.removeAll(Arrays.asList("", null));
			singleCoupon.removeAll(Arrays.asList("", null));

			// Marker lines follow the text: a "#BCODE#" line only for GTIN codes, then a
			// "#REQNOTIFY#" line always.
			if ("GTIN".equalsIgnoreCase(msgs[i].TIPO_CODICE))
				singleCoupon.add("#BCODE#" + msgs[i].CODICE);

			singleCoupon.add("#REQNOTIFY#" + msgs[i].REQ_NOTIFY);

			SamMain.logger.info("Adding " + singleCoupon.size() + " message lines for GUID " + msgs[i].GUID);
			// A repeated GUID replaces the earlier list for that GUID.
			msgsToPrint.put(msgs[i].GUID, singleCoupon);

			SamMain.logger.info("GUID : " + msgs[i].GUID + "   CODE : " + msgs[i].CODICE);
			SamMain.logger.info("IMG : " + msgs[i].IMG + "   IMG_NOME : " + msgs[i].IMG_NOME);
			SamMain.logger.info("ID : " + msgs[i].ID + "   REQ_NOTIFY : " + msgs[i].REQ_NOTIFY);
		}
		if (definiteList != null && definiteList.size() > 0)
			ws.jsonFactory.sendJson("GUI", "XACTMESSAGES", ws.jsonFactory.BuildParms(new ParmVal("Messages", BaseElvis.gson.toJson(definiteList))), null, null, 0, ws);
	}

	private String[] splitStrings(String tmp) {
		if (tmp == null)
			return null;
		// Uppercasing first makes the "<br>" and "<b>" tags match in any case. For example
		// "a<br>b" becomes ["A", "B"].
		String[] arrayToReturn = tmp.toUpperCase().split("<BR>");
		for (int i = 0; i < arrayToReturn.length; i++) {
			arrayToReturn[i] = arrayToReturn[i].replaceAll("<B>", " ");
			SamMain.logger.info("Splitted String N [" + i + "] Data :[" + arrayToReturn[i] + "]");
		}
		return arrayToReturn;
	}

	public HashMap<String, ArrayList<String>> getMsgsToPRint() {
		return msgsToPrint;
	}
}
