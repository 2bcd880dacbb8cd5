package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.TenderData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

import jwebsocket.ParmVal;
import peldeTra.ItemList;
import peldeTra.ItemUnitDescrAndDecimals;

/**
 * Sale prompts that send a GUI request and then block until the matching synchronous reply
 * arrives.
 */
public class SellItem implements MsgConstants {



	
	/**
	 * Used by the methods that take no Sam_2 argument, so it must be set before they are called.
	 */
	Sam_2 gws;

	String pluStmtNick = "Plu.NewPriceLookup";

	String sell_date = null;
		
		
	public int sendListToGUI(Object[] itemList, String titolo, Sam_2 ws) {
		MainElvis.logger.info("Display Item LIST");

		JsonArrayNodeBuilder itemArray = ws.jsonFactory
				.BuildParmsArray(itemList, MainElvis.logger);

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title",  ws.lh.getMsg(51583, 0) + titolo), new ParmVal(
				"Info1", ws.lh.getMsg(51584, 0)),
				new ParmVal("Info2", " "),
				new ParmVal("Button",  ws.lh.getMsg(28, 0)),
				new ParmVal("Type", "list"), new ParmVal("Callback",
						"RESUMEID"), new ParmVal("Tenders", itemArray),
				new ParmVal("Items", itemArray));

		String s = ws.jsonFactory.Build("SAM",
				"GUI",
				"FUNCTION_DIALOG_OPEN", " ", " ", 0, parm);

		try {
			ws.sendMessageJs(s);
		} catch (IOException e) {

			MainElvis.logger.logException(e);
		}

		// Blocks until the GUI answers with ID_SELECTED. A non-numeric answer throws
		// NumberFormatException before the dialog is closed.
		int id = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED",
				true));

		ws.jsonFactory
				.sendJson("GUI",
						"FUNCTION_DIALOG_CLOSE", null,
						null, null, 0, ws);
		return id;

	}
		
		public int promptFixedMenuItems(String plu_code, Sam_2 ws) {
			DbAccessByNick dbn = new DbAccessByNick();
			ArrayList<Object> items = new ArrayList<Object>();
			HashMap<String, Integer> menuItems = new HashMap<String , Integer>();
			HashMap<String , Integer> itemsCategory = new HashMap<String, Integer>();

			ArrayList<String> orderInput = new ArrayList<String>();

			int itemInd = -1;
			String queryDescr = "";
			String queryDescrNew = "";
			String join = " INNER JOIN restaurant.assign_item_to_menu as aim  "
					+ " ON aim.sz_item_code = ri.sz_item_code "
					+ " INNER JOIN restaurant.menu_descr_new as md"
					+ " ON aim.n0_menu_id = md.n0_id "
					+ " INNER JOIN restaurant.assign_menu_to_device_group as amd"
					+ " ON aim.n0_menu_id = md.n0_id ";

			queryDescrNew = "SELECT DISTINCT n0_category, ri.sz_item_code, sz_short_descr, (SELECT sz_category_descr FROM restaurant.menu_category WHERE restaurant.menu_category.n0_category_id = ri.n0_category) AS sz_category_descr, (SELECT n0_category_price FROM restaurant.assign_category_to_menu WHERE\trestaurant.assign_category_to_menu.n0_category = ri.n0_category AND\tn0_menu = (SELECT n0_id FROM restaurant.fixed_menu WHERE sz_menu_item_code = ':<code>')) AS n0_price FROM restaurant.items_new as ri "
					+ join
					+ " where aim.bl_active = true AND "
					+ " amd.n0_device_group_id IN (SELECT n0_group_id FROM system.devices_group_def WHERE n0_device_id = :<device> ) AND "
					+ " n0_category IN "
				
					+ " (SELECT n0_category FROM restaurant.assign_category_to_menu WHERE n0_menu ="
				
					+ " (SELECT n0_id FROM restaurant.fixed_menu WHERE sz_menu_item_code = ':<code>')) "
			
					+ " ORDER BY n0_category, sz_short_descr ASC";

			// escape quotes so the code cannot break out of the SQL string literal
			String safeCode = Matcher.quoteReplacement(plu_code.replace("'", "''"));

			queryDescr = queryDescrNew;
			// quoteReplacement keeps any '$' or '\' in the code from being read as group
			// references by replaceAll.
			queryDescr = queryDescr.replaceAll(":<code>", safeCode);

			queryDescr = queryDescr.replaceAll(":<device>",""+ws.operatorLogIn.initDeviceList.getDeviceId());
			queryDescr = queryDescr.replaceAll(":<code>",""+safeCode);

			String descr_result = SendYB.execute(1003, queryDescr, ws);
			


			BaseElvis.logger.info("EXECUTING: " + queryDescr);
			BaseElvis.logger.info("QUERY RESULT : " + descr_result);
			
			ItemList itemList[] = BaseElvis.gson.fromJson(descr_result,
					ItemList[].class);

			if (itemList == null) {
				return -1;
			}
			// Starting from the first row's category means the first iteration never opens a
			// dialog. A dialog opens only when the next category begins.
			int category = itemList[0].n0_category; // ITEM CATEGORY
			int index = 0;
			int yind = 0; // position inside the current category list
			int i = 0; // TO COUNT LIST

			for (i = 0; i < itemList.length; i++) {
				
				if (category != itemList[i].n0_category) {					// CATEGORY CHANGED
					category = itemList[i].n0_category;
					
					
					
					// The list holds only the rows of the category that just ended, so the title
					// comes from the row before the change.
					index = sendListToGUI(items.toArray(),
							itemList[i - 1].sz_category_descr, ws);
					if (index == -1) {
						return -1;
					}
					
					// Rows are ordered by category, so i - yind is the first row of the category
					// just shown and index is the position picked in that dialog. With rows 0-2 in
					// category 1 and rows 3-4 in category 2, at i = 3 yind is 3, and picking index
					// 1 selects row 1.
					String item_code = itemList[i - yind + index].sz_item_code; //ITEM CODE SELECTED
					int price = itemList[i - yind + index].n0_price; // ITEM PRICE
					int n0Category = itemList[i - yind + index].n0_category;
					
					BaseElvis.logger.info("---> Item selected: " + item_code);

					orderInput.add(item_code);
					
					// The price kept here is the category price from the menu query. It replaces
					// the PLU price when each component is sent.
					menuItems.put(item_code, price);			// store item's price
					itemsCategory.put(item_code, n0Category);
					
					// Starts an empty list for the new category. yind restarts at 0 so TenderData
					// ids match dialog positions.
					items.removeAll(items); 
					items = new ArrayList<Object>();
					yind = 0;
				}

				BaseElvis.logger.info("ADDING TO LIST: " + itemList[i].sz_short_descr
						+ " I = " + i + " YIND = " + yind);

				items.add(new TenderData(yind, itemList[i].sz_short_descr,
						itemList[i].n0_price, "print-icon.png",
						false));

				yind++;

			}
			
			// The loop shows a category only when the next one starts, so the last category is
			// still pending here.
			index = sendListToGUI(items.toArray(),
					itemList[i - 1].sz_category_descr, ws);
			if (index == -1) {
				return -1;
			}
			
			// Here i equals itemList.length, so with rows 3-4 in the last category, i - yind = 5 -
			// 2 = 3 and index 0 selects row 3.
			String item_code = itemList[i - yind + index].sz_item_code; //ITEM CODE SELECTED
			int price = itemList[i - yind + index].n0_price; // ITEM PRICE
			int n0Category = itemList[i - yind + index].n0_category;
			
			
			
			BaseElvis.logger.info("SELEZIONATO ART : " + item_code);

			orderInput.add(item_code);
			
			menuItems.put(item_code, price);			// store item's price
			itemsCategory.put(item_code, n0Category); // store item's category
			
			BaseElvis.logger.info("MENU ITEMS HASH MAP " + menuItems);
			
			// One DbAccessByNick is reused for every PLU lookup, and its parameters are
			// overwritten on each pass.
			dbn.szNickName = pluStmtNick;

			// The sell date is fetched once per instance and reused for every lookup that follows.
			if (sell_date == null) {
				sell_date = getSellDate();
			}

			dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
			try {
				// A store number that is missing or not numeric falls back to 0 instead of
				// aborting the sale.
				dbn.paramValuesMap.put("n0_store_number",
						Integer.parseInt(ws.store.n0lkstorenumber));
			} catch (Exception e) {
				BaseElvis.logger
						.warning("look Up Store Number not found set default 0 ");
				dbn.paramValuesMap.put("n0_store_number", 0);
			}
			dbn.paramValuesMap.put("dt_date_from", sell_date);
			dbn.paramValuesMap.put("dt_date_to", sell_date);
			dbn.paramValuesMap.put("n0_logo_id", ws.Logo_id);
			dbn.paramValuesMap.put("n0_company_id", ws.Company_id);
			String q_result = SendYB.execute(
					10001, dbn, ws);
			BaseElvis.logger.info("QUERY RESULT: " + q_result);

			Plu p[] = null;

			if (BaseElvis.isQueryResultOk(q_result)
					&& !q_result.equalsIgnoreCase("null")) {

				p = BaseElvis.gson.fromJson(q_result, Plu[].class);

				if (p == null) {
					return -1;
				}

				int priceI;

				// A code starting with "M" is sent at zero price, quantity 1 and not discountable,
				// so the amount is carried only by the components.
				if (p[0].code.startsWith("M")) {
					priceI = 0;
					p[0].price = priceI;
					p[0].qty = 1;
					p[0].discountable = false;

				}

			} else {
				BaseElvis.logger.info("RESULT:<" + q_result + "<end>");
			}

			if (p == null) {
				return -1;
			}
									
			// The menu line is sent first. The loop below then adds one line for each selected
			// component.
			itemInd=sendItemToGui(p[0],1,false,false,false,ws);
			
			BaseElvis.logger.info("ORDERINPUT!!!!! : " + orderInput);
			
			
			// FOR EACH SELECTED ITEM
			for (int indexList = 0; indexList < orderInput.size(); indexList++) {

				dbn.paramValuesMap.put("sz_item_ref_no", orderInput.get(indexList));
				try {
					dbn.paramValuesMap.put("n0_store_number",
							Integer.parseInt(ws.store.n0lkstorenumber));
				} catch (Exception e) {
					BaseElvis.logger
							.warning("look Up Store Number not found set default 0 ");
					dbn.paramValuesMap.put("n0_store_number", 0);
				}
				dbn.paramValuesMap.put("dt_date_from", sell_date);
				dbn.paramValuesMap.put("dt_date_to", sell_date);
				dbn.paramValuesMap.put("n0_logo_id", ws.Logo_id);
				dbn.paramValuesMap.put("n0_company_id", ws.Company_id);
				q_result = SendYB.execute(
						10001, dbn, ws);
				BaseElvis.logger.info("QUERY RESULT: " + q_result);

				if (BaseElvis.isQueryResultOk(q_result)
						&& !q_result.equalsIgnoreCase("null")) {

					p = BaseElvis.gson.fromJson(q_result, Plu[].class);

					if (p == null) {
						return -1;
					}

				} else {
					BaseElvis.logger.info("RESULT:<" + q_result + "<end>");
				}
			
				p[0].price = menuItems.get(orderInput.get(indexList)); // item price
				// Each component carries the menu code so it stays tied to the menu line.
				p[0].sz_menu_code = plu_code;
				p[0].qty = 1;
				p[0].discountable = false;
				p[0].n0_category_id =  itemsCategory.get(orderInput.get(indexList));
				
				if (p[0] == null) {
					return -1;
				}

				//SET KITCHEN
				if ((p[0].n0_category_id == 1) || (p[0].n0_category_id == 2) || (p[0].n0_category_id == 3) || (p[0].n0_category_id == 4)) {
					setKitchen(1);
				}
				else if ((p[0].n0_category_id == 5) || (p[0].n0_category_id == 6) || (p[0].n0_category_id == 7)){
					setKitchen(2);
				}
				else{
					setKitchen(0);
				}
				
				itemInd=sendItemToGui(p[0],1,false,false,false,ws);
				
			}

			// Returns the index from the last sendItemToGui call, which is the last component
			// sent.
			return itemInd;
		}
		
		
		public String promptForPrice(String title, String msg, Sam_2 ws) {

			// The scanner is disabled so scanned input cannot reach the open prompt. It is
			// re-enabled once the reply arrives.
			Scanner.enable(ws, false);

			if (title == null) {
				title = ws.lh.getMsg(9, 0);
			}

			if (msg == null) {
				msg = ws.lh.getMsg(34, 0);
			}

			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", title), new ParmVal("Image",
							"price.png"), new ParmVal("Label",
							msg), new ParmVal("Type", "CURRENCY"),
					new ParmVal("Mask", "0"), new ParmVal("Minlen", "1"),
					new ParmVal("Maxlen", "7"), new ParmVal("Default", ""));

			ws.jsonFactory.sendJson("GUI",
					"GET_INPUT", parm, null, null,
					0, ws);

			String szResult = ws.waitSync.execute("GENERIC_INPUT", true);
			Scanner.enable(ws, true);

			// MAX LENGTH !!!!!
			if (szResult.length() > 6) {
				ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh
						.getMsg(51375, 0),
						"notfound.png");

				return "-1";
			}

			// CHECK IF GREATER THAN MAX PRICE

			if (ws.deviceOptions.n0_max_item_price > 0) {

				if (Integer.parseInt(szResult) > ws.deviceOptions.n0_max_item_price) {

					ws.dialogMsg(ws.lh.getMsg(31, 0),
							ws.lh.getMsg(51375, 0),
							"notfound.png");

					return "-1";
				}

				else {
					return szResult;
				}
			} else
				return szResult;

		}

		public ItemUnitDescrAndDecimals getUnitDescrAndDecimals(int itemUnit,
				String sz_code) {
			String szQuery = "SELECT sz_default_descr, sz_unit, n0_decimals_amount FROM elvispos.barcode_price_unit WHERE n0_id = "
					+ itemUnit;

			String q_result = SendYB.execute(1003, szQuery, gws,
					gws.dbManager, SamMain.pgPool);

			// On success only the first row is used.
			if (BaseElvis.isQueryResultOk(q_result)) {

				ItemUnitDescrAndDecimals[] dad = BaseElvis.gson.fromJson(
						q_result, ItemUnitDescrAndDecimals[].class);
				MainElvis.logger.finer("Unit type = " + itemUnit
						+ " default descr = " + dad[0].sz_default_descr
						+ " decimals " + dad[0].n0_decimals_amount + " unit: "
						+ dad[0].sz_unit);

				return dad[0];

			}

			else {			
				BaseElvis.logger.severe("ITEM UNIT: " + itemUnit + " NOT FOUND");

				// A missing unit is logged as an alert against the current transaction. A "pz"
				// unit with 0 decimals is returned, so callers never get null from this method.
				BaseElvis.logAlert.exec(gws.T_Manager.getTransactionNumber(),
						1, sz_code,
						"Item missing unit type", gws.operator_id,
						"SAM", gws);

				return new ItemUnitDescrAndDecimals("pz", 0, "pz");

			}

		}

		public String inputWithDecimalQty(int itemUnit) {

			ItemUnitDescrAndDecimals descrAndDec = getUnitDescrAndDecimals(
					itemUnit, null);
			String szUnitDescr = "dato con decimali";
			int decimals = 2; // default when the unit is unknown
			if (descrAndDec != null) {
				szUnitDescr = descrAndDec.sz_default_descr;
				decimals = descrAndDec.n0_decimals_amount;
			}

			Scanner.enable(gws, false);

			JsonObjectNodeBuilder parm = gws.jsonFactory.BuildParms(
					new ParmVal("Title",
							gws.lh.getMsg(51616,
									0)
									+ " " + szUnitDescr),
					new ParmVal("Image", "price.png"),
					new ParmVal("Label",
							gws.lh.getMsg(51616,
									0)
									+ " " + szUnitDescr),
					new ParmVal("Type", (decimals > 0 ? "FLOAT" : "NUMERIC")),
					new ParmVal("Mask", "0"), new ParmVal("Decimals", "" + decimals),
					new ParmVal("Minlen", "1"), new ParmVal("Maxlen", "9"),
					new ParmVal("Default", ""));

			gws.jsonFactory.sendJson("GUI",
					"GET_INPUT", parm, null, null,
					0, gws);

			String szResult = gws.waitSync.execute("GENERIC_INPUT", true);
			gws.jsonFactory.sendJson("GUI",
					"GET_INPUT_CLOSE", null, null,
					null, 0, gws);

			Scanner.enable(gws, true);

			return szResult;
		}

		/**
		 * prompt for decimal quantity without unit.
		 */
		public String promptForDecimalQty(Sam_2 ws) {
			Scanner.enable(ws, false);

			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title",
							ws.lh.getMsg(50238, 0)),
					new ParmVal("Image", "price.png"),
					new ParmVal("Label",
							ws.lh.getMsg(50239, 0)),
					new ParmVal("Type", "FLOAT"), new ParmVal("Mask", "0"),
					new ParmVal("Decimals", "2"), new ParmVal("Minlen", "1"),
					new ParmVal("Maxlen", "9"), new ParmVal("Default", ""));

			ws.jsonFactory.sendJson("GUI",
					"GET_INPUT", parm, null, null,
					0, ws);

			String szResult = ws.waitSync.execute("GENERIC_INPUT", true);
			Scanner.enable(ws, true);

			return szResult;
		}

	}
