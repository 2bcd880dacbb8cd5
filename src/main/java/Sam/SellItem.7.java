package Sam;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.ditech.models.Premio;
import zenvifen.ditech.models.PrenotazioneLineItemAddResult;

import jwebsocket.ParmVal;
import peldeTra.SalesBridgeData;

public class SellItem implements MsgConstants {
	
	Sam_2 gws;

	private int sellComboItem(Plu p, Sam_2 gws) {
		SalesBridgeData[] sbd = null;
		int index = 0;
		int combo_item_index = 0;
		int comboAmount = 0;
		int comboItemDept = 0;
		int comboDiscount = 0;
		int comboTotalPrice = 0;
		int proQuota = 0;
		int discDistributed = 0;
		int retries = 200;
		int[] multivaPrices = null;

		String szQuery = SalesBridgeData.queryByBarcode;
		szQuery = szQuery.replaceAll(":<company>", "" + gws.Company_id);
		szQuery = szQuery.replaceAll(":<logo>", "" + gws.Logo_id);
		szQuery = szQuery.replaceAll(":<store>", "" + gws.Store_id);
		szQuery = szQuery.replaceAll(":<sz_code>", p.code);

		Sam_2.logger.info("Executing query->" + szQuery);
		String q_result = SendYB.execute(1008, szQuery, gws);
		Sam_2.logger.info("Executed query with result->" + q_result);

		if (BaseElvis.isQueryResultOk(q_result)) {
			sbd = (SalesBridgeData[]) BaseElvis.gson.fromJson(q_result, SalesBridgeData[].class);
			Sam_2.logger.info("Father COMBO-ITEM : " + p.descr + " price: " + p.price);
			combo_item_index = gws.salesbridge.sendDescriptionSalesBridge(p);
			gws.pim.hp.sendSyncComboItemToPim();

			// wait (bounded by retries) until the PIM has processed the combo item
			do {
				try {
					Thread.sleep(10L);
					gws.pim.processPimMsg();
				}
				catch (InterruptedException e) {}
			} while (!gws.pim.hp.isComboProcessComplete() && retries-- > 0);

			Sam_2.logger.info("Discount on combo " + gws.T_Manager.pluArray[combo_item_index - 1].comboDiscount);
			comboDiscount = gws.T_Manager.pluArray[combo_item_index - 1].comboDiscount;
			comboTotalPrice = gws.T_Manager.pluArray[combo_item_index - 1].price;
			if (gws.T_Manager.pluArray[combo_item_index - 1].price != 0 && comboDiscount != 0) {
				comboTotalPrice -= comboDiscount;
			}

			Sam_2.logger.info("NON SETTO IL PREZZO A ZERO se sbd[0].n0_bridge_type_id = 7 (" + sbd[0].n0_bridge_type_id + ")");
			if (sbd[0].n0_bridge_type_id != 7) {
				gws.T_Manager.updateItemPrice(combo_item_index, -1, "0", gws);
			}
			else {
				multivaPrices = new int[sbd.length];
			}

			gws.salesbridge.comboItemAcc = 0;
			for (int e = 0; e < sbd.length; e++) {
				if (sbd[e].n0_bridge_type_id == 1) {
					comboAmount += sbd[e].n0_amount;
					comboItemDept = sbd[e].n0_department_id;
					// share of the combo discount proportional to the item amount
					if (comboDiscount > 0) {
						proQuota = comboDiscount * sbd[e].n0_amount / comboTotalPrice;
					}
					index = gws.salesbridge.sellItemAsSaleBridge(sbd[e], p.code, combo_item_index);
					if (proQuota > 0) {
						discDistributed += proQuota;
						// the last item takes the rounding remainder
						if (e == sbd.length - 1 && discDistributed != comboDiscount) {
							proQuota += comboDiscount - discDistributed;
						}
						gws.T_Manager.setManualDiscAmt(proQuota);
						gws.T_Manager.updateManualDiscount(index, -1, gws);
					}
				}
				else if (sbd[e].n0_bridge_type_id == 7) {
					Sam_2.logger.info("MULTIVA DETAILS descr: " + sbd[e].sz_description
							+ " valore perc: " + sbd[e].n0_amount
							+ " IVA: " + sbd[e].n0_vat_percentage);
					double perc = sbd[e].n0_amount / 1000.0;
					Sam_2.logger.info("Percentuale: " + perc);
					int quotaParte = (int) (perc * comboTotalPrice / 100.0);
					Sam_2.logger.info("quotaParte: " + quotaParte);
					multivaPrices[e] = quotaParte;
					gws.salesbridge.comboItemAcc += quotaParte;
				}
			}

			if (sbd[0].n0_bridge_type_id == 7) {
				// spread the rounding difference one unit at a time over the details
				if (gws.salesbridge.comboItemAcc != comboTotalPrice) {
					int multiIvaDiff = comboTotalPrice - gws.salesbridge.comboItemAcc;
					for (int x = 0; x < multivaPrices.length && multiIvaDiff != 0; x++) {
						if (multiIvaDiff > 0) {
							multivaPrices[x]++;
							multiIvaDiff--;
						}
						else {
							multivaPrices[x]--;
							multiIvaDiff++;
						}
					}
				}
				for (int y = 0; y < sbd.length; y++) {
					index = gws.salesbridge.sellItemAsMultiIvaDetail(sbd[y], p, multivaPrices[y], combo_item_index);
				}
			}

			if (sbd[0].n0_bridge_type_id != 7) {
				gws.T_Manager.setComboItemPrice(comboAmount, combo_item_index);
				gws.T_Manager.setComboItemDept(comboItemDept, combo_item_index);
			}
			if (sbd[0].n0_bridge_type_id == 7) {
				gws.T_Manager.setComboItemPrice(p.price, combo_item_index);
				gws.T_Manager.setComboItemDept(sbd[0].n0_department_id, combo_item_index);
			}
			return index;
		}
		return -1;
	}

	public void sellTriggerVoucher4Basket(String jsonVal, Sam_2 ws) {
		Plu plu = new Plu();

		Sam_2.logger.info("Processing trigger voucher for Basket "+jsonVal);
		plu.code 				= jsonVal;
		plu.descr 				= ws.lh.getMsg(51804, 0) + " " + jsonVal;
		plu.price 				= 0;
		plu.discount 			= 0;
		plu.dept 				= "0";
		plu.vat 				= "2200";
		plu.origprice 			= "0";
		plu.n0reasonCode 		= 0;
		plu.discountable 		= false;
		plu.vatcode 			= 3;
		plu.itemType 			= 0;

		sendItemToGui(plu, 1, false, true, false, ws);
	}

	/* this method exists to handle the item for Booking */
	public void sellBookingItem(PrenotazioneLineItemAddResult prenotazioneLineItemAddResult, Plu foundPLUs, Sam_2 ws) {
		Plu plu = new Plu();
		Sam_2.logger.info("Selling BOOKING_ITEM");

		if (foundPLUs != null) {
			plu.descr 		= foundPLUs.descr;
			plu.dept 		= foundPLUs.dept;
			plu.vat 		= foundPLUs.vat;
			plu.vatcode 	= foundPLUs.vatcode;
		} 
		else {
			plu.descr 		= "PRENOTAZIONE " + prenotazioneLineItemAddResult.Premi.Premio.get(0).CodicePremio.trim();
			plu.dept 		= "0";
			plu.vat 		= "2200";
			plu.vatcode 	= 3;
		}

		plu.code 						= prenotazioneLineItemAddResult.Premi.Premio.get(0).CodiceEANPremio;
		plu.qty 						= prenotazioneLineItemAddResult.Premi.Premio.get(0).NumeroPremi;
		plu.discountable 				= false;
		plu.discount 					= 0;
		plu.price 						= 0;
		plu.origprice 					= "0";
		plu.n0reasonCode 				= 0;
		plu.code 						= prenotazioneLineItemAddResult.Premi.Premio.get(0).CodiceEANPremio;
		plu.prenotazioneLineItemAddResult = new PrenotazioneLineItemAddResult();
		plu.prenotazioneLineItemAddResult = prenotazioneLineItemAddResult;
		plu.itemType 					= 21;

		sendItemToGui(plu, 1, false, true, false, ws);
	}

	/* this method exists to handle the item for "Contributo" */
	public void sellContributionItem(Premio premio, Sam_2 ws) {
		Plu plu = new Plu();
		EANManager em = new EANManager();
		String value = premio.Integrazione + "";

		Sam_2.logger.info("premio.Integrazione: " + value);
		int price = convertPriceToInt(value);

		Sam_2.logger.info("Selling Contribution item for gift booking price is: " + price);

		plu.code = String.format("%s%05d", premio.CodEANContributo, price * premio.NumeroPremi);
		try {
			plu.code = plu.code + em.getEAN13CheckDigit(plu.code);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		plu.descr 						= "CONTRIBUTO";
		plu.price 						= price * premio.NumeroPremi;
		plu.discount 					= 0;
		plu.dept 						= "0";
		plu.vat 						= "2200";
		plu.origprice 					= "0";
		plu.n0reasonCode 				= 0;
		plu.discountable 				= false;
		plu.vatcode 					= 3;
		plu.itemType 					= 20;

		sendItemToGui(plu, 1, false, true, false, ws);
	}

	private boolean itemBelongsToPrepagateConad(String memphisDept,Sam_2 ws) {
		String hostDept = ws.T_Manager.getHostDept(Integer.parseInt(memphisDept));
		if (hostDept == null) return false;

		if (Integer.parseInt(hostDept) == Parms.prepagateHostDept) {
            return true;
		}
		else {
			return false;
		}
	}

	private int performPrepagataConadAvailability(String ean, int price, String serialNum) {
		Scanner.enable(gws, false);
        BaseElvis.logger.info("Starting activation of Prepagata Conad"+
          " ean: "+ean+"" +
          " serial number: "+serialNum+
          " price: "+price);

        JsonObjectNodeBuilder parms = gws.jsonFactory.BuildParms(new ParmVal("Title", "Prepagata CONAD"),
          new ParmVal("Image", ""),
          new ParmVal("Info2", "Richiesta attivazione prepagata in corso."),
          new ParmVal("Info3", "Attendere prego"),
          new ParmVal("Button", ""),
          new ParmVal("Callback", "NONE"));

        gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parms, null, null, 0, gws);
        try {
            Thread.sleep(100);
        }
        catch (InterruptedException e1) {
            BaseElvis.logger.severe("Exception occurred " + e1.getMessage());
        }
        try {
            gws.upbService.upbRecharge(3, price, ean, serialNum);
        }
        catch (Exception e) {
            gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parms, null, null, 0, gws);
            BaseElvis.logger.warning("Exception while performing prepagata availability: " + e.getMessage());

            parms = gws.jsonFactory.BuildParms(
              new ParmVal("Title", gws.lh.getMsg(31, 0)),
              new ParmVal("Image", "notfound.png"),
              new ParmVal("Info2", e.getMessage()),
              new ParmVal("Info3", "Richiesta attivazione prepagata fallita"),
              new ParmVal("Button", gws.lh.getMsg(30, 0)),
              new ParmVal("Callback", "INFO_DIALOG_CLOSE"));

            gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parms, null, null, 0, gws);
            Scanner.enable(gws, true);
            return -1;
        }
        Scanner.enable(gws, true);
        gws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parms, null, null, 0, gws);
        return 0;
	}

	public static int convertPriceToInt(String price) {
		if (price.contains(".")) {
			int decimalIndex = price.indexOf('.');
			int decimalPartLength = price.length() - decimalIndex - 1;

			if (decimalPartLength == 1) {
				price = price + "0";
			}
		} else {
			price = price + ".00";
		}
		double doubleValue = Double.parseDouble(price);
		return (int) (doubleValue * 100);
	}

	private boolean forceSellPrepaid(Sam_2 ws) {
		Scanner.enable(gws,false);
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
		  new ParmVal("Title", "PREPAGATA CONAD"),
		  new ParmVal("Question", "Vendere Prepagata Conad Senza Attivazione?"),
		  new ParmVal("YesLabel", ws.lh.getMsg(299, 0)),
		  new ParmVal("NoLabel", ws.lh.getMsg(298, 0)));
		ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm, null, null, 0, ws);
		String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
		SamMain.logger.info("Prepagata Answer is: "+answer);
		ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, ws);
		Scanner.enable(gws, true);

		if ("YES".equalsIgnoreCase(answer)) {
			return true;
		}
        else {
            return false;
        }
	}
}
