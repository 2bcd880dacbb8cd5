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

public class SellItem implements MsgConstants{

	TenderConstraintsData tc = new TenderConstraintsData();
	Date date = new Date();
	SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	Sam_2 gws;
	String  pluStmtNick ="Plu.NewPriceLookup";
	String  pluInternalCodeStmtNick ="Plu.IntCodePrcLkup";
	String 	sell_date =null;
    int n0Kitchen = -1;
    
    public Rdb_scale_hdr transExploded;
  
	public boolean deptSale = false;	
	
	private int itemScalePrice = 0;
	private int itemScaleWeight = 0;
	private int resumedWeight = 0;
   
    private boolean notDiscountable = false;
    

	private SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private DBCheckColumn dbcheckColumn = new DBCheckColumn();
	
	//Resume flag, true only while items are sold during a RESUME
	private boolean resumeInProgress = false;
	private boolean skipBestSeller = false;
	private boolean isRunning = false;
	private boolean isSacchettone = false;
//	The DItech digital coupon answer
	DitechDigitalCouponCheckAnswer ditechCouponAnswer = null;
	public DitechDigitalCouponCheckAnswer getDcanswer() {
		return ditechCouponAnswer;
	}

		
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
	
	void loadPluNickName(Sam_2 ws) {
		
		if(ws.store==null) {
			MainElvis.logger.severe("Db_operations NICK cannot be set since store is null ");
			return;
		}
		
		// Without a store nick the default statement nick stays in use.
		if(ws.store.n0nick != null){
		  pluStmtNick = getPluNickName(ws.store.n0nick,ws);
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
	 * A picking date, when set, is used instead of the current time.
	 */
	public String getSellDate(){
		String sellDate = null;
		

		if(gws.picking_date != null)
			sellDate = gws.picking_date;

		else
			sellDate = simpleDateformat.format(new Date());

		return sellDate;
	}


	
public void sellCartolina(String cmd, String voucherCode, Sam_2 ws) {
		
		
		
		Plu plu = new Plu();
		
		// Every "$" is removed, so "$BOLLONE$" is looked up as "BOLLONE".
		String search = cmd.replace("$", "");
		
		
		BarcodeTable bt = ws.T_Manager.getBarcodeDefBolloneCartolina(search);
		
		// An empty transaction is rejected before the barcode definition is checked.
		if(ws.T_Manager.getItemLines() ==0){
			ws.errorManager.exec("SAM", "0024", ws);
			
		}else if(bt.sz_default_descr == null || bt.sz_default_itemref.equals("0")){
			ws.errorManager.exec("SAM", "0021", ws);
			
		}else if(cmd.equalsIgnoreCase("$BOLLONE$") && (ws.T_Manager.bolloneNotAllowed() || ws.T_Manager.itemAlreadyDiscounted() || ws.T_Manager.notDiscountableItem() || ws.T_Manager.isSacchettone())){
			ws.errorManager.exec("SAM", "0025", ws);
		}else{
		
			plu.code = bt.sz_default_itemref.trim();
			plu.descr = (bt.sz_default_descr);
			plu.price = 0;
			plu.discount = 0;
			plu.dept = ""+bt.n0_default_dept;
			plu.origprice = "0";
			plu.n0reasonCode =0;
		
			plu = ws.T_Manager.getPrevalentVatFromDept(plu);
			
			// Commands other than these two keep the default item type.
			if(cmd.equalsIgnoreCase("$BOLLONE$")){
				plu.itemType=1;
			}else if(cmd.equalsIgnoreCase("$CARTOLINASCONTI$")){
				plu.itemType=2;
			}
			
//			sending the item to the pim, otherwise cartolina and voucher
//			will not be sent
			ws.pim.hp.sendVoucherToPim(voucherCode,0);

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
			return;
		}else{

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

			ws.pim.hp.sendVoucherToPim(voucherCode,0);
			this.sendItemToGui(plu, 1, false, false, false, ws);
		}
	}
	
	
	public void sellVoucher(String voucherCode, boolean isRefund, Sam_2 ws){
		
		int voucherValue = -1;
		// A negative value means the voucher is rejected; zero is accepted.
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
			plu.ditechCouponAnswer = getDcanswer();
			
			// Only a plain sale of a non-Ditech voucher is reported to the PIM with its value.
			if(!isRefund && plu.ditechCouponAnswer==null){
				ws.pim.hp.sendVoucherToPim(voucherCode,voucherValue);
			}
			this.sendItemToGui(plu, 1, false, isRefund, false, ws);
			// A Ditech coupon marks the transaction as discounted instead of storing the voucher
			// code.
			if(plu.ditechCouponAnswer==null)
				ws.T_Manager.setVoucherCode(voucherCode);
			else{
				ws.T_Manager.digitalCouponUsedAsDiscount = true;
			}
		}
	}
	
	
	
	
	public int sendItemToGui(Plu plu, int myqty,boolean e_commerce, boolean sendToPim,boolean itemDisabled, Sam_2 ws) {
		return sendItemToGui (plu, myqty, e_commerce, sendToPim, itemDisabled, ws,-1);
	}
	
	public int sendItemToGui (Plu plu, int myqty,boolean soldDelayed, boolean sendToPim,boolean itemDisabled, Sam_2 ws, int voidedPluIndex) {
		// Right-aligns to 13 characters and cuts longer codes: "123" becomes ten spaces then
		// "123".
		String code_13 = String.format("%13.13s",plu.code);
		String szItemPrice;
		String szFmtDisc = "0";

		int	itemInd=0;
	    
		boolean noVelCode = true;
		
		// With -1 a new line is added; any other value reuses that line index without adding.
		if(voidedPluIndex==-1){
			itemInd = ws.T_Manager.addItem (plu, myqty, itemDisabled);
		}else{
			itemInd = voidedPluIndex;
		}
		if (sendToPim) {
			try {
				// Device type 28 always sends to the PIM as delayed; if the type lookup throws,
				// the caller's flag is kept.
				if(ws.getDeviceType()==28){
					soldDelayed = true;
				}
			}catch(Exception e){
				
			}
			ws.pim.hp.sendItemToPim(plu,itemInd,soldDelayed);
		 }

		if ((plu.discount > 0))
			szFmtDisc = ws.formatCurrency.getFormatted(plu.discount);
		
		if(plu.itemType == 8){
			szItemPrice = ws.formatCurrency.getFormatted(0);
		}else{
			if(plu.discount > 0 && plu.refund){
				// For a discounted refund the shown unit price adds back the per-unit discount,
				// with integer division: price 500, discount 301, qty 2 gives 500 + 150 = 650.
				szItemPrice = ws.formatCurrency.getFormatted(plu.price + plu.discount/plu.qty);
			}else
			  szItemPrice = ws.formatCurrency.getFormatted(plu.price);
		}				
		//if xact_type is not a sale then remove velocity code
		if (ws.T_Manager.get_xact_type() == 0){
			noVelCode = false;
		}		
		
		// skipBestSeller and item type 11 suppress the velocity code whatever the transaction
		// type.
		if(skipBestSeller)
			noVelCode = true;
		
		if(plu.itemType==11){
			noVelCode = true;
		}
		
		String descr;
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
		
		// Type 19 items are added to the transaction but never sent to the GUI or the monitor.
		if(plu.itemType!=19){
			ws.jsonFactory.sendJson("GUI", "PLU", parm, null, null,0, ws);
			SamMain.monitorNotification.sendNotification("PLU", parm, ws);
		}
		
		if(ws.isKiosk()){
			SamMain.logger.info("Update Kiosk");
			parm = ws.jsonFactory.BuildParms(new ParmVal("numItemField",ws.lh.getMsg(1002, 0)));
			ws.jsonFactory.sendJson("GUI", "SET_MSG", parm, null, null,0, ws);
		}
		// Disabled items leave totals and the customer display untouched.
		if(!itemDisabled){	
			ws.pim.hp.updateGuiTotals(false, ws);
			
			if(ws.isHomeDelivery(ws.device_id.devicetype) == false){
				// 20 + 2 + 3 + 15 = 40 characters, one full 2x20 display: a description of 20,
				// "#:", the item count left-aligned in 3, then the price in 15.
				String cuDisp = String.format("%20.20s#:%-3d%15s",plu.descr, ws.T_Manager.getItemCount(),szItemPrice);
				ws.display2x20.Out(cuDisp, 0, 0, ws);
			}
		}
		// The skip flag lasts for one item only, so setSkipBestSeller affects just the next sale.
		skipBestSeller = false;
		
		return itemInd;
	}
	
	/**
	 * A function that rebuilds the array of the label sold and sends the items to the gui
	 * @param ws
	 */
	public void refreshCart(Sam_2 ws){
		
		ArrayList<Plu> guiPluArray = new ArrayList<Plu>();
		// The line count is read before cleanCart runs, so the copy below uses the count the cart
		// had before cleaning.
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
			// The lines are copied before the manager is replaced, because the new
			// TransactionManager starts with its own array and the old lines would be lost.
			guiPluArray.add(ws.T_Manager.pluArray[e]);	
		}
		
//		Delete the previous cartArray
		try {
			ws.T_Manager = new TransactionManager(ws);
		} catch (RemoteException e) {
			MainElvis.logger.logException(e);
			
		}
		
		// reset cashmobile 
		ws.cashMobileNik = null;
		ws.lastCode = null;
		
		//Send to the pim a void all order
		SamMain.logger.info("---> Send VOID to PIM from RefreshCart");
		// The current PIM order is voided before the items are resent, so the PIM receives each
		// surviving item once.
		ws.pim.hp.sendVoidCurrXToPim(false);
		SamMain.logger.info("<--- Done!");
		
		//Now Send each Item to the Pim again
		for(Plu p: guiPluArray){
			// Voided lines are dropped, so the rebuilt cart holds only live items.
			if(!p.voided){
				
				SamMain.logger.fine("====>>>>> pluArray kitchen is "+p.n0Kitchen);
				
				// now select the send to PIM value
				// it must be sent to PIM only if is not an empdisc or convention code
				sendItemToPim =  (ws.rgh.getSzConventionCode().equals(p.code) ||ws.rgh.getSzEmplDiscCode().equals(p.code)) ? false :true;
				
				
				setKitchen(p.n0Kitchen);
				
				this.sendItemToGui(p, p.qty, false, sendItemToPim, false, ws);

				
				// The resent item is taken to be the last line of the new manager, so its kitchen
				// is copied onto that line after sending.
				ws.T_Manager.pluArray[ ws.T_Manager.getItemLines()-1].n0Kitchen = p.n0Kitchen;
				
				
				
			}
		}
		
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
		
		Plu[] pluArray = null;
		String szResult,lnkcode;
		
		DbAccessByNick dbn = new DbAccessByNick();
		
		if(ws.deviceOptions.bl_allow_linked_item){
			// "0000", null and "" all mean no linked item.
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
				// A four-character linked barcode loses its first character: "0123" becomes "123".
				if(p.sz_linked_barcode.length()==4)
					lnkcode = p.sz_linked_barcode.substring(1);
				else
					lnkcode = p.sz_linked_barcode;
				BaseElvis.logger.info("Linked Code is: "+lnkcode);
				dbn.szNickName = pluStmtNick;
				
				dbn.paramValuesMap.put("sz_item_ref_no", lnkcode);
				dbn.paramValuesMap.put("n0_company_id", ws.Company_id);
				dbn.paramValuesMap.put("n0_logo_id",  ws.Logo_id);
	
				// The store number must be numeric, otherwise parseInt throws.
				dbn.paramValuesMap.put("n0_store_number",  Integer.parseInt(ws.store.n0lkstorenumber));
				dbn.paramValuesMap.put("dt_date_from", sell_date);
				dbn.paramValuesMap.put("dt_date_to",  sell_date);
				
				
				szResult = SendYB.execute(10001, dbn, ws,	ws.dbManager, SamMain.pgPool);

				BaseElvis.logger.fine("LNK CODE QUERY RESULT: " + szResult);
	
				if (BaseElvis.isQueryResultOk(szResult)
						&& !szResult.equalsIgnoreCase("null")) {
					
					pluArray = (Plu[]) BaseElvis.gson.fromJson(szResult,Plu[].class);
					if(pluArray == null){
						ws.errorManager.exec("SAM",
								"0009",
								ws.lh.getMsg(51853,  0)+"! "+ws.lh.getMsg(51854,  0)+" "+lnkcode,
								ws);
						return null;
					}else{
						// Only the first match is used; its type is reset to 0 so it sells as an
						// ordinary item.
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
		// The flag holds only for this one inner call and is reset to false after it returns, so
		// later sales are not forced non-discountable.
		this.notDiscountable = forceNotDiscountable;
		int res = execute(plu_code,_lookupSaleAttrs,qty,isDept,isEcommerce , surrogateItem,isInternalCode, ws);
		this.notDiscountable = false;
		return res;
	}
	

}
