package Sam;

import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.helpers.DBCheckColumn;
import zenvifen.models.SessionLog;
import zenvifen.models.SessionLogType;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import jwebsocket.ParmVal;

import org.apache.commons.lang3.StringUtils;
import peldeTra.ItemUnitDescrAndDecimals;
import peldeTra.VatTaxRates;

/**
 * <B><code>SellItem</code></B> class performs the needed actions in order
 * to sell an item. <BR>
 * <BR>
 * After receiving the item code ( from barcode scanner, internal code,
 * department keys ) it check for the validity of the code, then add
 * the item to the list of sold items.
 */
public class SellItem implements MsgConstants {
	Sam_2 gws;
    String pluStmtNick = "Plu.NewPriceLookup";
    String pluInternalCodeStmtNick = "Plu.IntCodePrcLkup";
    /**
     * Read only when null, so every later call on this instance reuses the first sell date.
     */
    String sell_date = null;
    int n0Kitchen = -1;

    /**
     * A non-zero itemScalePrice makes the scale price and weight take precedence over prompts in
     * execute.
     */
    private int itemScalePrice = 0;
    private int itemScaleWeight = 0;
    private int resumedWeight = 0;
    private boolean resumeInProgress = false;
    private boolean isSacchettone = false;
    private boolean notDiscountable = false;

    /**
     * The method to be called in order to perform an item sale.
     * The qty parameter is set to 1 when called by the scanner,
     * but it could be more if the same item is to be sold multiple
     * times ( for example by buttons in the GUI screen )
     *
     * @param plu_code : the code typed through the barcode scanner or from a Button in the GUI
     * @param _lookupSaleAttrs the sale attributes to set on the found item
     * @param qty the multiplicity of the item, generally 1
     * @param isDept true if this call is a department key sale
     * @param isEcommerce true if this item is ordered from an e-commerce appliance
     * @param surrogateItem true if this item is the surrogate one
     * @param isInternalCode true if the call is a sell by internal code request
     * @param ws the workstation
     */
	public int execute(String plu_code, PluSaleAttributes _lookupSaleAttrs, int qty, boolean isDept, boolean isEcommerce, boolean surrogateItem, boolean isInternalCode, Sam_2 ws) throws RemoteException {
		// Returns the index of the sold item as given by sendItemToGui, or -1 when nothing was
		// sold. Every refusal or cancellation below returns -1 straight away.
		DbAccessByNick dbn = new DbAccessByNick();
        String deptStmtNick = "Dept.departmentLookup";
        String originalBarcode = null;
        String textToSpeech = null;
        String _pluSerialNumber = null;
        Plu linkedPLU = null;
        int priceLabelAmount = 0;
        int itemIndex = 0;
        boolean sendItemToPim = true;
        boolean isPriceLabel = false;
        boolean isComboItem = false;

        // don't sell items if waiting for supervisor ---------------------------------------------------------------------
        if (ws.getDeviceType() == 20 && ws.supervisor.waitingForSupervisor) {
            JsonObjectNodeBuilder p = ws.jsonFactory.BuildParms(
                                new ParmVal("Title", ws.lh.getMsg(31,0)),
                                new ParmVal("Image", "notfound.png"), 
                                new ParmVal("Info3", ws.lh.getMsg(50268,0)),
                                new ParmVal("Button", ws.lh.getMsg(30,0)),
                                new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", p, null, null, 0, ws);

            // send Text-To-Speech message to GUI instances
            p = ws.jsonFactory.BuildParms(new ParmVal("Text", ws.lh.getMsg(50002,0)));
            ws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", p, null, null, 0, ws);

            BaseElvis.logger.warning("Skipped SellItem.execute because waiting for supervisor!");
            return -1;
        }

        if(plu_code == null) {
        	
        	// Scanning is disabled while the error dialog is open.
        	Scanner.enable(ws, false); // disable scanning       
        	
            JsonObjectNodeBuilder p = ws.jsonFactory.BuildParms(
            				new ParmVal("Title", ws.lh.getMsg(31,0)),
                            new ParmVal("Image", "notfound.png"), 
                            new ParmVal("Info3", textToSpeech = ws.lh.getMsg(29,0)),
                            new ParmVal("Button", ws.lh.getMsg(30,0)),
                            new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", p, null, null, 0, ws);
            
            // send Text-To-Speech message to GUI instances
            if (textToSpeech != null) {
                p = ws.jsonFactory.BuildParms(new ParmVal("Text", textToSpeech));
                ws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", p, null, null, 0, ws);
            }
            return -1;
        }
        
        // check if a FIXED MENU
        if (plu_code.startsWith("M") && DBCheckColumn.checkColumn("restaurant", "items_new", "n0_category")) {
        	return promptFixedMenuItems(plu_code, ws);
        }
        
        // trim spaces
        plu_code = plu_code.trim();
        // cut leading zeroes
        if (ws.deviceOptions.bl_cut_leading_zeroes && !isDept)
            plu_code = ws.eanManager.cutLeadingZeroes(plu_code);
        
        // get price label amount if price label is a v1 type
        priceLabelAmount = 0;
        originalBarcode = null;
        isPriceLabel = ws.eanManager.isPriceLabel(plu_code, ws);
        isComboItem = ws.eanManager.isComboItem(plu_code, ws);
        BaseElvis.logger.info("### SELLITEM EXECUTE code " + plu_code + " qty " + qty + " isDept " + isDept + " isSacchettone " + isSacchettone + " is V1_PRICE_LABEL " + ws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL", ws) );

        
        if (!isDept && (
                		isPriceLabel || 
                		ws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL", ws) || 
                		ws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL_DIV_10", ws) 
                		)
                    ) {
            priceLabelAmount = ws.eanManager.getItemPrice(plu_code, ws);
            // a price label item cannot be sold by quantity
            if (qty > 1) {
                if (!isEcommerce) {
                    Scanner.enable(ws, false);
                    BaseElvis.logger.warning("Skipped SellItem.execute because it is not possible to sell item with label price by quantity");
                	
                	JsonObjectNodeBuilder p = ws.jsonFactory.BuildParms(
                			new ParmVal("Title", ws.lh.getMsg(31, 0)),
                			new ParmVal("Image", "notfound.png"), 
                			new ParmVal("Info1", ws.lh.getMsg(50229, 0) + plu_code),
                			new ParmVal("Info2", ws.lh.getMsg(50230, 0)),
                			new ParmVal("Info3", ws.lh.getMsg(50231, 0)),
                			new ParmVal("Button", ws.lh.getMsg(30, 0)),
                			new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
                	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", p, null, null, 0, ws);
                    
                	// send Text-To-Speech message to GUI instances
                	p = ws.jsonFactory.BuildParms(new ParmVal("Text", ws.lh.getMsg(50232, 0)));
                	ws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", p, null, null, 0, ws);
                
                	return -1;           	
                } else {
                    BaseElvis.logger.warning("[E-COMMERCE] changed quantity from " + qty + " to 1 for item " + plu_code + " with price into the label");
                    BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 50, "ITEM with Label price"
                                                                + " and qty = " + qty + " forced to 1",
                                                                plu_code + "", ws.operator_id, "E-COMMERCE", ws);
                    qty = 1;
                }
            }
            // Keep the scanned code. plu_code is now replaced by the lookup part of the label, so
            // the checksum test, label tests and logging below use originalBarcode. The scanned
            // code is put back on the item before it is sold.
            originalBarcode = new String(plu_code);
            if (ws.deviceOptions.bl_zero_filled_price_label)
                plu_code = ws.eanManager.getCodeZeroFilled(plu_code, ws);
            else
                plu_code = new String(ws.eanManager.getFixPartItemCode(plu_code, ws));
            BaseElvis.logger.info("==> price label code = " + plu_code + " price = " + priceLabelAmount);
    	}
        
        // check Prepagata Conad
        if (ws.eanManager.isPrepagataConad(plu_code, ws)) {
        	// Two layouts are handled. With "(01)" and "(21)" markers, a code like
        	// "(01)0801234567890(21)12345678" splits into "0801234567890" and serial "12345678",
        	// and the item part then has its leading zeroes cut.
        	if (plu_code.contains("(")) {
        		String ean128 = plu_code;
                ean128 = ean128.replace("(01)","");
                ean128 = ean128.replace("(21)","#");
                String tmp[] = ean128.split("#");
                plu_code = tmp[0];
                _pluSerialNumber = tmp[1];
                plu_code = ws.eanManager.cutLeadingZeroes(plu_code);
            } else {
	            // Without markers the layout is fixed: the serial is characters 18 to 25 and the
	            // item code characters 3 to 15, which is 13 characters.
	            _pluSerialNumber = plu_code.substring(18,26);
	            plu_code = plu_code.substring(3,16);
            }
            BaseElvis.logger.info("==> Prepagata Conad ean 13 is " + plu_code + " serial number is " + _pluSerialNumber);
        }

        if (isDept) {
            dbn.szNickName = deptStmtNick;
            int dept;
            try {
                // A non-numeric department code aborts the sale.
                dept = Integer.parseInt(plu_code);
            }
            catch(NumberFormatException e) {
                BaseElvis.logger.logException(e);
                return -1;
            }
            dbn.paramValuesMap.put("n0_department_no", dept);
            dbn.paramValuesMap.put("logo_id", ws.Logo_id);
            dbn.paramValuesMap.put("company_id", ws.Company_id);
            dbn.paramValuesMap.put("store_id", ws.Store_id);
        }
        else {
            if (isInternalCode) {
                // if internal code, use correct query
                dbn.szNickName = pluInternalCodeStmtNick;
                if (sell_date == null)
                    sell_date = getSellDate();
                dbn.paramValuesMap.put("sz_internal_code", plu_code);
                dbn.paramValuesMap.put("n0_logo_id", ws.Logo_id);
                dbn.paramValuesMap.put("dt_date_from", sell_date);
                dbn.paramValuesMap.put("dt_date_to", sell_date);
                // The store number from n0lkstorenumber is used unless it is null or "0", in which
                // case Store_id is used.
                if (ws.store.n0lkstorenumber != null && !"0".equals(ws.store.n0lkstorenumber))
                    dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(ws.store.n0lkstorenumber));
                else
                    dbn.paramValuesMap.put("n0_store_number", ws.Store_id);
            }
            else {
                // if not internal code, use default
                dbn.szNickName = pluStmtNick;
                if (sell_date == null)
                    sell_date = getSellDate();
                dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
                dbn.paramValuesMap.put("n0_company_id", ws.Company_id);
                dbn.paramValuesMap.put("n0_logo_id", ws.Logo_id);
                dbn.paramValuesMap.put("dt_date_from", sell_date);
                dbn.paramValuesMap.put("dt_date_to", sell_date);
                if (ws.store.n0lkstorenumber != null && !"0".equals(ws.store.n0lkstorenumber))
                    dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(ws.store.n0lkstorenumber));
                else
                    dbn.paramValuesMap.put("n0_store_number", ws.Store_id);
            }
        }
        // check if item has already sold
        if (Parms.bl_prevent_price_change_within_transaction) {
                Plu originalPlu = new Plu();
                originalPlu = checkIfAlreadySold(plu_code, ws);
                if (originalPlu != null) {
                    BaseElvis.logger.info("==> SOLD originalPlu.code: " + originalPlu.code + " originalPlu.price " + originalPlu.price);
                    // item has already sold, use the same price
                    itemIndex = sendItemToGui(originalPlu, qty, isEcommerce, true, false, ws);
                    return itemIndex;
                }

        }

        // check if the barcode ean13 has a valid checksum digit
        if (!ws.eanManager.verifyEAN13CheckDigit((originalBarcode != null) ? originalBarcode : plu_code)) {
        	Scanner.enable(ws, false);
            ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51868, 0), null);
            ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            return -1;
        }
        // check code from table
        String qres;
        // Single quotes in the code are doubled so the value stays inside the SQL string literal.
        if(Parms.useDBManager && !isDept) { // useDBManager for PLUs
        	qres = ws.dbManager.freeQueryFast("SELECT get_article_by_barcode as array_to_json"
        			+" FROM elvispos.get_article_by_barcode("+ws.Company_id+", "
        														+ws.Logo_id+", "
        														+ws.Store_id+", "
        														+"'"+plu_code.replace("'", "''")+"');", SamMain.pgPool);
        } else { // query by statement nick name
			qres = SendYB.execute(10001, dbn, ws);
        }
        BaseElvis.logger.info("QUERY RESULT: " + qres);
        Plu foundPLUs[] = null;
        // A result of the literal text "null" means the query ran but found no rows.
        if(BaseElvis.isQueryResultOk(qres) && !qres.equalsIgnoreCase("null") ) {
            foundPLUs = BaseElvis.gson.fromJson(qres, Plu[].class);
            if(foundPLUs == null) {
            	Scanner.enable(ws, false);
                ws.errorManager.exec("SAM", "0009", ws.lh.getMsg(50233, 0) + plu_code, ws);
                return -1;
            }
            // Only the first row's department is checked. A default department of 0 means there is
            // no default, so the item is refused.
            if(foundPLUs[0].dept == null) {
            	// sell without department error
            	if (ws.deviceOptions.n0_def_dept == 0) {
                    BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 50, "ITEM WITHOUT DEPT",
                                            plu_code + "", ws.operator_id, "SAM", ws);
                    ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51682, 0), null);
                    ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
	                return -1;
            	} else {
            		// use the default department
                    BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 50, "ITEM WITHOUT DEPT SET DEFAULT",
                            plu_code + "", ws.operator_id, "SAM", ws);
            		foundPLUs[0].dept = "" + ws.deviceOptions.n0_def_dept;
            	}
            }
            // check for linked barcode
            linkedPLU = checkLinkedCode(foundPLUs[0], ws);
        }
        else {
        	BaseElvis.logger.info("RESULT:<" + qres + "<end>");
            // if 2021 barcode is on, try again with different 2x code
        	if (ws.deviceOptions.bl_switch2021 && 
        			(plu_code.startsWith("21") || plu_code.startsWith("20"))) {
        		BaseElvis.logger.info("Retry with 20 or 21 ");
        		if (plu_code.startsWith("21")) {
        			plu_code = plu_code.replaceFirst("21", "20");
        		} else {
        			plu_code = plu_code.replaceFirst("20", "21");
        		}
                dbn = new DbAccessByNick();
                dbn.szNickName = pluStmtNick;
                dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
                dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(ws.store.n0lkstorenumber));
                dbn.paramValuesMap.put("dt_date_from", sell_date);
                dbn.paramValuesMap.put("dt_date_to", sell_date);
                dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
                dbn.paramValuesMap.put("n0_logo_id", ws.Logo_id);
                qres = SendYB.execute(10001, dbn, ws);
                if(BaseElvis.isQueryResultOk(qres) && !qres.equalsIgnoreCase("null")) {
                        foundPLUs = BaseElvis.gson.fromJson(qres, Plu[].class);
                        if(foundPLUs == null) {
                                ws.errorManager.exec("SAM", "0009", ws.lh.getMsg(50233, 0) + plu_code, ws);
                                return -1;
                        }
                    }
        	}

        	// for device type 28, sell a dummy object if NOT FOUND
        	if (ws.getDeviceType() == 28 && (!BaseElvis.isQueryResultOk(qres) || qres.equalsIgnoreCase("null"))) {
        		
        		qres = "OK";
        		// create a dummy object
        		foundPLUs = new Plu[1];
        		foundPLUs[0] = new Plu();
        		foundPLUs[0].code = plu_code;
        		foundPLUs[0].descr = "[NF] #" + plu_code;
        		foundPLUs[0].price = 0;
        		foundPLUs[0].origprice = "0";
        		foundPLUs[0].qty = 1 ;
        		foundPLUs[0].discount = 0;
        		foundPLUs[0].dept = ws.deviceOptions.n0_def_dept + "" ;
        		foundPLUs[0].vat = ws.deviceOptions.sz_default_vat;
        		foundPLUs[0].discountable = false;
        		foundPLUs[0].bl_deny_rewards = true;
        		foundPLUs[0].vatcode = -1;
        		foundPLUs[0].notFound = 1;
        		foundPLUs[0].ticket_payable = false;
        		foundPLUs[0].bl_celiac = false;
        		foundPLUs[0].exclude_bolloni = true;
        		foundPLUs[0].itemType = 0;
        	}

        	
        	if (!BaseElvis.isQueryResultOk(qres) || qres.equalsIgnoreCase("null")) {
                BaseElvis.logger.warning("### ITEM_NOT_FOUND <" + plu_code + ">");
                BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 50, ws.lh.getMsg(
					50234, 0), plu_code + "", ws.operator_id, "SAM", ws);
                if (isEcommerce == false) {
                	Scanner.enable(ws, false); // disable scanning for dialog
                    // same code not found again: prompt for department or internal code
                    if (ws.lastCode != null && ws.getDeviceType() != 20 &&
                        ws.lastCode.equalsIgnoreCase(plu_code)) {
                        if(ws.deviceOptions.bl_prompt_dept_number) {
                            ws.askDept.execute();
                            return -1;
                        } else {
                            if (ws.deviceOptions.bl_prompt_internal_code) {
                                ws.rgh.handleVirtualKeyboard("VK_INTERNAL_CODE_LOOKUP", null);
                                return -1;
                            }
                        }
                    }
	                if (ws.getDeviceType() == 20) {
	                	if (ws.supervisor.supervisorMode) {
	                        // if current state is plu:weight:inspect
	                        // skip the question (avoid overlapping questions)
	                        if (!Scale.state.equals("plu:weight:inspect"))
	                            ws.askVelocityCode.execute();
	                        
                        	JsonObjectNodeBuilder p = ws.jsonFactory.BuildParms(
                                    new ParmVal("Title",ws.lh.getMsg(31,0)),
                                    new ParmVal("Image","notfound.png"),
                                    new ParmVal("Info3", ws.lh.getMsg(51579, 0) + plu_code + " " + ws.lh.getMsg(29, 0)),
                                    new ParmVal("Button", ws.lh.getMsg(30,0)),
                        			new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
                        	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", p, null, null, 0, ws);
	                	} else {
	                		// if a plu is not found twice in a row, put a warning and ask for the supervisor
	                		if (plu_code.equals(ws.lastCodeNotFound)) {
                                ws.sessionLogManager.put(new SessionLog("plu:not:found", 
                                        ws.lh.getMsg(51580,0) + " <" + plu_code + "> " + ws.lh.getMsg(51581,0), 
                                        SessionLogType.WARNING));
                                ws.supervisor.promptForSupervisor("plu:not:found");
                                ws.lastCodeNotFound = null;
		                        return -1;
		                    }
		                    // open modal
	                		JsonObjectNodeBuilder message = ws.jsonFactory.BuildParms(
    		                        new ParmVal("Title", ws.lh.getMsg(29, 0)),
    		                        new ParmVal("Image", "feeling-blue"),
    		                        new ParmVal("Message", ws.lh.getMsg(50269, 0)),
    		                        new ParmVal("Icon", ""),
    		                        new ParmVal("Sound", "danger"));
    		                ws.guiHandler.overlayDialog.update(message,false,"SAM");
    		                // play sound and wait
    		                ws.lastCodeNotFound = plu_code;
    		                try { Thread.sleep(5000L); } catch (InterruptedException ie) {}
    		                // close modal
    		                ws.guiHandler.overlayDialog.close(true);
	                	}
	                } else {
	                	JsonObjectNodeBuilder p = ws.jsonFactory.BuildParms(
	                			new ParmVal("Title",ws.lh.getMsg(31,0)),
	                			new ParmVal("Image","notfound.png"),
	                			new ParmVal("Info3", textToSpeech = ws.lh.getMsg(51579, 0) + plu_code + " " + ws.lh.getMsg(29, 0)),
	                			new ParmVal("Button", ws.lh.getMsg(30,0)),
	                			new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
	                	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", p, null, null, 0, ws);
	                    // send Text-To-Speech message to GUI instances
                        if (textToSpeech != null) {
                        	p = ws.jsonFactory.BuildParms(new ParmVal("Text", textToSpeech));
                        	ws.jsonFactory.sendJson("GUI", "TEXT_TO_SPEECH", p, null, null, 0, ws);
                        }
	                }
                } else {
                    BaseElvis.logger.warning("Case E-COMMERCE Item NOT Found! Return error to caller");
                }
                return -1;
            } // res NOT found but query went well
        } // end not isQueryResultOK
        for(int aa = 0; aa < foundPLUs.length; aa++) {
            // Every path through this body ends in a return, so only the first non-null entry of
            // foundPLUs is sold. An array with only null entries falls through to the final return
            // -1.
            if(foundPLUs[aa] != null) {
            	// disable some fields for device type 28
            	if (ws.getDeviceType() == 28) {
            		foundPLUs[aa].bl_scanner_scale_chk = false;
            		foundPLUs[aa].pricereq = false;
            		foundPLUs[aa].bl_sell_by_qty = false;
            		foundPLUs[aa].bl_online_item = false;
                    foundPLUs[aa].weightflg = false;
            	}
                // check if a prepaid Conad item is being sold
                boolean isPrepaid = itemBelongsToPrepagateConad(foundPLUs[aa].dept, ws);
                BaseElvis.logger.info("[SellItem] isPrepaid: "+isPrepaid);
                // A prepaid department item without a serial number needs forceSellPrepaid to
                // allow it, or the sale stops.
                if (isPrepaid && _pluSerialNumber == null) {
                	if (!forceSellPrepaid(ws)) {
                		return -1;
                	}
                }
                //Set PLU Attributes
                BaseElvis.logger.info("[SellItem] Setting PLU Attributes: "+BaseElvis.gson.toJson(_lookupSaleAttrs));
                foundPLUs[aa]._attributes = _lookupSaleAttrs;
                //check Prepagata Conad recharge
                if (_pluSerialNumber != null) {
                	//check Prepagata Conad availability
	               	int rc = performPrepagataConadAvailability(foundPLUs[aa].code, foundPLUs[aa].price, _pluSerialNumber);
	               	// Any non-zero result of the availability check stops the sale before the item
	               	// is marked as a recharge.
	               	if (rc != 0) {
	               		return -1;
	               	}
	                foundPLUs[aa].rechargeID = _pluSerialNumber;
	                foundPLUs[aa].isRecharge = true;
                }
                //Forced description
                if (foundPLUs[aa].isForcedDescription()) {
                    BaseElvis.logger.info("[SellItem] Forcing Description for item "+foundPLUs[aa].code+" to "+foundPLUs[aa].getForcedDescription());
                    foundPLUs[aa].descr = foundPLUs[aa].getForcedDescription();
                }
                //Forced price
                if (foundPLUs[aa].isForcedPrice() && !isPriceLabel && 
                	!ws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL", ws) &&
                	!ws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL_DIV_10", ws)) {
                    BaseElvis.logger.info("[SellItem] Forcing Price for item "+foundPLUs[aa].code+" to "+foundPLUs[aa].getForcedPrice());
                    foundPLUs[aa].price = foundPLUs[aa].getForcedPrice();
                    foundPLUs[aa].discountable = false;
                    foundPLUs[aa].bl_deny_rewards = true;
                }
                //Forced VAT
                if (foundPLUs[aa].isForcedVatId()) {
                    BaseElvis.logger.info("[SellItem] Forcing VAT ID for item "+foundPLUs[aa].code+" to "+foundPLUs[aa].getForcedVatId());
                    BaseElvis.logger.info("[SellItem] Searching for VAT definition...");
                    String _query = VatTaxRates.queryById;
                    _query = _query.replace(":<id>", ""+foundPLUs[aa].getForcedVatId());
                    _query = _query.replace(":<language>", ws.operatorLogIn.theUser.lang);
                    String _result = SendYB.execute(1003, _query, ws, ws.dbManager, SamMain.pgPool);
                    BaseElvis.logger.info("[SellItem] VAT definition result:"+_result);
                    if (BaseElvis.isQueryResultOk(_result)) {
                        VatTaxRates[] _vatRates = (VatTaxRates[])BaseElvis.gson.fromJson(_result, VatTaxRates[].class);
                        // The VAT is forced only when exactly one definition matches the id. No
                        // match or several matches keep the looked-up VAT.
                        if (_vatRates != null && _vatRates.length == 1) {
                            foundPLUs[aa].vatcode = _vatRates[0].n0_id;
                            foundPLUs[aa].vat = _vatRates[0].n3_vat_percentage + "";
                        }
                    } else {
                        BaseElvis.logger.warning("[SellItem] VAT definition not found for VAT ID #"+foundPLUs[aa].getForcedVatId()+"! Cannot force VAT ID!");
                    }
                }
                //Forced department
                if (foundPLUs[aa].isForcedDeptId()) {
                    BaseElvis.logger.info("[SellItem] Forcing Department for item "+foundPLUs[aa].code+" to "+foundPLUs[aa].getForcedDeptId());
                    foundPLUs[aa].dept = foundPLUs[aa].getForcedDeptId() + "";
                }
                //Resume Price
                if (foundPLUs[aa].isResumePrice()) {
                	BaseElvis.logger.info("[SellItem] Resuming Price for item "+foundPLUs[aa].code+" to "+foundPLUs[aa].getResumePrice());
                    // A resume price can only lower the price, never raise it.
                    foundPLUs[aa].price = Math.min(foundPLUs[aa].price, foundPLUs[aa].getResumePrice());
                    BaseElvis.logger.info("[SellItem] New Price for item is: " + foundPLUs[aa].price);
                }
                //Not discountable
                if (foundPLUs[aa].isForceNotDiscountable()) {
                    BaseElvis.logger.info("[SellItem] Forcing Not Discountable for Item: "+foundPLUs[aa].code);
                	foundPLUs[aa].discountable = false;
	             }
                	 
                //Force Deny rewards
                if (foundPLUs[aa].isForceDenyRewards()) {
                    BaseElvis.logger.info("[SellItem] Forcing Deny Rewards for Item: "+foundPLUs[aa].code);
                	foundPLUs[aa].bl_deny_rewards = true;
	             }

                // origprice is taken after all forcing above. Later weight calculations use it as
                // the unit price.
                foundPLUs[aa].origprice = (foundPLUs[aa].price) + "";
                if (foundPLUs[aa].bl_combo_item || isComboItem) {
                    return sellComboItem(foundPLUs[aa], ws);
                } else {
                	ItemUnitDescrAndDecimals descrAndDec = ws.sellItem.getUnitDescrAndDecimals(foundPLUs[aa].n0_unit_type, foundPLUs[aa].code);
                	foundPLUs[aa].n0_decimals = descrAndDec.n0_decimals_amount;
                	foundPLUs[aa].sz_unit 	   = descrAndDec.sz_unit;
                	foundPLUs[aa].sz_unit_descr = descrAndDec.sz_default_descr;
    				BaseElvis.logger.fine("Unit Type from DB " + foundPLUs[aa].n0_unit_type + " Decimals: " + 
    						foundPLUs[aa].n0_decimals + " sz_unit: " + foundPLUs[aa].sz_unit + " sz_unit_descr: " + 
    						foundPLUs[aa].sz_unit_descr);
    				
                  // A multiple quantity is refused for units with decimals.
                  if(qty > 1 && descrAndDec.n0_decimals_amount != 0) {
                      ws.dialogMsg(ws.lh.getMsg(50363, 0), ws.lh.getMsg(51665, 0), null);
                      return -1;
                  }
                  
                  // A price-label item keeps the quantity from the lookup.
                  if (!isPriceLabel) foundPLUs[aa].qty = qty;
                  // check if we have valid data from scale
                  if (itemScalePrice != 0) {
                    foundPLUs[aa].price = itemScalePrice;
                    // A non-zero scale weight forces unit type 3 with unit "kg", unless the unit
                    // type is already 2 or 3.
                    if (itemScaleWeight != 0 && foundPLUs[aa].n0_unit_type != 3 &&
                    	foundPLUs[aa].n0_unit_type != 2) {
                        SamMain.logger.warning("Forcing unit type to kilograms");
                        foundPLUs[aa].n0_unit_type = 3;
						foundPLUs[aa].sz_unit = "kg";
                    }
                       if (isDept && isSacchettone )
                        {
                          
                           float priceFromScale = itemScalePrice;
                           float weightFromScale = itemScaleWeight;
                           float kiloPrice = 0f;
                           
                           if ( weightFromScale != 0.00f)
                           {
                               // The unit price is scaled to 1000 weight units: for example 350 /
                               // 700 x 1000 = 500. With zero weight the scale price itself is
                               // used.
                               kiloPrice = Math.round( (priceFromScale / weightFromScale)*1000);
                           }
                           else
                           {
                               kiloPrice = priceFromScale;
                           }

                           foundPLUs[aa].origprice = (int)kiloPrice + "";
                           SamMain.logger.info ("origprice: "+foundPLUs[aa].origprice);
                        }
                    
                    SamMain.logger.info ( "itemScalePrice: " + itemScalePrice + " itemScaleWeight: " + itemScaleWeight );
                    // Weighed items with no scale weight get a weight derived from the price. The
                    // unit price in origprice is used, or the scale price when origprice is 0.
                    if(itemScaleWeight == 0 &&
                       (foundPLUs[aa].n0_unit_type == 3 ||
						foundPLUs[aa].n0_unit_type == 2 ) )
                    {
                        
                        int op = Integer.parseInt (foundPLUs[aa].origprice);
                        int calcWeight = ws.eanManager.getItemWeightFromLabelPrice (op == 0 ? itemScalePrice : op, foundPLUs[aa].price); //recalculate weight only for exploded items
                       
                        SamMain.logger.info ( "recalculate weight for exploded item with 0 weight" );
                        
                        foundPLUs[aa].weight = calcWeight;
                        
                    }
                    else
                    {
                       SamMain.logger.info ( "DO NOT recalculate weight assign it" );
                        foundPLUs[aa].weight = itemScaleWeight;
                    }
                    SamMain.logger.info ( "foundPLUs[aa].weight: " +foundPLUs[aa].weight );
                    
                  } else if((!isDept && !foundPLUs[aa].pricereq &&
                            (foundPLUs[aa].price != 0 || !ws.deviceOptions.bl_prompt_for_price) || priceLabelAmount != 0) &&
                            !ws.T_Manager.isOfflineRefundXct() ||
                            resumeInProgress) {
                    if (foundPLUs[aa].bl_sell_by_qty && !foundPLUs[aa].weightflg && !resumeInProgress) {
                        // set / ask for qty
                    	if (qty > 1) {
                            foundPLUs[aa].qty = qty;
                    	} else {
                            // The typed quantity comes back as text, and -1 means the input was
                            // cancelled or invalid.
                            foundPLUs[aa].qty = Integer.parseInt(inputWithDecimalQty(foundPLUs[aa].n0_unit_type));
                            // -1 invalid input
                            if(foundPLUs[aa].qty == -1)
                                return -1;
                    	}
                    }
                  } else {
                      // A price is prompted when bl_use_plu_price_on_free_refund is off. Otherwise
                      // it is prompted only for a department key, a price-required item, or a zero
                      // price with bl_prompt_for_price on, and then only if the barcode carried no
                      // label amount. A positive forced price is used instead of the prompt.
                      if(!ws.deviceOptions.bl_use_plu_price_on_free_refund ||
                              (isDept || foundPLUs[aa].pricereq ||
                               foundPLUs[aa].price == 0 && ws.deviceOptions.bl_prompt_for_price) && priceLabelAmount == 0) {
                          int inputPrice = 0;
                          if(foundPLUs[aa].getForcedPrice() > 0)
                              inputPrice = foundPLUs[aa].getForcedPrice();
                          else {
                              inputPrice = Integer.parseInt(promptForPrice(null, null, ws));
                          }
                          // weighted item: derive the weight from the entered price
                          if (inputPrice != -1 &&
                        		  (foundPLUs[aa].n0_unit_type == 3 || foundPLUs[aa].n0_unit_type == 2)) {
                              foundPLUs[aa].weight = ws.eanManager.getItemWeightFromLabelPrice(foundPLUs[aa].price, inputPrice);
                              foundPLUs[aa].origprice = foundPLUs[aa].price + "";
                          }
                          foundPLUs[aa].price = inputPrice;
                      }
                      ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

                      // -1 is the cancelled price prompt.
                      if(foundPLUs[aa].price == -1)
                          return -1;
                      // An offline refund negates the price after the prompt, so origprice keeps
                      // the positive amount.
                      if(ws.T_Manager.isOfflineRefundXct()) {
                          SamMain.logger.info("Performing sell of negative item");
                          foundPLUs[aa].origprice = foundPLUs[aa].price + "";
                          foundPLUs[aa].price *= -1;
                          foundPLUs[aa].refund = true;
                          foundPLUs[aa].discountable = false;
                      }
                  }
                  // not discountable if discount date is not before the system date
                  if (foundPLUs[aa].dt_discountable_from != null) {
                      Date today = new Date();
                      Date discountdate = null;
                      try {
                          discountdate = parseDate(foundPLUs[aa].dt_discountable_from);
                      } catch (ParseException pe) {
                          discountdate = today;
                      }
                      if (foundPLUs[aa].discountable && discountdate.compareTo(today) >= 0) {
                          BaseElvis.logger.warning("------- Product code : " + foundPLUs[aa].code +
                                         " is discountable from: " + discountdate +
                                         " set discountable = false");
                          foundPLUs[aa].discountable = false;
                      }
                  }
                  // The price is captured before the label logic overwrites it. For a zero-priced
                  // item it is replaced by the label amount, and it is the value sent to the scale
                  // check.
                  int finalPriceForWeightCheck = foundPLUs[aa].price;
                  final String finalBarcodeForWeightCheck = (originalBarcode != null) ? originalBarcode : plu_code;

                  // Label price: the weight is derived from the looked-up unit price and the label
                  // amount. origprice keeps the unit price and price becomes the amount printed on
                  // the label.
                  if(ws.eanManager.isPriceLabel(finalBarcodeForWeightCheck, ws) ||
                		  ws.eanManager.isLabelOfType(finalBarcodeForWeightCheck, "V1_PRICE_LABEL", ws) || 
                		  ws.eanManager.isLabelOfType(finalBarcodeForWeightCheck, "V1_PRICE_LABEL_DIV_10",ws)) {
                      if(foundPLUs[aa].price != 0) {
                        foundPLUs[aa].weight = ws.eanManager.getItemWeightFromLabelPrice(foundPLUs[aa].price, priceLabelAmount);
                        foundPLUs[aa].origprice = foundPLUs[aa].price + "";
                        foundPLUs[aa].price = priceLabelAmount;

                        // itemType 15 set here is kept later, when itemType is otherwise reset to
                        // 0.
                        if(foundPLUs[aa].n0_unit_type == 7) {
                            foundPLUs[aa].itemType = 15;
                        }
                      } else {
                          if (foundPLUs[aa].price == 0 && 
                        		  (foundPLUs[aa].n0_unit_type == 3 ||
                        				  foundPLUs[aa].n0_unit_type == 2) ) { //fix for zero price item weighed at scale
                                  // A zero unit price gives no weight to derive, so weighed items
                                  // (unit types 2 and 3) get a fixed weight of 1000 and other
                                  // items get 0.
                                  foundPLUs[aa].weight = 1000;
                          } else
                          foundPLUs[aa].weight = 0;

                          finalPriceForWeightCheck = priceLabelAmount;
                          foundPLUs[aa].price = priceLabelAmount;
                      }
                  }
                  // Forced weight
                  if (foundPLUs[aa].hasAttribute(PluSaleAttribute.forcedWeight)) {
                      BaseElvis.logger.info("[SellItem] Forcing Weight for PriceLabel Item "+foundPLUs[aa].code+" to "+
                              foundPLUs[aa].getIntAttribute(PluSaleAttribute.forcedWeight));
                      foundPLUs[aa].weight = foundPLUs[aa].getIntAttribute(PluSaleAttribute.forcedWeight);
                      foundPLUs[aa].discountable = false;
                      foundPLUs[aa].bl_deny_rewards = true;
                  } 
                  // Forced Unit Price
                  if (foundPLUs[aa].hasAttribute(PluSaleAttribute.forcedUnitPrice)) {
                      BaseElvis.logger.info("[SellItem] Forcing Unit Price for PriceLabel Item "+foundPLUs[aa].code+" to "+
                              foundPLUs[aa].getIntAttribute(PluSaleAttribute.forcedUnitPrice));
                      foundPLUs[aa].origprice = foundPLUs[aa].getIntAttribute(PluSaleAttribute.forcedUnitPrice)+"";
                      foundPLUs[aa].discountable = false;
                      foundPLUs[aa].bl_deny_rewards = true;
                  }
                  // force weighed price 
                  if (foundPLUs[aa].hasAttribute(PluSaleAttribute.forcedWeightPrice)) {
                      BaseElvis.logger.info("[SellItem] Forcing Price for PriceLabel Item "+foundPLUs[aa].code+" to "+
                              foundPLUs[aa].getIntAttribute(PluSaleAttribute.forcedWeightPrice));
                      foundPLUs[aa].price = foundPLUs[aa].getIntAttribute(PluSaleAttribute.forcedWeightPrice);
                      foundPLUs[aa].discountable = false;
                      foundPLUs[aa].bl_deny_rewards = true;
                  }                  
                  // set resume weight, if so
                  if (resumeInProgress) {
                      BaseElvis.logger.fine("Set weight " + resumedWeight + " for resumed PLU Code " + foundPLUs[aa].code);               
                      foundPLUs[aa].weight = resumedWeight;
                  }
                  
                  // An item cannot be both sold by weight and scale-checked, so such an item is
                  // refused.
                  if (foundPLUs[aa].weightflg && foundPLUs[aa].bl_scanner_scale_chk)    {
                      BaseElvis.logger.warning ( "Bad definition for PLU " + foundPLUs[aa].code +
                              " bl_scanner_scale_chk and bl_sell_by_weight are both TRUE. Not possible to sell it" );
                      BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1,
                              "PLU", 
                              "Bad definition for PLU " + foundPLUs[aa].code +
                              " bl_scanner_scale_chk and bl_sell_by_weight are both TRUE",
                              ws.operator_id, "SAM" , ws);       
                      ws.dialogMsg(ws.lh.getMsg(50363, 0), ws.lh.getMsg(51580,0) + " " + foundPLUs[aa].code + " " + 
                    		  ws.lh.getMsg(51666,0), 
                              null);
                      return -1;
                  }
                        
                  if (foundPLUs[aa].weightflg && !foundPLUs[aa].bl_scanner_scale_chk && !isResumeInProgress()) {
                      int rc = checkUnitOfMeasureForWeightItems(foundPLUs[aa].n0_unit_type,
                                                                foundPLUs[aa].code,
                                                                descrAndDec);
                      if (rc == -1) return rc;
                      
                      // price label: calculate weight
                      if (ws.eanManager.isWeightLabel((originalBarcode != null) ? originalBarcode : plu_code, ws) ||
                    		  ws.eanManager.isLabelOfType((originalBarcode != null) ? originalBarcode : plu_code, "WEIGHT_LABEL", ws)) {
                          BaseElvis.logger.fine("Weight Label! Price x kilos is " + foundPLUs[aa].price);
                          // For a weight label the value read from the barcode is the weight, not
                          // a price. The price becomes unit price x weight / 10^decimals; for
                          // example 1290 x 1500 / 10^3 = 1935.
                          foundPLUs[aa].weight = priceLabelAmount;
                          BaseElvis.logger.fine("Weight Label! Weight is " + foundPLUs[aa].weight);
                          // weight is scaled by the decimals of its unit
                          foundPLUs[aa].price = (int) Math.round((float) foundPLUs[aa].price * 
                        		  								foundPLUs[aa].weight /
                        		  								Math.pow(10.0, descrAndDec.n0_decimals_amount));
                          BaseElvis.logger.fine("Weight Label! final price is " + foundPLUs[aa].price);                        
                      // manual insert weight
                      } else {
                    	  // ask for weight
                    	  rc = -1;
                    	  // The scale is tried first only for unit types 2 and 3. If it returns
                    	  // -1, the weight is typed in instead. A result of 0 is turned into -1
                    	  // and any result of 0 or below aborts the sale.
                    	  if (Parms.calcPriceFromScaleWeight && SAMRuntimeParms.enableScale ) {
                    		  if ( foundPLUs[aa].n0_unit_type == 2 || foundPLUs[aa].n0_unit_type == 3)
                    			  rc = sellByWeightFromScale(foundPLUs[aa]);
                    	  }
                    	  if (rc == -1)
                    		  rc = Integer.parseInt(inputWithDecimalQty(foundPLUs[aa].n0_unit_type));
                          if (rc <= 0) {
                        	  if (rc == 0) {
                        		  rc = -1;
                        		  BaseElvis.logger.warning("No weight received from scale. DO NOT allow selling of this item!");
                        	  }
                        	  return rc;
                          }
                          foundPLUs[aa].weight = rc;
                          
                          // The unit price goes into origprice. A zero price falls back to the
                          // unit price already held there, which is then multiplied by the weight
                          // below.
                          if(foundPLUs[aa].price != 0) {
                              foundPLUs[aa].origprice = foundPLUs[aa].price + "";
                          } else {
                              // if price is 0, use the price per unit
                              foundPLUs[aa].price = Integer.parseInt(foundPLUs[aa].origprice);
                          }
                          // calc price
                          // weight is scaled by the decimals of its unit
                          foundPLUs[aa].price = (int) Math.round((float) foundPLUs[aa].price * 
                        		  							foundPLUs[aa].weight /
                        		  							Math.pow(10.0,descrAndDec.n0_decimals_amount));
                          BaseElvis.logger.fine("Unit  " + foundPLUs[aa].n0_unit_type + " weight " + foundPLUs[aa].weight +
                                                " calc. price " + foundPLUs[aa].price);
                      }
                  }
                  
                  // if it is a price label item, check weight on last scale
                  boolean shouldCheckPriceLabel = 
		                  ws.getDeviceType() != 28 &&
	                	  Parms.checkWeightLabelOnScale && 
	                      SAMRuntimeParms.enableScale && 
	                      !foundPLUs[aa].weightflg &&
	                      !isResumeInProgress() && 
	                      (foundPLUs[aa].bl_scanner_scale_chk ||
	                       ws.eanManager.isCheckPriceLabel ((originalBarcode != null) ? originalBarcode : plu_code, ws));
                  
                  // Nothing below runs unless Lock.GetLock returns 1. Without it the sale goes on
                  // unchecked.
                  if (shouldCheckPriceLabel && Lock.GetLock(ws) == 1) {
                        
    	   			  Scale.setMute(false);
    	   			  
    	   			  // The price is left-padded to six digits, for example 1250 becomes "001250".
    	   			  // The description is right-padded to at least 13 characters; longer ones are
    	   			  // not cut.
    	   			  String finalPrice = StringUtils.leftPad(finalPriceForWeightCheck + "", 6, "0");
    	   			  String description = StringUtils.rightPad(foundPLUs[aa].descr, 13, " ");
    	   			  
    	   			  HashMap<String, String> parms = new HashMap<String, String>();
    	   			  parms.put("price", finalPrice);
    	   			  parms.put("description", description);
    	   			  parms.put("mode", "CheckLabelPrice");
    	   			  Plu soldPLU;
    	   			  
				  	  Scanner.enable(ws, false); // disable scanning while the dialog is open
				  	
                      Scale.setCurrentPLU(foundPLUs[aa]);
                      Scale.setState("plu:get:weight", ws);
                      
                      JsonObjectNodeBuilder p = ws.jsonFactory.BuildParms(
                				new ParmVal("Title",ws.lh.getMsg(51582,0)),
                				new ParmVal("Info1",ws.lh.getMsg(51418,0) + " " + Scale.currentPLU.descr.trim()),
                				new ParmVal("CancelCallback", "CMD_CHECK_WEIGHT_LABEL_SALE_UNDO"),
                                new ParmVal("CancelButton",ws.lh.getMsg(50369,0)));
                      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", p, null, null, 0, ws);

                      // wait for the scale to align
        	   			soldPLU = Scale.waitForWeightAlignment("plu:get:weight",ws, 0, 0, parms);
        	   			
        	   			// Undo cancels the sale. The current PLU and both shared Scale flags are
        	   			// cleared before returning, so the next sale does not inherit them.
        	   			if(soldPLU != null && Scale.checkWeightLabelUndo) {
        	   			    BaseElvis.logger.info("checkWeightLabelOnScale UNDO");
        	   			    
        	   			    Scale.setCurrentPLU(null);
        	   			    Scale.checkWeightLabelOverride = false;
        	   			    Scale.checkWeightLabelUndo = false;

                          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

    					  Scanner.enable(ws, true);
    					  
        	   			    return -1;
        	   			}
        	   			
        	   			// Override: the price is recomputed from the unit price in origprice and
        	   			// the weight measured on the scale.
        	   			if(Scale.checkWeightLabelOverride && soldPLU != null) {
            	   			    BaseElvis.logger.info("FOUNDPLU PRICE: " + foundPLUs[aa].origprice + " SOLDPLU WEIGHT: " +
            	   			                        soldPLU.weight + " DECIMALS: "+ descrAndDec.n0_decimals_amount);
            	   			    foundPLUs[aa].price = (int) Math.round((float) Integer.parseInt(foundPLUs[aa].origprice) * 
            	   			                                            soldPLU.weight / 
            	   			                                            Math.pow(10.0,descrAndDec.n0_decimals_amount));
            	   			    BaseElvis.logger.info("FOUNDPLU FINAL PRICE: " + foundPLUs[aa].price);
        	   			}
        	   			
        	   			if(soldPLU != null) {
                            BaseElvis.logger.info ("foundPLUs[aa] PRICE:     " + foundPLUs[aa].price +
                                    " soldPLU \t\t PRICE: " + soldPLU.price);
                            BaseElvis.logger.info ("foundPLUs[aa] ORIGPRICE: " + foundPLUs[aa].origprice +
                                    " soldPLU ORIGPRICE: " + soldPLU.origprice);
                            BaseElvis.logger.info ("foundPLUs[aa] WEIGHT:    " + foundPLUs[aa].weight +
                                    " soldPLU    WEIGHT: " + soldPLU.weight);
        	   			}

        	   			// recalulate item weight from item price and unit price label
                    foundPLUs[aa].weight = ws.eanManager.getItemWeightFromLabelPrice(Integer.parseInt(foundPLUs[aa].origprice), 
                    										foundPLUs[aa].price);
                    BaseElvis.logger.info ("accepted weight calculated from price label: " + foundPLUs[aa].weight);
                    
                    
        	   			// The Scale flags are shared state and must be cleared before the next
        	   			// item is checked.
        	   			Scale.checkWeightLabelOverride = false;
        	   			Scale.checkWeightLabelUndo = false;

    					Scanner.enable(ws, true);
    					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
    	   			
    	   			BaseElvis.logger.info("checkWeightLabelOnScale COMPLETE");
    	   		
    	   			Scale.setMute(true);
    	   			
                  }

                  // put original barcode in the object
                  if(originalBarcode != null) {
                    foundPLUs[aa].code = new String(originalBarcode);
                    foundPLUs[aa].codeToLog = plu_code;
                  }
                  
                  if (surrogateItem) {
                    // itemType: 5 for a surrogate item, 7 for a department key, otherwise 0, but
                    // 15 is kept.
                    foundPLUs[aa].itemType = 5; // surrogate
                  } else if (isDept) {
                    foundPLUs[aa].itemType = 7; // dept item
                  } else if (foundPLUs[aa].itemType != 15)
                    foundPLUs[aa].itemType = 0;
                  
                  if (n0Kitchen == 100 && ws.T_Manager.getCourseSeparatorIndex() != -1) {
                      BaseElvis.logger.warning("Separator Item already sold. SKIPPED!!!");
                      return -1;
                  }

                    // Give the control to the supervisor before calling sendItemToGUI, for any reason
                    if (ws.supervisor.waitingForSupervisor)
                        return -1;

                    BaseElvis.logger.finest("Item Type is " +  foundPLUs[aa].itemType);
                    BaseElvis.logger.info ( "Device Type " + ws.getDeviceType() + " SCO With SCALE " + Parms.bSCOWithScale );

                    // On device type 20 with bSCOWithScale, the item is sent only after
                    // performSCOSale succeeds and the scale returns a PLU.
                    if (ws.getDeviceType() == 20 && Parms.bSCOWithScale) {
                        
                        // ask weight from scale
                        if (!performSCOSale(foundPLUs[aa], ws)) {
                            return -1;
                        }
                        
                        // wait for price input
                        Plu returnedPLU = Scale.waitForWeightAlignment("plu:get:weight", ws, 0, 0);
                        if (returnedPLU == null) {
                            return -1;
                        } else {
                            Scale.setCurrentPLU(null);
                        }
                    }
                    
                    if (!checkManagerSale(foundPLUs[aa], ws)) {
                        return -1;
                    }

                    // The counts include the item being sold. Convention, employee discount and
                    // voucher items may not outnumber the seat items; with 2 seats sold, a third
                    // convention item is refused.
                    if (ws.getDeviceType() == 17 || ws.getDeviceType() == 24) {
                    	int howManyConvenzione = ws.T_Manager.getHowManyConvenzione();
                    	int howManyCoperto	= ws.T_Manager.getHowManyCoperto();
                    	int howManyEmplDisc	= ws.T_Manager.getHowManyEmplDisc();
                    	int howManyVoucherDisc = ws.T_Manager.getHowManyVoucherDisc();
                    	BaseElvis.logger.info("Before: Coperti "+howManyCoperto+" Convenzioni "+howManyConvenzione+" Sconto Dip. "+howManyEmplDisc+" Vouchers "+howManyVoucherDisc);
                    	if (ws.rgh.getSzSeatItemCode().equals(foundPLUs[aa].code)) 
                    		howManyCoperto++;
                    	if (ws.rgh.getSzConventionCode().equals(foundPLUs[aa].code)) {
                    		howManyConvenzione++;
                    		// sendItemToPim only affects how the linked PLU is sent below; the
                    		// main item is always sent with true.
                    		sendItemToPim = false;
                    	}
                    	if (ws.rgh.getSzEmplDiscCode().equals(foundPLUs[aa].code)) {
                    		howManyEmplDisc++;
                    		sendItemToPim = false;
                    	}
                    	if (ws.rgh.getSzVoucherDiscount().equals(foundPLUs[aa].code))
                    		howManyVoucherDisc++;
                    	
                    	BaseElvis.logger.info("Item code sold: "+foundPLUs[aa].code);
                    	BaseElvis.logger.info("AFTER:  Coperti "+howManyCoperto+" Convenzioni "+howManyConvenzione+" Sconto Dip. "+howManyEmplDisc+" Vouchers "+howManyVoucherDisc);
                    	if (howManyConvenzione > howManyCoperto) {
                    		ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51386, 0),"notfound.png");
                    		return -1;
                    	} else if (howManyEmplDisc > howManyCoperto) {
                    		ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51387, 0),"notfound.png");
                    		return -1;
                    	} else if (howManyVoucherDisc > howManyCoperto) {
                    		ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51388, 0),"notfound.png");
                    		return -1;
                    	}
                    	
                    	// side dish sold outside a menu is free
                    	if (isSideDish(foundPLUs[aa].code, ws)) {
                    		if (foundPLUs[aa].sz_menu_code == null) {
                    			foundPLUs[aa].price = 0;
                    		}
                    	}
                    }
                    
                  // set the reference to the linked barcode before calling sendItemToGui
                  if (linkedPLU != null) {
                    foundPLUs[aa].sz_linked_barcode = linkedPLU.code;
                  }
                  
                  // force not discountable if requested
                  if (notDiscountable) {
                      BaseElvis.logger.info("[SellItem] notDiscountable is TRUE! Forcing Not Discountable for Item: " + foundPLUs[aa].code);
                      foundPLUs[aa].discountable = false;
                      foundPLUs[aa].bl_deny_rewards = true;
                  }

                  // With a linked PLU, itemIndex becomes the linked item's index, and the manual
                  // discounts below use that index.
                  itemIndex = sendItemToGui(foundPLUs[aa], qty, isEcommerce, true, false, ws);
                  if (linkedPLU != null) {
                      itemIndex = sendItemToGui(linkedPLU, qty, isEcommerce, sendItemToPim, false, ws);
                  }
                  BaseElvis.logger.info("Item Index: "+itemIndex);
                  // Item discounted
                  if (foundPLUs[aa].hasAttribute(PluSaleAttribute.manualDiscAmt)) {
                      BaseElvis.logger.info("[SellItem] Forcing Manual Disc (Amount) for Item: "+foundPLUs[aa].code+" to "+
                              foundPLUs[aa].getIntAttribute(PluSaleAttribute.manualDiscAmt));
                      int _discount = foundPLUs[aa].getIntAttribute(PluSaleAttribute.manualDiscAmt);
                      gws.T_Manager.setManualDiscAmt(_discount);
                      gws.T_Manager.updateManualDiscount(itemIndex, _discount, gws);
                  }
                  if (foundPLUs[aa].hasAttribute(PluSaleAttribute.manualDiscPer)) {
                      BaseElvis.logger.info("[SellItem] Forcing Manual Disc (Perc) for Item: "+foundPLUs[aa].code+" to "+
                              foundPLUs[aa].getIntAttribute(PluSaleAttribute.manualDiscPer));
                      int _discount = foundPLUs[aa].getIntAttribute(PluSaleAttribute.manualDiscPer);
                      gws.T_Manager.setManualDiscPerc(_discount);
                      gws.T_Manager.updateManualDiscount(itemIndex, _discount, gws);
                  }
            	return itemIndex;
                }
            }
        }
        return -1;
	}
        
}
