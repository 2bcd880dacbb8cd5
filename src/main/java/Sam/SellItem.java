package Sam;

import Obtevan.Rdb_scale_hdr;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;
import zenvifen.helpers.DBCheckColumn;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jwebsocket.ParmVal;
import peldeTra.TenderConstraintsData;
import zenvifen.models.SessionLog;
import zenvifen.models.SessionLogType;
import java.text.ParseException;
import java.util.HashMap;
import org.apache.commons.lang3.StringUtils;
import peldeTra.ItemUnitDescrAndDecimals;
import peldeTra.VatTaxRates;
import Sam.gui.dialogs.ListDialog;
import zenvifen.WeightRefDetails;
import java.util.regex.Matcher;
import argo.jdom.JsonArrayNodeBuilder;
import zenvifen.TenderData;
import java.io.IOException;
import peldeTra.ItemList;
import centralassets.Voucher;
import centralassets.VoucherData;
import centralassets.VoucherJvalues;
import zenvifen.Customer;
import Obtevan.Rdb_scale_item;
import peldeTra.ExplodedBarcode;
import zenvifen.ditech.models.Premio;
import zenvifen.ditech.models.PrenotazioneLineItemAddResult;
import peldeTra.SalesBridgeData;

/**
 * <B><code>SellItem</code></B> class performs the needed actions in order
 * to sell an item. <BR>
 * <BR>
 * After receiving the item code ( from barcode scanner, internal code,
 * department keys ) it check for the validity of the code, then add
 * the item to the list of sold items.
 */
public class SellItem implements MsgConstants{

	TenderConstraintsData tc = new TenderConstraintsData();
	/**
	 * Reassigned to the current time at the start of each checkVoucher date check and compared
	 * there with the voucher's validity window.
	 */
	Date date = new Date();
	/**
	 * Formats the current time for getSellDate when no picking date is set; its pattern is the
	 * same as f1, so parseDate can read such a value back.
	 */
	SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Workstation given to the constructor. checkUnitOfMeasureForWeightItems,
	 * sellByWeightFromScale, getUnitDescrAndDecimals, inputWithDecimalQty, processScaleLabel and
	 * the scale-label helpers use it instead of a ws parameter, and execute uses it for the manual
	 * discount attributes.
	 */
	Sam_2 gws;
	/**
	 * Statement nickname for the barcode lookup. loadPluNickName may replace it with the name read
	 * from system.db_operations, and execute, lookup, checkLinkedCode and promptFixedMenuItems all
	 * query with its current value.
	 */
	String  pluStmtNick ="Plu.NewPriceLookup";
	/**
	 * Statement nickname used by execute only when isInternalCode is true; no method in this class
	 * changes it.
	 */
	String  pluInternalCodeStmtNick ="Plu.IntCodePrcLkup";
	/**
	 * Sale date bound to both dt_date_from and dt_date_to of the item queries. Each lookup fills
	 * it from getSellDate only when it is still null, and no method here clears it, so later
	 * lookups on this object reuse the first value.
	 */
	String 	sell_date =null;
    /**
     * Starts at -1 until setKitchen is called. execute refuses the sale when it is 100 and the
     * transaction already has a course separator; refreshCart and promptFixedMenuItems set it for
     * each item they resend or sell.
     */
    int n0Kitchen = -1;
    
    /**
     * Scale header found by the last processScaleLabel call, or null when getScaleHdr matched
     * none.
     */
    public Rdb_scale_hdr transExploded;
  
	/**
	 * Raised by processScaleLabel while it sells a scale label by department and lowered
	 * afterwards; no method in this class reads it.
	 */
	public boolean deptSale = false;	
	
	/**
	 * When non-zero, execute uses it as the item price instead of the database price.
	 * processScaleLabel sets it before each execute and puts it back to 0 after, so a later
	 * ordinary sale does not pick up a scale value.
	 */
	private int itemScalePrice = 0;
	/**
	 * Grams recorded by the scale for the current scale-label item. In execute a non-zero value
	 * together with a scale price forces the unit to kilograms, and it becomes the line weight.
	 * processScaleLabel resets it to 0 after each item.
	 */
	private int itemScaleWeight = 0;
	/**
	 * Weight restored onto every item execute sells while resumeInProgress is true. It overrides
	 * any weight computed earlier for that item.
	 */
	private int resumedWeight = 0;
   
    /**
     * True only during the forceNotDiscountable overload of execute. In that case execute marks
     * the item not discountable and denies rewards just before sending it.
     */
    private boolean notDiscountable = false;
    

	/**
	 * parseDate tries f1 first and falls back to f2, the form with a literal T between date and
	 * time.
	 */
	private SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private DBCheckColumn dbcheckColumn = new DBCheckColumn();
	
	//Resume flag, true only while items are sold during a RESUME
	private boolean resumeInProgress = false;
	/**
	 * Set by setSkipBestSeller and cleared at the end of every sendItemToGui, so it forces
	 * NoVelCode for exactly the next item sent.
	 */
	private boolean skipBestSeller = false;
	private boolean isRunning = false;
	/**
	 * True while processScaleLabel sells the contents of a scale label. sendItemToGui then
	 * prefixes the description with "Sacchetto-", and execute combines it with isDept to derive a
	 * per-kilo original price.
	 */
	private boolean isSacchettone = false;
//	The DItech digital coupon answer
	DitechDigitalCouponCheckAnswer ditechCouponAnswer = null;
	/**
	 * Returns the answer stored by the last checkDigitalCoupon on this object. sellVoucher copies
	 * it onto the voucher line, and a non-null value turns that line into a coupon discount
	 * instead of a stored voucher.
	 */
	public DitechDigitalCouponCheckAnswer getDcanswer() {
		return ditechCouponAnswer;
	}

		
	/**
	 * The workstation is kept in gws for the helpers that take no ws argument.
	 */
	public SellItem(Sam_2 ws) {		
		gws = ws;
	}

	public int getItemScalePrice(){
		return itemScalePrice;
	}
	public int getItemScaleWeight(){
		return itemScaleWeight;
	}
	
	public void setResumedWeight(int resumedWeight){
		this.resumedWeight = resumedWeight;
	}
	public void setItemScalePrice(int itemScalePrice){
	   this.itemScalePrice = itemScalePrice;
	}
	public void setItemScaleWeight(int itemScaleWeight){
	   this.itemScaleWeight = itemScaleWeight;
	}
	
	public boolean isRunning(){
		return isRunning;
	}
	
	void setSkipBestSeller(){
		skipBestSeller = true;
	}
	
	public void setResumeInProgress(boolean progress){
		this.resumeInProgress = progress;
	}
	
	public boolean isResumeInProgress(){
		return this.resumeInProgress;
	}
	
	/**
	 * Replaces pluStmtNick with the operation name configured for the store's n0nick id whenever
	 * getPluNickName finds one; otherwise the default Plu.NewPriceLookup stays. The result is
	 * logged in both cases.
	 */
	void loadPluNickName(Sam_2 ws) {
		
		// Without a store the method only logs and returns, so every lookup keeps the default
		// nickname.
		if(ws.store==null) {
			MainElvis.logger.severe("Db_operations NICK cannot be set since store is null ");
			return;
		}
		
		if(ws.store.n0nick != null){
		  String nick = getPluNickName(ws.store.n0nick,ws);
		  if (nick != null)
		    pluStmtNick = nick;
		}
		MainElvis.logger.info("Db_operations NICK is "+pluStmtNick+"id is "+ws.store.n0nick);
	}
	
	public void setKitchen(int id) {
		n0Kitchen = id;
	}
	
	public int getKitchen() {
		return n0Kitchen;
	}
	
	/**
	 * Returns the workstation's picking date string unchanged when one is set, otherwise the
	 * current time formatted as yyyy-MM-dd HH:mm:ss. Callers cache the result in sell_date.
	 */
	public String getSellDate(){
		String sellDate = null;
		

		if(gws.picking_date != null)
			sellDate = gws.picking_date;

		else
			sellDate = simpleDateformat.format(new Date());

		return sellDate;
	}


	
/**
 * Sells a zero-priced marker line for the $BOLLONE$ or $CARTOLINASCONTI$ command. The sale is
 * refused with error 0024 on a transaction without lines, with 0021 when the barcode definition
 * has no description or its item ref is "0", and with 0025 for $BOLLONE$ when the transaction
 * forbids it. Otherwise the line gets VAT from its department and itemType 1 or 2; any other
 * command leaves the Plu default. The voucher code goes to the PIM on its own, and the line is
 * added without a second PIM send.
 */
public void sellCartolina(String cmd, String voucherCode, Sam_2 ws) {
		
		
		
		Plu plu = new Plu();
		
		// Removes every dollar sign, so "$BOLLONE$" is looked up as "BOLLONE".
		String search = cmd.replace("$", "");
		
		
		BarcodeTable bt = ws.T_Manager.getBarcodeDefBolloneCartolina(search);
		
		if(ws.T_Manager.getItemLines() ==0){
			ws.errorManager.exec("SAM", "0024", ws);
			
		}else if(bt.sz_default_descr == null || bt.sz_default_itemref.equals("0")){
			ws.errorManager.exec("SAM", "0021", ws);
			
		}else if(cmd.equalsIgnoreCase("$BOLLONE$") && (ws.T_Manager.bolloneNotAllowed() || ws.T_Manager.itemAlreadyDiscounted() || ws.T_Manager.notDiscountableItem() || ws.T_Manager.isSacchettone())){
			// For $BOLLONE$, any one of the four transaction checks is enough to refuse the sale;
			// $CARTOLINASCONTI$ skips them.
			ws.errorManager.exec("SAM", "0025", ws);
		}else{
		
			plu.code = bt.sz_default_itemref.trim();
			plu.descr = (bt.sz_default_descr);
			plu.price = 0;
			plu.discount = 0;
			plu.dept = ""+bt.n0_default_dept;
			plu.origprice = "0";
			plu.n0reasonCode =0;
		
			// getPrevalentVatFromDept returns the Plu to keep, so the result is reassigned to hold
			// its VAT fields.
			plu = ws.T_Manager.getPrevalentVatFromDept(plu);
			
			if(cmd.equalsIgnoreCase("$BOLLONE$")){
				plu.itemType=1;
			}else if(cmd.equalsIgnoreCase("$CARTOLINASCONTI$")){
				plu.itemType=2;
			}
			
//			sending the item to the pim, otherwise cartolina and voucher
//			will not be sent
			ws.pim.hp.sendVoucherToPim(voucherCode,0);

			// Home delivery devices pass true as the soldDelayed flag. sendItemToGui reads that
			// flag only when it also sends to the PIM, which is off for this line.
			if(ws.isHomeDelivery(ws.device_id.devicetype)){
				this.sendItemToGui(plu, 1, true, false, false, ws);
			}else{
				this.sendItemToGui(plu, 1, false, false, false, ws);	
				
			}
		
        }
	}
	/**
	 * 
	 * This method sells the Trigger Voucher. It can be sold only 
	 * once per transaction, same as the voucher
	 * @param voucherCode
	 * @param ws
	 */
	public void sellTriggerVoucher(String voucherCode, Sam_2 ws){
		/*
		 * In order to sell the voucher in trigger mode
		 * we need that no trigger voucher
		 * have been sold up to now during the actual transaction
		 */
		if(ws.T_Manager.triggerVoucherPresent()){
			// A second trigger voucher in the same transaction is ignored without any message to
			// the operator.
			return;
		}else{

			// The trigger voucher line has price 0, department "0", VAT "2200" with vatcode 3, is
			// not discountable, and has itemType 12.
			Plu plu = new Plu();
			plu.code = voucherCode;	
			plu.descr = ws.lh.getMsg(51804,  0)+" "+voucherCode;
			plu.price = 0;
			plu.discount = 0;
			plu.dept = "0";
			plu.vat= "2200";
			plu.origprice = "0";
			plu.n0reasonCode = 0;
			plu.discountable = false;
			plu.vatcode = 3;
			plu.itemType = 12;

			// The PIM receives the code as a voucher of value 0. The line itself is then added
			// with sendToPim false, so it is not sent twice.
			ws.pim.hp.sendVoucherToPim(voucherCode,0);
			this.sendItemToGui(plu, 1, false, false, false, ws);
		}
	}
	
	
	/**
	 * Validates the code with checkVoucher and adds a voucher line with itemType 3. Any negative
	 * result stops here, while 0 passes. A refund line carries the value as a negative price, for
	 * example a residual of 500 gives price -500. A sale line is priced 0 and its value travels to
	 * the PIM through sendVoucherToPim instead.
	 */
	public void sellVoucher(String voucherCode, boolean isRefund, Sam_2 ws){
		
		int voucherValue = -1;
		if((voucherValue = checkVoucher(voucherCode, ws))<0){
			return; // if the voucher is not valid then do nothing
		}else{
		
			Plu plu = new Plu();
			plu.code = voucherCode;	
			plu.descr = "Voucher "+voucherCode;
			if(isRefund)
				plu.price = voucherValue * -1;
			else
				plu.price = 0;
			plu.discount = 0;
			plu.dept = "0";
			plu.vat= "2200";
			plu.origprice = "0";
			plu.n0reasonCode = 0;
			plu.discountable = false;
			plu.vatcode = 3;
			plu.itemType = 3;
			// Holds the answer of the last checkDigitalCoupon on this object; checkVoucher has
			// just run it for codes starting with 98.
			plu.ditechCouponAnswer = getDcanswer();
			
			// A plain voucher sale sends the code and value to the PIM here. A refund reaches the
			// PIM as an item, because isRefund is passed to sendItemToGui as its sendToPim
			// argument. A coupon answer skips this because checkDigitalCoupon already sent the
			// promo code.
			if(!isRefund && plu.ditechCouponAnswer==null){
				ws.pim.hp.sendVoucherToPim(voucherCode,voucherValue);
			}
			this.sendItemToGui(plu, 1, false, isRefund, false, ws);
			// The transaction records the voucher code only for stored vouchers; a coupon instead
			// raises digitalCouponUsedAsDiscount.
			if(plu.ditechCouponAnswer==null)
				ws.T_Manager.setVoucherCode(voucherCode);
			else{
				ws.T_Manager.digitalCouponUsedAsDiscount = true;
			}
		}
	}
	
	
	
	
	/**
	 * Adds the item as a new line: the -1 index makes the full overload call addItem. The third
	 * argument, named e_commerce here, arrives as soldDelayed.
	 */
	public int sendItemToGui(Plu plu, int myqty,boolean e_commerce, boolean sendToPim,boolean itemDisabled, Sam_2 ws) {
		return sendItemToGui (plu, myqty, e_commerce, sendToPim, itemDisabled, ws,-1);
	}
	
	/**
	 * Adds or reuses a line, optionally sends it to the PIM, then publishes it to the GUI,
	 * monitor, kiosk message, totals and customer display. It returns the line index: either
	 * addItem's result or voidedPluIndex when that is not -1. Every caller that sells a new item
	 * goes through here, so this is where transaction, PIM and screen state stay in step.
	 */
	public int sendItemToGui (Plu plu, int myqty,boolean soldDelayed, boolean sendToPim,boolean itemDisabled, Sam_2 ws, int voidedPluIndex) {
		// %13.13s right-aligns to 13 characters with spaces on the left and cuts a longer code to
		// its first 13 characters.
		String code_13 = String.format("%13.13s",plu.code);
		String szItemPrice;
		String szFmtDisc = "0";

		int	itemInd=0;
	    
		boolean noVelCode = true;
		
		// With a voided index the existing line is republished and addItem is not called, so the
		// transaction does not grow.
		if(voidedPluIndex==-1){
			itemInd = ws.T_Manager.addItem (plu, myqty, itemDisabled);
		}else{
			itemInd = voidedPluIndex;
		}
		if (sendToPim) {
			try {
				// Device type 28 always reports the item as sold delayed to the PIM. An exception
				// from getDeviceType is swallowed and the caller's flag is kept.
				if(ws.getDeviceType()==28){
					soldDelayed = true;
				}
			}catch(Exception e){
				
			}
			ws.pim.hp.sendItemToPim(plu,itemInd,soldDelayed);
		 }

		// The discount text stays "0" unless the discount is positive.
		if ((plu.discount > 0))
			szFmtDisc = ws.formatCurrency.getFormatted(plu.discount);
		
		// itemType 8 is always shown with a zero price, whatever plu.price holds.
		if(plu.itemType == 8){
			szItemPrice = ws.formatCurrency.getFormatted(0);
		}else{
			// A discounted refund shows price plus the per-unit discount, computed with integer
			// division. For example, price -300 with discount 100 and qty 2 shows -250. A qty of 0
			// would throw ArithmeticException here.
			if(plu.discount > 0 && plu.refund){
				szItemPrice = ws.formatCurrency.getFormatted(plu.price + plu.discount/plu.qty);
			}else
			  szItemPrice = ws.formatCurrency.getFormatted(plu.price);
		}				
		//if xact_type is not a sale then remove velocity code
		if (ws.T_Manager.get_xact_type() == 0){
			// NoVelCode starts true, and only transaction type 0 clears it; skipBestSeller and
			// itemType 11 then set it back to true.
			noVelCode = false;
		}		
		
		if(skipBestSeller)
			noVelCode = true;
		
		if(plu.itemType==11){
			noVelCode = true;
		}
		
		String descr;
		// %25.25s right-aligns and cuts at 25 characters, and "..." is appended when the bare
		// description is longer than 25. For sacchettone sales the "Sacchetto-" prefix counts
		// toward the 25, but the length test still uses plu.descr alone.
		if(isSacchettone)
			descr = String.format("%25.25s%s", "Sacchetto-"+plu.descr, (plu.descr.length()>25)?"...":" ");
		else
			descr = String.format("%25.25s%s", plu.descr, (plu.descr.length()>25)?"...":" ");
		
		JsonObjectNodeBuilder parm;
		//Pass to GUI aggiunto il codice IVA
		parm = ws.jsonFactory.BuildParms(	
				new ParmVal("Code",code_13),
				new ParmVal("Descr",descr),
				new ParmVal("PrettyDescr",plu.descriptionWithPrice()),
				new ParmVal("Price",szItemPrice),
				new ParmVal("OrigPrice",plu.origprice),
				new ParmVal("Qty",""+plu.qty),
				new ParmVal("Dept",plu.dept),
				new ParmVal("Vat",plu.vat),
				new ParmVal("NoVelCode",noVelCode),
				new ParmVal("Discount",szFmtDisc),
				new ParmVal("ItemInd",""+itemInd),
				new ParmVal("ItemType",plu.itemType),				
				new ParmVal("OnScale",plu.isOnScale.booleanValue()),
				new ParmVal("SoldBySupervisor", plu.soldBySupervisor.booleanValue()),
				new ParmVal("ItemWeight", plu.weight),				
				new ParmVal("SaleTime", plu.saleTime!=null?plu.saleTime.intValue():0),
				new ParmVal("VatPerc",plu.vat),
				new ParmVal("VatId", plu.vatcode));
		
		// itemType 19 lines still enter the transaction and the PIM, but no PLU message reaches
		// the GUI or the monitor.
		if(plu.itemType!=19){
			ws.jsonFactory.sendJson("GUI", "PLU", parm, null, null,0, ws);
			SamMain.monitorNotification.sendNotification("PLU", parm, ws);
		}
		
		// Kiosk devices additionally get message 1002 in their numItemField after every item.
		if(ws.isKiosk()){
			SamMain.logger.info("Update Kiosk");
			parm = ws.jsonFactory.BuildParms(new ParmVal("numItemField",ws.lh.getMsg(1002, 0)));
			ws.jsonFactory.sendJson("GUI", "SET_MSG", parm, null, null,0, ws);
		}
		// Disabled items skip the totals refresh and the customer display. The display line is 20
		// characters of description, "#:", the item count padded to at least 3, and the price
		// right-aligned in 15, 40 characters for a normal count.
		if(!itemDisabled){	
			ws.pim.hp.updateGuiTotals(false, ws);
			
			if(ws.isHomeDelivery(ws.device_id.devicetype) == false){
				String cuDisp = String.format("%20.20s#:%-3d%15s",plu.descr, ws.T_Manager.getItemCount(),szItemPrice);
				ws.display2x20.Out(cuDisp, 0, 0, ws);
			}
		}
		skipBestSeller = false;
		
		return itemInd;
	}
	
	/**
	 * A function that rebuilds the array of the label sold and sends the items to the gui
	 * @param ws
	 */
	public void refreshCart(Sam_2 ws){
		
		// The lines are copied into a local list before the transaction manager is replaced, so
		// the Plu objects survive the reset.
		ArrayList<Plu> guiPluArray = new ArrayList<Plu>();
		// The line count is read before cleanCart, which may change what getItemLines reports.
		int itemLines = ws.T_Manager.getItemLines();
		boolean sendItemToPim = true;
		
		// clean the cart from its items
		ws.T_Manager.cleanCart(true,true, ws);
		
		//Delete the prev Array
		if(guiPluArray.size()>0){
			guiPluArray.clear();
		
		}
		
		//Copy all the itmes in pluArray inside guPluArray
		for(int e = 0; e < itemLines; e++){
			// Voided lines are copied too; the resend loop below skips them.
			guiPluArray.add(ws.T_Manager.pluArray[e]);	
		}
		
//		Delete the previous cartArray
		try {
			// A fresh TransactionManager empties the cart. If its constructor throws
			// RemoteException, the exception is logged and the already cleaned old manager stays
			// in ws.T_Manager.
			ws.T_Manager = new TransactionManager(ws);
		} catch (RemoteException e) {
			MainElvis.logger.logException(e);
			
		}
		
		// reset cashmobile 
		ws.cashMobileNik = null;
		// lastCode is cleared so the resend does not trigger execute's "same code not found twice"
		// prompt.
		ws.lastCode = null;
		
		//Send to the pim a void all order
		SamMain.logger.info("---> Send VOID to PIM from RefreshCart");
		// The PIM voids the current transaction before any item is resent, so it rebuilds the
		// basket only from the lines below.
		ws.pim.hp.sendVoidCurrXToPim(false);
		SamMain.logger.info("<--- Done!");
		
		//Now Send each Item to the Pim again
		for(Plu p: guiPluArray){
			if(!p.voided){
				
				SamMain.logger.fine("====>>>>> pluArray kitchen is "+p.n0Kitchen);
				
				// now select the send to PIM value
				// it must be sent to PIM only if is not an empdisc or convention code
				sendItemToPim =  (ws.rgh.getSzConventionCode().equals(p.code) ||ws.rgh.getSzEmplDiscCode().equals(p.code)) ? false :true;
				
				
				setKitchen(p.n0Kitchen);
				
				this.sendItemToGui(p, p.qty, false, sendItemToPim, false, ws);

				
				// The kitchen is copied onto the line just added, which relies on addItem
				// appending it as the last line.
				ws.T_Manager.pluArray[ ws.T_Manager.getItemLines()-1].n0Kitchen = p.n0Kitchen;
				
				
				
			}
		}
		
		// Totals are refreshed once more with true after all the per-item refreshes, which used
		// false.
		ws.pim.hp.updateGuiTotals(true, ws);		
	}
		
	/**
	 * This method verify if the item can use the linked item and
	 *  if so search for this item
	 * @param p
	 * @param ws
	 * @return the linked item, or null if there is none
	 */

	
	
	private Plu checkLinkedCode(Plu p, Sam_2 ws){
		
		// Linked items are looked up only when the device allows them. "0000", null and an empty
		// string all mean that the item has no link.
		Plu[] pluArray = null;
		String szResult,lnkcode;
		
		DbAccessByNick dbn = new DbAccessByNick();
		
		if(ws.deviceOptions.bl_allow_linked_item){
			if("0000".equals(p.sz_linked_barcode))
			{
				return null;
			}
			else if (p.sz_linked_barcode == null || "".equals(p.sz_linked_barcode)) 
			{
				return null;
			}
			else
			{
				// A four-character link drops its first character, for example "0123" is queried
				// as "123"; links of any other length are queried whole.
				if(p.sz_linked_barcode.length()==4)
					lnkcode = p.sz_linked_barcode.substring(1);
				else
					lnkcode = p.sz_linked_barcode;
				BaseElvis.logger.info("Linked Code is: "+lnkcode);
				dbn.szNickName = pluStmtNick;
				
				dbn.paramValuesMap.put("sz_item_ref_no", lnkcode);
				dbn.paramValuesMap.put("n0_company_id", ws.Company_id);
				dbn.paramValuesMap.put("n0_logo_id",  ws.Logo_id);
	
				// parseInt throws NumberFormatException if the lookup store number is null or not
				// numeric, and that exception leaves execute.
				dbn.paramValuesMap.put("n0_store_number",  Integer.parseInt(ws.store.n0lkstorenumber));
				dbn.paramValuesMap.put("dt_date_from", sell_date);
				dbn.paramValuesMap.put("dt_date_to",  sell_date);
				
				
				// sell_date is whatever execute filled in before calling here, so the linked item
				// is priced for the same date as its parent.
				szResult = SendYB.execute(10001, dbn, ws,	ws.dbManager, SamMain.pgPool);

				BaseElvis.logger.fine("LNK CODE QUERY RESULT: " + szResult);
	
				if (BaseElvis.isQueryResultOk(szResult)
						&& !szResult.equalsIgnoreCase("null")) {
					
					// Only the first row is used. It is set to itemType 0 so that the linked line
					// sells as a plain item.
					pluArray = (Plu[]) BaseElvis.gson.fromJson(szResult,Plu[].class);
					if(pluArray == null){
						// A query that succeeds but does not deserialize shows error 0009 with
						// message 51853, message 51854 and the linked code.
						ws.errorManager.exec("SAM",
								"0009",
								ws.lh.getMsg(51853,  0)+"! "+ws.lh.getMsg(51854,  0)+" "+lnkcode,
								ws);
						return null;
					}else{
						if(pluArray[0] != null)
							pluArray[0].itemType = 0;
						return pluArray[0];
					}
				}
			}
		}
		return null;
	}
	
	
	
	/**
	 * Sells an item without sale attributes
	 * @throws RemoteException 
	 */
	public int execute(String plu_code, int qty,boolean isDept, boolean isEcommerce, boolean surrogateItem, boolean isInternalCode, Sam_2 ws) throws RemoteException {
		// Delegates with null sale attributes, so none of the attribute-based overrides in the
		// main overload apply.
		return execute(plu_code, null, qty, isDept, isEcommerce, surrogateItem, isInternalCode, ws);
	}
	
	/**
	 * This method is used to force an item as not discountable without
	 * changing the department from which it comes from
	 * @throws RemoteException
	 */
	public int execute(String plu_code, PluSaleAttributes _lookupSaleAttrs,
			int qty, boolean isDept, boolean isEcommerce, boolean surrogateItem,
			boolean isInternalCode,boolean forceNotDiscountable, Sam_2 ws) throws RemoteException {
		// notDiscountable is raised only for the nested execute and lowered right after it
		// returns.
		this.notDiscountable = forceNotDiscountable;
		int res = execute(plu_code,_lookupSaleAttrs,qty,isDept,isEcommerce , surrogateItem,isInternalCode, ws);
		this.notDiscountable = false;
		return res;
	}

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
		// Returns the index of the sold line, or -1 whenever the sale is refused, cancelled or not
		// found. When a linked item is sold, its index is returned. The steps run in a fixed
		// order: guards, code normalisation (trim, zeroes, price label, prepaid card), the query
		// and its retries, not-found handling, per-row adjustments, scale and restaurant checks,
		// and finally sendItemToGui.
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
            // Device type 20 refuses every sale while a supervisor is awaited. It opens an info
            // dialog, speaks message 50002 and returns -1 without touching the transaction.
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

        // A null code disables the scanner and shows message 29 both as a dialog and as speech.
        if(plu_code == null) {
        	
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
        	// Codes starting with M are fixed menus, but only where restaurant.items_new has an
        	// n0_category column. This test runs before trimming, so a code with a leading space
        	// is not treated as a menu.
        	return promptFixedMenuItems(plu_code, ws);
        }
        
        // trim spaces
        plu_code = plu_code.trim();
        // cut leading zeroes
        if (ws.deviceOptions.bl_cut_leading_zeroes && !isDept)
            plu_code = ws.eanManager.cutLeadingZeroes(plu_code);
        
        // get price label amount if price label is a v1 type
        priceLabelAmount = 0;
        // isPriceLabel and isComboItem are computed on the code as scanned, before a price label
        // is replaced by its item part below.
        originalBarcode = null;
        isPriceLabel = ws.eanManager.isPriceLabel(plu_code, ws);
        isComboItem = ws.eanManager.isComboItem(plu_code, ws);
        BaseElvis.logger.info("### SELLITEM EXECUTE code " + plu_code + " qty " + qty + " isDept " + isDept + " isSacchettone " + isSacchettone + " is V1_PRICE_LABEL " + ws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL", ws) );

        
        // The three label kinds read priceLabelAmount from the barcode itself; department-key
        // sales never take this path.
        if (!isDept && (
                		isPriceLabel || 
                		ws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL", ws) || 
                		ws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL_DIV_10", ws) 
                		)
                    ) {
            priceLabelAmount = ws.eanManager.getItemPrice(plu_code, ws);
            // a price label item cannot be sold by quantity
            if (qty > 1) {
                // A price label covers one item, so a quantity above 1 is refused at the till.
                // E-commerce orders are instead forced to quantity 1, with a logged alert.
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
            // The scanned label is kept in originalBarcode, which later drives the checksum test
            // and the weight checks and goes back as the line's code. plu_code becomes the item
            // code to query: zero-filled or the fixed part, depending on the device option.
            originalBarcode = new String(plu_code);
            if (ws.deviceOptions.bl_zero_filled_price_label)
                plu_code = ws.eanManager.getCodeZeroFilled(plu_code, ws);
            else
                plu_code = new String(ws.eanManager.getFixPartItemCode(plu_code, ws));
            BaseElvis.logger.info("==> price label code = " + plu_code + " price = " + priceLabelAmount);
    	}
        
        // check Prepagata Conad
        if (ws.eanManager.isPrepagataConad(plu_code, ws)) {
        	// A prepaid card code carries a serial number. In the bracketed form, (01) is removed
        	// and (21) becomes a separator, so "(01)00123(21)456" gives serial "456" and, after
        	// cutting zeroes, code "123". The plain form takes characters 3 to 15 as the code and
        	// 18 to 25 as the serial, so it must be at least 26 characters long or substring
        	// throws.
        	if (plu_code.contains("(")) {
        		String ean128 = plu_code;
                ean128 = ean128.replace("(01)","");
                ean128 = ean128.replace("(21)","#");
                String tmp[] = ean128.split("#");
                plu_code = tmp[0];
                _pluSerialNumber = tmp[1];
                plu_code = ws.eanManager.cutLeadingZeroes(plu_code);
            } else {
	            _pluSerialNumber = plu_code.substring(18,26);
	            plu_code = plu_code.substring(3,16);
            }
            BaseElvis.logger.info("==> Prepagata Conad ean 13 is " + plu_code + " serial number is " + _pluSerialNumber);
        }

        if (isDept) {
            dbn.szNickName = deptStmtNick;
            int dept;
            try {
                // A department key must be numeric; anything else is logged and refused with -1.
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
            // Both queries bind sell_date to both date bounds, so the row returned is the one
            // valid on the sale date. The store number is the lookup store when it is set and not
            // "0", otherwise the workstation's own store.
            if (isInternalCode) {
                // if internal code, use correct query
                dbn.szNickName = pluInternalCodeStmtNick;
                if (sell_date == null)
                    sell_date = getSellDate();
                dbn.paramValuesMap.put("sz_internal_code", plu_code);
                dbn.paramValuesMap.put("n0_logo_id", ws.Logo_id);
                dbn.paramValuesMap.put("dt_date_from", sell_date);
                dbn.paramValuesMap.put("dt_date_to", sell_date);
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
                // With this parameter on, an item already on the transaction is sold again as a
                // clone of its earlier line at the same price. That path skips the query and every
                // check below, including the checksum test.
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
        	// The check digit is tested on the scanned label when there is one, otherwise on the
        	// normalised code. A failure shows message 51868 and waits for the operator before
        	// closing the dialog.
        	Scanner.enable(ws, false);
            ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51868, 0), null);
            ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            return -1;
        }
        // check code from table
        String qres;
        if(Parms.useDBManager && !isDept) { // useDBManager for PLUs
        	// With useDBManager, non-department codes go through the get_article_by_barcode
        	// function with their quotes doubled. Department keys always use the nickname query
        	// prepared above.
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
        // A result counts as found only if the query reports OK and the text is not "null".
        if(BaseElvis.isQueryResultOk(qres) && !qres.equalsIgnoreCase("null") ) {
            foundPLUs = BaseElvis.gson.fromJson(qres, Plu[].class);
            if(foundPLUs == null) {
            	Scanner.enable(ws, false);
                ws.errorManager.exec("SAM", "0009", ws.lh.getMsg(50233, 0) + plu_code, ws);
                return -1;
            }
            // Only the first row's department is checked. Without one, the sale is refused unless
            // a default department is configured; in that case the default is used and an alert is
            // logged.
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
        		// With bl_switch2021, an unfound code starting with 21 is retried as 20 and the
        		// other way round, for example 2112345 becomes 2012345; replaceFirst changes only
        		// the leading pair. The retry always uses the barcode nickname and leaves
        		// linkedPLU null.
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
        		
        		// Device type 28 sells an unknown code anyway, as a zero-priced, non-discountable,
        		// reward-free placeholder with notFound = 1 in the default department and VAT.
        		// Setting qres to OK makes the not-found block below skip it.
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
                // Every unfound code is logged and raised as an alert with message 50234 before
                // any dialog is shown.
                BaseElvis.logger.warning("### ITEM_NOT_FOUND <" + plu_code + ">");
                BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 50, ws.lh.getMsg(
					50234, 0), plu_code + "", ws.operator_id, "SAM", ws);
                // E-commerce callers only get -1; the dialogs below are for the till.
                if (isEcommerce == false) {
                	Scanner.enable(ws, false); // disable scanning for dialog
                    // same code not found again: prompt for department or internal code
                    if (ws.lastCode != null && ws.getDeviceType() != 20 &&
                        ws.lastCode.equalsIgnoreCase(plu_code)) {
                        // Scanning the same unknown code twice in a row, on any device except type
                        // 20, asks for a department number or an internal code instead of
                        // repeating the error. If neither prompt is enabled, the ordinary dialog
                        // below is shown.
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
	                	// Device type 20 has two paths. In supervisor mode, the velocity-code
	                	// prompt opens unless the scale is inspecting weights, and then a
	                	// not-found dialog follows. Outside supervisor mode, the first miss shows
	                	// an overlay for five seconds and remembers the code; a second miss of the
	                	// same code logs a warning and calls the supervisor.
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
                                // lastCodeNotFound is cleared after calling the supervisor, so a
                                // third scan of the same code starts the cycle again with the
                                // overlay.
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
    		                // The sleep holds this thread for the whole five seconds the overlay
    		                // stays open; an interrupt just ends the wait early.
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
        // Rows are adjusted in turn, but every path through a non-null row returns, so only the
        // first non-null row is ever sold.
        for(int aa = 0; aa < foundPLUs.length; aa++) {
            if(foundPLUs[aa] != null) {
            	// disable some fields for device type 28
            	if (ws.getDeviceType() == 28) {
            		// Device type 28 clears the scale check, price request, sell-by-quantity,
            		// online and weight flags, so none of the prompts below can open for it.
            		foundPLUs[aa].bl_scanner_scale_chk = false;
            		foundPLUs[aa].pricereq = false;
            		foundPLUs[aa].bl_sell_by_qty = false;
            		foundPLUs[aa].bl_online_item = false;
                    foundPLUs[aa].weightflg = false;
            	}
                // check if a prepaid Conad item is being sold
                boolean isPrepaid = itemBelongsToPrepagateConad(foundPLUs[aa].dept, ws);
                BaseElvis.logger.info("[SellItem] isPrepaid: "+isPrepaid);
                // An item in the prepaid card department without a serial number needs the
                // operator's yes before it can be sold without activation.
                if (isPrepaid && _pluSerialNumber == null) {
                	if (!forceSellPrepaid(ws)) {
                		return -1;
                	}
                }
                //Set PLU Attributes
                BaseElvis.logger.info("[SellItem] Setting PLU Attributes: "+BaseElvis.gson.toJson(_lookupSaleAttrs));
                // The sale attributes are attached before the forced-value checks that follow.
                foundPLUs[aa]._attributes = _lookupSaleAttrs;
                //check Prepagata Conad recharge
                if (_pluSerialNumber != null) {
                	//check Prepagata Conad availability
	               	int rc = performPrepagataConadAvailability(foundPLUs[aa].code, foundPLUs[aa].price, _pluSerialNumber);
	               	// With a serial, activation is requested for this row's code and price. Any
	               	// failure refuses the sale; on success the line is marked as a recharge with
	               	// the serial as its id.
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
                    // A forced price applies only when the code is not one of the price labels,
                    // whose price comes from the barcode. It also makes the item not discountable
                    // and denies rewards.
                    BaseElvis.logger.info("[SellItem] Forcing Price for item "+foundPLUs[aa].code+" to "+foundPLUs[aa].getForcedPrice());
                    foundPLUs[aa].price = foundPLUs[aa].getForcedPrice();
                    foundPLUs[aa].discountable = false;
                    foundPLUs[aa].bl_deny_rewards = true;
                }
                //Forced VAT
                if (foundPLUs[aa].isForcedVatId()) {
                    BaseElvis.logger.info("[SellItem] Forcing VAT ID for item "+foundPLUs[aa].code+" to "+foundPLUs[aa].getForcedVatId());
                    BaseElvis.logger.info("[SellItem] Searching for VAT definition...");
                    // The forced VAT id and the operator's language are substituted into the rate
                    // query. Only a single matching rate is applied; zero or several rows leave
                    // the item's VAT as the database gave it.
                    String _query = VatTaxRates.queryById;
                    _query = _query.replace(":<id>", ""+foundPLUs[aa].getForcedVatId());
                    _query = _query.replace(":<language>", ws.operatorLogIn.theUser.lang);
                    String _result = SendYB.execute(1003, _query, ws, ws.dbManager, SamMain.pgPool);
                    BaseElvis.logger.info("[SellItem] VAT definition result:"+_result);
                    if (BaseElvis.isQueryResultOk(_result)) {
                        VatTaxRates[] _vatRates = (VatTaxRates[])BaseElvis.gson.fromJson(_result, VatTaxRates[].class);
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
                    // A resume price can only lower the price: with price 250 and resume price 199
                    // the item sells at 199, with resume price 300 it stays at 250.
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

                // origprice now records the price after the forced adjustments, as the unit price
                // for the weight and label calculations below.
                foundPLUs[aa].origprice = (foundPLUs[aa].price) + "";
                // A combo flagged on the row or detected from the barcode is handed to
                // sellComboItem, whose result is returned directly.
                if (foundPLUs[aa].bl_combo_item || isComboItem) {
                    return sellComboItem(foundPLUs[aa], ws);
                } else {
                	// getUnitDescrAndDecimals falls back to unit "pz" with 0 decimals when the
                	// unit id is not found.
                	ItemUnitDescrAndDecimals descrAndDec = ws.sellItem.getUnitDescrAndDecimals(foundPLUs[aa].n0_unit_type, foundPLUs[aa].code);
                	foundPLUs[aa].n0_decimals = descrAndDec.n0_decimals_amount;
                	foundPLUs[aa].sz_unit 	   = descrAndDec.sz_unit;
                	foundPLUs[aa].sz_unit_descr = descrAndDec.sz_default_descr;
    				BaseElvis.logger.fine("Unit Type from DB " + foundPLUs[aa].n0_unit_type + " Decimals: " + 
    						foundPLUs[aa].n0_decimals + " sz_unit: " + foundPLUs[aa].sz_unit + " sz_unit_descr: " + 
    						foundPLUs[aa].sz_unit_descr);
    				
                  // A unit with decimals is measured rather than counted, so a quantity above 1 is
                  // refused for it.
                  if(qty > 1 && descrAndDec.n0_decimals_amount != 0) {
                      ws.dialogMsg(ws.lh.getMsg(50363, 0), ws.lh.getMsg(51665, 0), null);
                      return -1;
                  }
                  
                  // Price-label rows keep the qty they came with, because the label covers a
                  // single item.
                  if (!isPriceLabel) foundPLUs[aa].qty = qty;
                  // check if we have valid data from scale
                  if (itemScalePrice != 0) {
                    // A scale price replaces the database price. If the scale also gave a weight,
                    // the unit is forced to kilograms unless it is already unit type 2 or 3.
                    foundPLUs[aa].price = itemScalePrice;
                    if (itemScaleWeight != 0 && foundPLUs[aa].n0_unit_type != 3 &&
                    	foundPLUs[aa].n0_unit_type != 2) {
                        SamMain.logger.warning("Forcing unit type to kilograms");
                        foundPLUs[aa].n0_unit_type = 3;
						foundPLUs[aa].sz_unit = "kg";
                    }
                       if (isDept && isSacchettone )
                        {
                          
                           // For a sacchettone department sale, the per-kilo price is derived from
                           // the label: price 450 for 300 grams gives round(450 / 300 * 1000) =
                           // 1500. With no weight, the price itself is used.
                           float priceFromScale = itemScalePrice;
                           float weightFromScale = itemScaleWeight;
                           float kiloPrice = 0f;
                           
                           if ( weightFromScale != 0.00f)
                           {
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
                    // With no scale weight on a weighed unit, the weight is derived from the
                    // price. origprice is used as the unit price, or the scale price when
                    // origprice is 0.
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
                        // Otherwise the scale weight becomes the line weight as given, including 0
                        // for counted units.
                        foundPLUs[aa].weight = itemScaleWeight;
                    }
                    SamMain.logger.info ( "foundPLUs[aa].weight: " +foundPLUs[aa].weight );
                    
                  } else if((!isDept && !foundPLUs[aa].pricereq &&
                            (foundPLUs[aa].price != 0 || !ws.deviceOptions.bl_prompt_for_price) || priceLabelAmount != 0) &&
                            !ws.T_Manager.isOfflineRefundXct() ||
                            resumeInProgress) {
                    // This branch is taken when ((not a department key, no price request, and
                    // either a non-zero price or price prompting off) or a label amount is
                    // present) and the transaction is not an offline refund; a resume always takes
                    // it. Here only sell-by-quantity, non-weighed items outside a resume may set
                    // or ask for a quantity.
                    if (foundPLUs[aa].bl_sell_by_qty && !foundPLUs[aa].weightflg && !resumeInProgress) {
                        // set / ask for qty
                    	if (qty > 1) {
                            foundPLUs[aa].qty = qty;
                    	} else {
                            // The quantity text is parsed as an int, and -1 from the prompt ends
                            // the sale.
                            foundPLUs[aa].qty = Integer.parseInt(inputWithDecimalQty(foundPLUs[aa].n0_unit_type));
                            // -1 invalid input
                            if(foundPLUs[aa].qty == -1)
                                return -1;
                    	}
                    }
                  } else {
                      // The price is prompted when the PLU price may not be used on a free refund.
                      // Otherwise it is prompted only when the item needs a price (department key,
                      // price request, or zero price with prompting on) and there is no label
                      // amount. A positive forced price replaces the prompt.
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
                              // origprice keeps the unit price before price is replaced by the
                              // entered amount.
                              foundPLUs[aa].origprice = foundPLUs[aa].price + "";
                          }
                          foundPLUs[aa].price = inputPrice;
                      }
                      // The input dialog is closed even when no prompt was shown.
                      ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

                      if(foundPLUs[aa].price == -1)
                          return -1;
                      // In an offline refund the entered amount becomes a negative,
                      // non-discountable refund line: 350 entered gives price -350 and origprice
                      // "350".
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
                      // An unparsable date counts as now, which is not before today, so the item
                      // loses its discountability.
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
                  // The scale check below shows this price. It is the price before the label
                  // block, except that zero-priced labels replace it with the label amount.
                  int finalPriceForWeightCheck = foundPLUs[aa].price;
                  final String finalBarcodeForWeightCheck = (originalBarcode != null) ? originalBarcode : plu_code;

                  if(ws.eanManager.isPriceLabel(finalBarcodeForWeightCheck, ws) ||
                		  ws.eanManager.isLabelOfType(finalBarcodeForWeightCheck, "V1_PRICE_LABEL", ws) || 
                		  ws.eanManager.isLabelOfType(finalBarcodeForWeightCheck, "V1_PRICE_LABEL_DIV_10",ws)) {
                      // With a non-zero unit price, the weight is derived from the unit price and
                      // the label amount, origprice keeps the unit price, and the label amount
                      // becomes the line price. Unit type 7 then turns the line into itemType 15.
                      if(foundPLUs[aa].price != 0) {
                        foundPLUs[aa].weight = ws.eanManager.getItemWeightFromLabelPrice(foundPLUs[aa].price, priceLabelAmount);
                        foundPLUs[aa].origprice = foundPLUs[aa].price + "";
                        foundPLUs[aa].price = priceLabelAmount;

                        if(foundPLUs[aa].n0_unit_type == 7) {
                            foundPLUs[aa].itemType = 15;
                        }
                      } else {
                          // A zero unit price gives nothing to derive a weight from: weighed units
                          // get a fixed 1000 and others 0, and the label amount becomes the price.
                          if (foundPLUs[aa].price == 0 && 
                        		  (foundPLUs[aa].n0_unit_type == 3 ||
                        				  foundPLUs[aa].n0_unit_type == 2) ) { //fix for zero price item weighed at scale
                                  foundPLUs[aa].weight = 1000;
                          } else
                          foundPLUs[aa].weight = 0;

                          finalPriceForWeightCheck = priceLabelAmount;
                          foundPLUs[aa].price = priceLabelAmount;
                      }
                  }
                  // Forced weight
                  if (foundPLUs[aa].hasAttribute(PluSaleAttribute.forcedWeight)) {
                      // Forced weight, forced unit price and forced weighed price from the sale
                      // attributes override the values computed above. Each one also makes the
                      // item not discountable and denies rewards.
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
                      // During a resume the stored weight replaces any weight computed above.
                      BaseElvis.logger.fine("Set weight " + resumedWeight + " for resumed PLU Code " + foundPLUs[aa].code);               
                      foundPLUs[aa].weight = resumedWeight;
                  }
                  
                  if (foundPLUs[aa].weightflg && foundPLUs[aa].bl_scanner_scale_chk)    {
                      // A PLU that both checks its weight on the scanner scale and sells by weight
                      // is refused, with an alert and a dialog naming the code.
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
                      // Weighed items must have unit type 2, 3, 30, 32 or 59; any other unit stops
                      // the sale.
                      int rc = checkUnitOfMeasureForWeightItems(foundPLUs[aa].n0_unit_type,
                                                                foundPLUs[aa].code,
                                                                descrAndDec);
                      if (rc == -1) return rc;
                      
                      // price label: calculate weight
                      if (ws.eanManager.isWeightLabel((originalBarcode != null) ? originalBarcode : plu_code, ws) ||
                    		  ws.eanManager.isLabelOfType((originalBarcode != null) ? originalBarcode : plu_code, "WEIGHT_LABEL", ws)) {
                          // For a weight label, the barcode amount is the weight and price is per
                          // unit: price 1200, weight 350 and 3 decimals give round(1200 * 350 /
                          // 1000) = 420.
                          BaseElvis.logger.fine("Weight Label! Price x kilos is " + foundPLUs[aa].price);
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
                    	  // rc starts at -1, so the manual prompt runs when the scale path is
                    	  // disabled, when the unit is not 2 or 3, or when the scale returns -1.
                    	  if (Parms.calcPriceFromScaleWeight && SAMRuntimeParms.enableScale ) {
                    		  if ( foundPLUs[aa].n0_unit_type == 2 || foundPLUs[aa].n0_unit_type == 3)
                    			  rc = sellByWeightFromScale(foundPLUs[aa]);
                    	  }
                    	  if (rc == -1)
                    		  rc = Integer.parseInt(inputWithDecimalQty(foundPLUs[aa].n0_unit_type));
                          // A 0 weight from the scale or the prompt is refused as -1, and a
                          // negative value is returned as it is.
                          if (rc <= 0) {
                        	  if (rc == 0) {
                        		  rc = -1;
                        		  BaseElvis.logger.warning("No weight received from scale. DO NOT allow selling of this item!");
                        	  }
                        	  return rc;
                          }
                          foundPLUs[aa].weight = rc;
                          
                          // When the price is 0, the unit price is read back from origprice, which
                          // must then be numeric. The line price is the unit price times the
                          // weight over 10^decimals: 890 with 1250 and 3 decimals gives
                          // round(1112.5) = 1113.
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
                  
                  // The scale check runs outside device type 28, when both parameters enable it,
                  // for non-weighed items outside a resume that either require the scanner-scale
                  // check or carry a check-price label. GetLock must also return 1; otherwise the
                  // item is sold without the check.
                  if (shouldCheckPriceLabel && Lock.GetLock(ws) == 1) {
                        
    	   			  Scale.setMute(false);
    	   			  
    	   			  // The scale gets the price zero-padded to six digits, so 420 becomes
    	   			  // "000420", and the description right-padded with spaces to at least 13
    	   			  // characters.
    	   			  String finalPrice = StringUtils.leftPad(finalPriceForWeightCheck + "", 6, "0");
    	   			  String description = StringUtils.rightPad(foundPLUs[aa].descr, 13, " ");
    	   			  
    	   			  HashMap<String, String> parms = new HashMap<String, String>();
    	   			  parms.put("price", finalPrice);
    	   			  parms.put("description", description);
    	   			  parms.put("mode", "CheckLabelPrice");
    	   			  Plu soldPLU;
    	   			  
				  	  // Scanning stays off until one of the two paths below turns it back on.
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
        	   			
        	   			// An undo from the dialog clears the scale state and flags, closes the
        	   			// dialog and refuses the sale with -1.
        	   			if(soldPLU != null && Scale.checkWeightLabelUndo) {
        	   			    BaseElvis.logger.info("checkWeightLabelOnScale UNDO");
        	   			    
        	   			    Scale.setCurrentPLU(null);
        	   			    Scale.checkWeightLabelOverride = false;
        	   			    Scale.checkWeightLabelUndo = false;

                          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

    					  Scanner.enable(ws, true);
    					  
        	   			    return -1;
        	   			}
        	   			
        	   			if(Scale.checkWeightLabelOverride && soldPLU != null) {
            	   			    BaseElvis.logger.info("FOUNDPLU PRICE: " + foundPLUs[aa].origprice + " SOLDPLU WEIGHT: " +
            	   			                        soldPLU.weight + " DECIMALS: "+ descrAndDec.n0_decimals_amount);
            	   			    // An override recomputes the price from the unit price in
            	   			    // origprice and the weight the scale returned, scaled by the
            	   			    // unit's decimals.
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
                    // The weight is always recomputed from origprice and the final price, so
                    // origprice must hold a number at this point.
                    BaseElvis.logger.info ("accepted weight calculated from price label: " + foundPLUs[aa].weight);
                    
                    
        	   			// The override and undo flags are reset here so the next check starts
        	   			// clean.
        	   			Scale.checkWeightLabelOverride = false;
        	   			Scale.checkWeightLabelUndo = false;

    					Scanner.enable(ws, true);
    					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
    	   			
    	   			BaseElvis.logger.info("checkWeightLabelOnScale COMPLETE");
    	   		
    	   			Scale.setMute(true);
    	   			
                  }

                  // put original barcode in the object
                  if(originalBarcode != null) {
                    // The line shows the scanned label code, while codeToLog keeps the item code
                    // that was actually queried.
                    foundPLUs[aa].code = new String(originalBarcode);
                    foundPLUs[aa].codeToLog = plu_code;
                  }
                  
                  // A surrogate flag wins over a department key. Every other row becomes itemType
                  // 0 unless the label block already set 15.
                  if (surrogateItem) {
                    foundPLUs[aa].itemType = 5; // surrogate
                  } else if (isDept) {
                    foundPLUs[aa].itemType = 7; // dept item
                  } else if (foundPLUs[aa].itemType != 15)
                    foundPLUs[aa].itemType = 0;
                  
                  // Kitchen 100 can be sold only once per transaction, when no course separator
                  // index is recorded yet.
                  if (n0Kitchen == 100 && ws.T_Manager.getCourseSeparatorIndex() != -1) {
                      BaseElvis.logger.warning("Separator Item already sold. SKIPPED!!!");
                      return -1;
                  }

                    // Give the control to the supervisor before calling sendItemToGUI, for any reason
                    if (ws.supervisor.waitingForSupervisor)
                        return -1;

                    BaseElvis.logger.finest("Item Type is " +  foundPLUs[aa].itemType);
                    BaseElvis.logger.info ( "Device Type " + ws.getDeviceType() + " SCO With SCALE " + Parms.bSCOWithScale );

                    // Device type 20 with bSCOWithScale hands the row to the scale. performSCOSale
                    // may ask for a quantity and sets the plu:get:weight state, and the sale goes
                    // on only if waitForWeightAlignment returns a PLU.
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
                    
                    // Items that only a supervisor may sell stop here unless the operator's group
                    // passes the authorisation check.
                    if (!checkManagerSale(foundPLUs[aa], ws)) {
                        return -1;
                    }

                    if (ws.getDeviceType() == 17 || ws.getDeviceType() == 24) {
                    	// Device types 17 and 24 count the seat, convention, employee-discount and
                    	// voucher-discount lines already sold, plus this one. If any of the last
                    	// three exceeds the seat count the sale is refused, so with 2 seats a
                    	// third convention line is refused.
                    	int howManyConvenzione = ws.T_Manager.getHowManyConvenzione();
                    	int howManyCoperto	= ws.T_Manager.getHowManyCoperto();
                    	int howManyEmplDisc	= ws.T_Manager.getHowManyEmplDisc();
                    	int howManyVoucherDisc = ws.T_Manager.getHowManyVoucherDisc();
                    	BaseElvis.logger.info("Before: Coperti "+howManyCoperto+" Convenzioni "+howManyConvenzione+" Sconto Dip. "+howManyEmplDisc+" Vouchers "+howManyVoucherDisc);
                    	if (ws.rgh.getSzSeatItemCode().equals(foundPLUs[aa].code)) 
                    		howManyCoperto++;
                    	if (ws.rgh.getSzConventionCode().equals(foundPLUs[aa].code)) {
                    		howManyConvenzione++;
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
                    		// isSideDish asks the operator, so the price drops to 0 only after a
                    		// yes, and only for an item not sold as part of a menu.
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
                      // notDiscountable comes from the forcing overload of execute and overrides
                      // whatever the row and attributes decided.
                      BaseElvis.logger.info("[SellItem] notDiscountable is TRUE! Forcing Not Discountable for Item: " + foundPLUs[aa].code);
                      foundPLUs[aa].discountable = false;
                      foundPLUs[aa].bl_deny_rewards = true;
                  }

                  // The found item is always sent to the PIM. sendItemToPim, cleared for
                  // convention and employee-discount codes, only governs the linked item that
                  // follows, whose index replaces this one.
                  itemIndex = sendItemToGui(foundPLUs[aa], qty, isEcommerce, true, false, ws);
                  if (linkedPLU != null) {
                      itemIndex = sendItemToGui(linkedPLU, qty, isEcommerce, sendItemToPim, false, ws);
                  }
                  BaseElvis.logger.info("Item Index: "+itemIndex);
                  // Item discounted
                  if (foundPLUs[aa].hasAttribute(PluSaleAttribute.manualDiscAmt)) {
                      // Manual discount attributes are applied through gws's transaction manager
                      // to the line at itemIndex after it has been added.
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
        // Reached only when every row of the result is null.
        return -1;
	}

   /**
    * Returns 0 for unit types 2, 3, 30, 32 and 59, and -1 after an error dialog for any other;
    * unit type 0 gets its own message for a missing unit.
    */
   private int checkUnitOfMeasureForWeightItems(int unit_type, String code, ItemUnitDescrAndDecimals uom ) {
	   if (unit_type == 0) { // Unit of measure not found!
		   gws.dialogMsg(gws.lh.getMsg(50363,0),gws.lh.getMsg(51580,0) + " " + code + gws.lh.getMsg(51667,0),null);
		   return -1;
	   }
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
   
   /**
    * Returns true only when the item's restaurant category equals the combined-sell category and
    * the operator confirms. A failed query gives false, and a non-numeric result would make
    * parseInt throw.
    */
   private boolean isSideDish(String code, Sam_2 ws) {
		String categoryQuery = "select n0_category from restaurant.items_new where sz_item_code = ':<code>' ";
		// quotes are doubled so the code stays inside the SQL literal
		categoryQuery = categoryQuery.replaceFirst(":<code>",Matcher.quoteReplacement((code+"").replace("'", "''")));
		String categoryNumber = SendYB.execute(1002, categoryQuery,ws);
		if (!BaseElvis.isQueryResultOk(categoryNumber))
			return false;
		if (Integer.parseInt(categoryNumber) == ws.rgh.getCombinedSellCategory()) {
			boolean dialogResponse = ws.AreYouSure(ws.lh.getMsg(51683,0), ws.lh.getMsg(51684,0), "question.png",null);
			if (dialogResponse)
				return true;
		} 
		return false;
		
   }
   
   /**
    * Asks the scale to weigh the item and returns Scale.currentWeight. After an undo that value is
    * -1 when weight confirmation is off and 0 when it is on; execute treats -1 as "prompt by hand"
    * and 0 as a refusal.
    */
   private int sellByWeightFromScale(Plu p)
  {
	  HashMap<String, String> askWeightParms = new HashMap<>();
	  // The scale gets the price zero-padded to six digits and the description right-padded to at
	  // least 13 characters, the same layout as the label check in execute.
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
	  // A tare is passed only when the item defines a non-zero one.
	  if (p.n0_tare != 0)
		askWeightParms.put("tare", p.n0_tare+"");
	  
	  Plu soldPLU = Scale.waitForWeightAlignment("plu:get:weight",gws,0,0,askWeightParms);
	  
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
	  // Whatever the outcome, the flags are reset, scanning is turned back on and the dialog is
	  // closed before returning.
	  Scale.checkWeightLabelOverride = false;
	  Scale.checkWeightLabelUndo = false;
	  Scanner.enable(gws, true);
	  gws.jsonFactory.sendJson("GUI","INFO_DIALOG_CLOSE", null,null,null,0,gws);
	  BaseElvis.logger.info("sellByWeightFromScale COMPLETE");
	  Scale.setMute(true);
	  return Scale.currentWeight;
  }

   /**
    * Prepares a device type 20 scale sale. It returns false when quantity entry is not allowed for
    * the item or when the scale is inspecting reference weights. Otherwise it ends supervisor mode
    * for price-required items, schedules help outside supervisor mode, sets the plu:get:weight
    * state and returns true.
    */
   private Boolean performSCOSale(Plu p, Sam_2 ws) {
	   int labelPrice = 0;
	   
	   // The label price is read from the line code, which execute has already set back to the
	   // scanned label when there was one.
	   if (ws.eanManager.isPriceLabel(p.code,ws) ||
				(ws.eanManager.isLabelOfType(p.code, "V1_PRICE_LABEL", ws) || 
						ws.eanManager.isLabelOfType(p.code, "V1_PRICE_LABEL_DIV_10", ws) )
			) {
			labelPrice = ws.eanManager.getItemPrice(p.code,ws);
		}
	   ws.trainer.closeTutorial(false);
	   // In ASK mode, a code that starts with 2 and is longer than 7 characters, or any code with
	   // a label price, cannot be sold by quantity; && binds before ||. Either branch sets the
	   // mode back to DEFAULT.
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
			try {
			   response = Integer.parseInt(szInput);
			} catch (NumberFormatException e1) {
				response = -1;
			}
			ws.guiHandler.setQtyMode("DEFAULT");
			// Unparsable, zero or negative input falls back to qty 1, so "ab" or "0" sells a
			// single item.
			if (response <= 0) {
				p.qty = 1;
				
			}
			else
				p.qty = response;
		}
		
		Scale.setCurrentPLU(p);
		// In the plu:weight:inspect state, the item's reference weights are listed and false is
		// returned, leaving the scale state unchanged.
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
		// A price-required item switches supervisor mode off both locally and on the GUI before
		// weighing.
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
		// Items without bl_supervisor_sale_only always pass. Flagged items pass only if the
		// operator's group is authorised for $SALE_MANAGER$.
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
    * Tries yyyy-MM-dd HH:mm:ss first and then the same form with a T. Only the second format's
    * ParseException reaches the caller, which treats it as "today" in both execute and
    * checkVoucher.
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
   /**
    * Same lookup, with error messages shown.
    */
   public Plu lookup(String plu_code, boolean isEcommerce, Sam_2 ws) throws RemoteException {
	   return lookup(plu_code, isEcommerce, true, ws);
   }
   
   /**
    * Finds a PLU without adding it to the transaction. It returns the Plu, or null on cancel, not
    * found or error, and e-commerce callers get a placeholder for unknown codes instead. Price
    * labels are handled as in execute, with the line also marked weightflg. Device type 20 with a
    * scale returns the PLU that the weighing step hands back.
    */
   public Plu lookup(String plu_code, boolean isEcommerce, boolean showError, Sam_2 ws) throws RemoteException {
		String q_result;
		DbAccessByNick dbn = new DbAccessByNick();
		Plu[] pluArray = null;
		String txtToSpeech = null;
		String originalEan = null;
		int labelPrice = 0;
		JsonObjectNodeBuilder parm ;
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
		
		plu_code = plu_code.trim();
		if (ws.deviceOptions.bl_cut_leading_zeroes)
			plu_code = ws.eanManager.cutLeadingZeroes(plu_code);
		
		labelPrice = 0;
		originalEan = null;
		
		// The label price is taken before the code is replaced by its zero-filled or fixed part,
		// and originalEan keeps the scanned form for the returned code.
		if (ws.eanManager.isPriceLabel(plu_code,ws) ||
				(ws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL", ws) || 
						ws.eanManager.isLabelOfType(plu_code, "V1_PRICE_LABEL_DIV_10", ws) )
			) {
			labelPrice = ws.eanManager.getItemPrice(plu_code,ws);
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
	
		if (sell_date == null) {
			sell_date = getSellDate();
		}
		dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
		// For one configured retail name the same code is also bound to a second item-ref
		// parameter of the query.
		if ("SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName())) {
			dbn.paramValuesMap.put("sz_item_ref_no2", plu_code);
		}
		dbn.paramValuesMap.put("n0_logo_id", ws.Logo_id);
		dbn.paramValuesMap.put("n0_store_number", Integer.parseInt(ws.store.n0lkstorenumber));
		dbn.paramValuesMap.put("dt_date_from", sell_date);
		dbn.paramValuesMap.put("dt_date_to", sell_date);
		
		
		q_result = SendYB.execute(10001, dbn, ws);
		BaseElvis.logger.info("QUERY RESULT: " + q_result );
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

			// Only the 21-to-20 direction is retried here, and only once.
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
			if (!BaseElvis.isQueryResultOk(q_result) || q_result.equalsIgnoreCase("null")) {
				BaseElvis.logger.info("###ITEM_NOT_FOUND<" + plu_code + ">");
				BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 50, "ITEM NOT FOUND", plu_code+"", ws.operator_id, "SAM", ws);
				// Outside e-commerce an unfound code disables scanning, shows a dialog plus speech
				// and returns null.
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
					// The placeholder takes the default description, department and VAT, has price
					// 0 and qty 1, and is not discountable.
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

		// The loop stops at the first non-null row and returns pluArray[0].
		for (int aa=0; ((pluArray != null) && (aa<pluArray.length)); aa++) {
			
			if (pluArray[aa] != null) {
				// Price prompting runs for price-required items without a label price, or for zero
				// prices when prompting is on, never during a resume; -1 means the operator
				// cancelled.
				if (( (pluArray[aa].pricereq && labelPrice == 0) || (pluArray[aa].price == 0 && ws.deviceOptions.bl_prompt_for_price)) && !resumeInProgress){
					pluArray[aa].price = Integer.parseInt(promptForPrice(null,null, ws));
					ws.jsonFactory.sendJson("GUI","GET_INPUT_CLOSE", null,null,null,0,ws);
					if (pluArray[aa].price == -1)
						return null;
					}
				
				// A label price sets the derived weight, keeps the unit price in origprice, uses
				// the label amount as price and marks the line weightflg; without a label the
				// weight is 0.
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
				
				// 0x14 is device type 20, the same type checked in execute. With the scale option,
				// the result is the PLU the scale returns after weighing, or null.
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
   

	/**
	 * Opens a list dialog with the items, passed as both Tenders and Items, and waits for
	 * ID_SELECTED. It returns that number parsed as an int, which throws if the answer is not
	 * numeric.
	 */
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

		int id = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED",
				true));

		ws.jsonFactory
				.sendJson("GUI",
						"FUNCTION_DIALOG_CLOSE", null,
						null, null, 0, ws);
		return id;

	}
		
		/**
		 * Sells a fixed menu. It reads the menu's active items for this device, grouped and
		 * ordered by category, and shows one list per category so the operator can pick one item
		 * from each. It then sells the menu line itself, priced 0 when its code starts with M.
		 * Each picked item follows at its category price, not discountable, with a kitchen derived
		 * from its category. It returns the last line index, or -1 on any failed query or cancel,
		 * and before the menu line is added nothing is sold.
		 */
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
			// replaceAll treats dollar signs and backslashes in the replacement specially, which
			// is why safeCode went through quoteReplacement.
			queryDescr = queryDescr.replaceAll(":<code>", safeCode);

			queryDescr = queryDescr.replaceAll(":<device>",""+ws.operatorLogIn.initDeviceList.getDeviceId());
			queryDescr = queryDescr.replaceAll(":<code>",""+safeCode);

			String descr_result = SendYB.execute(1003, queryDescr, ws);
			


			BaseElvis.logger.info("EXECUTING: " + queryDescr);
			BaseElvis.logger.info("QUERY RESULT : " + descr_result);
			
			if (!BaseElvis.isQueryResultOk(descr_result)) {
				return -1;
			}
			ItemList itemList[] = BaseElvis.gson.fromJson(descr_result,
					ItemList[].class);

			// An empty result ends the menu before any list is shown.
			if (itemList == null || itemList.length == 0) {
				return -1;
			}
			// Rows arrive ordered by category, so a change of n0_category closes the previous
			// group. The chosen list position maps back to row i - yind + index: with rows 0 to 2
			// in one category and a change at i = 3, yind is 3, and picking position 1 selects row
			// 3 - 3 + 1 = 1.
			int category = itemList[0].n0_category; // ITEM CATEGORY
			int index = 0;
			int yind = 0; // position inside the current category list
			int i = 0; // TO COUNT LIST

			for (i = 0; i < itemList.length; i++) {
				
				if (category != itemList[i].n0_category) {					// CATEGORY CHANGED
					category = itemList[i].n0_category;
					
					
					
					index = sendListToGUI(items.toArray(),
							itemList[i - 1].sz_category_descr, ws);
					// -1 from the dialog abandons the whole menu before anything is sold.
					if (index == -1) {
						return -1;
					}
					
					String item_code = itemList[i - yind + index].sz_item_code; //ITEM CODE SELECTED
					int price = itemList[i - yind + index].n0_price; // ITEM PRICE
					int n0Category = itemList[i - yind + index].n0_category;
					
					BaseElvis.logger.info("---> Item selected: " + item_code);

					orderInput.add(item_code);
					
					menuItems.put(item_code, price);			// store item's price
					itemsCategory.put(item_code, n0Category);
					
					// The list is cleared and replaced, and yind restarts at 0, so the next
					// group's positions count from zero.
					items.removeAll(items); 
					items = new ArrayList<Object>();
					yind = 0;
				}

				BaseElvis.logger.info("ADDING TO LIST: " + itemList[i].sz_short_descr
						+ " I = " + i + " YIND = " + yind);

				// Each entry's id is its position in the current group, which is the value
				// sendListToGUI returns.
				items.add(new TenderData(yind, itemList[i].sz_short_descr,
						itemList[i].n0_price, "print-icon.png",
						false));

				yind++;

			}
			
			// After the loop i equals the row count, so the last group is shown and resolved the
			// same way.
			index = sendListToGUI(items.toArray(),
					itemList[i - 1].sz_category_descr, ws);
			if (index == -1) {
				return -1;
			}
			
			String item_code = itemList[i - yind + index].sz_item_code; //ITEM CODE SELECTED
			int price = itemList[i - yind + index].n0_price; // ITEM PRICE
			int n0Category = itemList[i - yind + index].n0_category;
			
			
			
			BaseElvis.logger.info("SELEZIONATO ART : " + item_code);

			orderInput.add(item_code);
			
			menuItems.put(item_code, price);			// store item's price
			itemsCategory.put(item_code, n0Category); // store item's category
			
			BaseElvis.logger.info("MENU ITEMS HASH MAP " + menuItems);
			
			dbn.szNickName = pluStmtNick;

			if (sell_date == null) {
				sell_date = getSellDate();
			}

			dbn.paramValuesMap.put("sz_item_ref_no", plu_code);
			try {
				// A missing or non-numeric lookup store number falls back to store 0 with a
				// warning.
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

				// A menu code starting with M is sold at price 0 and qty 1, not discountable; the
				// picked items carry the money.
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
									
			// The menu line and every picked item are added without sending them to the PIM.
			itemInd=sendItemToGui(p[0],1,false,false,false,ws);
			
			BaseElvis.logger.info("ORDERINPUT!!!!! : " + orderInput);
			
			
			// FOR EACH SELECTED ITEM
			for (int indexList = 0; indexList < orderInput.size(); indexList++) {

				// The same parameter map is reused, so each put overwrites the previous item's
				// values.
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

				// Any picked item that cannot be found stops the loop with -1, leaving the lines
				// already added in place.
				if (BaseElvis.isQueryResultOk(q_result)
						&& !q_result.equalsIgnoreCase("null")) {

					p = BaseElvis.gson.fromJson(q_result, Plu[].class);

					if (p == null) {
						return -1;
					}

				} else {
					BaseElvis.logger.info("RESULT:<" + q_result + "<end>");
					return -1;
				}
			
				// The price comes from menuItems, the category price for this menu. The line also
				// records the menu code in sz_menu_code, which is what execute's side-dish rule
				// checks.
				p[0].price = menuItems.get(orderInput.get(indexList)); // item price
				p[0].sz_menu_code = plu_code;
				p[0].qty = 1;
				p[0].discountable = false;
				p[0].n0_category_id =  itemsCategory.get(orderInput.get(indexList));
				
				if (p[0] == null) {
					return -1;
				}

				//SET KITCHEN
				if ((p[0].n0_category_id == 1) || (p[0].n0_category_id == 2) || (p[0].n0_category_id == 3) || (p[0].n0_category_id == 4)) {
					// Categories 1 to 4 set kitchen 1, 5 to 7 set kitchen 2, and any other
					// category sets 0.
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

			return itemInd;
		}
		
		
		/**
		 * Shows a currency input of up to 7 characters and returns the entered text. It returns
		 * "-1" instead when the text is longer than 6 characters or above the device's maximum
		 * item price; a maximum of 0 means no limit. Callers parse the text as an int.
		 */
		public String promptForPrice(String title, String msg, Sam_2 ws) {

			// Scanning is off only while the dialog waits and is turned back on before the checks.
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
				// The dialog allows 7 characters, so a 7-character entry such as 1234567 still
				// arrives here and is refused.
				ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh
						.getMsg(51375, 0),
						"notfound.png");

				return "-1";
			}

			// CHECK IF GREATER THAN MAX PRICE

			if (ws.deviceOptions.n0_max_item_price > 0) {

				// The maximum applies only when it is positive, for example 5000 refuses 5001 and
				// accepts 5000.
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

		/**
		 * Reads the description, unit and decimal count for a unit id. A failed query logs an
		 * alert with the item code and returns "pz" with 0 decimals, so a missing unit is treated
		 * as a counted piece.
		 */
		public ItemUnitDescrAndDecimals getUnitDescrAndDecimals(int itemUnit,
				String sz_code) {
			String szQuery = "SELECT sz_default_descr, sz_unit, n0_decimals_amount FROM elvispos.barcode_price_unit WHERE n0_id = "
					+ itemUnit;

			String q_result = SendYB.execute(1003, szQuery, gws,
					gws.dbManager, SamMain.pgPool);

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

				BaseElvis.logAlert.exec(gws.T_Manager.getTransactionNumber(),
						1, sz_code,
						"Item missing unit type", gws.operator_id,
						"SAM", gws);

				return new ItemUnitDescrAndDecimals("pz", 0, "pz");

			}

		}

		/**
		 * Asks for a quantity in the item's unit, with a FLOAT input when the unit has decimals
		 * and NUMERIC otherwise, and returns the raw text. execute parses it as an int and divides
		 * by 10^decimals when computing prices, so it handles the value as an integer scaled by
		 * the unit's decimals.
		 */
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
			// Same kind of input with a fixed 2 decimals and no unit lookup; the raw text is
			// returned.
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

	/**
	 * Stores on the line at index the tender id and action of the first constraint found for its
	 * item code. Failing that, it uses the first constraint for its department, and if there is
	 * none it sets 0 and an empty action. The item check always runs first, so an item rule
	 * overrides a department rule.
	 */
	public void getTenderExclusions(int index) {
		String szQuery = TenderConstraintsData.queryGetConstraint;
		szQuery = szQuery.replaceFirst(":<itemType>", "ITEM");
		szQuery = szQuery.replaceFirst(":<itemCode>", gws.T_Manager.pluArray[index].code);
		szQuery = szQuery.replaceFirst(":<company>", gws.operatorLogIn.getCompany()+"");
		szQuery = szQuery.replaceFirst(":<logo>", gws.operatorLogIn.getLogo()+"");
		szQuery = szQuery.replaceFirst(":<store>", gws.operatorLogIn.getStore()+"");
		MainElvis.logger.finest("QUERY 1: " + szQuery);
		String q_result = SendYB.execute(1003, szQuery, gws, gws.dbManager, SamMain.pgPool);
		MainElvis.logger.finest("RESULT FOR ITEM: <" + q_result + ">");
		if (BaseElvis.isQueryResultOk(q_result)){
			TenderConstraintsData[] tndC = BaseElvis.gson.fromJson(q_result, TenderConstraintsData[].class);
			MainElvis.logger.info("Add Tender esclusion @1 for "+tndC[0].n0_tender_no+" action"+tndC[0].sz_action+" for id "+index);
			gws.T_Manager.pluArray[index].n0TenderId = tndC[0].n0_tender_no;
			gws.T_Manager.pluArray[index].szTenderAction = tndC[0].sz_action;
		} else {
			// cerco se c'è la restrizione per il reparto
			szQuery = TenderConstraintsData.queryGetConstraint;
			szQuery = szQuery.replaceFirst(":<itemType>", "DEPT");
			szQuery = szQuery.replaceFirst(":<itemCode>", gws.T_Manager.pluArray[index].dept);
			szQuery = szQuery.replaceFirst(":<company>", gws.operatorLogIn.getCompany()+"");
			szQuery = szQuery.replaceFirst(":<logo>", gws.operatorLogIn.getLogo()+"");
			szQuery = szQuery.replaceFirst(":<store>", gws.operatorLogIn.getStore()+"");
			MainElvis.logger.finest("QUERY 1 ON DEPT: " + szQuery);
			q_result = SendYB.execute(1003, szQuery, gws, gws.dbManager, SamMain.pgPool);
			MainElvis.logger.finest("RESULT FOR DEPT: <" + q_result + ">");
			if (BaseElvis.isQueryResultOk(q_result)){
				TenderConstraintsData[] tndC = BaseElvis.gson.fromJson(q_result, TenderConstraintsData[].class);
				MainElvis.logger.info("Add Tender esclusion @2 for "+tndC[0].n0_tender_no+" action"+tndC[0].sz_action+" for id "+index);
				gws.T_Manager.pluArray[index].n0TenderId = tndC[0].n0_tender_no;
				gws.T_Manager.pluArray[index].szTenderAction = tndC[0].sz_action;
			} else {
				MainElvis.logger.finest("No Tender esclusion @3 for id "+index);
				gws.T_Manager.pluArray[index].n0TenderId = 0;
				gws.T_Manager.pluArray[index].szTenderAction = "";
			}
		}
	}
	
	/**
	 * Returns the value a voucher can still spend, or a negative code on refusal. Codes starting
	 * with 98 go to checkDigitalCoupon, and that result is also sent to the PIM as a coupon
	 * discount. Other codes are read for update. A read error, a validity window that excludes
	 * now, or missing values refuse the voucher, and a date refusal releases it again. The value
	 * is loaded minus spent: 2000 loaded and 1500 spent gives 500.
	 */
	public int checkVoucher(String szVoucher, Sam_2 ws) {
		
		Voucher v = new Voucher();
		int voucherValue = 0;
		
		// VOUCHER DITECH: il voucher inizia per 98
		if (szVoucher.startsWith("98")){
			voucherValue = checkDigitalCoupon(szVoucher, ws);
			
			// devo ora mandare il coupon a PIM come operazione di sconto
			ws.pim.hp.updateCouponAsDiscXactInfo(szVoucher, voucherValue);
			
			return voucherValue;
		}

		VoucherData vda = null;
		VoucherJvalues values = null;
		try {
			// A read failure or unparsable jvalues refuses the voucher with error 0030 and an
			// alert carrying the exception message.
			vda = v.readForUpdate(szVoucher);
			values = BaseElvis.gson.fromJson(vda.jvalues, VoucherJvalues.class);
		} catch (Exception e) {
			// Signal an error and return
			MainElvis.logger.warning("INVALID VOUCHER CODE PASSED [" + szVoucher + "]");
			MainElvis.logger.severe("Exception is: " + e.getMessage());
			gws.errorManager.exec("SAM", "0030", gws);
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "Voucher error is: " + e.getMessage(), szVoucher, ws.operator_id, "VOUCHER", ws);
			return -1;
		}
		if (values != null){
			Date today = new Date();
			Date redeemdate = null;
			Date redeemdateto = null;
			date = new Date();
			
			// The window is checked only when both dates are present; an unparsable bound is taken
			// as now.
			if (vda.dt_valid_from != null && vda.dt_valid_to != null){
				try {
					redeemdate = parseDate(vda.dt_valid_from);
				} catch (ParseException e) {
					SamMain.logger.warning("Invalid Voucher redeem Date from ["+ vda.dt_valid_from +"] assume today");
					redeemdate = today;
				}
				try {
					redeemdateto = parseDate(vda.dt_valid_to);
				} catch (ParseException e) {
					SamMain.logger.warning("Invalid Voucher redeem Date to ["+ vda.dt_valid_to +"] assume today");
					redeemdateto = today;
				}
				
				// date was just set to now, so this refuses a voucher that is not yet valid, and
				// the branch below refuses an expired one.
				if (date.before(redeemdate)){
					SamMain.logger.warning("Voucher redeem Date from " + vda.dt_valid_from + " is before today");
					ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51685, 0)+" "+vda.dt_valid_from, null);
					ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					try {
						// A failed release cannot be undone here; it is logged and raised as an
						// alert so it can be completed by hand.
						v.releaseVoucher(szVoucher);
					} catch (Exception e) {
						SamMain.logger.severe("Error releasing Voucher [" + szVoucher + "] procedure must be completed manually");
						BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "FAILED VOUCHER RELEASE FOR CODE " , szVoucher, ws.operator_id, "VOUCHER_RELEASE", ws);
					}
					return -1;
				} else if (date.after(redeemdateto)){
					SamMain.logger.warning("Voucher redeem Date to " + vda.dt_valid_to + " is after today");
					ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51686, 0)+" "+vda.dt_valid_to, null);
					ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					try {
						v.releaseVoucher(szVoucher);
					} catch (Exception e) {
						SamMain.logger.severe("Error releasing Voucher [" + szVoucher + "] procedure must be completed manually");
						BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "FAILED VOUCHER RELEASE FOR CODE " , szVoucher, ws.operator_id, "VOUCHER_RELEASE", ws);
					}
					return -1;
				}
			}
			MainElvis.logger.info("Voucher Value returned = "+ ( values.loaded - values.spent ));
			return  values.loaded - values.spent;
		} else {
			// Null values are refused as an already used voucher and raise an alert.
			ws.dialogMsg(ws.lh.getMsg(31, 0), "Buono di reso già utilizzato", null);
			ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "ATTEMPT TO BURN VOUCHER ALREADY USED" , szVoucher, ws.operator_id, "VOUCHER", ws);
			return -1;
		}
	}
	
	/**
	 * Validates a digital coupon with the loyalty service for the transaction's first customer. It
	 * returns the coupon value, -1 on refusal, -2 when no promotion matches (the coupon is
	 * unchecked so it can be used as a payment), or -3 when the service gives no answer. Each call
	 * overwrites ditechCouponAnswer, which sellVoucher reads afterwards.
	 */
	public int checkDigitalCoupon(String szVoucher, Sam_2 ws){
		
		String waitFor[] = new String[2];
		// 200 retries of a 10 ms sleep bound the wait for the PIM reward reply to about 2 seconds
		// plus message handling time.
		int retries = 200;
		int couponValue = 0;
		
		Customer customer = null;
		
		try {
			// With no customer on the transaction the coupon is refused, because the service call
			// needs the first loyalty card code.
			customer = ws.T_Manager.customerArray.get(0);
		} catch (java.lang.IndexOutOfBoundsException ex){
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(51507, 0)),
					new ParmVal("Info1", "carta non presente, Coupon non accettato"),
					new ParmVal("Info2", ws.lh.getMsg(51509, 0)),
					new ParmVal("Info3", ws.lh.getMsg(51510, 0)),
					new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
					new ParmVal("CancelCallback", "CALLBACK_ABORT")
					);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm , null, null, 0, ws);
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			MainElvis.logger.warning("Not possible to accept digital coupon as discount because fidelity card is not present");
			return -1;
		}
		
		String couponCode = szVoucher;

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(51507, 0)), new ParmVal("Info1", ws.lh.getMsg(51512, 0)), new ParmVal("Info2", "coupon "+couponCode), new ParmVal("Info3", ""), new ParmVal("Button", ""), new ParmVal("Callback", "NONE"));
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);		

		MainElvis.logger.info("Going to verify digital coupon: " + couponCode);

		String response = SamMain.fidClient.onCheckFixValueDigitalCoupons(couponCode, customer.loyalty[0].sz_code, ws.Store_id, 
				  ws.T_Manager.getTransactionNumber(), ws.operator_id, ws.device_id.deviceid);
		ditechCouponAnswer = SamMain.fidClient.processResponse(response);
		
		if (ditechCouponAnswer != null){
			
			// The promo code must match an active VOUCHER-triggered promotion, and that
			// promotion's reward value becomes the coupon value.
			couponValue = checkCouponValidity(ditechCouponAnswer.PromoCode, ws);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);


			if (couponValue == -1) { // il coupon non ha piu promozioni valide
				ws.dialogMsg(ws.lh.getMsg(51507, 0), "Nessuna promozione per coupon. Provarlo come pagamento", "notfound.png");
				MainElvis.logger.warning("no promotion for PromoCode: "+ ditechCouponAnswer.PromoCode);
				response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(couponCode, customer.loyalty[0].sz_code, ws.Store_id, ws.T_Manager.getTransactionNumber(), ws.operator_id, 
						ws.device_id.deviceid, ditechCouponAnswer.PromoCode);
				ditechCouponAnswer = SamMain.fidClient.processResponse(response);
				return -2; // il coupon deve andare dritto a form di pagamento
			}
	
			// ReturnCode 1 is a refusal. A PosMessage containing "impegnato" triggers one unlock
			// attempt and then asks the operator to try again; any other message is shown as it
			// is. Both paths return -1.
			if (Integer.parseInt(ditechCouponAnswer.ReturnCode) == 1){
				if (ditechCouponAnswer.PosMessage.contains("impegnato")){
					// procedura di sblocco
					response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(ditechCouponAnswer.CouponCode, customer.loyalty[0].sz_code, ws.Store_id, ws.T_Manager.getTransactionNumber(), 
							  ws.operator_id, ws.device_id.deviceid, ditechCouponAnswer.PromoCode);
					DitechDigitalCouponCheckAnswer uncheckAnswer = SamMain.fidClient.processResponse(response);
					// A null unlock answer keeps the previous answer, which still has ReturnCode
					// 1, so the failure branch below is taken.
					if (uncheckAnswer != null) ditechCouponAnswer = uncheckAnswer;
					if (uncheckAnswer == null || Integer.parseInt(ditechCouponAnswer.ReturnCode) == 1){
						MainElvis.logger.severe("Error on uncheck a blocked Coupon " + ditechCouponAnswer.PromoCode + " " + ditechCouponAnswer.PosMessage);
						BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "DIGITALCOUPON", "Errore nella procedura di UNCHECK del coupon " + ditechCouponAnswer.CouponCode, ws.operator_id, "SAM", ws);
						return -1;
					} else {
						// warning, prova di nuovo
						parm = ws.jsonFactory.BuildParms(
								new ParmVal("Title", ws.lh.getMsg(51507, 0)),
								new ParmVal("Info1", ws.lh.getMsg(51515, 0)),
								new ParmVal("Info2", ws.lh.getMsg(51516, 0)),
								new ParmVal("Info3", ws.lh.getMsg(51517, 0)),
								new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
								new ParmVal("CancelCallback", "CALLBACK_ABORT")
								);
						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm , null, null, 0, ws);
						ws.waitSync.execute("GENERIC_INPUT", false);
						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
						MainElvis.logger.warning("Coupon was locked. Tried unlock procedure...");
						return -1;
					}
					
				} else {
					// mostra messaggio di errore verifica coupon
					parm = ws.jsonFactory.BuildParms(
							new ParmVal("Title", ws.lh.getMsg(51507, 0)),
							new ParmVal("Info1", ws.lh.getMsg(51518, 0)),
							new ParmVal("Info2", ws.lh.getMsg(51519, 0) + couponCode),
							new ParmVal("Info3", ditechCouponAnswer.PosMessage),
							new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
							new ParmVal("CancelCallback", "CALLBACK_ABORT")
							);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm , null, null, 0, ws);
					ws.waitSync.execute("GENERIC_INPUT", false);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					MainElvis.logger.warning("Coupon verification error. Message is: " + ditechCouponAnswer.PosMessage);
					return -1;
				}
			} else {
				MainElvis.logger.info("Sending digital coupon "+ ditechCouponAnswer.PromoCode +" to PIM...");
				// The reward flag is cleared before the promo code is sent, so the loop below
				// waits for this coupon's reply only.
				ws.pim.hp.setApplyRwdReceived(false);
				ws.pim.hp.sendVoucherToPim(ditechCouponAnswer.PromoCode, couponValue);
				// Each pass sleeps 10 ms and processes PIM messages until the reward reply arrives
				// or the retries run out; the coupon value is returned either way.
				do {
					try {
						 Thread.sleep(10);
						 ws.pim.processPimMsg();
					} catch (InterruptedException ex) {}
				} while ((ws.pim.hp.isApplyRwdReceived() == false) && (retries-- > 0));
				MainElvis.logger.info("======> applyRwdReceived is: " + ws.pim.hp.isApplyRwdReceived());
				return couponValue;
			}
		} else {
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(51507, 0)),
					new ParmVal("Info1", ws.lh.getMsg(51513, 0)),
					new ParmVal("Info2", " coupon "+couponCode),
					new ParmVal("Info3", ws.lh.getMsg(51514, 0)),
					new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
					new ParmVal("CancelCallback", "CALLBACK_ABORT")
					);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm , null, null, 0, ws);
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			MainElvis.logger.warning("No answer from DITECH Service, coupon cannot be accepted");
			return -3;
		}
	}
	
	/**
	 * Returns the reward value of an active, non-deleted promotion of this company, logo and store
	 * whose trigger code equals the promo code and whose host id starts with it, applied to ITEM
	 * or GROUP and valid now. It returns -1 when the query fails, and a non-numeric result would
	 * make parseInt throw.
	 */
	public int checkCouponValidity(String couponPromCode, Sam_2 ws){
		// escape single quotes so the code cannot break out of the SQL literals
		String safeCode = couponPromCode == null ? null : couponPromCode.replace("'", "''");
		// ricerca per la promozione che ha un trigger code corrispondente
		String sql = "SELECT n0_reward_value from promodef.action where sz_host_id ilike '"+ safeCode +"%'"
				+ " AND n0_company_id =" + ws.Company_id
				+ " AND n0_logo_id = " + ws.Logo_id
				+ " AND n0_store_id = "+ ws.Store_id
				+ " AND n0_status_id = 100 AND sz_trigger_code_type = 'VOUCHER'"
				+ " AND sz_trigger_code ='"+ safeCode +"'"
				+ " AND sz_apply_on IN ('ITEM','GROUP')"
				+ " AND dt_deleted_when IS NULL "
				+ " AND now() BETWEEN dt_date_start AND dt_date_end ";  
		
		MainElvis.logger.info("Check coupon validity sql: "+ sql);
		
		String result = SendYB.execute(1002, sql, ws);
		
		MainElvis.logger.info("Check coupon validity result: " + result);
		
		int couponValue = -1;

		if (BaseElvis.isQueryResultOk(result)) {
			couponValue = Integer.parseInt(result);
			return couponValue;
		}
		
		return couponValue;
		
	}

    /*
     * Sells the content of a scale label ("sacchettone"): the barcode carries the
     * department, the scale transaction number and the total amount.
     */
    public void processScaleLabel(String barcode) {
    	
    	// The barcode holds the department digit at position 2, the scale transaction number at 3
    	// to 6 and the total at 7 to 11: "2431234004505" gives department 3, transaction 1234 and
    	// total 450. Shorter barcodes make substring throw.
    	ExplodedBarcode _explodedBarcode = new ExplodedBarcode();
    	Rdb_scale_item[] _scaleItems = null;
    	Rdb_scale_hdr _scaleHeader = null;
    	String cuDisp="";

		_explodedBarcode.dept = Integer.parseInt(barcode.substring(2, 3));
		_explodedBarcode.xact_no = Integer.parseInt(barcode.substring(3, 7));
		_explodedBarcode.xact_total = Integer.parseInt(barcode.substring(7, 12));
		
		MainElvis.logger.info("barcode data dept: " + _explodedBarcode.dept +
                              " xact_no: " + _explodedBarcode.xact_no +
                              " xact_total: " + _explodedBarcode.xact_total);
		// The header must match the transaction number, the exact total and today's date.
		_scaleHeader = getScaleHdr(_explodedBarcode);
		transExploded = _scaleHeader;
		// Device type 28 sells the whole label as one forced item and never reads the individual
		// scale items.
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
				// execute receives the full label barcode. The forced price, description and flags
				// turn it into a non-discountable, reward-free line at the label total.
				execute(barcode,_saleAttrs,1,false,false,false,false,gws);
			} catch (RemoteException e) {
				BaseElvis.logger.info("[API] Failed to sell Sacchettone!");
			}

			return ;
		}
		// Without a header the operator may still sell the label total by department; answering NO
		// stops here.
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
			// A department digit of 0 sells nothing in this branch, and the method moves on to the
			// display update.
			if (_explodedBarcode.dept != 0) { /* Gestisisci barcode di reparto */
				// The department comes from the label's digit. When the digit maps to no
				// department the operator picks one, and a department without a barcode is sold as
				// a department key.
				String deptId = gws.askDept.getDeptFromSacchettoneBarcode(barcode.substring(2, 3));
				if (deptId != null) {
					String deptBarcode = gws.askDept.getBarcodeFromDept(deptId);
					if (deptBarcode == null) {
						isSacchettone = false;
						return ;
					}
					try {
						isSacchettone = true;
						// The label total becomes the scale price for this one execute call and is
						// reset to 0 after it.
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
				// A header already marked exploded asks for confirmation before the label is sold
				// again.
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

			// The items are matched by transaction number and by the header's timestamp as text.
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
			// The items must add up exactly to the label total, for example 300 and 150 for a 450
			// label; otherwise nothing is sold.
			if (!checkIfTotalIsOk(_explodedBarcode, _scaleItems)) {
				gws.dialogMsg(gws.lh.getMsg(31, 0), gws.lh.getMsg(51690, 0), "notfound.png");
				return;
			}
			// From here on every execute call sells as part of a sacchettone, and the flag is
			// lowered at the end or on any early return.
			isSacchettone = true;
			for(int y=0;y<_scaleItems.length;y++) {
				
				// Codes are trimmed before the existence check and the sale, since the scale
				// record may pad them.
				_scaleItems[y].sz_item_ref_no = _scaleItems[y].sz_item_ref_no.trim();
				SamMain.logger.info("SACCHETTONE item Code: " + " " +_scaleItems[y].sz_item_ref_no);		
				if (barcodeExists(_scaleItems[y].sz_item_ref_no, _scaleItems[y].sz_description) == true) {
				    
				    try {

				        // Quantity 1 uses the sold amount, and any other quantity uses the item
				        // price, which execute receives together with that quantity.
				        if (_scaleItems[y].n0_quantity == 1)
				            setItemScalePrice(_scaleItems[y].n2_sold_amount);
				        else
				            setItemScalePrice(_scaleItems[y].n2_item_price); 
				        // A zero weight leaves the scale weight at the 0 it was reset to, so
				        // execute treats the item as carrying no weight.
				        if (_scaleItems[y].n0_weight_grams != 0)
                            setItemScaleWeight(_scaleItems[y].n0_weight_grams);

                        execute(_scaleItems[y].sz_item_ref_no,(int) _scaleItems[y].n0_quantity,false,false,false,false,gws);
				        setItemScalePrice(0);
                        setItemScaleWeight(0);
				    } catch (RemoteException e) {
				        MainElvis.logger.logException(e);
				    }
				} else {
					// An item whose barcode is unknown may be sold by department after a YES; a NO
					// stops the label there, leaving lines already sold in place and the header
					// unmarked.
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
						if (answer.equalsIgnoreCase("YES")) {
							/* Accept sale by department */
							deptSale = true;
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
										execute(deptBarcode, (int) _scaleItems[y].n0_quantity, false, false, false, false, gws);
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
		// The header is marked exploded only after all its items were processed, so a later scan
		// of the same label asks for confirmation.
		isSacchettone = false;
        if ( _scaleHeader != null)
    		updateExploded(_scaleHeader, 1);
        
		// The customer display shows "SACCHETTO", the item count and the header's sold amount, or
		// the barcode total when there was no header.
		if (_scaleHeader != null)
		    cuDisp= String.format("%20.20s#:%-3d%15s", "SACCHETTO",gws.T_Manager.getItemCount(),
		                _scaleHeader.n2_sold_amount);
		else
            cuDisp= String.format("%20.20s#:%-3d%15s", "SACCHETTO",gws.T_Manager.getItemCount(),
                    _explodedBarcode.xact_total);
        gws.display2x20.Out(cuDisp,0,0,gws);
    }

	/**
	 * Returns the first matching header row, or null. dt_time_stamp is cast to text so that it can
	 * be matched again in the item query and the update.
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
	    
	    // A T in the timestamp text is replaced by a space before it goes back into SQL. This also
	    // changes the header object that was passed in.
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
	 * Returns true only when the sold amounts add up exactly to the barcode total; a null item
	 * array or any difference gives false.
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
	 * Returns true only when the EXISTS query answers "t" for this company, logo, store and
	 * barcode; a failed query counts as not existing.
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
	 * Returns entity and operation joined by a dot, so Plu and NewPriceLookup give
	 * "Plu.NewPriceLookup", or null when the query fails.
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

	/**
	 * Doubles single quotes, so "it's" becomes "it''s", and passes null through.
	 */
	private static String quoteLiteral(String value) {
		// quotes doubled so the value stays inside the SQL literal
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns a clone of the first matching earlier line. That line must be non-voided, have the
	 * same code ignoring case, not be itemType 13, weighed, price-required, sold by quantity or
	 * scale-checked, and have no origprice. Otherwise, or when cloning fails, it returns null.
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

	/**
	 * Sells a combo parent through the sales bridge and then its components. After sending the
	 * parent it waits up to 200 times 10 ms for the PIM and reads the parent's price and combo
	 * discount. Depending on the first bridge row's type, it sells type-1 components with a
	 * proportional share of the discount, or splits the parent price into type-7 details by
	 * percentage. It returns the last component's line index, or -1 when the bridge query fails.
	 */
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
		// The item code is substituted with replaceAll, so its characters go into the regex
		// replacement as they are.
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

			// The parent line is read at combo_item_index - 1, one below the index that
			// sendDescriptionSalesBridge returned.
			Sam_2.logger.info("Discount on combo " + gws.T_Manager.pluArray[combo_item_index - 1].comboDiscount);
			comboDiscount = gws.T_Manager.pluArray[combo_item_index - 1].comboDiscount;
			comboTotalPrice = gws.T_Manager.pluArray[combo_item_index - 1].price;
			// The discount comes off only when the parent has a price: 1000 with discount 200
			// gives a base of 800.
			if (gws.T_Manager.pluArray[combo_item_index - 1].price != 0 && comboDiscount != 0) {
				comboTotalPrice -= comboDiscount;
			}

			Sam_2.logger.info("NON SETTO IL PREZZO A ZERO se sbd[0].n0_bridge_type_id = 7 (" + sbd[0].n0_bridge_type_id + ")");
			// For bridge types other than 7 the parent price is set to "0" here and later replaced
			// by the sum of the component amounts.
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
						// Share = discount times amount over base, with integer division: discount
						// 200, amount 300 and base 800 give 75.
						proQuota = comboDiscount * sbd[e].n0_amount / comboTotalPrice;
					}
					index = gws.salesbridge.sellItemAsSaleBridge(sbd[e], p.code, combo_item_index);
					if (proQuota > 0) {
						discDistributed += proQuota;
						// the last item takes the rounding remainder
						if (e == sbd.length - 1 && discDistributed != comboDiscount) {
							proQuota += comboDiscount - discDistributed;
						}
						// The share is applied to the component line just sold as a manual
						// discount amount.
						gws.T_Manager.setManualDiscAmt(proQuota);
						gws.T_Manager.updateManualDiscount(index, -1, gws);
					}
				}
				else if (sbd[e].n0_bridge_type_id == 7) {
					Sam_2.logger.info("MULTIVA DETAILS descr: " + sbd[e].sz_description
							+ " valore perc: " + sbd[e].n0_amount
							+ " IVA: " + sbd[e].n0_vat_percentage);
					// n0_amount divided by 1000 gives the percentage, so 22000 yields 22, and 22 *
					// 800 / 100 = 176, truncated to int.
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
					// Truncation can leave the parts short: 176 and 623 against a base of 800
					// leave 1, which goes to the first detail. The loop stops after one pass over
					// the details even if some difference remains.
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

			// Type-1 combos end with the parent priced at the summed amounts in the last
			// component's department; type 7 keeps the original price in the first row's
			// department.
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

	/**
	 * Unlike sellTriggerVoucher, this adds the line with itemType 0, sends it to the PIM as an
	 * item, and does not check for an earlier trigger voucher.
	 */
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
		// Adds a zero-priced booking line of itemType 21 from the first prize of the result. It
		// uses the found PLU's description, department and VAT when given, otherwise a
		// PRENOTAZIONE description with department 0. plu.qty comes from NumeroPremi, while
		// addItem receives 1 as its own quantity.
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
		// The whole booking result travels on the line, so later steps can reach the reservation
		// data.
		plu.prenotazioneLineItemAddResult = prenotazioneLineItemAddResult;
		plu.itemType 					= 21;

		sendItemToGui(plu, 1, false, true, false, ws);
	}

	/* this method exists to handle the item for "Contributo" */
	public void sellContributionItem(Premio premio, Sam_2 ws) {
		// Sells the contribution for a prize as a line priced Integrazione times the number of
		// prizes.
		Plu plu = new Plu();
		EANManager em = new EANManager();
		String value = premio.Integrazione + "";

		Sam_2.logger.info("premio.Integrazione: " + value);
		int price = convertPriceToInt(value);

		Sam_2.logger.info("Selling Contribution item for gift booking price is: " + price);

		// The code is the contribution EAN prefix followed by the total as five digits and a
		// computed check digit. Price 250 with 2 prizes gives the prefix plus "00500" plus the
		// check digit. If the check digit cannot be computed, the code is used without it.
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

	/**
	 * True when the item's department maps to the configured prepaid host department; no mapping
	 * gives false, and a non-numeric department makes parseInt throw.
	 */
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

	/**
	 * Requests activation of the prepaid card through upbRecharge with its price, EAN and serial,
	 * behind a wait dialog. Success returns 0, and any exception shows its message and returns -1.
	 * Scanning is off during the request and turned back on in both cases.
	 */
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

	/**
	 * Converts a decimal price text into hundredths with rounding: "2.5" becomes "2.50" and 250,
	 * "3" becomes "3.00" and 300, "1.999" gives 200.
	 */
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
		return (int) Math.round(doubleValue * 100);
	}

	/**
	 * Asks whether to sell the prepaid card without activation and returns true only for a YES
	 * answer, in any case. Scanning is off while the question is shown.
	 */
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
