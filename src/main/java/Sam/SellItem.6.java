package Sam;

import Obtevan.Rdb_scale_hdr;
import Obtevan.Rdb_scale_item;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.rmi.RemoteException;

import jwebsocket.ParmVal;

import peldeTra.ExplodedBarcode;

/**
 * Sells a scale label: finds its header, checks that the item amounts add up to the label total,
 * then sells each item or falls back to a department sale.
 */
public class SellItem implements MsgConstants {

	Sam_2 gws;

	public Rdb_scale_hdr transExploded;

    public boolean deptSale = false;
    /**
     * Set to true only while the label's contents are being sold. Every exit after it is set
     * resets it to false.
     */
    private boolean isSacchettone = false;

    /*
     * Sells the content of a scale label ("sacchettone"): the barcode carries the
     * department, the scale transaction number and the total amount.
     */
    public void processScaleLabel(String barcode) {
    	
    	ExplodedBarcode _explodedBarcode = new ExplodedBarcode();
    	Rdb_scale_item[] _scaleItems = null;
    	Rdb_scale_hdr _scaleHeader = null;
    	String cuDisp="";

		// Fixed layout: char 2 is the department, chars 3-6 the transaction number, chars 7-11 the
		// total. The barcode must have at least 12 digits, otherwise substring or parseInt throws.
		// Example: chars 3-6 "0042" give xact_no 42, and a five-digit total is at most 99999.
		_explodedBarcode.dept = Integer.parseInt(barcode.substring(2, 3));
		_explodedBarcode.xact_no = Integer.parseInt(barcode.substring(3, 7));
		_explodedBarcode.xact_total = Integer.parseInt(barcode.substring(7, 12));
		
		MainElvis.logger.info("barcode data dept: " + _explodedBarcode.dept +
                              " xact_no: " + _explodedBarcode.xact_no +
                              " xact_total: " + _explodedBarcode.xact_total);
		_scaleHeader = getScaleHdr(_explodedBarcode);
		transExploded = _scaleHeader;
		// On device type 28 the whole label is sold as one forced-price article. Nothing is
		// exploded, the header is not marked and the display is not updated.
		if (gws.getDeviceType() == 28) {
			if (_scaleHeader == null) {
				isSacchettone = false;
				return ;
			}
			/* Sell forced article Sacchettone*/
			try {
				PluSaleAttributes _saleAttrs = new PluSaleAttributes();
				_saleAttrs.forceDenyRewards = true;
				_saleAttrs.forceNotDiscountable = true;
				_saleAttrs.forcedPrice = _explodedBarcode.xact_total;
				_saleAttrs.forcedDescription = "SACCHETTO";
				execute(barcode,_saleAttrs,1,false,false,false,false,gws);
			} catch (RemoteException e) {
				BaseElvis.logger.info("[API] Failed to sell Sacchettone!");
			}

			return ;
		}
		// No matching header: offer to sell the label total under a department instead.
		if (_scaleHeader == null) {
			JsonObjectNodeBuilder parm1 = gws.jsonFactory.BuildParms(
					new ParmVal("Title", gws.lh.getMsg(31, 0)),
					new ParmVal("Question",
							gws.lh.getMsg(51734, 0) + " " + _explodedBarcode.xact_no + " " + gws.lh.getMsg(51735, 0) + " " + gws.lh.getMsg(51736, 0) + " del valore di: " + gws.formatCurrency.getFormatted(_explodedBarcode.xact_total)),
					new ParmVal("YesLabel", gws.lh.getMsg(299, 0)),
					new ParmVal("NoLabel", gws.lh.getMsg(298, 0)));	
				gws.jsonFactory.sendJson("GUI", "YES_OR_NO",
				parm1, null, null, 0, gws);
				String answer = gws.waitSync.execute("GENERIC_INPUT", true);
				SamMain.logger.info("Answer is: " + answer);
				gws.jsonFactory.sendJson("GUI","CLOSE_YN_DIALOG", null, null, null, 0, gws);
				if (answer.equalsIgnoreCase("NO")) {
					isSacchettone = false;
					return;
				}
			deptSale = true; /* Accept sale by departament */
			// Department 0 sells nothing here but still reaches the display update with the
			// barcode total.
			if (_explodedBarcode.dept != 0) { /* Gestisisci barcode di reparto */
				String deptId = gws.askDept.getDeptFromSacchettoneBarcode(barcode.substring(2, 3));
				if (deptId != null) {
					String deptBarcode = gws.askDept.getBarcodeFromDept(deptId);
					if (deptBarcode == null) {
						isSacchettone = false;
						return ;
					}
					try {
						isSacchettone = true;
						// The scale price is set before the sale and reset to 0 after it, so the
						// next scanned item does not inherit it.
						setItemScalePrice(_explodedBarcode.xact_total);
						execute(deptBarcode,1,false,false,false,false,gws);
						setItemScalePrice(0);
					} catch (RemoteException e) {
						MainElvis.logger.logException(e);
					}
				} else {
					MainElvis.logger.warning("Scale dept " + barcode.substring(2,3) + " Not found.Select one from list.");
					deptId = gws.askDept.getDeptNumberOnly();
					// does user choose one ?
					if (deptId == null) {
						isSacchettone = false;
						return ;
					}
					String deptBarcode = gws.askDept.getBarcodeFromDept(deptId);
					try {
						isSacchettone = true;
						setItemScalePrice(_explodedBarcode.xact_total);
						if (deptBarcode != null) {
							// the user has choosen a number with barcode set
							execute(deptBarcode,1,false,false,false,false,gws);
						} else {
							// the user has choosen a number WITHOUT barcode set
							execute(deptId,1,true,false,false,false,gws);
						}
						setItemScalePrice(0);
					} catch (RemoteException e) {
						MainElvis.logger.logException(e);
					}
				}
			}
			deptSale = false;
		}
	
		if (_scaleHeader != null) {
			// Label already read: ask before selling it again
			if (_scaleHeader.bl_record_exploded == 1) {
				JsonObjectNodeBuilder parm1 = gws.jsonFactory.BuildParms(
						new ParmVal("Title", gws.lh.getMsg(51687, 0) + " "),
						new ParmVal("Question",
								gws.lh.getMsg(51688, 0)),
						new ParmVal("YesLabel", gws.lh.getMsg(299, 0)),
						new ParmVal("NoLabel", gws.lh.getMsg(298, 0)));	
					gws.jsonFactory.sendJson("GUI", "YES_OR_NO",
					parm1, null, null, 0, gws);
					String answer = gws.waitSync.execute("GENERIC_INPUT", true);
					SamMain.logger.info("Answer is: " + answer);
					gws.jsonFactory.sendJson("GUI","CLOSE_YN_DIALOG", null, null, null, 0, gws);
					if (answer.equalsIgnoreCase("NO")) {
						isSacchettone = false;
						return ;
					}
			}
			//  query on rdb_scale_item
			String _itemsQuery = "SELECT * FROM public.rdb_scale_item  "
					           + "WHERE n0_xact_no = " + _explodedBarcode.xact_no
					           + " AND dt_time_stamp = '" + quoteLiteral(_scaleHeader.dt_time_stamp) + "'";

			String scaleItemResult = SendYB.execute(
					1008, _itemsQuery,
					gws);
			MainElvis.logger.info("scaleItemResult: " + scaleItemResult);
			
			if (!BaseElvis.isQueryResultOk(scaleItemResult)) {
			    gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51689, 0) + " " + _explodedBarcode.xact_no + " del: " + _scaleHeader.dt_time_stamp, "notfound.png");
			    MainElvis.logger.severe("scaleItemResult: " + scaleItemResult);
			    return;
			}
			_scaleItems = BaseElvis.gson.fromJson(scaleItemResult, Rdb_scale_item[].class);
			// Items are sold only if their sold amounts add up exactly to the label total.
			if (!checkIfTotalIsOk(_explodedBarcode, _scaleItems)) {
				gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51690, 0), "notfound.png");
				return;
			}
			isSacchettone = true;
			for(int y=0;y<_scaleItems.length;y++) {
				
				_scaleItems[y].sz_item_ref_no = _scaleItems[y].sz_item_ref_no.trim();
				SamMain.logger.info("SACCHETTONE item Code: " + " " +_scaleItems[y].sz_item_ref_no);		
				if (barcodeExists(_scaleItems[y].sz_item_ref_no, _scaleItems[y].sz_description) == true) {
				    
				    try {

				        // For a single unit the line amount is the price. Otherwise the unit price
				        // is used and execute multiplies by the quantity. Example: 3 x 150 sold
				        // for 450 gives price 150, quantity 3.
				        if (_scaleItems[y].n0_quantity == 1)
				            setItemScalePrice(_scaleItems[y].n2_sold_amount);
				        else
				            setItemScalePrice(_scaleItems[y].n2_item_price); 
				        // A weight of 0 means the item was not weighed, so no weight is set.
				        if (_scaleItems[y].n0_weight_grams != 0)
                            setItemScaleWeight(_scaleItems[y].n0_weight_grams);

                        execute(_scaleItems[y].sz_item_ref_no,(int) _scaleItems[y].n0_quantity,false,false,false,false,gws);
				        setItemScalePrice(0);
                        setItemScaleWeight(0);
				    } catch (RemoteException e) {
				        MainElvis.logger.logException(e);
				    }
				} else {
					JsonObjectNodeBuilder parm1 = gws.jsonFactory.BuildParms(
							new ParmVal("Title", gws.lh.getMsg(31, 0)),
							new ParmVal("Question",
									" " + gws.lh.getMsg(51691, 0) + " [" + _scaleItems[y].sz_description + "]" + gws.lh.getMsg(51365, 0) + " " + gws.lh.getMsg(51692, 0) + " del valore di: " + gws.formatCurrency.getFormatted(_scaleItems[y].n2_sold_amount)),
							new ParmVal("YesLabel", gws.lh.getMsg(299, 0)),
							new ParmVal("NoLabel", gws.lh.getMsg(298, 0)));	
						gws.jsonFactory.sendJson("GUI", "YES_OR_NO",
						parm1, null, null, 0, gws);
						String answer = gws.waitSync.execute("GENERIC_INPUT", true);
						SamMain.logger.info("Answer is: " + answer);
						gws.jsonFactory.sendJson("GUI","CLOSE_YN_DIALOG", null, null, null, 0, gws);
						// Any answer other than YES stops the whole label, and the header stays
						// unmarked.
						if (answer.equalsIgnoreCase("YES")) {
							/* Accept sale by department */
							deptSale = true;
							// With department 0 this item is skipped and the loop goes on with the
							// next one.
							if (_explodedBarcode.dept != 0) { /* Gestisci codice reparto */
								String deptId = gws.askDept.getDeptFromSacchettoneBarcode(barcode.substring(2, 3));
								if (deptId != null) {
									String deptBarcode = gws.askDept.getBarcodeFromDept(deptId);
									if (deptBarcode == null) {
										isSacchettone = false;
										return ;
									}
									try {
										if (_scaleItems[y].n0_quantity == 1)
											setItemScalePrice(_scaleItems[y].n2_sold_amount);
										else
											setItemScalePrice(_scaleItems[y].n2_item_price);
								        if (_scaleItems[y].n0_weight_grams != 0)
		                                    setItemScaleWeight(_scaleItems[y].n0_weight_grams);
										execute(deptBarcode, 1, false, false, false, false, gws);
										setItemScalePrice(0);
	                                    setItemScaleWeight(0);
									} catch (RemoteException e) {
										MainElvis.logger.logException(e);
									}
								} else {
									deptId = gws.askDept.getDeptNumberOnly();
									// does user choose one ?
									if (deptId == null) {
										isSacchettone = false;
										return ;
									}
									try {
										if (_scaleItems[y].n0_quantity == 1)
											setItemScalePrice(_scaleItems[y].n2_sold_amount);
										else
											setItemScalePrice(_scaleItems[y].n2_item_price);
								        if (_scaleItems[y].n0_weight_grams != 0)
		                                    setItemScaleWeight(_scaleItems[y].n0_weight_grams);
										execute(deptId, (int)( _scaleItems[y].n0_quantity), true, false, false, false, gws);
										setItemScalePrice(0);
	                                    setItemScaleWeight(0);
									} catch (RemoteException e) {
										MainElvis.logger.logException(e);
									}
								}
							}
						} else {
							isSacchettone = false;
							return ;
						}
					
				}
			}
		} 
		// Reached both after a department sale and after exploding the items. Only a found header
		// is marked as exploded.
		isSacchettone = false;
        if ( _scaleHeader != null)
    		updateExploded(_scaleHeader, 1);
        
		// 20 + 2 + 3 + 15 = 40 characters, filling both 20-character lines of the customer
		// display. The amount is printed unformatted.
		if (_scaleHeader != null)
		    cuDisp= String.format("%20.20s#:%-3d%15s", "SACCHETTO",gws.T_Manager.getItemCount(),
		                _scaleHeader.n2_sold_amount);
		else
            cuDisp= String.format("%20.20s#:%-3d%15s", "SACCHETTO",gws.T_Manager.getItemCount(),
                    _explodedBarcode.xact_total);
        gws.display2x20.Out(cuDisp,0,0,gws);
    }

	/**
	 * Only today's headers with the same transaction number and total match. When several rows
	 * match, the first one is used. The timestamp is read as text so it can be compared back as a
	 * literal.
	 */
	public Rdb_scale_hdr getScaleHdr(ExplodedBarcode exbarcode) {

	    String sql = "SELECT n0_xact_no, n0_counter_no, n2_sold_amount,"
                        + " n0_unique_str_no, n0_lkup_data_set, n0_sold_items, bl_record_exploded, bl_record_exported,"
                        + " dt_time_stamp::character varying"
                        + " FROM public.rdb_scale_hdr "
                        + " WHERE n0_xact_no = " + exbarcode.xact_no 
                        + " AND n2_sold_amount = " + exbarcode.xact_total + " AND date_trunc('day', dt_time_stamp) = date_trunc('day', now())";
		String _queryResult = SendYB.execute(
				1008, sql, gws);
		if (BaseElvis.isQueryResultOk(_queryResult)) {
			Rdb_scale_hdr[] _results = BaseElvis.gson.fromJson(_queryResult,
					Rdb_scale_hdr[].class);
			return _results[0];
		}
		SamMain.logger.warning("query " + sql + " returned " + _queryResult);
		return null;
    }
	
	public void updateExploded(Rdb_scale_hdr scale_hdr, int exploded) {
	    
	    // This changes the caller's header object. It runs after the item query, so that query
	    // still used the original text.
	    scale_hdr.dt_time_stamp = scale_hdr.dt_time_stamp.replace("T", " ");
        String sql = "UPDATE public.rdb_scale_hdr SET bl_record_exploded = " + exploded + " WHERE "
                + " n0_xact_no = " + scale_hdr.n0_xact_no + " AND dt_time_stamp = '" + quoteLiteral(scale_hdr.dt_time_stamp) + "'";
        String result = SendYB.execute(1000, sql, gws);
		if (BaseElvis.isQueryResultOk(result)) 
	        MainElvis.logger.info("bl_exploded set to " + exploded
	                        + " for transaction: " + scale_hdr.n0_xact_no);
		else
		    MainElvis.logger.warning("Error executing: " + sql
		                                + " result is: " + result);
	}
	
	/**
	 * A null array fails. An empty array sums to 0, so it passes only when the label total is 0.
	 */
	public boolean checkIfTotalIsOk(ExplodedBarcode exbarcode, Rdb_scale_item[] scale_item){
	    
	    int totalItemSum = 0;

	    if (scale_item == null) {
	        MainElvis.logger.severe("Articoli associati allo scontrino non trovati");
	        return false;
	    }
        for(int i=0;i<scale_item.length;i++) {
	            totalItemSum += scale_item[i].n2_sold_amount;
        }
        MainElvis.logger.info("totalItemSum: " + totalItemSum +
                                   " exbarcode.xact_total: " + exbarcode.xact_total);
        if (totalItemSum != exbarcode.xact_total) {
            MainElvis.logger.severe("Totale e somma totale articoli DIVERSI");
            return false;
        }
        MainElvis.logger.info("Totale e somma totale articoli OK");
	    return true;
	}
	
	/**
	 * The lookup is limited to this company, logo and store. A result of "t" means the barcode
	 * exists. Any other result or a failed query gives false.
	 */
	public boolean barcodeExists(String itemCode, String description) {
	    // quotes doubled so the code cannot break out of the SQL literal
	    String safeItemCode = itemCode == null ? null : itemCode.replace("'", "''");
	    String sql = "SELECT EXISTS(SELECT * FROM elvispos.article_barcodes " 
                        + " WHERE n0_company_id = " + gws.Company_id  
                        + " AND n0_logo_id = " + gws.Logo_id
                        + " AND n0_store_id = " + gws.Store_id
                        + " AND sz_barcode = '" + safeItemCode + "')";
	    MainElvis.logger.info("BarcodeExists query: " + sql);
	    String sqlResult = SendYB.execute(1002,sql,gws);
	    if (BaseElvis.isQueryResultOk(sqlResult)) {
	        if (sqlResult.equalsIgnoreCase("t"))
	            return true;
	        else 
	        	 return false;
	    }
	    return false;
	}

	/**
	 * Returns the raw query result, or null when the query fails.
	 */
	String getPluNickName(String id, Sam_2 ws) {
        // looks up the "entity.operation" name of the given operation id
        String result = null;
        String query;

        query = "select "
                +"concat_ws('.', sz_entity_name, sz_op_name) from system.db_operations "
                +"where n0_op_id = '"+quoteLiteral(id)+"'";

        MainElvis.logger.finer("Executing: "+query);
        result = SendYB.execute(1002, query, ws, ws.dbManager, SamMain.pgPool);
        if (!BaseElvis.isQueryResultOk(result)) {
            return null;
        }
        return result;
    }

	private static String quoteLiteral(String value) {
		// quotes doubled so the value stays inside the SQL literal
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns a copy of the first non-voided line with the same code (case ignored). Lines of type
	 * 13, weighed lines, price-required lines, lines sold by quantity, scanner-scale lines and
	 * lines with an original price are skipped. Returns null when there is no match or the copy
	 * fails.
	 */
	private Plu checkIfAlreadySold(String plu, Sam_2 gws) {
		if (gws.T_Manager.getItemLines() > 0) {
			for (int i = 0; i < gws.T_Manager.getItemLines(); i++) {
				if (!gws.T_Manager.pluArray[i].voided)
					if (gws.T_Manager.pluArray[i].code.equalsIgnoreCase(plu))
						if (gws.T_Manager.pluArray[i].itemType != 13)
							if (!gws.T_Manager.pluArray[i].weightflg)
								if (!gws.T_Manager.pluArray[i].pricereq)
		    						if (!gws.T_Manager.pluArray[i].bl_sell_by_qty)
		    							if (!gws.T_Manager.pluArray[i].bl_scanner_scale_chk)
		    								if (gws.T_Manager.pluArray[i].origprice == null) {
		    									Plu p = new Plu();
		    									try {
		    										// A clone is returned so that changes by the caller
		    										// do not alter the transaction line.
		    										p = (Plu) gws.T_Manager.pluArray[i].clone();
		    									} catch (CloneNotSupportedException e) {
		    										MainElvis.logger.warning("PLU object is not cloneable err:" + e.getMessage());
		    										return null;
		    									}
		    									return p;
		    								}
			}
		}
		return null;
	}

}
