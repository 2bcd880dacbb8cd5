package Sam;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.TmpData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import peldeTra.VatTable;

public class TransactionManager implements Cloneable,MsgConstants {

	ArrayList<Customer> customerArray = new ArrayList<Customer>();
	public Plu[] pluArray = new Plu[Parms.maxItem];
	private Sam_2 g_ws;
	private boolean transInProgress = false;
	private int itemCount = 0;
	private int comboItemCount = 0;
	private int refundVoucherCount = 0;
	private int xact_type = 0;
	private int celiacAmount = 0;
	private int maxTicketAmount = 0;
	private int maxPercTicketAmount = 0; // Holds the maximum amount that can be payed with tickets considering ticket_payble items
	private int runningTotal = 0;
	private int discountableTotal = 0;   // Running total of discountable items in this transaction
	private int balanceDue = 0;
	private int itemLines = 0;
	private int employeeDiscount;
	private int howManyEmployeeDisc = 0;
	public HashMap<Integer, VatTable> vatTable = new HashMap<Integer, VatTable>();
	public boolean processAllContingents = false;
	
	public int addItem(Plu plu,int rcvdQty,boolean disabled) {
		Plu p = plu;
		int deviceType = g_ws.getDeviceType();
		setSamStatus("SELLING");	
		// The first item sold opens the transaction.
		if(!transInProgress)
			initStartOfTransaction(true);
		//VAT EXEMPTION
		if(g_ws.vex.getVatExemptRate() != -1) {
			if(!this.isExporter() && !this.isExemptCust())
				SamMain.logger.info("######Exempt rate "+g_ws.vex.getVatExemptRate()+ 
						 " Exempt code "+g_ws.vex.getVatExemptCode());
			else
				SamMain.logger.info("######Exempt rate "+g_ws.vex.getVatExemptRate());
		
			if(g_ws.vex != null) {
				if(p.price != 0) {
					BaseElvis.logger.info("Original price is "+p.price);
					p = g_ws.vex.computeVatExemptPrice(p);
					BaseElvis.logger.info("New price is "+p.price);
				}
			}
		}
		//Items of type 8, and of type 4 outside transaction type 13, are added disabled
		if((p.itemType == 8) || (p.itemType == 4 && xact_type != 13)) {
			// Refund vouchers are counted even though the line itself is disabled.
			disabled = true;
			if(p.itemType == 4)
				refundVoucherCount += p.qty;
		}
		
		int qty = p.qty;
		// pluArray is fixed at Parms.maxItem. Adding past that size throws
		// ArrayIndexOutOfBoundsException.
		pluArray[itemLines]= p;
		//For a negative price the original price is stored negated
		if(pluArray[itemLines].price < 0) {
			int intOrigPrice = 0;
			try {
				intOrigPrice = Integer.parseInt(pluArray[itemLines].origprice)*(-1);	
			}catch(NumberFormatException ne) {
				BaseElvis.logger.warning("Missing Original Price for item "+pluArray[itemLines].code+" set it to zero");
				intOrigPrice = 0;
			}		
			pluArray[itemLines].origprice = ""+intOrigPrice;
		}
		//////////////// KITCHEN ///////////////////////////////////////////
		if(deviceType == 17 || deviceType == 24) {
			int myKitchen = g_ws.sellItem.getKitchen(); 
			BaseElvis.logger.finest("SETTING Kitchen  "+myKitchen);
			pluArray[itemLines].n0Kitchen = myKitchen;
		}

    	//Trim the code
    	pluArray[itemLines].code = pluArray[itemLines].code.trim();
    	SamMain.logger.fine("Code "+pluArray[itemLines].code  + " price "+pluArray[itemLines].price+
    			" disabled "+disabled + " maxTicketAmount "+maxTicketAmount);
    	if(!disabled) {
    		// The PIM numbers entries from 1, so the current line is itemLines+1. This must run
    		// before itemLines is incremented.
    		int discount = g_ws.pim.hp.getDiscountsForThisEntry(itemLines+1,2,0,false);
    		// Type 19 lines count toward itemCount but never toward the money totals.
    		if(pluArray[itemLines].itemType != 19) {
	    		runningTotal += (pluArray[itemLines].price*qty);
	    		balanceDue += (pluArray[itemLines].price*qty);
	    		if(pluArray[itemLines].discountable)
	    			discountableTotal += (pluArray[itemLines].price*qty);
    		}
    		itemCount += qty;
    		if(pluArray[itemLines].itemType == 13)
    			comboItemCount += qty;
    		if(pluArray[itemLines].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {
    			
    			// When excludeDiscountedItemFromTicket is set, a discounted line adds nothing to
    			// the ticket-payable amount.
    			if(discount == 0 || !g_ws.deviceOptions.excludeDiscountedItemFromTicket)
    				maxTicketAmount += (pluArray[itemLines].price*qty) - discount;
    			// Calculate the max % that can be paid via ticket
    			if(g_ws.deviceOptions.maxPercPayableWithTicket > 0) {
    				if(g_ws.deviceOptions.n0_perc_disc_mode  == 1) 
    					maxPercTicketAmount = (int)Math.ceil(((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket)/100));
    				else if(g_ws.deviceOptions.n0_perc_disc_mode  == 0) 
    					maxPercTicketAmount = Math.round((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket)/100);
    				else if(g_ws.deviceOptions.n0_perc_disc_mode  == -1) 
    					maxPercTicketAmount = (int)Math.floor(((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket)/100));
    			}
    			
    			SamMain.logger.fine("maxTicketAmount "+maxTicketAmount+" maxPercTicketAmount "+ maxPercTicketAmount + 
    					" discount "+discount);
    		}
    		if(pluArray[itemLines].bl_celiac)
	    		celiacAmount += (pluArray[itemLines].price*qty) - discount;
    	}
		itemLines++;
		SamMain.logger.info("index " + (itemLines-1)+") Vat "+pluArray[itemLines-1].vatcode + " price "+pluArray[itemLines-1].price+
				" origprice "+pluArray[itemLines-1].origprice+ " disc "+pluArray[itemLines-1].discount+" qty "+pluArray[itemLines-1].qty+" "
						+ "itemCount "+itemCount);	
		//Combo items (type 13) enter the vat table with a zero price
		if(!disabled) {
			int savePrice = 0;
			// The price is zeroed only for the VAT update and put back straight after, so the
			// combo line adds just its negative discount to the VAT table. Line totals and the
			// ticket amounts still use the full price.
			if(pluArray[itemLines-1].itemType == 13)
				if(pluArray[itemLines-1].price != 0) {
					savePrice = pluArray[itemLines-1].price;
					pluArray[itemLines-1].price  = 0;
				}	
			updateVatTable(pluArray[itemLines-1],false);
			if(savePrice != 0)
				pluArray[itemLines-1].price = savePrice;
		}
		// The new line count is also the 1-based index of the line just added.
		return itemLines;
	}
	
	/**
	 * 
	 * @param p (Plu entry)
	 * @return p (Plu entry of department prevalent vat)
	 */
	public Plu getPrevalentVatFromDept(Plu p) {
		Plu pluWithVat = new Plu();
		TmpData[] vat;
		
		String szQuery = "SELECT n0_id as id, n0_vat_percentage as descr FROM elvispos.vat_tax_rates WHERE n0_id "+
						 "= (SELECT n0_prevalent_vat FROM elvispos.departments where n0_logo_id ="+g_ws.Logo_id+
						 " LIMIT 1)";
		String q_result = SendYB.execute(1003, szQuery, g_ws);
		// The Plu object that was passed in gets the vat and vatcode written into it and is
		// returned. The object created above is dropped.
		pluWithVat = p;
		//Process result
		MainElvis.logger.info("Prevalent VAT Result: "+q_result);

		if(BaseElvis.isQueryResultOk(q_result) ) {			
			vat = (TmpData[])BaseElvis.gson.fromJson(q_result,TmpData[].class);
			if(vat == null) {
				// A null parse result falls back to the same "2200" and code 3 as a failed query.
				pluWithVat.vat = "2200";
				pluWithVat.vatcode = 3;
			}else {
				pluWithVat.vat = vat[0].descr;
				pluWithVat.vatcode = Integer.parseInt(vat[0].id);
			}
		}else {
			BaseElvis.logAlert.exec(getTransactionNumber(),10,"PREVALENT-VAT","Missing prevalent_vat value in elvispos.departments table for LOGO "+g_ws.Logo_id,g_ws.operator_id,"SAM",g_ws);
			MainElvis.logger.warning("Missing prevalent_vat value in elvispos.departments table for LOGO "+g_ws.Logo_id);
			pluWithVat.vat = "2200";
			pluWithVat.vatcode = 3;
		}
		
		return pluWithVat;
	}
	public int getVatPerc(int code) {

		String szQuery = "SELECT n0_vat_percentage FROM elvispos.vat_tax_rates WHERE n0_id = "+code;
		SamMain.logger.fine("Executing " +szQuery);
		String q_result = SendYB.execute(1002, szQuery, g_ws);
		SamMain.logger.fine("Executing " +szQuery);
		if( BaseElvis.isQueryResultOk(q_result) )
			return Integer.parseInt(q_result);
		BaseElvis.logAlert.exec(getTransactionNumber(),10,"Missing VAT","Missing key "+code+ " inside elvispos.vat_tax_rates. Assuming VAT 22%",g_ws.operator_id,"SAM",g_ws);
		SamMain.logger.severe("Missing key "+code+ " inside elvispos.vat_tax_rates. Assuming VAT 22%");
		// 2200 is the value the log reports as 22%, so percentages are carried in hundredths.
		return (2200);
	}

	public int getRTDeptId(int vatpercentage) {

		String szQuery = "SELECT n0_rt_department_id FROM elvispos.vat_tax_rates WHERE n0_vat_percentage = "+vatpercentage+
				" AND n0_company_id = "+g_ws.Company_id+" AND (n0_logo_id = "+g_ws.Logo_id+" OR n0_logo_id IS NULL) LIMIT 1";
		String q_result = SendYB.execute(1002, szQuery, g_ws,g_ws.dbManager,SamMain.pgPool);
		SamMain.logger.info("Found RT dept ID  " +q_result+ " for VAT "+vatpercentage);
		if( BaseElvis.isQueryResultOk(q_result) )
			return Integer.parseInt(q_result);
		SamMain.logger.severe("Missing definition of RT department for vat "+vatpercentage+ " assuming default RT dept "+4);
		// Device type 28 only logs; the alert is skipped. Every device falls back to RT department
		// 4.
		if(g_ws.getDeviceType() != 28)
			BaseElvis.logAlert.exec(getTransactionNumber(),10,"Missing RT Department","Missing definition of RT department for vat "+vatpercentage+ " assuming default RT dept "+4,g_ws.operator_id,"SAM",g_ws);
		return (4);
	}

	public int getVatExemptID() {
		String szQuery = "SELECT n0_id FROM elvispos.vat_tax_rates WHERE n0_vat_percentage = 0 "+
						 "AND n0_company_id = "+g_ws.Company_id+" AND (n0_logo_id = "+g_ws.Logo_id+
						 " OR n0_logo_id IS NULL) LIMIT 1";
		SamMain.logger.fine("Executing " +szQuery);
		String q_result = SendYB.execute(1002, szQuery, g_ws);
		if( BaseElvis.isQueryResultOk(q_result) ) {
			SamMain.logger.fine("Result "+q_result);
			return Integer.parseInt(q_result);
		}
		BaseElvis.logAlert.exec(getTransactionNumber(),10,"Missing VAT 0%","Missing definition of vat exmption. Assuming VAT 22%",g_ws.operator_id,"SAM",g_ws);
		SamMain.logger.severe("Missing definition of vat exmption. Assuming VAT 22%");
		// -1 means no 0% rate was found, and callers must test for it.
		return (-1);
	}

	public int getElvisVatCode(int code) {

		// The code is compared as quoted text against sz_tax_code.
		String szQuery = "SELECT n0_id FROM elvispos.vat_tax_rates WHERE sz_tax_code = '"+code+"'"+
						" AND n0_company_id = "+g_ws.Company_id+" AND (n0_logo_id = "+g_ws.Logo_id+" "+
						"OR n0_logo_id IS NULL) LIMIT 1";

		SamMain.logger.fine("Executing " +szQuery);
		String q_result = SendYB.execute(1002, szQuery, g_ws);
		SamMain.logger.fine("result: "+q_result);
		if( BaseElvis.isQueryResultOk(q_result) )
			return Integer.parseInt(q_result);

		BaseElvis.logAlert.exec(getTransactionNumber(),10,"Missing VAT Def.","Missing definition of vat code "+code+".",g_ws.operator_id,"SAM",g_ws);
		SamMain.logger.severe("Missing definition of vat code "+code+".");
		return (-1);	
	}
	public String getVatDescription(int id) {

		String szQuery = "SELECT sz_default_descr FROM elvispos.vat_tax_rates WHERE n0_id = "+id;
		String q_result = SendYB.execute(1002, szQuery, g_ws,g_ws.dbManager,SamMain.pgPool);
		SamMain.logger.fine("result: "+q_result+" for VAT id "+id);
		if( BaseElvis.isQueryResultOk(q_result) )
			return q_result;
		// "TBD" is returned as the description when the lookup fails.
		return "TBD";
	}
	public void updateVatTable(Plu p,boolean voidEntry) {
		
		int itmPrice = p.price;
		int itmQty = p.qty;
		int itmManDisc = p.discount; //Manual discount amount 
		String vIdValue = "A";
		int charValue = (int)vIdValue.charAt(0);


		// The manual discount takes the sign of the price, so the line moves further from zero
		// instead of toward it. For example, price -500, qty 1 and discount 100 give -500 - (-100)
		// = -400.
		if(itmPrice < 0)
			itmManDisc = itmManDisc*(-1);
		
		VatTable vatEntry = vatTable.get(p.vatcode);
 
		if(vatEntry== null) {
			if(p.vat == null) {
				BaseElvis.logAlert.exec(getTransactionNumber(),10,"WRONG-VAT","PLU ["+p.code+"] with unknown vat-vatcode ["+p.vat+"-"+p.vatcode+"]",g_ws.operator_id,"SAM",g_ws);
				MainElvis.logger.warning("PLU ["+p.code+"] with unknown vat-vatcode ["+p.vat+"-"+p.vatcode+"] "
						+ "Checking prevalent vat for dept "+p.dept);
				// This rewrites p.vatcode, so the later put() keys the entry under the prevalent
				// code, not the original one.
				p = getPrevalentVatFromDept(p);
				SamMain.logger.info("Done get prevalent VAT "+p.vat);
				vatEntry = vatTable.get(p.vatcode);
			}
			
			if(vatEntry == null) {
				BaseElvis.logger.info("---> Creating new entry plu VAT: "+p.vat+ " VATCODE: "+p.vatcode+" VatTable SIZE: "+vatTable.size());
				vatEntry = new VatTable();
				vatEntry.vatPercentage = Integer.parseInt(p.vat); 
				vatEntry.taxCode = p.vatcode;
				vatEntry.taxDescription = getVatDescription(p.vatcode);
				// Identifiers are handed out as letters in order of creation: the first VAT code
				// gets 'A', the third distinct one gets 'C'.
				vatEntry.taxIdentifier = String.valueOf((char)(charValue +vatTable.size()));
				vatEntry.rtDeptId = getRTDeptId(vatEntry.vatPercentage);
				vatEntry.amount =  itmPrice*itmQty-itmManDisc; 
			}else {
				int grossAmount =  itmPrice*itmQty-itmManDisc;
				vatEntry.amount += voidEntry ? -grossAmount: grossAmount;   				


			}
			SamMain.logger.info("Vat code is "+p.vatcode+" Vat is "+p.vat+" grossAmt: "+vatEntry.amount);	  
		}else {
			SamMain.logger.finer("- Initial value - Vat %%: "+vatEntry.vatPercentage+" amount: "+vatEntry.amount+" manual Disc: "+itmManDisc);
			int entry = itmPrice*itmQty-itmManDisc;
			vatEntry.amount += voidEntry ? -entry: entry; 
		}
		SamMain.logger.info("Vat %: "+vatEntry.vatPercentage+" grossAmt: "+vatEntry.amount+" manual Disc: "+itmManDisc);
		vatTable.put(p.vatcode,vatEntry);


	}
	public void updateVatTable(String itemInd,int discount) {
		// itemInd is a 1-based line number held as text. The discount is added with whatever sign
		// the caller gives it.
		int ind = Integer.parseInt(itemInd)-1;
		String vIdValue = "A";
		int charValue = (int)vIdValue.charAt(0);
		VatTable vat = vatTable.get(pluArray[ind].vatcode);
		if(vat== null) {
			vat = new VatTable();
			vat.amount += discount;

			vat.vatPercentage = Integer.parseInt(pluArray[ind].vat); 
			vat.taxCode = pluArray[ind].vatcode;
			vat.taxDescription = getVatDescription(pluArray[ind].vatcode);
			vat.taxIdentifier = String.valueOf((char)(charValue +vatTable.size()));
			SamMain.logger.warning("Creating new VAT entry  %: "+vat.vatPercentage+" amt: "+vat.amount+" discount "+discount);
		}else {
			SamMain.logger.finer("Updating VAT entry  %: "+vat.vatPercentage+" amt: "+vat.amount+" discount "+discount);
			vat.amount += discount;
			SamMain.logger.finer("Updated VAT entry  %: "+vat.vatPercentage+" amt: "+vat.amount+" discount "+discount);
		}
		SamMain.logger.finest("Adjusting discounts Vat %: "+vat.vatPercentage+" amt: "+vat.amount);
		vatTable.put(pluArray[ind].vatcode,vat);
	}
	public void setNegativeVatToZero() {
		Set<Integer> vset = vatTable.keySet();
		for (Integer s : vset) {
			VatTable vat = vatTable.get(s);
			// Putting a value back under an existing key is not a structural change, so the keySet
			// iteration is not disturbed.
			if(vat.amount < 0) {
				vat.amount = 0;
				vatTable.put(s,vat);
			}		
		}
	}
	public boolean isCustomerDefined() {
		if(customerArray.size() > 0)
			return true;
		return false;
	}
	/**
	 * The result is 0 when the card is accepted and -1 when it is rejected.
	 */
	public int addCustomer(Customer ca) {
		int errCode = 0;
		//MULTIPLE CARDS are allowed, Same Card is not accepted
		if(g_ws.deviceOptions.bl_multiple_cards_allwd && customerArray.size() < 3) {
			// Return error if same card code is presented twice
			for (Customer c : customerArray) {
				// Duplicate cards are matched on the first loyalty code, ignoring case.
				if(ca.loyalty != null && c.loyalty[0].sz_code.equalsIgnoreCase(ca.loyalty[0].sz_code)) {
					SamMain.logger.info("Case MULTIPLE Cards: CARD ALREADY PRESENT RETURN -1");
					return -1;
				}
			}
		}
		//SINGLE CARD is allowed, different cards are rejected. If bl_last_card_win is true then accept last card overriding first one.
		else if (!g_ws.deviceOptions.bl_multiple_cards_allwd && customerArray.size() > 0) {
			// With single-card mode, a second card is refused with error 0006 unless
			// last-card-wins is set. In that case the earlier card is removed first.
			if(!g_ws.deviceOptions.bl_last_card_win) {
				g_ws.errorManager.exec("SAM", "0006", g_ws);
				return -1;
			}else {
				// Case ONLY ONE CARD is allowed AND bl_Last_card_win is true, then delete previous card
				customerArray.remove(0);	
				SamMain.logger.info("Case SINGLE Card: bl_last_card_win is active, REPLACE CARD");
			}
		}
		// Delivery info takes the customer's name, and the email comes from the last contact of
		// type 4. Address and time are cleared, to be filled later by
		// updateCustomerDeliveryDetail.
		if(ca.deliveryInfo != null) {
			ca.deliveryInfo.sz_name = ca.sz_first_name;
			ca.deliveryInfo.sz_lname = ca.sz_last_name;
			if(ca.contacts != null) {
				for(int i=0;i<ca.contacts.length;i++) 
					if(ca.contacts[i].n0_contact_type == 4)
						ca.deliveryInfo.sz_email = ca.contacts[i].sz_contact;
			}
			ca.deliveryInfo.sz_address = null;
			ca.deliveryInfo.sz_time = null;
		}
		customerArray.add(ca);
		
		// This logs the first customer in the list, which is not always the one just added.
		SamMain.logger.info("ADD CUSTOMER CARD last_name = "+customerArray.get(0).sz_last_name);

		if(g_ws.getDeviceType() == 10)
			g_ws.readyToSell(g_ws);
		if(!isTransInProgress())
			initStartOfTransaction(true);

		// An unset sex (char 0) is replaced with 'K'.
		if(ca.sz_sex == 0)
			ca.sz_sex = 'K';

		//send Customer to PIM
		if(ca.loyalty != null) {
			g_ws.pim.hp.sendCustomerToPim(ca);
		}else {
			SamMain.logger.warning("Customer not sent to PIM because of missing loyalty section");
		}
		// Adding a customer marks every contingent for processing.
		processAllContingents = true;
		return errCode;
	}
	/**
	 * Every stored customer must carry deliveryInfo; a null one throws NullPointerException.
	 */
	public void updateCustomerDeliveryDetail(String email,String address,String time,int payment) {
		for (Customer c : customerArray) {
			c.deliveryInfo.sz_email = email;
			c.deliveryInfo.sz_address = address;
			c.deliveryInfo.sz_time = time;
			c.deliveryInfo.paid_amount = payment;
		}
	}
	/**
	 * Only lines that are not voided and whose code equals the employee-discount code are counted.
	 */
	public int getHowManyEmplDisc() {
		int howMany = 0;
		for(int e=0;e<itemLines;e++) {
			if( g_ws.rgh.getSzEmplDiscCode().equals( pluArray[e].code)) {
				if(!pluArray[e].voided)
					howMany++;
			}
		}
		return(howMany);

	}
	private void getEmployeeDiscounts() {
		employeeDiscount = 0;
		howManyEmployeeDisc = 0;
		for(int e=0;e<itemLines;e++) {
			if( g_ws.rgh.getSzEmplDiscCode().equals( pluArray[e].code)) {
				if(!pluArray[e].voided) {
					employeeDiscount += pluArray[e].price;
					howManyEmployeeDisc++;
				}
			}
		}
		// The discount lines are summed and then made positive. For example, prices -300 and -200
		// give 500.
		employeeDiscount = Math.abs(employeeDiscount);
		SamMain.logger.fine("Empl. Disc found: "+howManyEmployeeDisc+" discount amount: "+employeeDiscount);
	}
	/**
	 * Returns the 1-based index of the highest-priced line, or 0 when no price is above zero. On a
	 * tie the first line wins, and voided lines are not skipped.
	 */
	private int getMostExpensiveItem(Sam_2 ws) {
		int hPrice = 0;
		int itemInd = 0;
		for(int e=0;e<itemLines;e++) {
			if(pluArray[e].price > hPrice) {
				hPrice = pluArray[e].price;
				itemInd = e+1;
			}
		}
		return(itemInd);
	}
}
