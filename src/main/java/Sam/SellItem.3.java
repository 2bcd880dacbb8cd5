package Sam;

import Sam.gui.dialogs.ListDialog;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.WeightRefDetails;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

import jwebsocket.ParmVal;

import org.apache.commons.lang3.StringUtils;
import peldeTra.ItemUnitDescrAndDecimals;

public class SellItem implements MsgConstants {

	Sam_2 gws=null;
	String pluStmtNick = "Plu.NewPriceLookup";
	String sell_date=null;
	private SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private boolean resumeInProgress = false;

   /**
    * Returns -1 after showing an error dialog, or 0 when the unit is usable.
    */
   private int checkUnitOfMeasureForWeightItems(int unit_type, String code, ItemUnitDescrAndDecimals uom ) {
	   if (unit_type == 0) { // Unit of measure not found!
		   gws.dialogMsg(gws.lh.getMsg(50363,0),gws.lh.getMsg(51580,0) + " " + code + gws.lh.getMsg(51667,0),null);
		   return -1;
	   }
	   // Only these unit types are accepted for weighed items. uom is read only in this message,
	   // so it must not be null when the unit type is rejected.
	   if (unit_type != 2 && 
			   unit_type != 3 &&
			   unit_type != 30 &&
			   unit_type != 32 &&
			   unit_type != 59
			   ) {
		   gws.dialogMsg(gws.lh.getMsg(50363,0),
				   gws.lh.getMsg(51580,0) + " " + code + " is defined with wrong unit of measure " + uom.sz_default_descr,null);
		   return -1;
	   }
	   return 0;
   }
   
   private boolean isSideDish(String code, Sam_2 ws) {
		String categoryQuery = "select n0_category from restaurant.items_new where sz_item_code = ':<code>' ";
		// quotes are doubled so the code stays inside the SQL literal
		categoryQuery = categoryQuery.replaceFirst(":<code>",Matcher.quoteReplacement((code+"").replace("'", "''")));
		String categoryNumber = SendYB.execute(1002, categoryQuery,ws);
		if (!BaseElvis.isQueryResultOk(categoryNumber))
			return false;
		// The result must parse as an integer. True only for the combined-sell category and only
		// when the operator confirms.
		if (Integer.parseInt(categoryNumber) == ws.rgh.getCombinedSellCategory()) {
			boolean dialogResponse = ws.AreYouSure(ws.lh.getMsg(51683,0), ws.lh.getMsg(51684,0), "question.png",null);
			if (dialogResponse)
				return true;
		} 
		return false;
		
   }
   
   private int sellByWeightFromScale(Plu p)
  {
	  HashMap<String, String> askWeightParms = new HashMap<>();
	  // The price is zero-padded to 6 characters, so 250 becomes "000250". The description is
	  // space-padded to at least 13 characters.
	  String paddedPrice = StringUtils.leftPad(p.price+"", 6, "0");
	  String paddedDescription = StringUtils.rightPad(p.descr, 13, " ");
	  Scale.setMute(false);
	  Scanner.enable(gws, false);
	  Scale.setCurrentPLU(p);
	  Scale.setState("plu:get:weight",gws);
	  JsonObjectNodeBuilder dialogParms = gws.jsonFactory.BuildParms(
			  new ParmVal("Title",gws.lh.getMsg(51664,0)),
			  new ParmVal("Info1",gws.lh.getMsg(51669,0) + 
					  " " + gws.lh.getMsg(51418,0) + 
					  " " + Scale.currentPLU.descr.trim() + " " +
					  gws.lh.getMsg(51670,0)),
			  new ParmVal("CancelCallback","CMD_SELL_BY_WEIGHT_UNDO"),
			  new ParmVal("CancelButton",gws.lh.getMsg(50369,0)));
	  gws.jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN", dialogParms,null,null,0,gws);
	  askWeightParms.put("price", paddedPrice);
	  askWeightParms.put("description", paddedDescription);
	  askWeightParms.put("mode", "SellByWeight");
	  if (p.n0_tare != 0)
		askWeightParms.put("tare", p.n0_tare+"");
	  
	  Plu soldPLU = Scale.waitForWeightAlignment("plu:get:weight",gws,0,0,askWeightParms);
	  
	  // After an undo, the current weight is reset to -1 when weight confirmation is off and to 0
	  // when it is on. That value is what this method returns.
	  if (soldPLU != null && Scale.checkWeightLabelUndo) { //the scale has returned after weight confirmation, and was previously waiting for a undo
		  BaseElvis.logger.info("sellByWeightFromScale UNDO");
		  Scale.setCurrentPLU(null); // clear current plu
		  if (!Parms.askWeightConfirm) {
			  Scale.currentWeight = -1; // clear current weight if weight confirmation is disabled
		  }
		  else 
			  Scale.currentWeight = 0;
		  Scale.askWeightToJhim(gws); // send weights information to GUI
		  Scale.setMute(true);		  
	  }
	  // The override and undo flags are cleared on every exit so the next weighing starts clean.
	  Scale.checkWeightLabelOverride = false;
	  Scale.checkWeightLabelUndo = false;
	  Scanner.enable(gws, true);
	  gws.jsonFactory.sendJson("GUI","INFO_DIALOG_CLOSE", null,null,null,0,gws);
	  BaseElvis.logger.info("sellByWeightFromScale COMPLETE");
	  Scale.setMute(true);
	  return Scale.currentWeight;
  }

   private Boolean performSCOSale(Plu p, Sam_2 ws) {
	   int labelPrice = 0;
	   
	   if (ws.eanManager.isPriceLabel(p.code,ws) ||
				(ws.eanManager.isLabelOfType(p.code, "V1_PRICE_LABEL", ws) || 
						ws.eanManager.isLabelOfType(p.code, "V1_PRICE_LABEL_DIV_10", ws) )
			) {
			labelPrice = ws.eanManager.getItemPrice(p.code,ws);
		}
	   ws.trainer.closeTutorial(false);
	   // With quantity asked, codes starting with 2 that are longer than 7 characters, and price
	   // labels, cannot take a quantity. The sale is refused and the quantity mode is reset.
	   if ( ws.qtyMode.equals("ASK") && (p.code.startsWith("2") && p.code.length() > 7 || labelPrice > 0)) {
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title",ws.lh.getMsg(50271,0)),
					new ParmVal("Info3",ws.lh.getMsg(50270,0)),
					new ParmVal("Button",ws.lh.getMsg(30,0)),
					new ParmVal("Callback","INFO_DIALOG_CLOSE")
					);

			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN", parm,null,null,0,ws);
			parm = ws.jsonFactory.BuildParms(new ParmVal("Text", "vendita a quantit\u00e0 non ammessa"));
			ws.jsonFactory.sendJson("GUI","TEXT_TO_SPEECH", parm,null,null,0,ws);
			ws.guiHandler.setQtyMode("DEFAULT");
			return false;
		} else if ( ws.qtyMode.equals("ASK")) {
			String szInput = null;
			int response = -1;
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title",ws.lh.getMsg(15,0)),
					new ParmVal("Image","numbers.png"),
					new ParmVal("Label",ws.lh.getMsg(35,0)),
					new ParmVal("Type","NUMERIC"),
					new ParmVal("Mask","0"),
					new ParmVal("Minlen","1"),
					new ParmVal("Maxlen","2"),
					new ParmVal("Callbackconfirm","SET_ITEM_QTY"),
					new ParmVal("Callbackabort","CANCEL_INPUT"),
					new ParmVal("Default","")
					);
			ws.jsonFactory.sendJson("GUI","GET_INPUT", parm,null,null,0,ws);
			
			 szInput = ws.waitSync.execute("GENERIC_INPUT", true);
			
			ws.jsonFactory.sendJson("GUI","GET_INPUT_CLOSE", null,null,null,0,ws);
			BaseElvis.logger.info("Input received. Quantity = " + szInput);
			// Input that is not numeric, or is 0 or less, falls back to a quantity of 1.
			try {
			   response = Integer.parseInt(szInput);
			} catch (NumberFormatException e1) {
				response = -1;
			}
			ws.guiHandler.setQtyMode("DEFAULT");
			if (response <= 0) {
				p.qty = 1;
				
			}
			else
				p.qty = response;
		}
		
		Scale.setCurrentPLU(p);
		// While reference weights are being inspected, scanning only shows that item's references
		// and returns false without changing the scale state.
		if (Scale.state.equals("plu:weight:inspect")) {
					// if we are checking weight it means we're scrolling through reference weights
					ArrayList<WeightRefDetails> weightRefs = new ArrayList<WeightRefDetails>();
					Scale.currentPLU.weightReferences = ws.weightManager.getReferenceWeights(p);
					if (Scale.currentPLU.weightReferences != null)
						for(WeightRefDetails wrd : Scale.currentPLU.weightReferences)
							weightRefs.add(wrd);
					String title = "["+Scale.currentPLU.code+"] "+Scale.currentPLU.descr;
					ws.guiHandler.listDialog.update(new ListDialog("weight-references",title,weightRefs));
					Scale.sendWeightToGUI(ws);
					// leave state unchanged
					return false;
		} 
		// Selling a price-required item leaves supervisor mode, and the GUI is told so.
		if (p.pricereq && ws.supervisor.supervisorMode) {
			ws.supervisor.setSupervisorMode(false);
			ws.jsonFactory.sendJson("GUI", "SET_SUPERVISOR_MODE", ws.jsonFactory.BuildParms(new ParmVal("Enable",false)),null,null,0,ws);
		}
		if (!ws.supervisor.supervisorMode)
			ws.supervisor.scheduleHelp(10);
		Scale.setState("plu:get:weight",ws);
		return true;
   }
   
     public boolean checkManagerSale(Plu plu, Sam_2 ws) {
		 CheckOperatorAuth checkOperatorAuth = new CheckOperatorAuth();
		// Only items restricted to supervisors need $SALE_MANAGER$ authorization for the
		// operator's group.
		if ( plu.bl_supervisor_sale_only ) {
			if (!checkOperatorAuth.exec("$SALE_MANAGER$", ws.operatorLogIn.getGroup(), ws))
				return false;
			else
				return true;
		}
		else
			return true;
   }

   /**
    * The space-separated format is tried first, then the form with 'T'. If both fail, the second
    * ParseException is thrown.
    */
   public Date parseDate(String dstr) throws ParseException {
        Date d;

        try {
          d = f1.parse(dstr);
        } catch (ParseException pe) {
        
          d = f2.parse(dstr);
        } 
        

        return d;
    }
   public Plu lookup(String plu_code, boolean isEcommerce, Sam_2 ws) throws RemoteException {
	   return lookup(plu_code, isEcommerce, true, ws);
   }
   
   public Plu lookup(String plu_code, boolean isEcommerce, boolean showError, Sam_2 ws) throws RemoteException {
		String q_result;
		DbAccessByNick dbn = new DbAccessByNick();
		Plu[] pluArray = null;
		String txtToSpeech = null;
		String originalEan = null;
		int labelPrice = 0;
		JsonObjectNodeBuilder parm ;
		// A null code shows the not-found dialog and leaves the scanner disabled.
		if (plu_code == null) {
			Scanner.enable(ws, false);
			parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title",ws.lh.getMsg(31,0)),
					new ParmVal("Image","notfound.png"),
					new ParmVal("Info3",txtToSpeech = ws.lh.getMsg(29,0)),
					new ParmVal("Button",ws.lh.getMsg(30,0)),
					new ParmVal("Callback","INFO_DIALOG_CLOSE")
					);
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN", parm,null,null,0,ws);
			if (txtToSpeech != null) {
				parm = ws.jsonFactory.BuildParms(new ParmVal("Text", txtToSpeech));
				ws.jsonFactory.sendJson("GUI","TEXT_TO_SPEECH", parm,null,null,0,ws);
			}
			return null;
		}
		
		// The code is normalized before price-label detection, so the checks see the trimmed code
		// without leading zeroes.
		plu_code = plu_code.trim();
		if (ws.deviceOptions.bl_cut_leading_zeroes)
			plu_code = ws.eanManager.cutLeadingZeroes(plu_code);
		
		labelPrice = 0;
		originalEan = null;
		
		if (ws.eanManager.isPriceLabel(plu_code,ws) ||
				(ws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL", ws) || 
						ws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL_DIV_10", ws) )
			) {
			labelPrice = ws.eanManager.getItemPrice(plu_code,ws);
			// The scanned label code is kept so it can be put back on the returned item. The
			// database is searched with the fixed or zero-filled part instead.
			originalEan = new String(plu_code);
			if (ws.deviceOptions.bl_zero_filled_price_label) {
				plu_code = ws.eanManager.getCodeZeroFilled(plu_code,ws);
			}
			else {
				plu_code = ws.eanManager.getFixPartItemCode(plu_code,ws);
			}
			BaseElvis.logger.info("This is a price label code=" + plu_code + " price=" + labelPrice);
		}
		
		dbn.szNickName = pluStmtNick;
	
		// The sell date is computed on the first lookup only and is reused by every later lookup
		// on this instance.
		if (sell_date == null) {
			sell_date = getSellDate();
		}
		dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
		if ("SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName())) {
			dbn.paramValuesMap.put("sz_item_ref_no2", plu_code);
		}
		dbn.paramValuesMap.put("n0_logo_id", ws.Logo_id);
		dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(ws.store.n0lkstorenumber));
		dbn.paramValuesMap.put("dt_date_from", sell_date);
		dbn.paramValuesMap.put("dt_date_to", sell_date);
		
		
		q_result = SendYB.execute(10001, dbn, ws);
		BaseElvis.logger.info("QUERY RESULT: " + q_result );
		// A literal "null" result is treated the same as a failed query, meaning the item was not
		// found.
		if (BaseElvis.isQueryResultOk(q_result) && !q_result.equalsIgnoreCase("null")) {
			pluArray = BaseElvis.gson.fromJson(q_result, Plu[].class);
			if (pluArray == null) {
				if (showError)
					ws.errorManager.exec("SAM","0009","Errore recuperando il codice " + plu_code, ws);
				return null;
			}
		}
		else {
			BaseElvis.logger.info("RESULT:<" + q_result +"<end>");

			// A code starting with 21 is looked up again with the prefix changed to 20, for
			// example 2112345 becomes 2012345. Only the first occurrence is replaced, and since
			// the code starts with 21 that is always the prefix.
			if (ws.deviceOptions.bl_switch2021 && plu_code.startsWith("21")) {
				BaseElvis.logger.info("NORDMART: Retry with 20 ");
				plu_code = plu_code.replaceFirst("21", "20");
				dbn = new DbAccessByNick();
				dbn.szNickName = pluStmtNick;
				dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
				if ("SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName())) {
					dbn.paramValuesMap.put("sz_item_ref_no2", plu_code);
				}
				dbn.paramValuesMap.put("n0_logo_id", ws.Logo_id);
				dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(ws.store.n0lkstorenumber));
				dbn.paramValuesMap.put("dt_date_from", sell_date);
				dbn.paramValuesMap.put("dt_date_to", sell_date);
				dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
				q_result = SendYB.execute(10001, dbn, ws);

				if (BaseElvis.isQueryResultOk(q_result) && !q_result.equalsIgnoreCase("null")) {
					pluArray = BaseElvis.gson.fromJson(q_result, Plu[].class);
					if (pluArray == null) {
						if (showError)
							ws.errorManager.exec("SAM","0009","Errore recuperando il codice " + plu_code, ws);
						return null;
					}
				}
			}
			// This check covers both a failed first query when no retry runs and a failed retry,
			// so every unresolved code ends here.
			if (!BaseElvis.isQueryResultOk(q_result) || q_result.equalsIgnoreCase("null")) {
				BaseElvis.logger.info("###ITEM_NOT_FOUND<" + plu_code + ">");
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 50, "ITEM NOT FOUND", plu_code+"", ws.operator_id, "SAM", ws);
				if (!isEcommerce) {
					Scanner.enable(ws, false);
					parm = ws.jsonFactory.BuildParms(
							new ParmVal("Title",ws.lh.getMsg(31,0)),
							new ParmVal("Image","notfound.png"),
							new ParmVal("Info3","Codice " + plu_code + " " + (txtToSpeech = ws.lh.getMsg(29,0))),
							new ParmVal("Button",ws.lh.getMsg(30,0)),
							new ParmVal("Callback","INFO_DIALOG_CLOSE")
							);
					ws.jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN", parm,null,null,0,ws);
					if (txtToSpeech != null) {
						parm = ws.jsonFactory.BuildParms(new ParmVal("Text", txtToSpeech));
						ws.jsonFactory.sendJson("GUI","TEXT_TO_SPEECH", parm,null,null,0,ws);
					}
					return null;
				}
				else { // create a fake Plu
					pluArray = new Plu[1]; // fake Plu from scratch
					pluArray[0] = new Plu();
					pluArray[0].code = new String(plu_code);
					pluArray[0].descr = ws.deviceOptions.sz_def_itm_descr;
					pluArray[0].price = 0;
					pluArray[0].origprice = "0";
					pluArray[0].qty = 1;
					pluArray[0].discount = 0;
					pluArray[0].voided = false;
					pluArray[0].refund = false;
					pluArray[0].dept = ws.deviceOptions.n0_def_dept + "";
					pluArray[0].vat = ws.deviceOptions.sz_default_vat;
					pluArray[0].discountable = false;
					pluArray[0].bl_celiac = false;
					pluArray[0].exclude_bolloni = true;
				}
			}
		
		}

		for (int aa=0; ((pluArray != null) && (aa<pluArray.length)); aa++) {
			
			if (pluArray[aa] != null) {
				// A price is prompted when the item needs one and no label price was read, or when
				// it has a zero price and prompting is enabled. No prompt is shown while a resume
				// is in progress. A returned -1 aborts the lookup.
				if (( (pluArray[aa].pricereq && labelPrice == 0) || (pluArray[aa].price == 0 && ws.deviceOptions.bl_prompt_for_price)) && !resumeInProgress){
					pluArray[aa].price = Integer.parseInt(promptForPrice(null,null, ws));
					ws.jsonFactory.sendJson("GUI","GET_INPUT_CLOSE", null,null,null,0,ws);
					if (pluArray[aa].price == -1)
						return null;
					}
				
				// For a price label, the weight is derived from the database unit price and the
				// label price. origprice keeps the database price and price becomes the label
				// amount.
				if (labelPrice != 0) {
					pluArray[aa].weight = ws.eanManager.getItemWeightFromLabelPrice(pluArray[aa].price, labelPrice);
					pluArray[aa].origprice = pluArray[aa].price + "";
					pluArray[aa].price = labelPrice;
					pluArray[aa].weightflg = true;
				}
				else {
					pluArray[aa].weight = 0;
				}
				if (ws.supervisor.waitingForSupervisor)
					return null;
				BaseElvis.logger.info("Device Type " + ws.getDeviceType() + " SCO With SCALE " + Parms.bSCOWithScale);
				
				// On a self-checkout with a scale, the item returned is the one confirmed by the
				// scale wait, not the looked-up array entry. Null means the sale did not go ahead.
				if ( ws.getDeviceType() == 0x14 && Parms.bSCOWithScale ) {// SCO with scale
					if (performSCOSale(pluArray[aa],ws)) {
						Plu soldItem = Scale.waitForWeightAlignment("plu:get:weight",ws,0,0);
						if (soldItem != null) {
							Scale.setCurrentPLU(null);
							return soldItem;
						}
					}
					return null;
				}
				if (originalEan != null) {
					pluArray[aa].code = new String(originalEan);
				}
				pluArray[aa].itemType = 0;
				return pluArray[0];
			}
		}
		return null;
	}
   

}
