package Sam;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.MsgConstants;

import jwebsocket.ParmVal;
import peldeTra.ItemUnitDescrAndDecimals;

public class TransactionManager implements Cloneable, MsgConstants{

	/**
	 * Lines are addressed by a 1-based id throughout, so entry id is stored at pluArray[id - 1];
	 * capacity is fixed at Parms.maxItem.
	 */
	public Plu[] pluArray = new Plu[Parms.maxItem];
	private Sam_2 g_ws;
	private int itemCount = 0;
	private int celiacAmount = 0;
	private int maxTicketAmount = 0;
	private int maxPercTicketAmount = 0;

	private int runningTotal = 0;
	private int balanceDue = 0;

	public boolean updateItemPrice(int id, int n0Reason, String szNewPrice, Sam_2 ws) {

		int newPrice;
		try {
			// In an offline refund transaction prices are held negative, so the typed amount is
			// negated here and again when it is stored below.
			if (ws.T_Manager.isOfflineRefundXct())
				newPrice = Integer.parseInt(szNewPrice)*-1;
			else 
				newPrice = Integer.parseInt(szNewPrice);
		} catch (NumberFormatException e) {
			g_ws.dialogMsg(ws.lh.getMsg(51382, 0), ws.lh.getMsg(51383, 0), "notfound.png");
			return false;
		}
		int ori_itm_price = pluArray[id-1].price; 
		int ori_qty = pluArray[id-1].qty;		
		// Extended values are unit price times quantity; the totals below move by their
		// difference.
		int ext_ori_price = ori_itm_price * ori_qty;
		int ext_new_price = newPrice *ori_qty;
		// Lines carrying a manual discount can never be repriced; the dialog is suppressed while a
		// resumed transaction is replayed, but the change is still refused.
		if (pluArray[id - 1].discount != 0) {

			if (!ws.sellItem.isResumeInProgress()) {
				ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51617, 0)+ "<BR>" +
						ws.lh.getMsg(51619, 0) + "<BR>" +
						ws.lh.getMsg(51620, 0), "notfound.png");
			}
			BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is "+id);
			return false;
		}
		if (!ws.T_Manager.isOfflineRefundXct()) { 
			if (ext_new_price < pluArray[id - 1].discount) {
				if (!ws.sellItem.isResumeInProgress()) {
					g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(141, 0), "notfound.png");
				}
				BaseElvis.logger.warning("Blocked attempt to set negative price on item with manual discount. itemInd is "+id);
				return false;
			}
		}
		// VAT must be removed using the old price before the price changes and added back at the
		// end with the new one; reordering these calls leaves the VAT table out of step.
		updateVatTable(pluArray[id - 1], true); // true if remove, false
		// if add item

		if ((pluArray[id - 1].origprice == null ) ||
				(Integer.parseInt(pluArray[id - 1].origprice) == 0))
		{
			pluArray[id - 1].origprice = pluArray[id - 1].price+""; 
		}
		if (ws.T_Manager.isOfflineRefundXct())
			pluArray[id - 1].price = Integer.parseInt(szNewPrice)*-1;
		else 
			pluArray[id - 1].price = Integer.parseInt(szNewPrice);
		pluArray[id - 1].n0reasonCode = n0Reason;	
		SamMain.logger.info("CURRENT Running Total: " + runningTotal
				+ " Balance Due: " + balanceDue
				+ " celiac amt: " + celiacAmount
				+ " maxTicketAmount: " + maxTicketAmount
				+ " maxPercTicketAmount: " + maxPercTicketAmount);		

		// Example: price 250, qty 2, new price 300 gives ext 500 and 600, so runningTotal and
		// balanceDue each rise by 100.
		runningTotal = runningTotal - ext_ori_price + ext_new_price;
		balanceDue = balanceDue - ext_ori_price + ext_new_price;

		int lineDiscount;
		
		// Item type 13 takes no line discount lookup and counts as undiscounted.
		if(pluArray[id -1].itemType == 13)
			lineDiscount = 0;
		else{
			HandlePromo hp = g_ws.pim.hp;
			lineDiscount = hp.getDiscountsForThisEntry(id, 2, 0, false);
		}
		// The ticket-payable ceiling follows this line only if the item is ticket payable or the
		// device does not restrict tickets to such items; when excludeDiscountedItemFromTicket is
		// set, a discounted line leaves maxTicketAmount untouched.
		if (pluArray[id -1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {
			if(!(lineDiscount != 0 && g_ws.deviceOptions.excludeDiscountedItemFromTicket))
			{				
				maxTicketAmount = maxTicketAmount - ext_ori_price +ext_new_price - lineDiscount;			
			}
			if(g_ws.deviceOptions.maxPercPayableWithTicket > 0)
			{
				// n0_perc_disc_mode picks the rounding of the percentage: 1 rounds up, 0 to
				// nearest, -1 down; any other value leaves maxPercTicketAmount unchanged.
				if(g_ws.deviceOptions.n0_perc_disc_mode == 1){
					maxPercTicketAmount = (int) Math.ceil( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
				}
				else if (g_ws.deviceOptions.n0_perc_disc_mode == 0){
					maxPercTicketAmount = Math.round( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
				}
				else if (g_ws.deviceOptions.n0_perc_disc_mode == -1){
					maxPercTicketAmount = (int) Math.floor( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
				}
				SamMain.logger.info("UPDATED maxPercTicketAmount " + maxPercTicketAmount + " item discount " + lineDiscount);				
			}
		}

		if (pluArray[id-1].bl_celiac) celiacAmount = celiacAmount - ext_ori_price + ext_new_price  - lineDiscount;	

		SamMain.logger.info("UPDATED Running Total: " + runningTotal
				+ " Balance Due: " + balanceDue
				+ " celiac amt: " + celiacAmount
				+ " maxTicketAmount: " + maxTicketAmount
				+ " maxPercTicketAmount: " + maxPercTicketAmount);

		// The GUI receives the new unit price, including the refund sign.
		String sprice = ws.formatCurrency.getFormatted(newPrice);
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Id", id),
				new ParmVal("PRICE",sprice));

		ws.jsonFactory.sendJson("GUI", "PRICE", parm, null, null, 0, ws);
				
		//update Modifiers/child
		g_ws.pim.hp.sendModifierToPim(id, 1, pluArray[id -1]);
		g_ws.pim.hp.updateGuiTotals(false, ws);
		
		updateVatTable(pluArray[id - 1], false); // true if remove, false
		// if add item

		BaseElvis.logAlert.exec(this.getTransactionNumber(),
				50,
				"PRICEOVERRIDE",
				"Item:" + pluArray[id - 1].code + " Price:"
				+ ori_itm_price + "Forced:" + pluArray[id - 1].price,
				ws.operator_id,
				"SAM",ws );
		return true;
	}

	public boolean updateItemQty(int id, JsonNode jn, Sam_2 ws) {

		int index = 0;
		// This overload always acts on the last sold line; getLastSoldItemIndex is 0-based and
		// returns -1 when there is none.
		index = getLastSoldItemIndex();
		if (index == -1) {
			BaseElvis.logger.severe("MISSING itemInd property set! Please check code!");
			return false;
		}
		String szQty;
		try {
			szQty = jn.getStringValue("usrInp");
		} catch (IllegalArgumentException e) {
			BaseElvis.logger.warning("usrInp field not found inside JSON");
			return false;
		}

		BaseElvis.logger.info("Updating index "+index+  " set quantity = "+ szQty);
		// Converts the 0-based index to the 1-based id the other overload expects.
		return updateItemQty(index + 1, Integer.parseInt(szQty), ws);
	}

	
	/**
	 * Checks run in this order: a manual discount blocks the change, then a quantity of zero or
	 * less, then an extended price that would fall below the manual discount net of automatic
	 * discounts.
	 */
	public boolean updateItemQty(int id, int qty, Sam_2 ws) {

		int ori_itm_price = pluArray[id-1].price; 
		int ori_qty = pluArray[id-1].qty;
		int new_qty = qty;
		int new_itm_price = ori_itm_price * new_qty;
		
		HandlePromo hp = g_ws.pim.hp;
		int automaticDisc = hp.getDiscountsForThisEntry(id, 1, 0, false);
	
		if (pluArray[id - 1].discount != 0) {

			if (!ws.sellItem.isResumeInProgress()) {
				ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51618, 0)+ "<BR>" +
						ws.lh.getMsg(51619, 0) + "<BR>" +
						ws.lh.getMsg(51620, 0), "notfound.png");
			}
			BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is "+id);
			return false;
		}

		if (new_qty <= 0) {
			g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(142, 0), "notfound.png");
			return false;
		}
		SamMain.logger.info("New qty: " + new_qty + " Ext Price:"+
				(pluArray[id -1].price * new_qty) +
				" - (" + pluArray[id -1].discount + " - " + automaticDisc + ")");
		
		if (pluArray[id - 1].price * new_qty < 
				pluArray[id - 1].discount - automaticDisc) {
			if (!ws.sellItem.isResumeInProgress()) {
				g_ws.dialogMsg(g_ws.lh.getMsg(31, 0),	g_ws.lh.getMsg(141, 0), "notfound.png");
			}
			BaseElvis.logger.warning("Blocked attempt to set negative price on item with manual discount. itemInd is "+id);
			return false;
		}

		HandlePromo hpLine = g_ws.pim.hp;
		int lineDiscount = hpLine.getDiscountsForThisEntry(id, 2, 0, false);
		
		if (pluArray[id -1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {
			if(!(lineDiscount != 0 && g_ws.deviceOptions.excludeDiscountedItemFromTicket))
			{				
				maxTicketAmount = maxTicketAmount - ori_itm_price * ori_qty + new_itm_price  - lineDiscount;			
			}
			if(g_ws.deviceOptions.maxPercPayableWithTicket > 0)
			{
				if(g_ws.deviceOptions.n0_perc_disc_mode == 1){
					maxPercTicketAmount = (int) Math.ceil( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
				}
				else if (g_ws.deviceOptions.n0_perc_disc_mode == 0){
					maxPercTicketAmount = Math.round( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
				}
				else if (g_ws.deviceOptions.n0_perc_disc_mode == -1){
					maxPercTicketAmount = (int) Math.floor( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100);
				}
				SamMain.logger.info("UPDATED maxPercTicketAmount " + maxPercTicketAmount + " new_discount " + lineDiscount);				
			}
		}
	
		if (pluArray[id -1].bl_celiac) celiacAmount = celiacAmount - ori_itm_price * ori_qty + new_itm_price  - lineDiscount;	

		// VAT is removed before qty is overwritten so it subtracts the old line value.
		updateVatTable(pluArray[id - 1], true); // true if remove, false
		// if add item

		pluArray[id - 1].qty = qty;
		runningTotal = runningTotal - ori_itm_price*ori_qty + new_itm_price;
		balanceDue = balanceDue - ori_itm_price*ori_qty + new_itm_price;
		// itemCount tracks total units, so it moves by the quantity difference, e.g. 2 to 5 adds
		// 3.
		itemCount = itemCount - ori_qty + new_qty;

		
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Id", id+""),
					new ParmVal("QUANTITY", qty+""));

			ws.jsonFactory.sendJson("GUI", "QUANTITY", parm, null, null, 0 ,ws);
		
		g_ws.pim.hp.updateGuiTotals(false, ws);
		//update Modifiers/child
		g_ws.pim.hp.sendModifierToPim(id, 1, pluArray[id -1]);


		updateVatTable(pluArray[id - 1], false); // true if remove, false
		// if add item




		return true;
	}






	/**
	 * Reads the new quantity or weight from the operator, then adjusts the same totals as the
	 * other update methods.
	 */
	public boolean updateItemUnitAndPrice(int id, Sam_2 ws) {
		int usrInp = 0;
		
		int sellingPrice = pluArray[id-1].price;
		int origQty = pluArray[id-1].qty; 
		int newItemPrice = 0;
		
		HandlePromo hp = g_ws.pim.hp;
		int automaticDisc = hp.getDiscountsForThisEntry(id, 1, 0, false);
		
		boolean updateQty = false;
		boolean updateWeight = false;
		
		// Item types 13 and 14 are refused outright; the log names them combo items.
		if (pluArray[id-1].itemType != 13 && pluArray[id-1].itemType != 14) {
			if (pluArray[id - 1].discount != 0) {
		
				if (!ws.sellItem.isResumeInProgress()) {
					ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51618, 0)+ "<BR>" +
							ws.lh.getMsg(51619, 0) + "<BR>" +
							ws.lh.getMsg(51620, 0), "notfound.png");
				}
				BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is "+id);
				return false;
			}
		
			ItemUnitDescrAndDecimals descrAndDec = ws.sellItem.getUnitDescrAndDecimals(pluArray[id-1].n0_unit_type, pluArray[id-1].code);
		
			usrInp = Integer.parseInt(ws.sellItem.inputWithDecimalQty(pluArray[id-1].n0_unit_type));
		
			// The input helper returns -1 for the back button; 0 is also refused, so nothing
			// changes in either case.
			if (usrInp == -1) {
				SamMain.logger.info("User has pressed BACK BUTTON");
				return false;
			}
		
			if (usrInp == 0) {
				SamMain.logger.info("User has pressed 0. Do not continue");
				return false;
			}
			if (pluArray[id - 1].price * usrInp < 
					pluArray[id - 1].discount - automaticDisc) {
					g_ws.dialogMsg(g_ws.lh.getMsg(31, 0),	g_ws.lh.getMsg(141, 0), "notfound.png");
					SamMain.logger.warning("Negative price NOT allowed. Do not continue");
				return false;
			}
		
			SamMain.logger.info("Item Index: "+ id+ " original qty: "+ origQty+ " Selling price: "+ sellingPrice + 
					" pluArray[id - 1].origprice: "+ pluArray[id - 1].origprice
					+ " new unit value "+ usrInp+ " unit type "+pluArray[id - 1].n0_unit_type);
			
			updateVatTable(pluArray[id - 1], true); // true if remove, false

			// Count units replace qty and keep the unit price; measured units replace weight and
			// recompute price from origprice.
			switch (pluArray[id - 1].n0_unit_type) {
			// unit types sold by count: the input is a quantity
			case 0:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				pluArray[id - 1].qty = usrInp;
				newItemPrice = sellingPrice * usrInp;
				itemCount = itemCount - origQty + usrInp;
				
				updateQty = true;
				SamMain.logger.info("UPDATED quantity " + pluArray[id - 1].qty + " Itemcount " + itemCount);
				break;
			// unit types sold by measure: the input is a weight with the unit's decimals
			case 2:
			case 3:
			case 30:
			case 32:
			case 59:
				pluArray[id - 1].weight = usrInp;
		
				// Weight arrives as an integer scaled by the unit's decimals. Example: origprice
				// 1200 and input 1500 with 3 decimals gives 1200 * 1500 / 1000 = 1800.
				newItemPrice = pluArray[id - 1].price = (int) Math.round( (Integer.parseInt(pluArray[id - 1].origprice) * usrInp) / Math.pow(10D, descrAndDec.n0_decimals_amount) );

				SamMain.logger.info("UPDATED weight " + pluArray[id - 1].weight);

				updateWeight = true;
				break;
		
			default:
				pluArray[id - 1].qty = usrInp;
				newItemPrice = sellingPrice * usrInp;
				itemCount = itemCount - origQty + usrInp;
				SamMain.logger.info("***UPDATED Itemcount " + itemCount);

				updateQty = true;
				break;
			}
		
			SamMain.logger.info("CURRENT Running Total: " + runningTotal
					+ " Balance Due: " + balanceDue
					+ " celiac amt: " + celiacAmount
					+ " maxTicketAmount: " + maxTicketAmount
					+ " maxPercTicketAmount: " + maxPercTicketAmount);
			
			
			// The old extended value sellingPrice * origQty is swapped for the new line value.
			runningTotal = runningTotal - sellingPrice * origQty + newItemPrice;
			balanceDue = balanceDue - sellingPrice * origQty + newItemPrice;
		
			HandlePromo hpLine = g_ws.pim.hp;
			int lineDiscount = hpLine.getDiscountsForThisEntry(id, 2, 0, false); 

			if (pluArray[id -1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {				
				if(!(lineDiscount != 0 && g_ws.deviceOptions.excludeDiscountedItemFromTicket))
				{
					maxTicketAmount = maxTicketAmount - sellingPrice * origQty + newItemPrice;			
				}
				if(g_ws.deviceOptions.maxPercPayableWithTicket > 0)
				{
					if(g_ws.deviceOptions.n0_perc_disc_mode == 1){
						maxPercTicketAmount = (int) Math.ceil( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
					}
					else if (g_ws.deviceOptions.n0_perc_disc_mode == 0){
						maxPercTicketAmount = Math.round( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
					}
					else if (g_ws.deviceOptions.n0_perc_disc_mode == -1){
						maxPercTicketAmount = (int) Math.floor( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100);
					}
					SamMain.logger.info("UPDATED maxPercTicketAmount " + maxPercTicketAmount + " item discount " + lineDiscount);				
				}
			}
		
			if (pluArray[id-1].bl_celiac) celiacAmount = celiacAmount - sellingPrice * origQty + newItemPrice;	
		
			SamMain.logger.info("UPDATED Running Total: " + runningTotal
					+ " Balance Due: " + balanceDue
					+ " celiac amt: " + celiacAmount
					+ " maxTicketAmount: " + maxTicketAmount
					+ " maxPercTicketAmount: " + maxPercTicketAmount);
		
			// The GUI is told the new quantity for counted items and the new price for weighed
			// ones.
			if (updateQty)
			{
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
						new ParmVal("Id", id+""),
						new ParmVal("QUANTITY", usrInp+""));
				ws.jsonFactory.sendJson("GUI", "QUANTITY", parm, null, null, 0, ws);
			} 
			else if (updateWeight) {
				String sprice = ws.formatCurrency.getFormatted(pluArray[id - 1].price);
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
						new ParmVal("Id", id),
						new ParmVal("PRICE", sprice));
				ws.jsonFactory.sendJson("GUI", "PRICE", parm, null, null, 0, ws);
			}
		
			g_ws.pim.hp.updateGuiTotals(false, ws);
			//update Modifiers/child
			g_ws.pim.hp.sendModifierToPim(id, 1, pluArray[id -1]);
			updateVatTable(pluArray[id-1], false);	
		
			return true;
		} else {
			g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), "Modifica quantit\u00e0 non ammessa", "notfound.png");
			SamMain.logger.warning("Change quantity for COMBO item NOT allowed. Do not continue");
			return false;
		}

}
}
