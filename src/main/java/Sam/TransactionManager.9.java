package Sam;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.FormatCurrency;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.NewReceiptLines;
import zenvifen.ServerRT;
import zenvifen.XactNumber;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import org.apache.commons.lang3.StringUtils;
import rtexceptions.CyviRelException;
import rtexceptions.CyviRelTypeUnknownException;

import rtresponses.CyviRelResponseSignature;

import cyvirel.RTConstantsAndEnums;
import cyvirel.RTFiscalDocument;
import cyvirel.RTFiscalDocumentComment;
import cyvirel.RTFiscalDocumentDiscount;
import cyvirel.RTFiscalDocumentHeader;
import cyvirel.RTFiscalDocumentItemBase;
import cyvirel.RTFiscalDocumentPayment;
import cyvirel.RTFiscalDocumentSaleItem;
import cyvirel.CyviRelAdapterBase;
import peldeTra.ItemUnitDescrAndDecimals;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

/**
 * TransactionManager maintains all information related to current transaction.
 */
public class TransactionManager implements Cloneable, MsgConstants {
    /**
     * Fixed when the manager is created. The kitchen slip prints this time.
     */
    Date date = new Date();
    SimpleDateFormat simpleHourformat = new SimpleDateFormat("HH:mm:ss");
    ArrayList<Customer> customerArray = new ArrayList<>();
    /**
     * Only the first itemLines entries are in use.
     */
    public Plu[] pluArray = new Plu[Parms.maxItem];
    /**
     * Only the first tenderCount entries are read, up to the first null.
     */
    public TenderRecord[] tenderArray = new TenderRecord[50];
    private HtmlReceipt hRcpt;
    private EcommerceReceipt eRcpt;
    private TransactionList t_resumed = null;
    private Sam_2 g_ws;
    private CyviRelResponseSignature srtResponse = null;
    private String szStartOfTransaction;
    public Date dtStartOfTransaction;
    public boolean useScontrinoChiaroForBottomLine = false;
    public boolean useCustomizedLayoutForBottomLine = false;
    private boolean transInProgress = false;
    private int itemCount = 0;
    public int tenderCount = 0;
    private int roundTotal = 0;
    private int xact_type = 0;
    public Receipt receipt = new Receipt();
    boolean xactVoided = false;
    public ArrayList<NewReceiptLines> logreceipt = new ArrayList<>();
    private boolean preBill = false;
    private int itemLines = 0;
    private int employeeDiscount = 0;
    private int howManyEmployeeDisc = 0;
    public HashMap<Integer, VatTable> vatTable = new HashMap<>();
    public EftBilling billing;
    public EftBilling UPBbilling;
    public int printDirectVoucher = 0;
    private String defaultItemRefCode = null;
    
    /**
     * Records roundTotal as a discount on the most expensive item, both in the VAT table and in
     * the discount list.
     */
    private void insertRoundTotalDiscount(Sam_2 ws){
		
        // The rounding is charged against the VAT entry of the most expensive item, as a negative
        // amount.
        int itemId = getMostExpensiveItem(ws);

        updateVatTable(""+itemId, -roundTotal);

        ws.pim.hp.addRoundDiscountOnTotal(""+itemId);
    }
    
    /**
     * Adds three header comment lines, each taking the next 1-based ID. The second line depends on
     * whether this is a return.
     */
    private void addInitialComments(boolean isRefund, ArrayList<RTFiscalDocumentItemBase> srtFDDetails){
        
        String hdr1 = "DOCUMENTO COMMERCIALE";
        String hdr2 = isRefund ? "Emesso per RESO MERCE" : "di vendita o prestazione";
        String hdr3 = "DESCRIZIONE                  PREZZO   IVA";
        
        RTFiscalDocumentComment srtItemComment = new RTFiscalDocumentComment();
        srtItemComment.setItemID(srtFDDetails.size() + 1);
        srtItemComment.setDescription(hdr1);
        srtFDDetails.add(srtItemComment);
        
        srtItemComment = new RTFiscalDocumentComment();
        srtItemComment.setItemID(srtFDDetails.size() + 1);
        srtItemComment.setDescription(hdr2);
        srtFDDetails.add(srtItemComment);
        
        srtItemComment = new RTFiscalDocumentComment();
        srtItemComment.setItemID(srtFDDetails.size() + 1);
        srtItemComment.setDescription(hdr3);
        srtFDDetails.add(srtItemComment);   
    }
    
    /**
     * The comment gets no item ID here. It is numbered when appended to the details.
     */
    private void addPrePaymentComments(String paymentComment, ArrayList<RTFiscalDocumentComment> commentsList){
        
        RTFiscalDocumentComment paymentRec = null;
        
        paymentRec = new RTFiscalDocumentComment();
        paymentRec.setDescription(paymentComment);
        commentsList.add(paymentRec);    
        
    }

    /**
     * The comment gets no item ID here. It is numbered when appended after the payments.
     */
    private void addPostPaymentComments(String paymentComment, ArrayList<RTFiscalDocumentComment> commentsList){
        
        RTFiscalDocumentComment paymentRec = null;
        
        paymentRec = new RTFiscalDocumentComment();
        paymentRec.setDescription(paymentComment);
        commentsList.add(paymentRec);    
        
    }

    
    /**
     * Stores preBill for the plain-receipt path and logs a RemoteException instead of throwing it.
     */
    public void logPrintMail(int opid, boolean do_log, boolean do_print, boolean suspended, String orderNumber, boolean ecommerce, 
            boolean doNotLogHeader, boolean preBill, Sam_2 ws){
        this.preBill = preBill;
        try {
            logPrintMail(opid, do_log, do_print, suspended, orderNumber, ecommerce, doNotLogHeader, ws);
        }   catch (RemoteException ex) {
            Sam_2.logger.logException(ex);
        }
    }
    
    
    /**
     * Builds, logs, prints and stores the fiscal document for the current transaction, then clears
     * the receipt log and ends the transaction.
     */
    public void logPrintMail(int opid, boolean do_log, boolean do_print, boolean suspended, String orderNumber, boolean ecommerce, 
            boolean doNotLogHeader, Sam_2 ws) throws RemoteException{
        
        int sequence = 1;
        // Transaction types 12 and 13 build no fiscal header, send nothing to the RT server and
        // print a non-fiscal receipt.
        boolean paidInOut = (xact_type == 13 || xact_type == 12);
        boolean savePrintScontrinoChiaro;
        
        savePrintScontrinoChiaro = Parms.scontrinoInChiaro;
        srtResponse = null; 
        
        RTFiscalDocument srtFiscalDocument = new RTFiscalDocument();
        RTFiscalDocumentHeader srtFDHeader = new RTFiscalDocumentHeader();
        ArrayList<RTFiscalDocumentItemBase> srtFDDetails = new ArrayList<>();
        ArrayList<RTFiscalDocumentPayment> srtPaymentItems = null;
        ArrayList<RTFiscalDocumentComment> srtPrePaymentComments = null;
        ArrayList<RTFiscalDocumentComment> srtPostPaymentComments = null;
        ArrayList<RTFiscalDocumentComment> srtVatDetails = null;
        
        RTFiscalDocumentSaleItem srtCurrentItem = null;
        PrintScontrinoChiaro psc = null;
        PrintCustomizedLayout pcl = null;
        
        if (paidInOut) {
            // The global flag is cleared for these types and put back after the receipt is
            // printed.
            savePrintScontrinoChiaro = Parms.scontrinoInChiaro;
            Parms.scontrinoInChiaro = false;        
        } else {
            // If both the plain-receipt mode and a custom layout are enabled, the plain-receipt
            // printer wins: do_print is already false when the layout check runs. In either mode
            // the standard printing path below is skipped and psc or pcl produces the receipt.
            if (Parms.scontrinoInChiaro && do_print) {
                do_print = false;
                psc = new PrintScontrinoChiaro(receipt, ws);
            } 
            
            if (ws.printReceiptLayout != null && do_print){
                do_print = false;
                pcl = new PrintCustomizedLayout(receipt, ws);
            }
        }
        
        // The header and details list are attached before they are filled, so everything added
        // later is part of the document.
        srtFiscalDocument.setHeader(srtFDHeader);
        srtFiscalDocument.setDetails(srtFDDetails);
        
        if ((xact_type != 13) && (xact_type != 12)) {
            srtFDHeader.setRefZNumber(0);
            srtFDHeader.setRefDocNumber(0);
            srtFDHeader.setRefStoreID(0);
            srtFDHeader.setRefPosID(0);
            srtFDHeader.setRefDocDateTime(new Date());
            // A code from the ddt field, checked afterwards, overwrites one set from the scontrino
            // parlante data. Both the fiscal code and the VAT code can be set if both checks pass.
            if (g_ws.nsf.getLotteryCode() != null) srtFDHeader.setCustomerLotteryCode(g_ws.nsf.getLotteryCode());
            if (g_ws.nsf.getScontrinoParlanteData() != null){
                if (g_ws.nsf.isCF()) srtFDHeader.setCustomerFiscalCode(g_ws.nsf.getScontrinoParlanteData());
                if (g_ws.nsf.isPIVA()) srtFDHeader.setCustomerVatCode(g_ws.nsf.getScontrinoParlanteData());                
            }
            if (g_ws.nsf.get_ddt_Cf_iva()!=null){
                boolean isCF = ws.isCfValid(g_ws.nsf.get_ddt_Cf_iva());
                boolean isPIVA = ws.isPivaValid(g_ws.nsf.get_ddt_Cf_iva());
                if (isCF) srtFDHeader.setCustomerFiscalCode(g_ws.nsf.get_ddt_Cf_iva());
                if (isPIVA) srtFDHeader.setCustomerVatCode(g_ws.nsf.get_ddt_Cf_iva());
            }

            // A net total of zero is also sent as a Return.
            if (ws.T_Manager.getNetTotal() <= 0) {
                final TransactionList rxct = ws.returnXact.getRetXactDetails();
                
                srtFDHeader.setDocumentType(RTConstantsAndEnums.FiscalDocumentType.Return);
                
                if (rxct != null) {
                    Date d;
                
                    // On a NumberFormatException every reference field is reset to zero and the
                    // date becomes now. On a ParseException only the date falls back to now, and
                    // the numbers and serial already set are kept. The timestamp must look like
                    // yyyy-MM-ddTHH:mm:ss.
                    try {
                        srtFDHeader.setRefZNumber(Integer.parseInt(rxct.srtznumber)); 
                        srtFDHeader.setRefDocNumber(Integer.parseInt(rxct.srtdocnumber)); 
                        srtFDHeader.setRefStoreID(Integer.parseInt(rxct.srtstoreid));
                        srtFDHeader.setRefPosID(Integer.parseInt(rxct.srttillid));
                        srtFDHeader.setRefSerialNumber(rxct.srtfiscserialid);
                        d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(rxct.timestamp);
                    }
                    catch (NumberFormatException nfe) {
                        srtFDHeader.setRefZNumber(0);
                        srtFDHeader.setRefDocNumber(0);
                        srtFDHeader.setRefStoreID(0);
                        srtFDHeader.setRefPosID(0);
                        srtFDHeader.setRefSerialNumber("");
                        d = new Date();
                    }
                    catch (ParseException ex) {
                        d = new Date();
                    }

                    srtFDHeader.setRefDocDateTime(d);
                        
                    if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {                            
                        addInitialComments(true, srtFDDetails);
                    }
                }
            } 
            else {
                srtFDHeader.setDocumentType(RTConstantsAndEnums.FiscalDocumentType.Selling);
                
                if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
                    addInitialComments(false, srtFDDetails);
                }
            }
            
            // Totals are sent as absolute values because returns have a negative net total.
            srtFDHeader.setTotalAmount(Math.abs(ws.T_Manager.getNetTotal()));
            srtFDHeader.setTotalVatAmount(Math.abs(((int) getVatTotalAmount())));
            
            if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
                srtPrePaymentComments = new ArrayList<>();
                srtPostPaymentComments = new ArrayList<>();
            }
            
            // Payments are built before the items. The comment lists stay null except for that
            // server type.
            srtPaymentItems = addPaymentTotalsToSRTDocument(srtFDHeader, srtPrePaymentComments, srtPostPaymentComments);
            srtFDHeader.setDocDateTime(dtStartOfTransaction);
        }

		// Exactly one rounding treatment applies. When bl_tot_rounding_is_discount is set it
		// becomes a discount here, before the items are processed. Otherwise it may become a
		// payment before the tenders.
		if ( roundTotal!=0 && ws.deviceOptions.bl_tot_rounding_is_discount )
			insertRoundTotalDiscount(ws);

        if(ws.getDeviceType() == 17){
            getEmployeeDiscounts();
        }
        
        ws.receiptDetails.setOrderNumber(orderNumber);

        if (do_print) {
            receipt.Reset(ws);

            if (suspended || paidInOut) {
                receipt.cleanReceiptDetails(ws);
                receipt.startNF(ws);
            } else {
                receipt.Start2ST(ws);
                receipt.Header(ws);
            }

            if ((ws.getDeviceType() == 17) && ws.deviceOptions.bl_xact_number_centralized && !ws.rgh.isbComandaWithRTLayout()) {
                XactNumber fiscRcpt = new XactNumber();
                String rcptNum = fiscRcpt.getFiscalReceiptNum(ws);
                
                if (null == rcptNum) {
                    rcptNum = ws.lh.getMsg(50244, 0);                
                }
                
                receipt.printNF(ws.lh.getMsg(50245, 0) + rcptNum, ws);
                receipt.printNF(ws.lh.getMsg(50246, 0) + new SimpleDateFormat("dd/MM/yyyy").format(new Date()), ws);
                receipt.printNF(" ", ws);
            }
        }

        if (ws.deviceOptions.bl_print_refund_rcpt_copy && (! "".equalsIgnoreCase(ws.returnItem.custDetails))) {
            receipt.printNF(ws.lh.getMsg(50247, 0), ws);
            receipt.printNF(ws.lh.getMsg(50248, 0)+ws.returnItem.custDetails, ws);
        }

		// For that retail name and transaction type 26, orderNumber must have at least 12
		// characters. Characters 7 to 12 are printed.
		if ("SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName()))
			if ( xact_type == 26 )
				receipt.printNF(ws.lh.getMsg(51449, 0)+" "+orderNumber.subSequence(6, 12), ws);
        
        int i;
        int bdv_acconto = 0;
        int soldItems = 0;
        int lastConvProcessed = 0;
        
        // Only the first itemLines entries of pluArray are read. Every continue in this loop skips
        // the sequence++ at the end, so skipped lines do not consume a sequence number.
        for (i = 0; i < itemLines; i++) {
            if (pluArray[i].itemType == 6)
                continue;

            if (do_log) {
                if (pluArray[i].refund && (!xactVoided)) {
                    
                    Sam_2.logger.finest("-->>sequence BEFORE log REFUND item is "+sequence);
                    sequence = logRefundItem(pluArray[i], sequence, ws);
                    Sam_2.logger.finest("-->>sequence after log REFUND item is "+sequence);
                }
                
                if (pluArray[i].itemType == 11) {
                    // Gift items expect at least one customer. get(0) throws on an empty list.
                    final Customer cust = customerArray.get(0);
                    if (!suspended && !paidInOut && !xactVoided) {
                        sequence = logGiftItem(pluArray[i], cust, sequence, ws);
                    }
                } 
                else {
                    // The default refund item and type 19 lines are skipped entirely: nothing is
                    // logged, printed or sent, and sequence does not advance.
                    if ((pluArray[i].itemType == 4) && pluArray[i].code.equals(defaultItemRefCode)) {
                        Sam_2.logger.info("Default item for refund not logged");
                        continue;
					}
					else if (pluArray[i].itemType == 19 ) {
						Sam_2.logger.info("LINKED_MULTI_IVA item not logged");
						continue;
					}
					else {
						sequence = logItem(pluArray[i], i + 1, sequence, ws);
					}
                }

                // Voucher lines (types 3 and 4) are logged as burned unless voided.
                if ((pluArray[i].itemType == 3) || (pluArray[i].itemType == 4)) {
                    if (!pluArray[i].voided) {
                        Sam_2.logger.info(".# vouchercode: " + pluArray[i].code);
                        sequence = logVouchers(sequence, "BURNED", pluArray[i].code, 0, null, null, -1, ws);
                    } else {
                        Sam_2.logger.warning(".# vouchercode: " + pluArray[i].code +  " already voided");
                    }
                }
            }

            int qty = pluArray[i].qty;
            int price;
        
            VatTable vat = null;
            
            // A VAT code missing from vatTable is added from the item, and vat is used as non-null
            // from here on.
            vat = vatTable.get(pluArray[i].vatcode);
            
            if (null == vat) {
                updateVatTable(pluArray[i], false);
                vat = vatTable.get(pluArray[i].vatcode);
            }

            int vatpercOrRtDeptId = vat.vatPercentage;

            // On a fiscal printer a non-zero RT department ID replaces the VAT percentage passed
            // to the printer.
            if (ws.isFiscalPrinter() && vat.rtDeptId != 0){
                vatpercOrRtDeptId = vat.rtDeptId;
            }

            Sam_2.logger.info("pluvat="+pluArray[i].vat+", price="+pluArray[i].price+", vatpercOrRtDeptId="+vatpercOrRtDeptId+", Vat code="+pluArray[i].vatcode);

            // Voided lines are neither printed nor sent, but sequence still advances for them.
            if (do_print && !pluArray[i].voided){
                price = pluArray[i].price;

                if (!suspended || ws.deviceOptions.bl_print_suspend_details) {
                    if (suspended || paidInOut) {

                        final FormatCurrency fc = new FormatCurrency();                        
                        // The description is padded or cut to 30 characters. Qty 3 at price 150
                        // shows the formatted amount of 450.
                        final String itemLine = String.format("%-30.30s  %2d    %s", pluArray[i].descr, qty, fc.getFormatted(price * qty));

                        receipt.printNF(itemLine, ws);
                    } else {
                        // A discounted refund has its discount added back into the printed price,
                        // and a multi-quantity line collapses to one line. Price 200, qty 3,
                        // discount 60 prints as price 660, qty 1.
                        if ((pluArray[i].discount > 0) && pluArray[i].refund) {
                           if (qty > 1) {
                               price = price * qty + pluArray[i].discount;
                               qty = 1;
                           }else{
                               price = price +  pluArray[i].discount;
                           }
                        }

                        if ((pluArray[i].itemType == 8) || (pluArray[i].itemType == 4)) {
                            final String itemLine;
                            
                            if (pluArray[i].itemType == 4) {

                                if (xact_type == 13)
                                    itemLine = ws.lh.getMsg(51440, 0);
                                else
                                    itemLine = String.format("** " + ws.lh.getMsg(51450, 0) + " %-15.15s",pluArray[i].descr);
                            } 
                            else {
                                // Qty 2 prints as "#002", followed by the code in 13 characters
                                // and the description in 15.
                                itemLine = String.format("#%03d %-13.13s %-15.15s",qty, pluArray[i].code, pluArray[i].descr);
                            }
                            
                            if (ws.isFiscalPrinter()) {
                                if (pluArray[i].itemType == 4){
                                    MainElvis.logger.info("SKIPPED SENDING ITEM TO Agency");
                                    continue;
                                } else {
                                    MainElvis.logger.info("--- vat="+vat.taxIdentifier+" pluarray[i]="+pluArray[i].vat+" vatperorDept="+vatpercOrRtDeptId);
                                    // Quantities go to the printer in thousandths, so qty 2 is
                                    // sent as 2000.
                                    receipt.Item(pluArray[i].descr, qty * 1000, price, vatpercOrRtDeptId,  0,  vat != null ? vat.taxIdentifier : "0", ws);
                                }
                            } else {
                                receipt.printNF(itemLine, ws);
                            }
                        } 
                        else if (pluArray[i].weightflg || pluArray[i].bl_scanner_scale_chk) {
                            MainElvis.logger.info("---Negitem vat="+ vat.taxIdentifier + " pluarray[i]="+ vat.vatPercentage);

                            if (pluArray[i].refund) {
                                receipt.NegItem(pluArray[i].descr, pluArray[i].weight,  0, vatpercOrRtDeptId, ws);
                            } 
                            else {

                                final ItemUnitDescrAndDecimals dad = ws.sellItem.getUnitDescrAndDecimals(pluArray[i].n0_unit_type, pluArray[i].code);
                                // The weight is split at 10^n0_decimals_amount into whole and
                                // fractional parts. With 3 decimals, a weight of 1250 prints as
                                // "1,250" followed by sz_unit.
                                final String tmp = String.format("%01d,%03d%s", (int)(pluArray[i].weight / Math.pow(10, dad.n0_decimals_amount)),(int)(pluArray[i].weight % Math.pow(10, dad.n0_decimals_amount)),
                                                dad.sz_unit);
                                if (ws.isFiscalPrinter()){
                                    price = Math.abs(price);
                                }
                                if (pluArray[i].origprice!=null){
                                    // origprice is a string parsed as an integer amount. A
                                    // non-numeric value throws here and is not caught in this
                                    // method.
                                    receipt.printNF(" "+ws.formatCurrency.getFormatted(Integer.parseInt(pluArray[i].origprice))+" x " + tmp, ws);
                                }else{
                                    MainElvis.logger.warning("Missing ORIGINAL price for item code "+pluArray[i].code);
                                }
                                if (pluArray[i].n0_tare !=0)
                                {
                                    receipt.printNF(String.format(" Tara %01d,%03d%s", (int)(pluArray[i].n0_tare / Math.pow(10, dad.n0_decimals_amount)),
                                            (int)(pluArray[i].n0_tare % Math.pow(10, dad.n0_decimals_amount)), dad.sz_unit), ws);
                                }
                                receipt.Item(pluArray[i].descr, qty * 1000, price, vatpercOrRtDeptId, pluArray[i].weight,  vat.taxIdentifier, ws);

                            }
                        } 
                    else {
                            MainElvis.logger.info("---NEg2 vat="+vat.taxIdentifier + " vatpercOrRtDeptId=" + vatpercOrRtDeptId);

                            if (pluArray[i].refund) {
                                receipt.NegItem(pluArray[i].descr, price * qty, 0, vatpercOrRtDeptId, ws);
                            } 
                    else {

                                if (ws.isFiscalPrinter())
                                    price = Math.abs(price);
                
                                if (hasComments()) {
                                    MainElvis.logger.info("## has comment 3: " + getCommentToPrint());
                                    receipt.Comment(getCommentToPrint(), ws);
                                }

                                // Multipack children are printed under their combo and skip
                                // everything else here, including the sequence increment.
                                if (pluArray[i].itemType == 14){
                                    continue;
                                }
                                
                                if(pluArray[i].itemType == 13){
                                    MainElvis.logger.info("Printing COMBO ITEM");
                                    
                                    if(pluArray[i].qty > 1){
                                        receipt.printNF(" "+pluArray[i].qty+" x "+
                                                ws.formatCurrency.getFormatted(pluArray[i].comboItemPrice), ws);
                                    }
                                    
                                    receipt.printNF(pluArray[i].descr+" "+
                                            ws.formatCurrency.getFormatted((pluArray[i].comboItemPrice * pluArray[i].qty)), ws);
                                    
                                    // print the multipack items belonging to this combo
                                    for(int y=0; y < getItemLines(); y++){
                                        // Multipack children (type 14) are printed only here,
                                        // under the combo whose code matches their
                                        // sz_multipack_barcode, ignoring case. Each child goes to
                                        // the printer as quantity 1000 with the combo's department
                                        // or VAT value. Its own qty appears only in the "n x
                                        // price" line.
                                        if(pluArray[y].itemType == 14 &&
                                            pluArray[i].code.equalsIgnoreCase(pluArray[y].sz_multipack_barcode)){

                                            if(pluArray[y].qty > 1){
                                                receipt.printNF(" "+pluArray[y].qty+" x "+
                                                        ws.formatCurrency.getFormatted(pluArray[y].price), ws);
                                            }
                                            
                                            receipt.Item(pluArray[y].descr, 1000, pluArray[y].price, vatpercOrRtDeptId, 0, pluArray[y].vat, ws);
                                        }
                                    }
                                    // Combos are not sent to the RT server and get no per-item
                                    // discount line.
                                    continue;
                                }
                                else{
                                    receipt.Item(pluArray[i].descr, qty * 1000, price, vatpercOrRtDeptId,  pluArray[i].weight, vat.taxIdentifier, ws);
                                }
                            }
                        }

                        //Start: rt request/response
                        if (!((pluArray[i].itemType == 0) ||
                            (pluArray[i].itemType == 10) ||
                                (pluArray[i].itemType == 11) ||
                                (pluArray[i].itemType == 9) ||
                                (pluArray[i].itemType == 7) ||
                                (pluArray[i].itemType == 15)
                            ) 
                            || (xact_type == 13) || (xact_type == 12)) {
                            
                            // Only item types 0, 7, 9, 10, 11 and 15 go to the RT server, and
                            // never for transaction types 12 and 13.
                            SamMain.logger.warning("Item "+pluArray[i].code + " not sent to RT Server");                    
                        } 
                        else {
                            /**** this is an item to send ****/
                            
                            int convenzioneAmt = 0; //convention adjustment for current item (positive or negative value)
                            // emplDiscPortion is an equal share of what is left of
                            // employeeDiscount over the items still expected to take one, and only
                            // items priced above that share take it. With 1000 over 3 items the
                            // shares are 333, then 667/2 = 333, then 334/1 = 334, so the
                            // integer-division remainder lands on the last eligible item. Seat
                            // items never take a share because the convention branch is tested
                            // first.
                            int emplDiscPortion = 0; //portion of employee discount for current item

                            // A negative line with this code is not sent. Its price stays in
                            // bdv_acconto and is added to the unit price of every item sent after
                            // it, and to the gross of non-weighted ones. Items sent before it are
                            // unaffected. With bdv_acconto -500 and a later price of 1200 the unit
                            // price sent is 700.
                            if ((pluArray[i].itemType == 9) && "2000000011110".equalsIgnoreCase(pluArray[i].code) && (pluArray[i].price < 0)) {
                                // this is an acconto item, don't send it to RT Server 
                                bdv_acconto = pluArray[i].price;
                            }
                            else {
                                /**** check for conventions and employee discounts ****/
                                
                                if (!g_ws.rgh.getSzConventionCode().equals(pluArray[i].code) &&
                                        !g_ws.rgh.getSzEmplDiscCode().equals(pluArray[i].code) &&
                                        !g_ws.rgh.getSzCateringTray().equals(pluArray[i].code) &&
                                        pluArray[i].price != 0) {
                                    // Seat items are paired in order with the unvoided convention
                                    // lines. lastConvProcessed moves past each convention used, so
                                    // every convention is applied once, and seats beyond the
                                    // number of conventions get no adjustment.
                                    if (g_ws.rgh.getSzSeatItemCode().equals(pluArray[i].code)) {
                                        // assign the next not yet processed convention to this item
                                        for (int e=lastConvProcessed; e < itemLines; e++) {
                                            if (g_ws.rgh.getSzConventionCode().equals(pluArray[e].code) && (! pluArray[e].voided)) {
                                                convenzioneAmt = pluArray[e].price;
                                                lastConvProcessed = e+1;
                                                break;
                                            }
                                        }
                                    }
                                    else if ((howManyEmployeeDisc > 0) && (pluArray[i].price > (employeeDiscount / howManyEmployeeDisc))) {
                                        // this item is eligible for an employee discount portion 
                                    
                                        emplDiscPortion = (employeeDiscount / howManyEmployeeDisc);
                                        howManyEmployeeDisc--;
                                        employeeDiscount = (employeeDiscount - emplDiscPortion);
                                        SamMain.logger.fine("---> Employee Discount: "+emplDiscPortion+" distributed on item "+pluArray[i].descr+" orig. price: "+pluArray[i].price);
                                    }
                                
                                    int sellPrice = 0;
                                    soldItems += qty;                                    
                                
                                    //do not send item to rt server for HD 
                                    if (!ws.isHomeDelivery(ws.device_id.devicetype) && (! pluArray[i].voided)) {                                                                                 

                                        // Home-delivery devices and voided lines are not sent, but
                                        // their quantities were already counted in soldItems.
                                        srtCurrentItem = new RTFiscalDocumentSaleItem();
                                        // IDs are 1-based positions in srtFDDetails. A discount
                                        // for this item takes the next ID.
                                        srtCurrentItem.setItemID(srtFDDetails.size() + 1);
                                            
                                        if (convenzioneAmt != 0) {
                                            SamMain.logger.fine("---> Assigning "+convenzioneAmt+" discount to "+pluArray[i].code);                                    
                                        }
                                    
                                        // Absolute values are sent because refund prices are
                                        // negative. The unit price includes the acconto and the
                                        // convention adjustment.
                                        srtCurrentItem.setUnitPrice(Math.abs(pluArray[i].price + bdv_acconto + convenzioneAmt));
                                    
                                        if (pluArray[i].weight > 0) {
                                          // A weighted item is sent as one unit, with a gross of
                                          // price plus convention and without the acconto.
                                          srtCurrentItem.setQuantity(1 * 1000);                                           
                                          srtCurrentItem.setGrossAmount(sellPrice = Math.abs(pluArray[i].price + convenzioneAmt));
                                        }
                                        else {
                                          srtCurrentItem.setQuantity(pluArray[i].qty * 1000);                                            
                                          // Qty 2, price 1200 and convention -200 give a gross of
                                          // 2000.
                                          srtCurrentItem.setGrossAmount(sellPrice = Math.abs(pluArray[i].qty * (pluArray[i].price + bdv_acconto + convenzioneAmt)));
                                        }
                                    
                                        if (vat != null) {
                                            // Tax codes 0, 4, 5 and 6 map to an exemption code.
                                            // Any other code sends an empty one.
                                            switch(vat.taxCode)
                                            {
                                                case 4: srtCurrentItem.setVatExemptionCode("N2"); break;
                                                case 5: srtCurrentItem.setVatExemptionCode("N3"); break;
                                                case 6: srtCurrentItem.setVatExemptionCode("N4"); break;
                                                case 0: srtCurrentItem.setVatExemptionCode("N1"); break;
                                                default: srtCurrentItem.setVatExemptionCode("");
                                            }
                                        
                                            srtCurrentItem.setVatID(vat.taxCode);
                                            srtCurrentItem.setVatPercentage(vat.vatPercentage);
                                        }
                                    
                                        if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
                                            // For this server type the description holds the text
                                            // padded to 30 characters, the formatted amount and
                                            // the tax identifier.
                                            srtCurrentItem.setDescription(String.format("%-30.30s    %s     %s", pluArray[i].descr, g_ws.formatCurrency.getFormatted(sellPrice), vat.taxIdentifier));
                                        }
                                        else {
                                            srtCurrentItem.setDescription(pluArray[i].descr);
                                        }
                                    
                                        srtFDDetails.add(srtCurrentItem);

                                        // The discount is looked up by the item's 1-based line
                                        // index. Its amount is subtracted from the gross to give
                                        // the net amount sent.
                                        RTFiscalDocumentDiscount srtDiscountItem = ws.pim.hp.getSRTDiscount(i + 1, emplDiscPortion, ws);                                    
                                                                    
                                        if (srtDiscountItem != null) {
                                            srtDiscountItem.setItemID(srtFDDetails.size() + 1);
                                            srtDiscountItem.setVatID(srtCurrentItem.getVatID());
                                            srtDiscountItem.setVatPercentage(srtCurrentItem.getVatPercentage());
                                        
                                            srtCurrentItem.setAmount(srtCurrentItem.getGrossAmount() - srtDiscountItem.getAmount());        
                                        
                                            srtFDDetails.add(srtDiscountItem);                                
                                        }
                                        else {
                                            srtCurrentItem.setAmount(srtCurrentItem.getGrossAmount());
                                        }                                
                                    }
                                }
                                else {
                                    // Reached for convention, employee-discount and catering-tray
                                    // codes and for zero-priced lines.
                                    SamMain.logger.fine("Item "+pluArray[i].code + " not sent to RT Server");
                                }
                            }
                        }
                        //End: rt request/response

                        if (!((pluArray[i].itemType == 8) || (pluArray[i].itemType == 4))) {
                            // Voucher and type 8 lines get no per-item discount printout.
                            ws.pim.hp.printDiscount(true, true, i + 1, receipt, hRcpt, ecommerce, eRcpt, ws);
                        }
                    }
                }
            }

            // sequence advances once per line that reaches here, on top of any advance returned by
            // the log calls above.
            sequence++;
        }
        
		MainElvis.logger.fine("---- do_print["+do_print+"].rtConfigured["+ws.isRTConfigured()+"].xtype["+xact_type+"]");
		// A configured server type with the flag off is forced back to configured unless
		// Parms.forceNoJhim is set. The storing condition below depends on this.
		if (!"NONE".equalsIgnoreCase(ws.getCyviRelType()) && !ws.isRTConfigured() && !Parms.forceNoJhim){
			MainElvis.logger.warning("Very strange situation, RT SERVER is "+ws.getCyviRelType()+" and rtConfigured is "+ws.isRTConfigured()+". Restore RT Server Configured...");
			ws.setRTConfigured(true);
		}
		
        //Store receipt logging information into RT Server     - BEGIN   
        if (do_print && ws.isRTConfigured() && (!"NONE".equalsIgnoreCase(ws.getCyviRelType())) && xact_type != 13 && xact_type != 12) {
            int e = 1;
            
            // Details keep this order: initial comments, items with their discounts, pre-payment
            // comments, payments, post-payment comments, VAT details. IDs continue from the
            // current list size and stay consecutive. With 5 details and 2 payments, the payments
            // get IDs 6 and 7.
            if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
                if (srtPrePaymentComments != null) {
                    for (RTFiscalDocumentItemBase comment : srtPrePaymentComments) {
                        comment.setItemID(srtFDDetails.size() + e++);
                    } 
                    
                    srtFDDetails.addAll(srtPrePaymentComments);
                }
            }
            
            if (srtPaymentItems != null) {
                e = 1;
                for(RTFiscalDocumentPayment payment : srtPaymentItems) {
                    Sam_2.logger.info(".# payment=" + payment);
                    payment.setItemID(srtFDDetails.size() + e++);
                }
                                
                srtFDDetails.addAll(srtPaymentItems);
            }

            if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
                if(srtPostPaymentComments != null){
                    e = 1;
                    for(RTFiscalDocumentItemBase comment : srtPostPaymentComments){
                        comment.setItemID(srtFDDetails.size() + e++);
                    }
                    
                    srtFDDetails.addAll(srtPostPaymentComments);
                }

                srtVatDetails = addVatDetails();

                if(srtVatDetails != null){
                    e = 1;
                    for(RTFiscalDocumentItemBase vat : srtVatDetails){ 
                        vat.setItemID(srtFDDetails.size() + e++);
                    }

                    srtFDDetails.addAll(srtVatDetails);
                }
            }

            int retry;
            
            // Two attempts are allowed. If no server object exists, one is created. If creation
            // fails, retry stays 0 and nothing is stored.
            if (SamMain.srt != null) {
                retry = 2;
            }
            else {
                retry = 0;

                if (!"NONE".equalsIgnoreCase(ws.getCyviRelType())) {
                    MainElvis.logger.warning("SRT object is null. Try to instantiate it");

                    try {
                        SamMain.srt = new ServerRT(ws.getCyviRelType());
                        retry = 2;
                    } 
                    catch (CyviRelTypeUnknownException exc) {
                        MainElvis.logger.warning(exc.getMessage());
                        MainElvis.logger.severe("SRT object is null. Impossible to store fiscal document!!!");
                    } catch (CyviRelException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            
            // Only NotOpened retries. It waits two seconds, reinitializes the server and tries
            // again, with at most two attempts in total. Any other failure stops at once and
            // leaves srtResponse null, which the footer printing below still receives.
            while(retry > 0) {
                                                        
                try {                    
                    if (ws.deviceOptions.bl_always_ask_for_rt_number)
                        CyviRelAdapterBase.requestStatusReload();
                    
                    srtResponse = SamMain.srt.storeFiscalDocument(srtFiscalDocument);
                    retry = 0;
                } catch(CyviRelException rtse) {
                    
                    MainElvis.logger.severe(String.format("Exception type %s occurred while storing document: %s", rtse.getExceptionType().toString(), rtse.getMessage()));
                    
                    switch(rtse.getExceptionType()) {
                        case Critical:
                        case SizeError:
                        {
                            retry = 0;
                            break;
                        }
                        case ItemBLOBTooBig:
                        {
                            retry = 0;
                            break;
                        }
                        case ItemCommentTooBig:
                        {
                            retry = 0;
                            break;
                        }
                        case Sending:
                        {
                            retry = 0;
                            break;
                        }
                        case MalformedData:
                        {
                            retry = 0;
                            break;
                        }
                        case NotOpened:
                        {
                            retry--;
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ie) {
                            }

                            try {
                                SamMain.srt.initializeServer(true); //Force reload of RTType instance!
                            } catch (Exception e2) {
                                MainElvis.logger.severe(String.format("An error occurred while creating SRT token: %s", e2.getMessage()));
                                retry = 0;
                            }
                            
                            break;
                        }
                        default:
                        {
                            retry = 0;
                            break;
                        }
                    }
                }
                catch(Exception e1) {
                    MainElvis.logger.severe("Error occurred while storing RT Document: " + e1.getMessage());
                    retry = 0;
                }                
            }
        } 
        else if (do_print && (!ws.isRTConfigured()) ) {
            MainElvis.logger.warning("Very strange that we are not in RT configuration mode!");
        }
        //Store receipt logging information into RT Server     - END

        if (customerArray.size() != 0 && do_log && !xactVoided) {        
            ws.receiptDetails.setCustomerDiscount(ws.pim.hp.getAllFidelityDiscounts());
        }
        
        if (!xactVoided) {
            sequence = logCustomerDetails(sequence, ws);
        }
        else {
            SamMain.logger.fine("Do not update customer details for voided transactions");
        }
        
        if (("LANDO".equalsIgnoreCase(BaseElvis.getRetailName()) && (ws.getDeviceType() == 20) )
                && !suspended) {
            receipt.printNF(" ", ws);
            receipt.printNF(ws.lh.getMsg(51441, 0)+soldItems,ws);
        }

        if (!ws.isRTConfigured() && do_print)
            printScontrinoParlanteInfo();     
        
        int tndAmt;
        SamMain.logger.fine("Before logging tenders tenderCount = "+tenderCount);
        boolean totDiscPrinted = false;
        boolean rtTenderPrinted = false;
		
		// Added only when rounding is not treated as a discount and a rounding option is set.
		if (roundTotal != 0 && !ws.deviceOptions.bl_tot_rounding_is_discount
				&& (ws.deviceOptions.bl_perform_round_total_down || ws.deviceOptions.bl_perform_round_total))
			insertRoundPayment();
		
        // The tender loop stops at the first null entry. Voided tenders are skipped without
        // advancing sequence.
        for (i = 0; i < tenderCount; i++) {
            if (tenderArray[i] == null) {
                SamMain.logger.warning("Entry "+i+ " inside tenderArray is NULL");
                break;//we are done
            }                
            
            if (tenderArray[i].bVoided) {                
                SamMain.logger.fine("Tender voided found at entry = "+i);
                continue;
            }
            
            if (do_log) {
                SamMain.logger.fine(i+") code "+tenderArray[i].n0_id+" amt: "+tenderArray[i].amount+" ischange: "+tenderArray[i].bl_change_allowed+
                        " type:"+tenderArray[i].tender_type+" typeId:"+tenderArray[i].n0_tender_type);
                
                logTender(tenderArray[i], sequence, ws);
            }
            
            if (do_print) {
                //Skip rounding for RT Printer
                if (isRoundingTender(tenderArray[i].tender_type) && ws.isRTConfigured()) {                
                    // Rounding tenders are logged but not printed on an RT setup. sequence still
                    // advances for them.
                    SamMain.logger.fine("Tender rounding not sent to printer at entry = "+i);
                    sequence++;                
                    continue;
                }

                tndAmt = tenderArray[i].amount;
                
                // Only non-negative tenders are printed.
                if ((tndAmt >= 0) && (! tenderArray[i].bVoided)){
                    // Total-level discounts are printed once, just before the first printed
                    // tender.
                    if(!totDiscPrinted){
                        ws.pim.hp.printDiscount(false, true, pluArray.length, receipt, hRcpt, ecommerce, eRcpt, ws);
                        totDiscPrinted = true;
                    }

                    if (!suspended && !paidInOut) {
                        // On an RT setup, device type 17 without the comanda RT layout prints one
                        // Total per tender. Otherwise printTenderWithRtFormat prints the whole
                        // payment block once. Once rtTenderPrinted is set, later tenders fail this
                        // test and go to the else branch.
                        if (ws.isRTConfigured() && (!"NONE".equalsIgnoreCase(ws.getCyviRelType())) && xact_type != 13 && xact_type != 12 && !rtTenderPrinted){                   
                            
                            // The VAT total is multiplied by 100 before printing, so 1234 is
                            // passed as 123400.
                            long vatTotalAmount = getVatTotalAmount();
                            
                            if (ws.getDeviceType() == 17 && !ws.rgh.isbComandaWithRTLayout()) {
                                receipt.Total(getNetTotal() + roundTotal,
                                    tndAmt, tenderArray[i].n0_rt_payment_id, tenderArray[i].n0_rt_notpaid_subtype_id, tenderArray[i].n0_rt_kind_of_sale_id, tenderArray[i].numOfTickets, tenderArray[i].sz_default_descr, ws);
                            }
                            else {
                                printTenderWithRtFormat(receipt, srtFiscalDocument, vatTotalAmount * 100L, ws);
                                rtTenderPrinted = true;
                            }
                        } 
                        else{                        
                            //Skip rounding for RT Printer
                            if (isRoundingTender(tenderArray[i].tender_type) && ws.isRTConfigured()) {                
                                SamMain.logger.fine("Tender rounding not sent to printer at entry = "+i);
                                continue;                
                            }

                            receipt.Total(getNetTotal()+roundTotal,
                                               tndAmt,tenderArray[i].n0_rt_payment_id, tenderArray[i].n0_rt_notpaid_subtype_id, tenderArray[i].n0_rt_kind_of_sale_id,tenderArray[i].numOfTickets,tenderArray[i].sz_default_descr,ws);
                        }                    
                    }
                }
            }
			
            sequence++;
        }
        //End printing tenders
            
        if (ws.isRTConfigured() && do_print && ws.rgh.isbComandaWithRTLayout()) {                        
            // srtResponse is null here when storing failed or did not run.
            if (ws.getDeviceType() == 17) {
                printFiscalFooterForComanda(receipt, ws, srtResponse);
            }
            else {
                printFiscalFooter(receipt, srtResponse, ws);
            }
        }
        
        if (Parms.bPaybackActive && (ws.payback.getPayBackCode() != null)){
            printAndLogPayBackInfo(receipt, ws);
        }
            
        if (suspended && do_print) {
            receipt.printNF(" ", ws);
            receipt.printNF(ws.lh.getMsg(50080, 0) + itemCount, ws);
            receipt.printNF(ws.lh.getMsg(50081, 0) + ws.formatCurrency.getFormatted(getBalanceDue()), ws);
            receipt.printNFSpecial(ws.lh.getMsg(50082, 0), 1, 1, ws);
            receipt.printNF(" ", ws);               
        }

        if (do_print) {
            final VoucherManager vm = new VoucherManager();
            
            if (ws.vex.getVatExemptRate() != -1){
                final String vatDetails = ws.lh.getMsg(51668, 0)+" "+ws.vex.getVatExemptDescription();
                receipt.printNF(vatDetails, ws);
            }
        
            SamMain.logger.info("Parms.scontrinoInChiaro "+ (Parms.scontrinoInChiaro)+ " useScontrinoChiaroForBottomLine "+useScontrinoChiaroForBottomLine);
                    
            if ((psc != null) || useScontrinoChiaroForBottomLine) {
                
                if (psc == null)
                    psc = new PrintScontrinoChiaro(receipt,ws);
                
                psc.printBottomLines(true);
            }
            else if ((pcl != null) || useCustomizedLayoutForBottomLine){
                
                if (pcl == null)
                    pcl = new PrintCustomizedLayout(receipt,ws);
                
                pcl.printBottomLines(true);
            }
            else {
                // Store 12, pos 3, user "ab" and transaction 45 print as "00012-00003-
                // ab-0045". %8s pads the user id on the left.
                final String botLine = String.format("%05d-%05d-%8s-%04d", ws.device_id.storeid, ws.Pos_id, ws.userId,  ws.T_Manager.getTransactionNumber());
                
                receipt.printNF(" Neg -Term -Cassiere-Num.", ws);
                receipt.printNF(botLine, ws);
            
                if (Parms.bottomlinePrintDate) {
                    receipt.printNF(szStartOfTransaction, ws);
                }
            }
        
            if (do_print && (pcl==null) && (psc==null) && (customerArray.size()>0) && (!suspended) && (ws.getDeviceType() != 17)) {
            
                final Customer cust = customerArray.get(0);
            
                if (cust != null && !suspended) { 
                    receipt.printNF("------------------------------------------------", ws);                
                    ws.receiptDetails.setCustomerDiscount(ws.pim.hp.getAllFidelityDiscounts());
                
                    if (cust.loyalty != null) {                            
                        receipt.printNF("Fidelity Card "+cust.loyalty[0].sz_code, ws);
                        receipt.printNF("Grazie per aver utilizzato", ws);
                        receipt.printNF("la Sua Fidelity Card!", ws);

                        if (ws.receiptDetails.getCustomerDiscount() > 0) {                                    
                            receipt.printNF("La Fidelity Card ti ha fatto risparmiare", ws);
                            receipt.printNF("\t-> Euro "+HtmlReceipt.amountStr(ws.receiptDetails.getCustomerDiscount()), ws);
                        }
                    }
                
                    receipt.printNF("------------------------------------------------", ws);
                }
            }
            
            if((ws.getDeviceType() == 24) && atleastOneItemToKitchen()) {
                String kitchenOrderNumber = "";
                String orderLine = "";
                // The order number is Pos_id followed by the transaction number mod 100, without
                // zero padding. Pos 3 with transaction 1207 gives "37", and with 1234 gives "334".
                kitchenOrderNumber = ""+ws.Pos_id+(ws.T_Manager.getTransactionNumber() % 100);
                orderLine = "*** ORDINE: " +kitchenOrderNumber+ " ***";
                orderLine = StringUtils.center(orderLine, 40);
                receipt.printNF(" ", ws);
                receipt.printNFSpecial("\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584 " +simpleHourformat.format(date),1,1, ws);
                receipt.printNF(" ", ws);
                receipt.printNFSpecial(ws.lh.getMsg(51451, 0),1,0, ws);
                receipt.printNFSpecial(ws.lh.getMsg(51452, 0),1,0, ws);
                receipt.printNF(" ", ws);
                receipt.printNFSpecial(orderLine,1,1, ws);
                receipt.printNFSpecial("\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584",1,1, ws);
                receipt.printNF(" ", ws);
            }
            
            
            String barcodedata;                                
            
            if (suspended) {
                // The code is "67", the device id in 4 digits, the transaction in 6 and six date
                // digits, for 18 digits in all.
                barcodedata = String.format("67%04d%06d%s", ws.device_id.deviceid, ws.T_Manager.getTransactionNumber(), new SimpleDateFormat("yyMMdd").format(new Date()));
                receipt.printBarcode(5, barcodedata, ws);
            }
            else {
                if ("LANDO".equalsIgnoreCase(BaseElvis.getRetailName())) {
                    final EANManager em;
                    final Calendar now;
                    final int doy, year;
                    
                    now = Calendar.getInstance();
                    doy = now.get(Calendar.DAY_OF_YEAR);
                    year = Math.abs(Calendar.getInstance().get(Calendar.YEAR) % 10);
                    em = new EANManager();
                    
                    // This builds twelve digits: store mod 100, device number mod 100, transaction
                    // mod 10000, last digit of the year, then day of year. The check digit below
                    // makes thirteen. Store 105, device 7, transaction 12345, year digit 6 and day
                    // 32 give "050723456032". LookupStore_id is used when it is non-zero.
                    barcodedata = String.format("%02d%02d%04d%1d%03d",  (ws.LookupStore_id != 0)? (ws.LookupStore_id % 100) : (ws.Store_id % 100), 
                                                                        ws.device_id.devicenumber % 100, 
                                                                        ws.T_Manager.getTransactionNumber() % 10000, 
                                                                        year,  
                                                                        doy );
                    try {
                        barcodedata += em.getEAN13CheckDigit(barcodedata); 
                        receipt.printBarcode(2, barcodedata, ws);
                    }
                    catch (Exception ex) {
                        BaseElvis.logger.logException(ex);
                    }
                }
                else if (!useScontrinoChiaroForBottomLine && !useCustomizedLayoutForBottomLine) {
                    // Widths are minimums. A transaction number above 9999 lengthens the barcode
                    // beyond 20 digits.
                    barcodedata = String.format("%05d%05d%04d%s", ws.device_id.storeid, 
                            													ws.device_id.deviceid, 
                            													ws.T_Manager.getTransactionNumber(),
                            													new SimpleDateFormat("yyMMdd").format(new Date()));
                    
                    receipt.printBarcode(4, barcodedata, ws);
                }
       
                if (customerArray.size() > 0)
                    g_ws.mktInfo.checkMarketingInfo("TOTAL", "RECEIPT_MSG", receipt);
            }

            // End of transaction, billing and voucher printing are skipped for suspended
            // transactions and types 12 and 13.
            if (!suspended && !paidInOut) {
                ws.receiptDetails.setHtmlVatDetails(ws);

                receipt.Eot(ws);
                receipt.Back2ST(ws);

                if (UPBbilling != null) {
                    UPBbilling.print(receipt, true, ws);
                }
                //Print vouchers promo
                if (ws.pim.hp.thereIsVoucherPromo()) {
                    // In test training mode vouchers are not printed. A dialog is shown and the
                    // call waits for input.
                    if (ws.operatorLogIn.training.equalsIgnoreCase("test")) {
                        String msg = (getNetTotal()<0) ? ws.lh.getMsg(51755, 0) : ws.lh.getMsg(51756, 0);
                        
                        ws.dialogMsg(ws.lh.getMsg(31, 0), msg, null);
                        ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);            
                    } 
                    else {
                        if (vm != null) {
                            int rc = vm.printVouchers(sequence, receipt, ws);

                            if (rc != -1) sequence = rc;
                        }
                    }
                }

                if (printDirectVoucher > 0) {
                    MainElvis.logger.info("Printing DIRECT Voucher");
                    sequence = vm.printDirectVouchers(sequence, printDirectVoucher, receipt, ws);
                }
            }
        }
        
        // Logging order: vouchers for device type 25, VAT, end of transaction, then the header,
        // then the resumed transaction. sequence carries through each step.
        if (do_log) {
            if (ws.getDeviceType() == 25){
                final VoucherManager vm = new VoucherManager();            
                sequence = vm.logVoucher4CeC(sequence, ws);
            }
                
            sequence = logVat(sequence, ws);
            logEot(sequence, ws);
            logHeader(xact_type, suspended, orderNumber, doNotLogHeader, ws);

            if ((t_resumed != null) && (! xactVoided))
                logResumed(ws);
        }
        
        if (do_print) {
            if (suspended || paidInOut)
                receipt.endNF(ws);
            else {
                if (billing != null) {
                    billing.print(receipt, true, ws);
					if( ws.deviceOptions.bl_print_billing_twice )
						billing.print(receipt, true, ws);
				}
                receipt.End2ST(ws);
            }
        }
        
        if (Parms.scontrinoInChiaro && (psc != null)) {
            final VoucherManager vm = new VoucherManager();

            // preBill is used once and then reset.
            if (! preBill) {
                psc.printReceipt(opid, suspended, orderNumber);
            } else {
                psc.printReceipt(opid, suspended, orderNumber, preBill);
                preBill = false; //reset
            }
            
            if (vm != null) {
                   int rc = vm.printVouchers(sequence, receipt, ws);
                   if (rc != -1)
                       sequence = rc;
            }
            if (printDirectVoucher > 0){
                MainElvis.logger.info("Printing DIRECT Voucher");
                sequence = vm.printDirectVouchers(sequence, printDirectVoucher, receipt, ws);
            }
        }
        
        if (pcl != null) {
            final VoucherManager vm = new VoucherManager();
            pcl.printReceipt(opid, suspended, orderNumber);
            if (vm != null) {
                   int rc = vm.printVouchers(sequence, receipt, ws);
                   if (rc != -1)
                       sequence = rc;
            }
            if (printDirectVoucher > 0){
                MainElvis.logger.info("Printing DIRECT Voucher");
                sequence = vm.printDirectVouchers(sequence, printDirectVoucher, receipt, ws);
            }
        }
        
        if (do_print || (psc != null) || (pcl!=null)) {
            if (suspended)
                receipt.printReceipt(false, true, false, ws);
            else
                receipt.printReceipt(false, false, false, ws);
            
            if (paidInOut) {
                // Restores the value cleared for transaction types 12 and 13.
                Parms.scontrinoInChiaro = savePrintScontrinoChiaro;
            }
        }  
        
        // Runs whether or not logging or printing was requested. It also ends the transaction.
        logReceipt(true, ws);
        logAuthorizations(ws.obteVanAuthArray, sequence, ws);
        logreceipt.clear();
        transInProgress = false;
        sequence = 0;        
    }
    
}
