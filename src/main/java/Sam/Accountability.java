/*
 * Runs a store terminal's cash-accountability functions (declarations, counts, loans, pickups,
 * paid-in/out, tender transfers, changer withdrawals) and builds the end-of-day tender balance
 * report. An instance loads accountability parameters and, when the terminal is not offline, the
 * operator's last opening or cash-fund operation. execute maps a function keyword to a type code
 * in xact_type and checks periods where needed. It then hands off to paid-in/out, runs the tender
 * transfer, or sends the GUI an input mask whose callbacks depend on that code. The static report
 * path reads per-store properties into static fields, builds a PDF, saves it locally and may copy
 * it to an SMB share.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.AccountParms;
import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.GenericReport;
import zenvifen.InitFieldArray;
import zenvifen.LanguageHandler;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.OperatorLogIn;
import zenvifen.Period;
import zenvifen.SendYB;
import zenvifen.TenderData;
import zenvifen.TmpData;
import zenvifen.TmpFieldList;
import zenvifen.User;

import quataTo.InventoryResponseData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import jwebsocket.ParmVal;

import drarevio.ElvisPdf;
import drarevio.PdfException;

import reports.RepTenderBalance;

import peldeTra.DenominationType;
import peldeTra.LastAccountOperation;
import peldeTra.LocationCurrency;
import peldeTra.TenderRecord;

public class Accountability implements MsgConstants {

    /**
     * Set by the constructors from whether loadAccountParms found a parameter row; callers read it
     * through isAccountabilityDefined.
     */
    private boolean accountabilityDefined = false;

    /**
     * Starts as a default object and is replaced by the first row of whichever parameter query
     * succeeds, so getMode, getAutoId and getAutoIdValue return the defaults when no row was
     * found.
     */
    private AccountParms accountParms = new AccountParms();
    /**
     * Most recent operator row of type 1 or 14 from rdb_log. It is null when the terminal reports
     * OFFLINE or no row exists, and the store-only constructor never fetches it, so
     * lookForCashFund checks for null before reading it.
     */
    private LastAccountOperation accountOperation = new LastAccountOperation();
    /**
     * Type code set by execute: $INIT_DECL$ 1, $CASH_CLOSING_D$ 2, $CASH_LOAN$ 3, $CASH_PICKUP$ 4,
     * $CASH_COUNT$ 10, $TRANSF_TENDER$ 11, $PAID_IN$ 12, $PAID_OUT$ 13, $CMD_CASH_FUND$ 14,
     * $CMD_CM_CASH_OUT$ 30. It also selects drawInputMask's field query and callbacks, and
     * transferTender passes it to the transaction manager.
     */
    private int xact_type = 0;
    private String funcDescription = null;
    /**
     * Store id as text, set only by the (company, logo, store) constructor;
     * getOperatorOpenPeriodCounter uses it in place of ws.Store_id when present.
     */
    private String selectedStore = null;
    /**
     * Inventory reply that drawInputMask reads, when non-null and Parms.changerType selects the
     * branch using it, to fill per-denomination counters from cash[1].
     */
    InventoryResponseData ird;
    Map<String, LocationCurrency> gunneboInventory;
    /**
     * Operation keyword that changes which field query and which callbacks drawInputMask uses. The
     * public drawInputMask overload sets it for one call and then resets it to an empty string,
     * which matches none of the keywords.
     */
    String gloryOperation = "";

    /**
     * Report settings loaded from the store's properties file by configEodReport. Being static,
     * they are shared by every instance and overwritten on each report run, and
     * saveReportOnRemoteServer reads them instead of taking parameters.
     */
    public static String repHeader;
    public static String repUser;
    public static String repPass;
    public static String repDomain;
    public static String repServer;
    public static String repShare;
    public static String repFpath;

    /**
     * The terminal-state call runs first so its answer decides whether the last-operation query is
     * attempted; parameters are loaded in both cases.
     */
    public Accountability( Sam_2 ws ) {
	String ns = SendYB.execute(1005, null, ws);
        accountabilityDefined = loadAccountParms( ws );
        // The comparison ignores case; any other answer, including null, takes the else branch and
        // queries rdb_log.
        if ( "OFFLINE".equalsIgnoreCase( ns ) ) {
            accountOperation = null;
        } else {
            accountOperation = getLastBetweenInitDeclAndCashFund( ws );
        }
    }
    
    /**
     * Builds an instance for an explicit store without a session. Parameters are loaded through
     * the session-free query route, no last operation is fetched, and the store id is kept as text
     * for the operator period check.
     */
    public Accountability( int company, int logo, int store ) {
        accountabilityDefined = loadAccountParms( company, logo, store );
        selectedStore = "" + store;
    }
    
    public boolean isAccountabilityDefined() { return accountabilityDefined; }
    
    public int getXactType() { return xact_type; }
    
    public String getFunctionDescription() { return funcDescription; }
    
    public void setXactType( int xact_type ) { this.xact_type = xact_type; }
    
    public LastAccountOperation getLastAccountOperation() { return accountOperation; }
    	
    public String getMode() { return accountParms.mode; }
    
    public boolean getAutoId() { return accountParms.autoid; }
    
    public String getAutoIdValue() { return accountParms.autoidvalue; }
    
    /**
     * Looks for a store-specific parameter row first, then falls back to the row shared by the
     * logo, where the store column is null or 0. Example: company 1, logo 2, store 35 with no row
     * for 35 but one with store 0 returns that logo-wide row and true. When both queries miss, it
     * logs a severe message and returns false, leaving the previous accountParms in place.
     */
    private boolean loadAccountParms( Sam_2 ws ) {
    	String query = AccountParms.query;
        query += " WHERE n0_company_id = " + ws.Company_id + " AND n0_logo_id = " + ws.Logo_id + " AND n0_store_id = " + ws.Store_id;
        MainElvis.logger.info( "EXECUTING query by store: " + query);
        String q_result = SendYB.execute(1003, query, ws, ws.dbManager, SamMain.pgPool);

        MainElvis.logger.info( "RESULT: " + q_result + " <end>");

        // Only a result accepted by isQueryResultOk is parsed; the JSON array is read into
        // AccountParms objects and any rows after the first are ignored.
        if ( BaseElvis.isQueryResultOk( q_result ) ) {
            AccountParms[] accountParmsArray = BaseElvis.gson.fromJson( q_result, AccountParms[].class );
            accountParms = accountParmsArray[0];
            return true;
        }

        query = AccountParms.query;
        query += " WHERE n0_company_id = " + ws.Company_id + " AND n0_logo_id = " + ws.Logo_id + " AND (n0_store_id IS NULL OR n0_store_id = 0)";
    	MainElvis.logger.info( "EXECUTING: " + query );

    	q_result = SendYB.execute(1003, query, ws, ws.dbManager, SamMain.pgPool);
    	MainElvis.logger.info( "RESULT:" + q_result + "<end>" );

    	if ( BaseElvis.isQueryResultOk( q_result ) ) {
            AccountParms[] accountParmsArray = BaseElvis.gson.fromJson( q_result, AccountParms[].class );
            accountParms = accountParmsArray[0];
            return true;
    	}

    	MainElvis.logger.severe("****** MISSING Accountability Parameters, please check Database table system.accountability_parms ******");
    	return false;
    }
    
    /**
     * Same two-step lookup as the session overload, but each query is sent without a session,
     * preceded by the same execute(999, "5") call that the session-free route of
     * getOpenPeriodNumber makes.
     */
    private boolean loadAccountParms( int company, int logo, int store ) {
    	String query = AccountParms.query;
    	query += " WHERE n0_company_id = " + company + " AND " + " n0_logo_id = " + logo + " AND " + " n0_store_id = " + store;
        MainElvis.logger.info( "EXECUTING query by store: " + query);
        SendYB.execute( 999, "5", null );
        String q_result = SendYB.execute( 1008, query, null );

    	MainElvis.logger.info( "RESULT: " + q_result + " <end>");

    	if ( BaseElvis.isQueryResultOk( q_result ) ) {
            AccountParms[] accountParmsArray = BaseElvis.gson.fromJson( q_result, AccountParms[].class );
            accountParms = accountParmsArray[0];
            return true;
    	}

    	query = AccountParms.query;
    	query += " WHERE n0_company_id = " + company + " AND n0_logo_id = " + logo + " AND (n0_store_id IS NULL OR n0_store_id = 0)";
    	MainElvis.logger.info( "EXECUTING query by Logo: " + query );
        SendYB.execute( 999, "5", null );
        q_result = SendYB.execute( 1008, query, null );
    	MainElvis.logger.info( "RESULT:" + q_result + "<end>" );

    	if ( BaseElvis.isQueryResultOk( q_result ) ) {
            AccountParms[] accountParmsArray = BaseElvis.gson.fromJson( q_result, AccountParms[].class );
            accountParms = accountParmsArray[0];
            return true;
    	}

    	MainElvis.logger.severe("****** MISSING Accountability Parameters, please check Database table system.accountability_parms ******");
    	return false;
    }
    
    /**
     * The switch only sets xact_type, the localized description and, for closing, the theoretical
     * data; the dispatch after it decides what actually runs. A keyword not listed leaves
     * xact_type and funcDescription as they were on this instance, so the dispatch acts on the
     * earlier values.
     */
    public void execute( String functype, boolean isCashManagement, Sam_2 ws ) {
    	TmpData theoreticData = null;

    	MainElvis.logger.finest("Main Switch on " + functype );

    	switch( functype ) {
    	case "$INIT_DECL$":
            xact_type = 1;
            funcDescription = ws.lh.getMsg( 3062, 0 );
    		break;
    	// A closing declaration needs both an open operator period and an open store period; if
    	// either is missing, a dialog is shown and the method returns before xact_type changes or
    	// the drawer opens.
    	case "$CASH_CLOSING_D$":
    		if ( !isOperatorPeriodOpen( ws ) ) {
		    	ws.dialogMsg( ws.lh.getMsg(50039, 0), ws.lh.getMsg(3107, 0), "notfound.png" );
    			return;
    		}
                if ( !isStorePeriodOpen( ws ) ) {
                    ws.dialogMsg( ws.lh.getMsg(50039, 0), ws.lh.getMsg(3108, 0), "notfound.png" );
                    return;
                }
		xact_type = 2;
                funcDescription = ws.lh.getMsg( 3050, 0 );
	        // Theoretical data is fetched only here, so drawInputMask receives non-null theoretic
	        // data only for type 2 and uses it to show the period.
	        theoreticData = getTheoreticAndPeriod( ws );
    		break;
    	case "$CASH_COUNT$":
            xact_type = 10;
            funcDescription = ws.lh.getMsg( 3046, 0 );
            break;
    	case "$CASH_LOAN$":
            xact_type = 3;
            funcDescription = ws.lh.getMsg( 3048, 0 );
    		break;
    	case "$CASH_PICKUP$":
            xact_type = 4;
            funcDescription = ws.lh.getMsg( 3049, 0 );
    		break;
    	case "$PAID_IN$":
            xact_type = 12;
            funcDescription = ws.lh.getMsg( 3052, 0 );
    		break;
    	case "$PAID_OUT$":
            xact_type = 13;
            funcDescription = ws.lh.getMsg( 3053, 0 );
    		break;
    	case "$CMD_CASH_FUND$":
            xact_type = 14;
            funcDescription = ws.lh.getMsg( 819, 0 );
    		break;
    	case "$TRANSF_TENDER$":
            xact_type = 11;
            funcDescription = ws.lh.getMsg( 3051, 0 );
    		break;
    	// The type 30 description depends on the configured changer and on whether it is doing a
    	// change-denomination withdrawal; when Parms.changerType matches neither value,
    	// funcDescription keeps its earlier value.
    	case "$CMD_CM_CASH_OUT$":
    		xact_type = 30;
    		if ( "GUNNEBO".equalsIgnoreCase( Parms.changerType ) ) {
    			if ( Gunnebo.isChangeDenomOperation ) {
    				funcDescription = "Prelievo Per Cambio";
    			} else {
    				funcDescription = ws.lh.getMsg( 51874, 0 );
    			}
    		}
    		if ( "GLORY".equalsIgnoreCase( Parms.changerType ) ) {
    			if ( Glory.isGloryChangeDenom() ) {
    				funcDescription = "Prelievo Per Cambio";
    			} else {
    				funcDescription = ws.lh.getMsg( 51874, 0 );
    			}
    		}
    		break;
    	}

        // Paid in/out and the tender transfer run their own dialogs; every other type, including
        // 14 and 30, gets the input mask.
        if ( xact_type == 12 || xact_type == 13 ) {
            paidInOut( xact_type, ws );
        } else if ( xact_type == 11 ) {
            transferTender( ws );
        } else {
            drawInputMask( funcDescription, theoreticData, isCashManagement, ws );
        }

    	// Only the codes for $INIT_DECL$, $CASH_CLOSING_D$, $CASH_LOAN$ and $CASH_PICKUP$ open the
    	// drawer, and only after the mask has been sent. The drawer opens and the lock is released
    	// only when GetLock returns 1; otherwise nothing opens and nothing is released.
    	if ( xact_type == 4 || xact_type == 3 || xact_type == 1 || xact_type == 2) {
    		Drawer ds = new Drawer();
    		if ( Lock.GetLock( ws ) == 1 ) {
                    ds.Open( false, ws );
                    Lock.release( this.getClass().getCanonicalName(), ws );
    		}    		
    	}

    	MainElvis.logger.finest("Accountability OUT ");

    }
    
    /**
     * Delegates to the session's paid-in/out handler with type code 12 or 13 and no extra
     * argument.
     */
    void paidInOut( int xact_type, Sam_2 ws ) {
        ws.paidInOut.execute( xact_type, null );
    }
    
    /**
     * Moves an amount between two defined tenders: pick the source, enter the amount, pick the
     * destination, confirm, run the changer when either side is a cash-management tender, then log
     * a type 11 transaction with one negative and one positive tender line and print a receipt.
     * Going back at any choice, or a failed changer step, returns before anything is logged.
     */
    private void transferTender( Sam_2 ws ) {
        ArrayList<Object> tendersSorg = new ArrayList<>();
        ArrayList<Object> tendersDest = new ArrayList<>();
        String szResult = "";
        int tenderType = 0;
        int i = 0;
        int sourceIndex = 0;
        int indexDest = 0;

        int language = 0;
        language = ws.lh.getStoreLangFromDb( ws.Store_id, ws, SamMain.pgPool );

        // Loads every defined tender in the store's language; each list item shown below uses its
        // array index as id, and the returned choice indexes allSourceTenders directly.
        ws.T_Manager.getAllDefinedTenders(ws, language, false);
		/* Prelevo tutti i tender.*/
        peldeTra.TenderRecord[] allSourceTenders = ws.T_Manager.getTenderRecords();

        for ( i = 0; i < allSourceTenders.length; i++ ) {
            MainElvis.logger.info( "tender : " + allSourceTenders[i].sz_default_descr + " id: " + i );
            tendersSorg.add( new TenderData( i, allSourceTenders[i].sz_default_descr, tenderType, allSourceTenders[i].sz_image, false ) );
        }

     	// sendListToGUI returns -1 when the user goes back, which is checked next.
     	sourceIndex = ws.sellItem.sendListToGUI( tendersSorg.toArray(), " " + ws.lh.getMsg(51693, 0), ws );

        if ( sourceIndex == -1 ) {
            MainElvis.logger.info( "User has pressed back button" );
            return;
        }

    	peldeTra.TenderRecord tenderSorg = allSourceTenders[sourceIndex];
        MainElvis.logger.info("Source Tender index is: " + sourceIndex );
     	/* Scelto il tender source */
     	/* Prelevo l'importo della tendenza */
                
    	JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms( 
                                        new ParmVal("Title", ws.lh.getMsg(51693, 0) ), 
                                        new ParmVal("Image", "price.png" ),
                                        new ParmVal("Label", ws.lh.getMsg(51626, 0 ) ),
                                        new ParmVal("Type", "CURRENCY" ),
                                        new ParmVal("Mask", "0" ),
                                        new ParmVal("Minlen", "1" ),
                                        new ParmVal("Maxlen", "7" ),
                                        new ParmVal("Default", "" ) );                

        // Opens the currency input, blocks on GENERIC_INPUT until the GUI answers, then closes the
        // input. The answer is text: "-1" when the dialog was closed, otherwise an integer amount
        // of at most 7 characters that is parsed with Integer.parseInt further down.
        ws.jsonFactory.sendJson( "GUI", "GET_INPUT", parm, null, null, 0, ws );
    	szResult = ws.waitSync.execute( "GENERIC_INPUT", true );
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

    	MainElvis.logger.info( "Input amount " + szResult + ">" );
    	/* Ritorno al menu se l'utente ha chiuso il dialogo */
    	if ( "-1".equals(szResult) ) {
            MainElvis.logger.info( "User has closed input dialog" );
            return;
    	}

        /* Prelevo Il tender destinazione, escludendo automaticamente il tender sorgente */
		for ( i = 0; i < allSourceTenders.length; i++ ) {
			if ( i != sourceIndex ) {
	            MainElvis.logger.info( "tender : " + allSourceTenders[i].sz_default_descr + " id: " + i + " aggiunto" );
	            tendersDest.add( new TenderData( i, allSourceTenders[i].sz_default_descr, tenderType, allSourceTenders[i].sz_image, false ) );
			} else {
				MainElvis.logger.info( "Source tender : " + allSourceTenders[i].sz_default_descr + " id: " + i + " non aggiunto" );
			}
		}
    	
		indexDest = ws.sellItem.sendListToGUI( tendersDest.toArray(), " " + ws.lh.getMsg(51694, 0), ws );
	        if ( indexDest == -1 ) {
	            MainElvis.logger.info("User has pressed back button on dest tender choice");
                    return;
	        }

	    peldeTra.TenderRecord tenderDest = allSourceTenders[indexDest];
    	/* Messaggio di chiusura riassuntivo */
        ws.dialogMsg( ws.lh.getMsg(51695, 0), 
                    ws.lh.getMsg(51875, 0) + ": " + ws.formatCurrency.getFormatted( Integer.parseInt(szResult) ) + " <br> " + 
                    ws.lh.getMsg(51696, 0) + " " + tenderSorg.sz_default_descr + " <br> " + ws.lh.getMsg(51697, 0) + " " + tenderDest.sz_default_descr, "notfound.png" ); 
    	// The summary dialog is shown and the code waits on GENERIC_INPUT again, so the transfer
    	// goes ahead only after the user dismisses it; the dialog is then closed explicitly.
    	ws.waitSync.execute( "GENERIC_INPUT", false );

    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

        // The same parsed amount is negated for the source and kept positive for the destination,
        // so the two logged lines cancel out: entering 1500 gives source -1500 and destination
        // 1500. These signed amounts are also what the changer calls below receive.
        tenderSorg.amount = -Integer.parseInt(szResult);  
        tenderDest.amount = Integer.parseInt(szResult);

        // The start timestamp is taken here, before any changer activity, but is applied to the
        // transaction manager only just before logging.
        Date date = new Date();
        String tmp = ws.T_Manager.simpleDateformat.format(date);

        ws.T_Manager.set_xact_type( xact_type );
			
	// Handle Cash Utilization
        if ( "CASHMANAGEMENT".equalsIgnoreCase( tenderDest.tender_type ) ) {
    		int rc = 0;
    		Payment payment = new Payment();
    		switch ( Parms.changerType ) {
    		case "GUNNEBO":
    			rc = payment.handleCashManagement( tenderDest.n0_id, tenderDest.amount, ws );
    			if ( rc == -1 ) return;
    			break;
    		case "GLORY":
                    Glory.setListeningAsyncStatus( true );
                    rc = payment.handleCashManagement( tenderDest.n0_id, tenderDest.amount, ws );
                    if ( rc == -1 ) return;
                    break;
                default:
                    break;
    		};
		}
	// Handle Cash Management
    if ( "CASHMANAGEMENT".equalsIgnoreCase( tenderSorg.tender_type ) ) {
    	JsonArrayNodeBuilder pArray = null;
			switch ( Parms.changerType ) {
			case "GUNNEBO":
				// For the first changer type the device must be online. The lock is reacquired
				// with 600 if it has expired, and the dispense receives the negative source
				// amount. The loop pumps the session's message spooler every 50 ms until the
				// device stops running or the session stops, then clears the cached inventory. An
				// offline device ends the transfer unlogged.
				if ( Gunnebo.checkOnlineStatus( ws ) ) {
					if ( !Lock.isLocked() ) {
						BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
						Lock.GetLock( ws, 600 );
					}
					Gunnebo.startOperation( Gunnebo.GunneboOperation.CASHOUT, 0, ws );
					Gunnebo.Dispense(  tenderSorg.amount, null, 4, ws );
					do {
						ws.messageSpooler.execute();
                                                try {
                                                    Thread.sleep( 50 );
                                                } catch (InterruptedException ex) {
                                                    // do nothing
                                                }
					} while ( Gunnebo.isRunning() && !ws.isStopped() );
					Gunnebo.gunneboInventory.clear();
				} else {
					return;
				}
				break;
			// For the second changer type a fresh inventory is requested and awaited; if no reply
			// arrives, a missing-change receipt is printed and the transfer ends. The
			// denominations in cash[1] are sorted in descending order before the entered amount is
			// split across them. A null split or a missing inventory prints an error receipt and
			// returns, so nothing is logged.
			case "GLORY":
				if ( Glory.isOnlineStatus() ) {					
					Glory.Inventory( false, false, ws );
					if (Glory.waitForInventoryResponse( ws ) == false ) {
						Glory.printMissingChangeReceipt( Integer.parseInt( szResult ), 0, ws );
						return;
					}
					InventoryResponseData ird = Glory.getIrd();
					if ( ird != null && ird.cash != null && ird.cash[1].denomination != null ){ //Faccio sort sul denomination array
						Glory.bubbleSortDescending( ird.cash[1].denomination );
	    		    	DenominationType denomtype[] = Glory.createDenominationForGlory( ird.cash[1].denomination, Integer.parseInt( szResult ) );
	    		    	if( denomtype == null ){
	    		    		Glory.handleErrorAndPrintReceipt( szResult, true, ws );
	    		    		return;
	    		    	}	
	    		    	pArray = ws.jsonFactory.BuildParmsArray( denomtype, MainElvis.logger );
	    		    	JsonObjectNodeBuilder parm1 = ws.jsonFactory.BuildParms(new ParmVal("denom", pArray ));
	    		    	Glory.CashOut (parm1, ws );
	    		    	// The wait loop reruns the message spooler and reacquires the lock if it
	    		    	// expired. It ends on session stop, an error event or a completed
	    		    	// transaction, so the error event is checked again afterwards to tell
	    		    	// these cases apart.
	    		    	do {
	    		    		ws.messageSpooler.execute();
	    		    		if ( !Lock.isLocked() ) {
	    		    			BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
	    		    			Lock.GetLock( ws, 600 );
	    		    		}
						} while ( !ws.isStopped() && !Glory.thereIsAnErrorEvent() && !Glory.isTransactionCompleted() );
	    		    	if ( Glory.thereIsAnErrorEvent() ){
                                Glory.handleErrorAndPrintReceipt( szResult, true, ws );
                                return;
	    		 		}
					} else {
						Glory.handleErrorAndPrintReceipt( szResult, true, ws );
						return;
					}
				}
				break;
			};
		}

        ws.T_Manager.setSzStartOfTransaction(tmp);
        ws.T_Manager.logHeader(11, false, null, ws.T_Manager.getTransactionNumber(), ws);
        ws.T_Manager.logTender(tenderSorg, 1, ws);
        ws.T_Manager.logTender(tenderDest, 2, ws);
        ws.T_Manager.setSzStartOfTransaction(null);

        /* Print detail */
        printTransfTenderReceipt(tenderSorg, tenderDest, Integer.parseInt(szResult), ws.T_Manager.getTransactionNumber(), ws);
        
        // A RemoteException from resetAll is only logged; by then the transfer is already logged
        // and printed.
        try {
            ws.T_Manager.resetAll(false, false);
        } catch (RemoteException ex) {
            MainElvis.logger.logException(ex);
            MainElvis.logger.severe("Error updating Xact number");
        }
     }

    /**
     * Prints the transfer receipt: details are cleared, the title, amount, source and destination
     * lines go between startNF and endNF, the session adds its standard bottom lines, and
     * printReceipt sends it. The amount goes through the session's currency formatter, so 1500
     * prints in the configured currency format.
     */
    public void printTransfTenderReceipt(peldeTra.TenderRecord tSource, peldeTra.TenderRecord tDest, int amount, int xactNumber, Sam_2 ws ) {
        
        Receipt receipt = new Receipt();
        
        receipt.cleanReceiptDetails( ws );
        receipt.startNF( ws );
        receipt.printNFSpecial(ws.lh.getMsg(51771, 0), 1, 1, ws );
        receipt.printNF(" ", ws );

        receipt.printNF(ws.lh.getMsg(51772, 0) + " " + ws.formatCurrency.getFormatted( amount ), ws);
        receipt.printNF(ws.lh.getMsg(51773, 0) + " " + tSource.sz_default_descr, ws);
        receipt.printNF(ws.lh.getMsg(51774, 0) + " " + tDest.sz_default_descr, ws);
        receipt.printNF(" ", ws);
        receipt.printNF("__________________________", ws);
        receipt.printNF(" ", ws);

        ws.printStandardBottomLines( receipt, ws );
        
    	receipt.endNF( ws );

    	receipt.printReceipt( false, true, true, ws );
    }

    /**
     * Returns the theoretical CASH total and the period for the operator's open store period, or
     * null. The period comes from ws.getSelectedStore() when set, otherwise from ws.Store_id; the
     * local selectedStore hides the field of the same name.
     */
    private TmpData getTheoreticAndPeriod( Sam_2 ws ) {
    	/* Occorre recuperare l'ultimo periodo aperto */
        
    	// I need the period...
    	String period = null;
    	String q_result = null;
        String selectedStore = ws.getSelectedStore();
        
        if ( selectedStore == null ) {
            period = getStoreOpenPeriodNumber( ws.Store_id );
        } else {
            period = getStoreOpenPeriodNumber( Integer.parseInt(selectedStore) );
        }
        
    	// For each matching log row, amounts of types 0, 1, 2, 3, 4, 12 and 26 are added and type
    	// 13 is subtracted, each divided by 100 and cast to decimal(12,2). Only this operator's
    	// CASH lines in this store count; suspended, voided, void-previous and refund rows are
    	// excluded, and the period must be an open store-level period with no operator or
    	// terminal. Returns total as id, period text as descr.
    	String query = "SELECT DISTINCT SUM( CAST(( (case when l.n0_trans_type IN(0, 1, 2, 3, 4,12,26) then n2_amount/100  else 0 end) -  (case when l.n0_trans_type = 13 then n2_amount/100  else 0 end) ) as decimal(12,2))) AS id, t.dt_period_no::character varying AS descr " + 
                                         "FROM rdb_log_tender t JOIN rdb_log l ON t.n0_xact_no = l.n0_xact_no AND t.dt_period_no = l.dt_period_no AND t.n0_unique_str_no = l.n0_unique_str_no AND t.n0_operator_no = l.n0_operator_no JOIN system.periods AS periods ON ( periods.sz_status = 'O' AND periods.dt_period = t.dt_period_no AND periods.n0_store_id = "
                    + ws.Store_id + " AND periods.n0_operator_no IS NULL"
                    + " AND periods.n0_terminal_id IS NULL"
                    + " ) WHERE"
                    + " t.sz_tender_type = 'CASH' AND"
                    + " t.n0_operator_no = " + ws.operator_id + " AND t.n0_unique_str_no = " + ws.Store_id + " AND t.dt_period_no = '" + period + "' "
                    + " AND l.bl_suspended = 0 AND l.bl_voided = 0" 
                    + " AND l.bl_void_prev = 0 AND l.bl_refund = 0" 
                    + " group by t.DT_PERIOD_NO";
    	
    	q_result = null;
    	MainElvis.logger.info( "EXECUTING: " + query );
        q_result = SendYB.execute(1008, query, ws);
    	MainElvis.logger.info( "RESULT: <" + q_result + ">");

    	// Only the first row is used; a failing or empty result logs a message and returns null,
    	// which makes drawInputMask omit the Period parameter.
    	if ( BaseElvis.isQueryResultOk( q_result ) ) {
	    	TmpData[] periodArray = BaseElvis.gson.fromJson( q_result, TmpData[].class);
	    	return periodArray[0];
    	}
    	
    	MainElvis.logger.info("No Theoretic data found");
        return null;
    }

    /**
     * Returns the drawer's theoretical cash as an integer in the units stored in n2_amount, using
     * the same row filters as getTheoreticAndPeriod but without dividing by 100. A result that
     * fails isQueryResultOk or is not a plain integer yields 0: "12550" gives 12550, "125.50"
     * gives 0.
     */
    public int getCashInTheDrawer( Sam_2 ws ) {
        String period = null;
        String q_result = null;
        String selectedStore = ws.getSelectedStore();
        if ( selectedStore == null ) {
            period = getStoreOpenPeriodNumber( ws.Store_id );
        } else {
            period = getStoreOpenPeriodNumber( Integer.parseInt( selectedStore ) );
        }

        int cash = 0;
        String query = "SELECT DISTINCT SUM( ((case when l.n0_trans_type IN(0, 1, 2, 3, 4, 12, 26) then n2_amount else 0 end) -  (case when l.n0_trans_type = 13 then n2_amount else 0 end) ))"
                + " FROM rdb_log_tender t JOIN rdb_log l ON t.n0_xact_no = l.n0_xact_no AND t.dt_period_no = l.dt_period_no AND t.n0_unique_str_no = l.n0_unique_str_no AND t.n0_operator_no = l.n0_operator_no JOIN system.periods AS periods "
                + "ON (periods.sz_status = 'O' AND periods.dt_period = t.dt_period_no AND periods.n0_store_id = " + ws.Store_id + " AND periods.n0_operator_no IS NULL"
                + " AND periods.n0_terminal_id IS NULL"
                + " ) WHERE"
                + " t.sz_tender_type = 'CASH' AND"
                + " t.n0_operator_no = " + ws.operator_id + " AND t.n0_unique_str_no = " + ws.Store_id + " AND t.dt_period_no = '" + period + "' "
                + " AND l.bl_suspended = 0 AND l.bl_voided = 0"
                + " AND l.bl_void_prev = 0 AND l.bl_refund = 0"
                + " group by t.DT_PERIOD_NO";

        q_result = null;
        // The period check comes after the query text is built, so a null period never reaches the
        // database; instead it raises a log alert against the current transaction number and
        // returns 0.
        if ( period == null ) {
            MainElvis.logger.warning( "Missing Store Open Period for store " + ws.Store_id + " Theorethic data for drawer NOT available" );
            BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 10, "PERIODS", "Missing Store Open Period for store " + ws.Store_id , ws.operator_id, "SAM", ws );
            return 0;
        }
        MainElvis.logger.info( "EXECUTING: " + query );
        SendYB.execute(999, "10", null);
        q_result = SendYB.execute(1009, query, ws);
        MainElvis.logger.info( "RESULT: <" + q_result + ">");

        if ( BaseElvis.isQueryResultOk( q_result ) ) {
        	try {
                    cash = Integer.parseInt(q_result);
        	} catch ( NumberFormatException nfe ) {
                    MainElvis.logger.severe( "WRONG QUERY RESULT " + q_result );
                    cash = 0;
        	}
        } else {
        	MainElvis.logger.info("No Theoretic data found");
            cash = 0;
        }
        return cash;
    }
    
    /**
     * Passing 0 makes getStoreOpenPeriodNumber use ws.Store_id, and it falls back to 0 only when
     * that is also 0. Open means the query returned a period.
     */
    public boolean isStorePeriodOpen( BaseElvis ws ) {
        if ( getStoreOpenPeriodNumber( 0, ws ) == null) return false;
        return true;
    }
    
    public boolean isStorePeriodOpen( int store ) {
        if ( getStoreOpenPeriodNumber( store ) == null ) return false;
    	return true;
    }
    
    /**
     * True only when the operator-level period count is above zero; a failed count query counts as
     * closed.
     */
    public boolean isOperatorPeriodOpen( BaseElvis ws ) {
        if ( getOperatorOpenPeriodCounter( ws ) > 0 ) return true;
        return false;
    }
    
    /**
     * Finds the newest open store-level period (no terminal, no operator) that is later than the
     * newest closed one, using a fixed fallback date when none was ever closed, and returns it as
     * text or null. ws.Store_id takes priority; the store argument is used only when the session
     * store id is 0.
     */
    public static String getStoreOpenPeriodNumber( int store, BaseElvis ws ) {
    	MainElvis.logger.info("STORE PERIOD");
    	int store2query = ws.Store_id;
    	if ( store2query == 0 ) store2query = store;
        String query = " SELECT (MAX (dt_period))::character varying AS period, sz_status "
                + "FROM system.periods WHERE system.periods.n0_store_id = " + store2query 
                + " and "
                + "system.periods.n0_terminal_id is null and "
                + "system.periods.n0_operator_no is null and "
                + "dt_period > " 
                + "COALESCE ( "
                + "(select  MAX (dt_period) FROM system.periods WHERE "
                + "system.periods.n0_store_id = " + store2query + " and "
                + "system.periods.n0_terminal_id is null and "
                + "system.periods.n0_operator_no is null and "
                + "sz_status = 'C'),'2016-01-01') AND "
                + "sz_status = 'O' GROUP BY sz_status LIMIT 1 ";
    	return getOpenPeriodNumber( query, ws );
    }
    
    /**
     * Same query for an explicit store, sent without a session; the static report path uses it, as
     * do callers that know the store but have no session.
     */
    public static String getStoreOpenPeriodNumber( int store2query ) {
    	MainElvis.logger.info("Check PERIOD for STORE " + store2query );
    	
        String query = " SELECT (MAX (dt_period))::character varying AS period, sz_status "
                + "FROM system.periods WHERE system.periods.n0_store_id = " + store2query 
                + " and "
                + "system.periods.n0_terminal_id is null and "
                + "system.periods.n0_operator_no is null and "
                + "dt_period > " 
                + "COALESCE ( "
                + "(select  MAX (dt_period) FROM system.periods WHERE "
                + "system.periods.n0_store_id = " + store2query + " and "
                + "system.periods.n0_terminal_id is null and "
                + "system.periods.n0_operator_no is null and "
                + "sz_status = 'C'),'2016-01-01') AND "
                + "sz_status = 'O' GROUP BY sz_status LIMIT 1 ";
        return getOpenPeriodNumber( query, null );
    }
    
    /**
     * Counts this operator's periods with status O, or TO when the login's training field equals
     * "test" ignoring case, in the selected or session store. The result text is split on '=' and
     * the piece after the first '=' is parsed, so an answer such as count=1 gives 1; a failed
     * query returns 0.
     */
    public int getOperatorOpenPeriodCounter( BaseElvis ws ) {
        //Verifica demo mode
        boolean trainingMode = ws.operatorLogIn.training.equalsIgnoreCase("test");        
        // If I'm in "training" mode I need an 'open-training' period
        String periodStatus = trainingMode ? "TO" : "O";        
        String mystore = selectedStore != null ? selectedStore : "" + ws.Store_id;
        String query = "SELECT count(*) FROM system.periods WHERE " + 
                            "   system.periods.n0_store_id = " + mystore + " and " +
                            "   system.periods.n0_terminal_id is null and " +
                            "   system.periods.n0_operator_no = " + ws.operator_id + " and " +
                            " sz_status = '" + periodStatus + "' GROUP BY sz_status LIMIT 1 ";
        MainElvis.logger.info("OPERATOR PERIOD IS training mode? " + trainingMode);
        MainElvis.logger.info( " EXECUTING : " + query );
        String q_result = SendYB.execute(1000, query, ws, ws.dbManager, SamMain.pgPool);
        MainElvis.logger.info( "RESULT:" + q_result + "<end>" );

        if (BaseElvis.isQueryResultOk( q_result )) {
            String[] tmp = q_result.split("=");
            return Integer.parseInt(tmp[1] );
        }
        return 0;
    }

    /**
     * Runs a period query and returns the period field of the first row, or null. With a session
     * it goes through the session's database manager and pool; without one it makes the
     * execute(999, "5") call first and then sends the query without a session.
     */
    private static String getOpenPeriodNumber ( String query, BaseElvis ws  ) { 
        String q_result = null;
        MainElvis.logger.info("Getting Open Period. EXECUTING: " + query );
        if ( ws!= null ) {
            q_result = SendYB.execute(1008, query, ws, ws.dbManager, SamMain.pgPool );
        } else {
            SendYB.execute(999, "5", ws );
            q_result = SendYB.execute(1008, query, null );
        }
        MainElvis.logger.info( "RESULT:" + q_result + "<end>" );

        if ( BaseElvis.isQueryResultOk( q_result ) ) {
            Period[] periodArray = BaseElvis.gson.fromJson( q_result, Period[].class);
            return periodArray[0].period;
        }
        MainElvis.logger.info("No open period found");
    	return null;
    }
    
    /**
     * Fills the non-cash tender query with the login's company, logo and store and returns the raw
     * JSON text, or null; drawInputMask parses it into extra fields for closing declarations and
     * pickups.
     */
    private String loadTndToCount( BaseElvis ws ) {
    	String query = TmpFieldList.query_non_cash_tenders;
        String q_result = null;
    	query = query.replaceFirst(":<company>", "" + ws.operatorLogIn.getCompany() );
    	query = query.replaceFirst(":<logo>", "" + ws.operatorLogIn.getLogo() );
    	query = query.replaceFirst(":<store>", "" + ws.operatorLogIn.getStore() );

    	MainElvis.logger.info( "EXECUTING: " + query );
        q_result = SendYB.execute(1003, query, ws);
    	MainElvis.logger.info( "RESULT: " + q_result + "<end>" );

    	if ( BaseElvis.isQueryResultOk( q_result ) ) {
		return q_result;
    	}
    	return null;
    }
   
    /**
     * Resolves the id of the CASH tender for the login's logo, company and store. The raw result
     * text is the id and becomes part of field names such as tender_val_<id>. On failure it logs,
     * shows a dialog and returns null, which stops drawInputMask.
     */
    private String getCashId( BaseElvis ws ) {
        String query1 = TenderRecord.queryCashId;
        
        query1 = query1.replaceFirst( ":<logo>", "" + ws.operatorLogIn.getLogo() );
        query1 = query1.replaceFirst( ":<company>", "" + ws.operatorLogIn.getCompany() );
        query1 = query1.replaceFirst(":<store>", "" + ws.operatorLogIn.getStore() );
        MainElvis.logger.info( "Executing: " + query1 + "<end>");
        String cashId = SendYB.execute(1002, query1, null);
        MainElvis.logger.info( " Cash ID is " + cashId );
        if ( !BaseElvis.isQueryResultOk( cashId ) ) {
            MainElvis.logger.severe("ATTENTION! tender type CASH not defined in local DB");
            ws.dialogMsg( ws.lh.getMsg(51708, 0), ws.lh.getMsg(51876, 0), null );
            return null;
        }
        return cashId;
    }

    /**
     * For an opening declaration whose last operator operation was the cash fund command (type
     * 14), appends one read-only field showing that fund; otherwise returns the array unchanged.
     * fl must hold at least one field, because the new Id is the last field's Id plus one.
     */
    private TmpFieldList[] lookForCashFund( TmpFieldList[] fl, BaseElvis ws ) {
        if ( this.accountOperation != null && this.accountOperation.n0_trans_type == 14 ) {
            TmpFieldList[] newFl = new TmpFieldList[fl.length + 1];
            TmpFieldList cashFund = new TmpFieldList();
            String cashId = getCashId( ws );

            for ( int e = 0 ; e < fl.length; e++ ) {
                newFl[e] = fl[e];
            }

            cashFund.MntName = "cash_manager";
            cashFund.Id = fl[fl.length -1].Id + 1;
            cashFund.Dbfieldname = "tender_val_" + cashId;
            cashFund.Label = "--Ultimo fondo cassa";
            // The stored amount is negated for display, so a fund logged as -20000 shows as 20000.
            // The field is bound to tender_val_<cashId>, the same name the tender_val_1
            // substitution in drawInputMask produces.
            cashFund.Val = "" + this.accountOperation.n2_amount_price * -1; 
            cashFund.Type = "NUMERIC";
            cashFund.Mask = "0";
            cashFund.Maxlen = 5;
            cashFund.Minlen = 1;
            cashFund.Required = 0;
            cashFund.DataListQuery = null;
            cashFund.ReadOnly = 1;
            cashFund.LabelAfter = "10042";
            cashFund.HiddenVal = "1";
            cashFund.HiddenField = 0;
            cashFund.LinkedField = 0;

            newFl[newFl.length -1] = cashFund;
            return newFl;
        }
        return fl;
    }
    
    /**
     * Entry point for manual-collect masks: stores the operation for this one call, always passes
     * true for cash management, and then resets the operation to an empty string so later masks
     * use the default queries and callbacks.
     */
    public void drawInputMask( String szTitle, TmpData theoretic, String gloryOperation, BaseElvis ws ) {
        this.gloryOperation = gloryOperation;
        drawInputMask(szTitle, theoretic, true, ws );
        this.gloryOperation = "";
    }
    
    /**
     * Builds the maintenance mask. It picks a field query, rewrites the CASH field name, adds
     * non-cash tenders for types 2 and 4 and the cash fund for type 1, fills denomination counters
     * from the changer inventory, turns the fields into GUI inputs and sends one MAINTENANCE
     * message. Nothing is sent when the CASH tender is missing or the field query fails.
     */
    private void drawInputMask( String szTitle, TmpData theoretic, boolean isCashManagment, BaseElvis ws ) {
    	TmpFieldList[] fa1 = null;
        TmpFieldList[] fa2 = null;
        TmpFieldList[] fArray = null;
        int l2 = 0;

        InitFieldArray initFieldArray = new InitFieldArray();
    	String query = TmpFieldList.query;
    	String q_result = null;
    	String tndToCount = null;
    	int i = 0;
    	String cashId = getCashId( ws );
    	if ( cashId == null ) {
            MainElvis.logger.severe( "TENDER CASH NOT DEFINED!!!! Maintenance aborted!" );
            return;
    	}
    	// The query choice is layered. Type 30 picks the changer-specific query by changer type
    	// and model; a manual-collect operation then overrides whatever was chosen, with coins
    	// only, bills only, or both, and a separate variant for the CI-10X model. Without either,
    	// TmpFieldList.query is used.
    	if ( xact_type == 30 ) {
    		if ( "GUNNEBO".equalsIgnoreCase( Parms.changerType ) ) {
    			query = TmpFieldList.gunnebo_query;
    		}
    		if ( "GLORY".equalsIgnoreCase( Parms.changerType ) ) {
    			if ( "CI-10X".equalsIgnoreCase( Parms.gloryModel ) ) {
    				query = TmpFieldList.glory_query_C10X;
    			} else {
    				query = TmpFieldList.glory_query;
    			}
    		}
    	}
        if ( "CMD_CM_MANUAL_COLLECT".equalsIgnoreCase( gloryOperation ) ) {
        	if ( "CI-10X".equalsIgnoreCase( Parms.gloryModel ) ) {
        		query = TmpFieldList.glory_query_C10X;
        	} else {
        		query = TmpFieldList.glory_query;
        	}
        } else if ( "CMD_CM_MANUAL_COLLECT_COIN".equalsIgnoreCase( gloryOperation ) ) {
        	query = TmpFieldList.glory_query_only_coin;
        } else if ( "CMD_CM_MANUAL_COLLECT_BILL".equalsIgnoreCase( gloryOperation ) ) {
        	if ( "CI-10X".equalsIgnoreCase( Parms.gloryModel ) ) {
        		query = TmpFieldList.glory_query_only_bill_C10X;
        	} else {
        		query = TmpFieldList.glory_query_only_bill;
        	}
        }
    	// The first "NNNN" placeholder becomes "cash_manager", the same maintenance name passed to
    	// initFieldArray.exec below.
    	query = query.replaceFirst("NNNN", "cash_manager");
  
    	MainElvis.logger.info( "EXECUTING: " + query);
        q_result = SendYB.execute(1003, query, ws);
        MainElvis.logger.finest( "RESULT:" + q_result + "<end>");
    
        // Every "tender_val_1" in the returned JSON is rewritten to the CASH tender's id, so a
        // CASH id of 3 turns tender_val_1 into tender_val_3.
        if ( BaseElvis.isQueryResultOk( q_result ) ) {
            // sostituisco tender_val_1 con l'id del tender CASH
            q_result = q_result.replaceAll("tender_val_1", "tender_val_"+cashId);
            MainElvis.logger.finest( "RESULT after Cash Fix:" + q_result + "<end>");
			// Only closing declarations (2) and pickups (4) also count the non-cash tenders.
			if ( xact_type == 2 || xact_type == 4) {
        		MainElvis.logger.info( "Performing " + ((xact_type == 2) ? "Closing Declaration..." : "Pickup..." ) );
	        	tndToCount = loadTndToCount( ws );
	        }
	    
	        fa1 = BaseElvis.gson.fromJson( q_result, TmpFieldList[].class);
                           
	        int l1 = fa1.length;
	        MainElvis.logger.finest( "fa1 array length: " + l1 );

	        if ( xact_type == 1 ) {
            	fa1 = lookForCashFund( fa1, ws );
	        }
	        l1 = fa1.length;
	        MainElvis.logger.finest( "fa1 array length after lookForCashFund: " + l1 );
	        
	        // Non-cash fields without a HiddenVal get "1", so the denomination loop below can
	        // parse every fa2 entry with Integer.parseInt.
	        if (tndToCount != null) {
                    fa2 = BaseElvis.gson.fromJson( tndToCount, TmpFieldList[].class);
                    l2 = fa2.length;
                    MainElvis.logger.finest( "Fa2 loaded, length: " + l2 );
                    for (TmpFieldList fl : fa2) {
                        MainElvis.logger.finest( "HiddenValue value is " + fl.HiddenVal );
                        if (  fl.HiddenVal == null ) {
                            fl.HiddenVal = "1";
                        }
                    }
                }

                // fa1, possibly extended with the cash fund, comes first and fa2 follows at offset
                // l1; l2 stays 0 when no non-cash tenders were loaded, so the array is then just
                // fa1.
                fArray = new TmpFieldList[ l1 + l2 ];
                MainElvis.logger.finest( "Moving fa1: " + l1 );
                System.arraycopy( fa1, 0, fArray, 0, l1 );
    
                if ( fa2 != null ) {
                	MainElvis.logger.finest( "Moving fa2: " + l2 + " starting at " + l1);
                	System.arraycopy( fa2, 0, fArray, l1, l2 );
                }

                MainElvis.logger.info( "field Array lenght is: " + fArray.length);
               
	            //GUNNEBO
                for ( i = 0; i < fArray.length; i++ ) {
	            	// Each field's HiddenVal is matched numerically against inventory keys; for
	            	// the first changer type these are the amount keys of every location entry
	            	// marked "S", ignoring case. Both must be integer text: HiddenVal "500", key
	            	// "500" and value 12 give denomCounter 12, and a later matching entry
	            	// overwrites an earlier one.
	            	if ( "GUNNEBO".equalsIgnoreCase( Parms.changerType ) && Gunnebo.gunneboInventory != null ) { //Gunnebo inventory
	            		for ( Map.Entry<String, LocationCurrency> entry : Gunnebo.gunneboInventory.entrySet() ) {
	    	                LocationCurrency lc = entry.getValue();
	    	                if ( "S".equalsIgnoreCase( lc.getLocation() ) ) {
	    	                    // Itera sulla sottomappa degli ammontari
	    	                    for ( Map.Entry<String, Integer> amountEntry : lc.getAmounts().entrySet() ) {
	    	                        String amountKey = amountEntry.getKey();
	    	                        Integer amountValue = amountEntry.getValue();
	    	                        if (Integer.parseInt(fArray[i].HiddenVal) == Integer.parseInt(amountKey)) {
	    	                        	MainElvis.logger.info( "system HiddenVal: " + fArray[i].HiddenVal);
	    	                        	MainElvis.logger.info( "gunnebo amountKey: " + amountKey);
	    	                        	MainElvis.logger.info( "gunnebo amountValue: " + amountValue);
	    	                        	fArray[i].denomCounter = amountValue;
	    	                        }
	    	                    }
	    	                }
	                	}
	                }
	            // GLORY
	                if ( "GLORY".equalsIgnoreCase( Parms.changerType ) && ird != null ) {
	                	// For the second changer type, when an inventory reply is present,
	                	// HiddenVal is compared with each face value fv in cash[1]. A match sets
	                	// denomCounter to the piece count; for manual-collect operations it also
	                	// presets the field's value, so the mask opens showing the current
	                	// quantity.
	                	for ( int y = 0; y < ird.cash[1].denomination.length; y++ ){
	                		if ( Integer.parseInt(fArray[i].HiddenVal) == ird.cash[1].denomination[y].fv ) {
	                			fArray[i].denomCounter = ird.cash[1].denomination[y].piece;
	                			MainElvis.logger.info( "ind[" + i + "] Label " + fArray[i].Label + " denomCounter: " + fArray[i].denomCounter);
	                                
	                			if ( "CMD_CM_MANUAL_COLLECT".equalsIgnoreCase( gloryOperation ) || 
	                					"CMD_CM_MANUAL_COLLECT_COIN".equalsIgnoreCase( gloryOperation ) ||
	                					"CMD_CM_MANUAL_COLLECT_BILL".equalsIgnoreCase( gloryOperation ) ) {
	                				fArray[i].Val = "" + fArray[i].denomCounter;
	                			}
	                		}
	                	}
	                }
	            // FINE GLORY
	           
	                MainElvis.logger.finest( "ind " + i + "] Label " + fArray[i].Label );
	            }
            
                // initFieldArray turns the fields into GUI input objects for the "cash_manager"
                // maintenance, passing the cash-management flag through; the result becomes the
                // Inputs array shared by every branch below.
                Object[] oo = initFieldArray.exec( false, "cash_manager", fArray, isCashManagment, ws );
	        JsonObjectNodeBuilder parm;
	        JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray( oo, MainElvis.logger );
            // Callback choice: manual-collect operations come first, regardless of xact_type; then
            // type 30 cash-out, type 1 opening, type 2 closing, and every other type the
            // cash-count pair. Only type 2 and the count branch carry an abort label.
            if ( "CMD_CM_MANUAL_COLLECT".equalsIgnoreCase( gloryOperation ) || 
            		"CMD_CM_MANUAL_COLLECT_COIN".equalsIgnoreCase( gloryOperation ) ||
            		"CMD_CM_MANUAL_COLLECT_BILL".equalsIgnoreCase( gloryOperation ) ) {
            	parm = ws.jsonFactory.BuildParms( new ParmVal("Title", szTitle + " (Indicare quantità da lasciare negli stackers)"),
							     new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0 )),
							     new ParmVal("Callbackconfirm", "CMD_CM_MANUAL_COLLECT_OK"),
							     new ParmVal("Callbackabort", "CMD_CM_MANUAL_COLLECT_VOIDED"),
							     new ParmVal("Inputs", pArray ) );
	        } else {
	        	if ( xact_type == 30 ) {
	        		parm = ws.jsonFactory.BuildParms(  new ParmVal("Title", szTitle ),
						new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0 )),
		                new ParmVal("Callbackconfirm", "CMD_CM_CASH_OUT_OK"),
		                new ParmVal("Callbackabort", "CMD_CM_CASH_OUT_VOIDED"),
		                new ParmVal("Inputs", pArray ) );
	        	} else if ( xact_type == 1 ) {
	        		parm = ws.jsonFactory.BuildParms(  new ParmVal("Title", szTitle ),
							new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0 )),							
			                new ParmVal("Callbackconfirm", "CMD_INIT_DECL_OK"),
			                new ParmVal("Callbackabort", "CMD_INIT_DECL_VOIDED"),
			                new ParmVal("Inputs", pArray ) );
	        	} else {
                    BaseElvis.logger.info( "DRAWINPUTMASK - xact_type: " + xact_type + ", theoretic: " + theoretic );
                    if ( xact_type == 2 ) {
                        //fill in close period
                        String callbackConfirm = "CMD_CLOS_DECL_OK";
                        String callbackAbort = "CMD_MAINT_ABORT";
                        String confirmLabel = ws.lh.getMsg(30, 0);
                        String abortLabel = ws.lh.getMsg(28, 0);
                        String currentPeriod = null;
                        String currentPeriodTotal = null;
                        // The displayed period comes from theoretic.descr: the first 'T' becomes a
                        // space and the first 10 characters are kept, which is the date part of an
                        // ISO-style timestamp. descr must be at least 10 characters long or
                        // substring throws.
                        if ( theoretic != null ) {
                            currentPeriod = theoretic.descr.replaceFirst( "T", " " );
                            currentPeriod = currentPeriod.substring(0, 10);
                            currentPeriodTotal = theoretic.id;
                            parm = ws.jsonFactory.BuildParms( new ParmVal("Title", szTitle ),
                                    new ParmVal("ConfirmLabel", confirmLabel),
                                    new ParmVal("Callbackconfirm", callbackConfirm),
                                    new ParmVal("AbortLabel", abortLabel),
                                    new ParmVal("Callbackabort", callbackAbort),
                                    new ParmVal("Period", currentPeriod),
                                    new ParmVal("Inputs", pArray ) );
                        } else {
                            parm = ws.jsonFactory.BuildParms( new ParmVal("Title", szTitle ),
                                    new ParmVal("ConfirmLabel", confirmLabel),
                                    new ParmVal("Callbackconfirm", callbackConfirm),
                                    new ParmVal("AbortLabel", abortLabel),
                                    new ParmVal("Callbackabort", callbackAbort),
                                    new ParmVal("Inputs", pArray ) );
                        }
                    } else {
                    	// Cash counting
                    	parm = ws.jsonFactory.BuildParms( new ParmVal("Title", szTitle ),
                                                     new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0 )),
                                                     new ParmVal("Callbackconfirm", "CMD_CASH_COUNT_OK"),
                                                     new ParmVal("AbortLabel", ws.lh.getMsg(28, 0 )),
                                                     new ParmVal("Callbackabort", "CMD_MAINT_ABORT"),
                                                     new ParmVal("Inputs", pArray ) );
                    }
	        	}
	        }

	        // The whole mask goes out as one MAINTENANCE message from this session to the GUI; if
	        // Build returns null nothing is sent, and an IOException on send is only logged.
	        String s = ws.jsonFactory.Build(ws.myName, "GUI", "MAINTENANCE", " ", " ", 0, parm);

	        MainElvis.logger.finest( "SENDING SUPER JSON" + s + "<end>");

	        if ( s!= null ) {
	        	try {
                            ws.sendMessageJs( s );
	        	} 
	        	catch (IOException e) {
	        		MainElvis.logger.logException(e);
	        	}
	        }

	    }
    }
   
    /**
     * Looks up one tender record for the login's company, logo and store. A prefixed id such as
     * "TND=2" is reduced to "2", then trimmed, parsed and substituted for "TTTT". A non-numeric id
     * or a failed query reports error 0014 and returns null; a null parse result reports error
     * 0009.
     */
    public TenderRecord getTender( BaseElvis ws, String tenderId ) {
        TenderRecord[] tenderRecords = null;
        String query = TenderRecord.queryTender;
    	String q_result = null;
    
    	// so:  tenderObj = TND=2
    	String[] tmp = tenderId.split("=");
        if ( tmp.length > 1 ) {
            tenderId = tmp[1];
        }
    	query = query.replaceFirst(":<logo>", "" + ws.operatorLogIn.getLogo() );
    	query = query.replaceFirst(":<company>", "" + ws.operatorLogIn.getCompany() );
    	query = query.replaceFirst(":<store>", "" + ws.operatorLogIn.getStore() );
    	int tenderNumber;
    	try {
    		tenderNumber = Integer.parseInt( tenderId.trim() );
    	} catch ( NumberFormatException nfe ) {
    		MainElvis.logger.severe("Invalid tender id: " + tenderId );
    		ws.errorManager.exec( "SAM", "0014", ws );
    		return null;
    	}
    	query = query.replaceFirst("TTTT", "" + tenderNumber );
    	MainElvis.logger.finest( "Executing: " + query );
        q_result = SendYB.execute(1003, query, ws);
    	MainElvis.logger.finest( "Result: " + q_result );
    	// The result must also be at least 10 characters long to be parsed; shorter answers go to
    	// the error branch.
    	if ( BaseElvis.isQueryResultOk( q_result ) && q_result.length() >= 10 ) {
	        if ( !q_result.equalsIgnoreCase(" NO RECORD FOUND") ) {
                    tenderRecords =  BaseElvis.gson.fromJson( q_result, TenderRecord[].class);
                    if ( tenderRecords == null ) {
                        ws.errorManager.exec( "SAM", "0009", ws );
                        return null;
                    }
                }
                MainElvis.logger.fine("Tender n0_tender_type = " + tenderRecords[0].n0_tender_type + " tender_type = " + tenderRecords[0].tender_type );
                return tenderRecords[0];
        } else {
    		MainElvis.logger.severe("Error Executing query: " + query );
    		MainElvis.logger.severe("Result is: " + q_result );
    		ws.errorManager.exec( "SAM", "0014", ws );
    		return null;
    	}
    }  
    
    /**
     * Waits for the operator's period to close and then produces the end-of-day report. An info
     * dialog stays up while the loop polls every 2 seconds. Once isOperatorPeriodOpen is false, it
     * runs runEodReport for this operator and session store and closes the dialog; a stopped
     * session returns at once.
     */
    public void generateBalanceReport( Sam_2 ws ) {
        int times = 0;
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms( new ParmVal("Info3", ws.lh.getMsg(51442, 0 ) ) );
        ws.jsonFactory.sendJson( "GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws );
        while( true ) {
            try {
                Thread.sleep(2000);
            } catch ( InterruptedException ex ) {
                MainElvis.logger.severe("Error setting timer");
            }
            if ( !isOperatorPeriodOpen( ws ) ) {
                runEodReport(1162, ws.operatorLogIn.theUser, ws.Company_id, ws.Logo_id, ws.Store_id, ws );
                ws.jsonFactory.sendJson( "GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws );
                return;
            }
            if ( ws.isStopped() ) return;
            // The counter is compared before it is incremented, so the question comes on the 12th
            // poll, at least 24 seconds in. Answering yes restarts the count; answering no closes
            // the dialog and gives up without a report.
            if ( times++ > 10 ) {
            	boolean bWait = ws.AreYouSure( ws.lh.getMsg(50127, 0), ws.lh.getMsg(50128, 0) );
	    		if ( bWait ) {
	    			times = 0;
	    		} else {
	    			ws.jsonFactory.sendJson( "GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws );
	    			return;
	    		}
            }
        }
    }
    
    /**
     * Loads report settings for store s from its store-numbered properties file, read as UTF-8. A
     * missing file or a read or close error logs a message and returns false, which makes
     * runEodReport stop. A key that is absent leaves its field null.
     */
    public static final boolean configEodReport( int s ) {
    	InputStream in;
        Reader reader;
    	Properties p = new Properties();

    	BaseElvis.logger.info("Reading properties: elvispos/report." + s + ".properties");
    	// repServer is cleared first, so a failed load never leaves an earlier store's server in
    	// place; runEodReport skips the remote copy while it is null.
    	repServer = null;
    	try {
            in = new FileInputStream("elvispos/report." + s + ".properties");
    	} catch ( FileNotFoundException e ) {
    		BaseElvis.logger.severe("****** ERROR Missing elvispos/report." + s + ".properties file. ******");
    		return false;
    	}
    	try {
            reader = new InputStreamReader(in, "UTF-8");
    	} catch ( IOException e ) {
    		try {
                    in.close();
    		} catch ( IOException e1) {
    			BaseElvis.logger.severe("****** ERROR closing elvispos/report." + s + ".properties file. ******");
    		}
    		BaseElvis.logger.severe("****** ERROR reading elvispos/report." + s + ".properties file. ******");
    		return false;
    	}
    	try {
            p.load(reader);
    	} catch (IOException e) {
    		try {
                    in.close();
                    reader.close();
    		} catch ( IOException e1) {
    			BaseElvis.logger.severe("****** ERROR closing elvispos/report." + s + ".properties file. ******");
    		}
    		BaseElvis.logger.severe("****** ERROR getting properties from elvispos/report." + s + ".properties file. ******");
    		return false;
    	}
    	try {
            in.close();
            reader.close();
    	} catch ( IOException e1) {
    		BaseElvis.logger.severe("****** ERROR closing elvispos/report." + s + ".properties file. ******");
    		return false;
    	}
    	// Reading succeeded: each field takes its key's value, and only the password is masked in
    	// the log.
    	repHeader = p.getProperty("header");
    	repUser = p.getProperty("user");
    	repPass = p.getProperty("pass");
        repDomain = p.getProperty("domain");
        repServer = p.getProperty("server");
        repShare = p.getProperty("share");
        repFpath = p.getProperty("fpath");
        BaseElvis.logger.info("header = " + repHeader);
        BaseElvis.logger.info("user   = " + repUser);
        BaseElvis.logger.info("pass   = ****");
        BaseElvis.logger.info("domain = " + repDomain);
        BaseElvis.logger.info("server = " + repServer);
        BaseElvis.logger.info("share  = " + repShare);
        BaseElvis.logger.info("fpath  = " + repFpath);
    	return true;
    }
    	
    /**
     * Builds the end-of-day tender balance PDF for store s. It picks the language, scopes the
     * query by user role, loads report settings, finds the open store period and queries tender
     * movements. It prints one row per tender plus totals, appends a sales-by-hour section, saves
     * locally and may copy to the share. A null op means a store-wide report; missing settings,
     * period or data end it without a file.
     */
    public static void runEodReport( int reportTitle, User op, int c, int l, int s, Sam_2 ws ) {

        Date date = new Date();
    	FormatCurrency formatCurrency;
        LanguageHandler lh;
        String query = RepTenderBalance.query;
    	int sales = 0;
        int initDecl = 0;
        int loan = 0;
        int pickup = 0;
        int closingDecl = 0;
        int sum_sales = 0;
        int sum_initDecl = 0;
        int sum_loan = 0;
        int sum_pickup = 0;
        int sum_closingDecl = 0;
    	int storeLanguage = 44;
    	boolean forSpecificOperator = false;    	
    	formatCurrency = new FormatCurrency();
    	lh = new LanguageHandler();
        int user_level = 0;
        String pdfname = "";
        try {
            // Language 44 is used when there is no session or the store language is not a number;
            // the latter case also raises a log alert.
            if ( ws != null ) {
                storeLanguage = Integer.parseInt(ws.store.n0language);
            } else {
                storeLanguage = 44;
            }
        } catch (NumberFormatException nfe) {
            BaseElvis.logAlert.exec(-1, 10, "EODREPORT", "Missing Store Language assume 44", 999, "SAM", ws);
            BaseElvis.logger.severe("Missing Store Language set default language 44");
            storeLanguage = 44;
        }
        
        lh.setStoreLanguage( storeLanguage, true );

        // The user level sets the scope: level 2 covers all stores and logos of company c, level 3
        // all stores of logo l, a store manager all operators of store s, and anyone else only
        // that operator, which also switches the sales-by-hour section to that operator. The file
        // name carries the user and a timestamp.
        if ( op != null ) {
            pdfname = lh.getMsg( 1178, 0 ) + op.user + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(date) + ".pdf";
            user_level = OperatorLogIn.getUserLevel( op );
            if ( user_level == 2 ) {
                query = query.replaceFirst(":<store>", "> 0" );    
                query = query.replaceFirst(":<operator>", "> 0" );
                query = query.replaceFirst(":<logo>", "> 0" );
                query = query.replaceFirst(":<company>", "=" + c );
            } else if ( user_level == 3 ) {
                query = query.replaceFirst(":<store>", "> 0" );    
                query = query.replaceFirst(":<operator>", "> 0" );
                query = query.replaceFirst(":<logo>", "=" + l );
                query = query.replaceFirst(":<company>", "=" + c );
            } else if ( op.storeMan ) {
                query = query.replaceFirst(":<operator>", "> 0" );
                query = query.replaceFirst(":<store>", "=" + s );     
                query = query.replaceFirst(":<logo>", "=" + l );
                query = query.replaceFirst(":<company>", "=" + c );
            } else {
                forSpecificOperator = true;
                query = query.replaceFirst(":<operator>", "= " + op.opid );
                query = query.replaceFirst(":<store>", "=" + s );     
                query = query.replaceFirst(":<logo>", "=" + l );
                query = query.replaceFirst(":<company>", "=" + c );
            }
        } else {
        	pdfname = "storeclosereport_" + new SimpleDateFormat("yyyyMMddHHmmss").format(date) + ".pdf";
            query = query.replaceFirst(":<operator>", "> 0" );
            query = query.replaceFirst(":<store>", "=" + s );       
            query = query.replaceFirst(":<logo>", "=" + l );
            query = query.replaceFirst(":<company>", "=" + c );
        }
               
        BaseElvis.logger.info("##### EOD REPORT START #########");
        
        // Settings must load before the period and data queries, because the PDF header and the
        // remote copy read the static fields set here.
        boolean performEODReport = configEodReport( s );
        if ( !performEODReport ) return;
        
        // The report is tied to the store's current open period; when none is open, nothing is
        // produced.
        String period = getStoreOpenPeriodNumber( s );
        if ( period == null ) {
            BaseElvis.logger.info("##### NO OPEN PERIOD #########");
            return;
        }
        
        period.replaceFirst("T", " ");
        query = query.replaceFirst(":<period>", "= '" + period + "'");

        BaseElvis.logger.info("Executing:" + query );                   
        String result = SendYB.execute( 1008, query, null );
        BaseElvis.logger.info( "RESULT:" + result );

        if ( BaseElvis.isQueryResultOk( result ) ) {
            RepTenderBalance[] repTenderBalance = BaseElvis.gson.fromJson( result, RepTenderBalance[].class);
            try {
                String header1 = lh.getMsg( reportTitle, 0 ) + " " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
                String header2;
                if ( op != null ) {
                    header2 = lh.getMsg( 1164, 0 ) + " " + op.name + " " + op.fname + " (" + op.user + ")";
                } else {
                    header2 = lh.getMsg(51443, 0);
                }
                // The store description is fetched as raw text and shown in parentheses in the
                // third header line.
                String qry = "SELECT sz_description FROM system.store WHERE n0_store_id=" + s;
                String storename = SendYB.execute( 1002, qry, null );
                String header3 = lh.getMsg(50295, 0) + s + " (" + storename + ") - " + lh.getMsg(51444, 0) + " " + period;
                
                ElvisPdf report = new ElvisPdf( 4 );
                report.setHeader( 1, repHeader );
                report.start();
                report.print(" ");
                report.ln();
                
                // The logo image path depends on whether the process runs in a container.
                if ( BaseElvis.isDocker() ) {
                    report.printimage("elvispos/invoicelogo.png", 180,  60);
                } else {
                    report.printimage("invoicelogo.png", 180,  60);
                }
                report.ln();
                report.print( " ", 0, 3, 16.f, true, 0, 0, 0);
                report.ln();
                
                report.print( header1, 0, 3, 16.f, true, 0, 0, 0);
                report.ln();
                report.print( header2, 0, 3, 12.f, true, 0, 0, 0);
                report.ln();
                report.print( header3, 0, 3, 12.f, true, 0, 0, 0);
                report.ln();
                report.print( " " );
                report.ln();
                report.setFont( 3 );
                report.setDefaultFontSize( 10 );

                // Column layout: a 78-wide description column, then seven 57-wide right-aligned
                // columns in the same order each tender row uses below.
                report.printLeftInArea(lh.getMsg(1165, 0 ), 78 );
                report.printRightInArea(lh.getMsg(1166, 0 ), 57 );
                report.printRightInArea(lh.getMsg(1167, 0 ), 57 );
                report.printRightInArea(lh.getMsg(1168, 0 ), 57 );
                report.printRightInArea(lh.getMsg(1169, 0 ), 57 );
                report.printRightInArea(lh.getMsg(1170, 0 ), 57 );
                report.printRightInArea(lh.getMsg(1171, 0 ), 57 );
                report.printRightInArea(lh.getMsg(1172, 0 ), 57 );
                report.ln();
        
                int i = 0;
                // Rows are expected grouped by tender number: running per-tender sums are flushed
                // as one line whenever the number changes, so rows of one tender separated by
                // another print as two lines. The first row seeds prev_tnd.
                int prev_tnd = repTenderBalance[0].n0_tender_no;
                BaseElvis.logger.info("repTenderBalance len " + repTenderBalance.length );

                for ( i = 0; i < repTenderBalance.length; i++ ) {
                    BaseElvis.logger.info("i.n0_tender_no =  " + repTenderBalance[i].n0_tender_no + "Prev is " + prev_tnd);

                    // On a tender change, the previous tender's row is printed from its sums,
                    // added to the grand totals and reset. Theoretic is sales + opening + loan -
                    // pickup, and the last column is closing - theoretic: sales 500, opening 1000,
                    // loan 0, pickup 200 give 1300, and a closing of 1250 prints -50.
                    if ( repTenderBalance[i].n0_tender_no != prev_tnd ) {
                        int theoric = sales + initDecl + loan - pickup;
                        BaseElvis.logger.info("i.sz_descr =  " + repTenderBalance[i-1].descr);
                        report.printLeftInArea(repTenderBalance[i-1].descr, 78 );
                        report.printRightInArea(formatCurrency.getFormatted(initDecl), 57 );
                        report.printRightInArea(formatCurrency.getFormatted(loan), 57 );
                        report.printRightInArea(formatCurrency.getFormatted(pickup), 57 );
                        report.printRightInArea(formatCurrency.getFormatted(sales), 57 );
                        report.printRightInArea(formatCurrency.getFormatted(theoric), 57 );
                        report.printRightInArea(formatCurrency.getFormatted(closingDecl), 57 );
                        report.printRightInArea(formatCurrency.getFormatted( (theoric-closingDecl) * -1 ), 57 );
                        report.ln();
                        sum_sales += sales;
                        sum_initDecl += initDecl;
                        sum_loan += loan;
                        sum_pickup += pickup;
                        sum_closingDecl += closingDecl;
                        closingDecl = 0;
                        pickup = 0;
                        loan = 0;
                        initDecl = 0;
                        sales = 0;
                        prev_tnd = repTenderBalance[i].n0_tender_no;
                    }
                    // Amounts are added as absolute values by transaction type: 0 sales, 1
                    // opening, 2 closing, 3 loan, 4 pickup; other types are ignored.
                    switch ( repTenderBalance[i].xact_type ) {
                    case 0:
                        sales += Math.abs(repTenderBalance[i].n0_amount );
                        break;
                    case 1:
                        initDecl += Math.abs(repTenderBalance[i].n0_amount );
                        break;
                    case 2:
                        closingDecl += Math.abs(repTenderBalance[i].n0_amount );
                        break;
                    case 3:
                        loan += Math.abs( repTenderBalance[i].n0_amount );
                        break;
                    case 4:
                        //prelievo
                        pickup += Math.abs( repTenderBalance[i].n0_amount );
                        break;
                    }        
                }
                //Ultima riga
                int theoric = sales + initDecl + loan - pickup;
                // After the loop the last tender's sums are still pending, so its row is printed
                // here from repTenderBalance[i-1], where i equals the array length.
                BaseElvis.logger.info("i.sz_descr =  " + repTenderBalance[i-1].descr);
                report.printLeftInArea(repTenderBalance[i-1].descr, 78 );
                report.printRightInArea(formatCurrency.getFormatted(initDecl), 57 );
                report.printRightInArea(formatCurrency.getFormatted(loan), 57 );
                report.printRightInArea(formatCurrency.getFormatted(pickup), 57 );
                report.printRightInArea(formatCurrency.getFormatted(sales), 57 );
                report.printRightInArea(formatCurrency.getFormatted(theoric), 57 );
                report.printRightInArea(formatCurrency.getFormatted(closingDecl), 57 );
                report.printRightInArea(formatCurrency.getFormatted( (theoric-closingDecl) * -1 ), 57 );

                sum_sales += sales;
                sum_initDecl += initDecl;
                sum_loan += loan;
                sum_pickup += pickup;
                sum_closingDecl += closingDecl;
                report.ln();
                report.ln();
                report.setFont( 3 );
                report.printLeftInArea(lh.getMsg(1173, 0 ), 78 );
                // Grand totals use the same formulas on the summed columns.
                int sum_theoric = sum_sales + sum_initDecl + sum_loan - sum_pickup;
                report.printRightInArea( formatCurrency.getFormatted(sum_initDecl), 57 );
                report.printRightInArea( formatCurrency.getFormatted(sum_loan), 57 );
                report.printRightInArea( formatCurrency.getFormatted(sum_pickup), 57 );
                report.printRightInArea( formatCurrency.getFormatted(sum_sales), 57 );
                report.printRightInArea( formatCurrency.getFormatted(sum_theoric), 57 );
                report.printRightInArea( formatCurrency.getFormatted(sum_closingDecl), 57 );
                report.printRightInArea( formatCurrency.getFormatted((sum_theoric - sum_closingDecl) * -1), 57 );
                report.ln();
                
                /* Saltiamo una riga */
                report.print(" ");
                report.ln();
                report.print(" ");
                report.ln();

                report.setFont( 3 );
                report.printLeftInArea(lh.getMsg(1174, 0 ), 77);
                report.printRightInArea(lh.getMsg(1169, 0 ), 80 );                    report.printRightInArea(lh.getMsg(1176, 0 ), 80 );
                report.printRightInArea(lh.getMsg(1177, 0 ), 80 );
                report.ln();

                // The sales-by-hour section uses the operator-specific overload only when the
                // report is scoped to one operator, and covers store s otherwise; either way it is
                // limited to the same period.
                ReportManager rm = new ReportManager();
                GenericReport[] rg = null;
                if ( forSpecificOperator ) {
                    rg = rm.salesByHour( Integer.parseInt(op.opid), s, true, null, period, null );
                } else {
                    rg = rm.salesByHour( true, null, period, null, s );
                }
                int sum_data1 = 0;
                int sum_data2 = 0;
                int sum_data3 = 0;
                if ( rg != null ) {
                    GenericReport[] reports1 = rg;
                    int length = rg.length;
                    for ( int i1 = 0; i1 < length; i1++ ) {
                        GenericReport rep = reports1[i1];
                        // data1 has its dots removed before parsing, so "1.250" becomes 1250 and
                        // is printed as currency; data2 and data3 are printed as received and
                        // parsed only for the totals.
                        rep.data1 = rep.data1.replace(".", "");
                        int data1 = Integer.parseInt(rep.data1);
                        int data2 = Integer.parseInt(rep.data2);
                        int data3 = Integer.parseInt(rep.data3);
                        report.printLeftInArea(rep.labelx, 77);
                        report.printRightInArea( formatCurrency.getFormatted( data1 ), 80 );
                        report.printRightInArea( rep.data2, 80 );
                        report.printRightInArea( rep.data3, 80 );
                        sum_data1 += data1;
                        sum_data2 += data2;
                        sum_data3 += data3;
                        report.ln();
                    }
                }
                report.ln();
                report.setFont( 3 );
                report.printLeftInArea( lh.getMsg(1173, 0 ), 77 );
                report.printRightInArea( formatCurrency.getFormatted( sum_data1 ), 80 );
                report.printRightInArea( "" + sum_data2, 80 );
                report.printRightInArea( "" + sum_data3, 80 );
                
                report.print(" ");
                report.ln();
                report.print(" ");
                report.ln();

                // The local subfolder is named after the current date in yyyy_MM_dd form, and the
                // same name is reused for the remote folder.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
                String subDir = sdf.format(new Date() );
                String savedFileName = "";
                savedFileName = saveReportLocally(report, pdfname, subDir, s );
                // The remote copy runs only when the settings named a server and the local save
                // returned a path.
                if ( repServer != null && savedFileName != null ) {
                    saveReportOnRemoteServer(pdfname, subDir, savedFileName );
                }
            } catch (PdfException e) {
                BaseElvis.logger.logException( e );
            }
        } else {
            MainElvis.logger.warning("There are NO data to be printed");
            return;
        }
        BaseElvis.logger.info("##### EOD REPORT END #########");
    }
    
    /**
     * Saves the PDF as eod_report/<store>/<date>/<name> relative to the working directory and
     * returns that path, or null when saving fails.
     */
    private static String saveReportLocally( ElvisPdf rep, String pdfName, String dateSubDir, int  store ) {
        
        String szReportDir  = "eod_report";
        String szStoreDir   = szReportDir + "/" + store;
        String pathDtSubDir = szStoreDir + "/" + dateSubDir;

        File fSubDir    = new File( pathDtSubDir );
        File fReportDir = new File( szReportDir );
        File fStoreDir  = new File( szStoreDir );
        
        // mkdir creates one level at a time, so the parent folders are made first, in this order;
        // their results are not checked, and a failure shows up only when the save fails.
        if ( !fReportDir.isDirectory() ) fReportDir.mkdir();
        if ( !fStoreDir.isDirectory() )  fStoreDir.mkdir();
        if ( !fSubDir.isDirectory() )    fSubDir.mkdir();

    	String localFile = pathDtSubDir + "/" + pdfName;
        try {
            rep.save( localFile, 0 );
        } catch ( PdfException pe ) {
            BaseElvis.logger.severe("Error saving " + localFile + " errMsg: " + pe.getMessage() );
            return null;
        }
        
        BaseElvis.logger.info( "Report " + localFile + " correctly saved!" );
        
        return localFile;
    }
    
    /**
     * Copies the saved PDF to the SMB share configured by configEodReport, creating the dated
     * folder if it is missing. Errors are logged and end the copy; the local file is left as it
     * is.
     */
    private static void saveReportOnRemoteServer( String pdfname, String subDir, String localFileName ) {
        // The domain is prepended as is, with no separator added, so any separator jcifs expects
        // between domain and user must be part of the domain setting.
        String userpass = repDomain + repUser + ":" + repPass;
        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication( userpass );
        BaseElvis.logger.info("NtlmPasswordAuthentication - end ");
        
        String smbAdress = "smb://" + repServer + "/" + repShare + repFpath + subDir;
        SmbFile sDir = null;
        try {
            BaseElvis.logger.info("new SmbFile for dir - start: " + smbAdress );
            sDir = new SmbFile( smbAdress, auth );
            BaseElvis.logger.info("new SmbFile - end ");
            if ( !sDir.isDirectory() ) {
                sDir.mkdir();
            }
        } catch ( MalformedURLException | SmbException e ) {
            BaseElvis.logger.logException( e );
            return;
        }
        
        SmbFile sPdf = null;
        // The file URL is the folder URL plus "/" and the PDF name.
        smbAdress = smbAdress + "/" + pdfname;
        try {
            BaseElvis.logger.info("new SmbFile for file - start: " + smbAdress );
            sPdf = new SmbFile( smbAdress, auth );
            BaseElvis.logger.info("new SmbFile - end ");
        } catch ( MalformedURLException mue ) {
            BaseElvis.logger.logException( mue );
            return;
        }

        Path source = Paths.get( localFileName );
        
        BaseElvis.logger.info("new SmbFile - end ");
        // try-with-resources closes the output stream after the local file is copied into it; an
        // IOException is only logged.
        try ( OutputStream out = sPdf.getOutputStream() ) {
            Files.copy( source, out );
        } catch ( IOException e ) {
            BaseElvis.logger.logException( e );
        }
    }
    
    /**
     * Fetches the operator's most recent rdb_log row of type 14 or 1, the codes execute assigns to
     * $CMD_CASH_FUND$ and $INIT_DECL$, with its type and amount. Descending timestamp order with
     * LIMIT 1 picks the latest; returns null when there is none or the query fails.
     */
    private LastAccountOperation getLastBetweenInitDeclAndCashFund( BaseElvis ws ) {
        String szQuery = "SELECT (MAX(dt_time_stamp_st))::character varying, n0_trans_type, n2_amount_price "
                        + " FROM rdb_log WHERE n0_operator_no = " + ws.operator_id + " AND"
                        + " n0_trans_type IN (" + 14 + ", " + 1 + ")"
                        + " GROUP BY dt_time_stamp_st, n0_trans_type, n2_amount_price "
                        + " ORDER BY dt_time_stamp_st DESC"
                        + " LIMIT 1";

        String q_result = SendYB.execute(1008, szQuery, ws, ws.dbManager, SamMain.pgPool);
        MainElvis.logger.info( "RESULT:" + q_result + "<end>" );
        
        if ( BaseElvis.isQueryResultOk( q_result ) ) {
            LastAccountOperation[] lao = BaseElvis.gson.fromJson( q_result, LastAccountOperation[].class );
            return lao[0];
        }
        return null;
    }
    
    /**
     * Returns per-tender theoretical amounts for this operator, store and period. The inner query
     * sums tender amounts per transaction type and tender, adding types 0, 1, 2, 3, 4, 12 and 26
     * and negating 13, and treats null suspended or voided flags as 0. Rows join on transaction,
     * operator, period and terminal numbers.
     */
    TheoreticAmounts[] getTheoretical( String period, Sam_2 ws ) {
        
    	//Se le righe in rdb_log sono in corso o sospese
    	// non vengono conteggiate.
		
    	/* Calcolo il teorico */
		String szQuery  = " SELECT  header.dt_period_no::character varying, "
						+ "rdb_log_tender.sz_description, "
						+ "rdb_log_tender.n0_tender_no, "
						+ "rdb_log_tender.sz_tender_type, "

						+ "case when header.n0_trans_type = 0 then sum(rdb_log_tender.n2_amount) else 0 end "
						+ "+ case when header.n0_trans_type = 1 then sum(rdb_log_tender.n2_amount) else 0 end "
						+ "+ case when header.n0_trans_type = 3 then sum(rdb_log_tender.n2_amount) else 0 end "
						+ "+ case when header.n0_trans_type = 4 then sum(rdb_log_tender.n2_amount) else 0 end "
						+ "+ case when header.n0_trans_type = 2 then sum(rdb_log_tender.n2_amount) else 0 end "
						+ "+  case when header.n0_trans_type = 26 then sum(rdb_log_tender.n2_amount) else 0 end "
						+ "+  case when header.n0_trans_type = 12 then sum(rdb_log_tender.n2_amount) else 0 end " // Entrate
						+ "+ case when header.n0_trans_type = 13 then sum(rdb_log_tender.n2_amount)*-1 else 0 end as n0_teorico "
						+ "from rdb_log as header "
						+ "join rdb_log_tender on (header.n0_xact_no = rdb_log_tender.n0_xact_no "
						+ "and header.n0_operator_no = rdb_log_tender.n0_operator_no "
						+ "and header.dt_period_no = rdb_log_tender.dt_period_no "
						+ "and header.n0_terminal_no = rdb_log_tender.n0_terminal_no ) "
						+ "where (header.bl_suspended = 0 or header.bl_suspended is null) "
						+ "and (header.bl_voided = 0 or header.bl_voided is null) "
						+ "and header.n0_unique_str_no = " + ws.Store_id + " "
						+ "and header.n0_operator_no = " + ws.operator_id + " "
						+ "and header.dt_period_no = '" + period + "'"
						+ " group by header.n0_trans_type, header.dt_period_no, rdb_log_tender.sz_description, "
						+ " rdb_log_tender.n0_tender_no, rdb_log_tender.sz_tender_type "
						+ " order by header.dt_period_no";
		
		// The outer query adds those per-type totals into one n0_teorico per tender description,
		// number and type; a failed query returns null.
		String szQueryMain = "select sz_description, n0_tender_no, sz_tender_type, sum(n0_teorico) as n0_teorico from (" + szQuery + ") "
							+ " as pippo group by sz_description, n0_tender_no, sz_tender_type";
                MainElvis.logger.info( "Executing Teorico:" + szQueryMain + "<end>");

                String q_result = SendYB.execute(1008, szQueryMain, ws);
		MainElvis.logger.info( "RESULT:" + q_result + "<end>" );
		
		if ( BaseElvis.isQueryResultOk( q_result ) ) {
			TheoreticAmounts[] t = BaseElvis.gson.fromJson( q_result, TheoreticAmounts[].class );
			return t;
		}
		return null;
	}
}
