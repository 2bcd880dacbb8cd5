/*
 * Looks up a customer by card code or customer id at the point of sale, adds it to the current
 * transaction in ws.T_Manager, and shows its details and loyalty counters in the GUI. lookup first
 * reads a query nick for the current logo. A "DiTech.customerLookup" nick sends the code to the
 * card service through SamMain.fidClient and maps the card into a Customer. Any other nick runs
 * mainCustomerLookup, and no nick runs elvisCustomerLookup with the current custStmtNick. The card
 * mapping also merges promotion variables from services.loyalty_promovars and resolves campaign,
 * collection, initiative, action and cluster ids with SQL lookups. The fields dbn, custStmtNick,
 * card, du, fidelityMode and customerCounters keep their values between calls on one instance, and
 * all paths share ws and its custArray.
 */
package Sam;

import Obtevan.DeliveryInfo;
import Obtevan.LoyaltyPromoVars;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Cluster;
import zenvifen.Contact;
import zenvifen.Customer;
import zenvifen.DbAccessByNick;
import zenvifen.Loyalty;
import zenvifen.LoyaltyCounters;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.ditech.models.DiTechCard;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jwebsocket.ParmVal;

/**
 * One instance serves one Sam_2 session. Its fields carry the nick, the last card, the message
 * helper and the counters from one call to the next, so calls on the same instance depend on each
 * other.
 */
public class CustomerLookup implements MsgConstants
{
	/**
	 * Parameter holder reused by both nick-query paths. Its map keeps the values of earlier calls,
	 * so each path writes every key it relies on before it runs the query.
	 */
	private DbAccessByNick dbn = new DbAccessByNick();
	/**
	 * Nick used by elvisCustomerLookup. lookup overwrites it whenever the database returns a nick,
	 * and that value then stays for later calls, including calls where getNickName returns null.
	 */
	private String custStmtNick = "Customer.customerLookup";
	private Sam_2 ws;
	/**
	 * Counters last stored by showCustomerCounters or setCustomerCounters; null until one of them
	 * runs.
	 */
	private LoyaltyCounters [] customerCounters;
	/**
	 * Message helper for card-service messages. It stays null until resetDitechData,
	 * mapDitechToCustomer or clearCustomer creates one, and getDitechMsgs needs it to be set.
	 */
	private DiTechUtility du;
	/**
	 * Last card fetched from the card service. getLastUpdateAndValueFromMemphis reads its COD_TES,
	 * so that query depends on a card already being fetched.
	 */
	private DiTechCard card;
	/**
	 * Starts as "ELVIS". lookup sets "DITECH" when the card-service nick is found, and no shown
	 * code sets it back.
	 */
	public String fidelityMode = "ELVIS";
	private final String cardStatusActive = "2";
	private final String cardStatusInactive = "1";

	public CustomerLookup(Sam_2 wss)
	{
		this.ws = wss;
	}

	
	
	/**
	 * Creates a new helper and a new empty card, so messages queued for an earlier card and the
	 * earlier card itself are dropped.
	 */
	public void resetDitechData(){
		du =  new DiTechUtility();
		card = new DiTechCard();
	}
	
	public DiTechCard getDitechCard(){
		return card;
	}
	
	/**
	 * Compares without regard to case. Any other value, including the initial "ELVIS", gives
	 * false.
	 */
	public boolean isFidelityModeDitech(){
		return "DITECH".equalsIgnoreCase(fidelityMode) ? true : false; 
	}
	
	/**
	 * Returns the helper's message map. One of resetDitechData, mapDitechToCustomer or
	 * clearCustomer must have run first, because du is null until then.
	 */
	public HashMap<String, ArrayList<String>> getDitechMsgs(){
		return du.getMsgsToPRint();
	}
	
	/**
	 * Both branches return the field's current value, which is null until counters are stored.
	 */
	public LoyaltyCounters [] getCustomerCounters()
	{
		if (customerCounters!=null)
			return customerCounters;
		else 
		{			
			customerCounters = null;
	   	  	return null;
		}
	}

	public void setCustomerCounters(LoyaltyCounters [] customerCounters)
	{
		this.customerCounters = customerCounters;
	}
	
	// doubles single quotes so a value can be embedded in an SQL string literal
	private static String sqlEscape(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Joins the entity name and the operation name with a dot. For example, "DiTech" and
	 * "customerLookup" give "DiTech.customerLookup". The operation is the one whose id is the
	 * customer-query nick configured for ws.Logo_id. Returns null when the reply fails
	 * isQueryResultOk.
	 */
	private String getNickName()
	{
		String result = null;
		String query =	"SELECT concat_ws('.', sz_entity_name, sz_op_name) FROM system.db_operations WHERE n0_op_id =  " +
						"(SELECT n0_cust_query_nick FROM system.logos where n0_logo_id = " + ws.Logo_id + ")";

		MainElvis.logger.info("Executing: " + query);
		result = SendYB.execute(1002, query, ws);
		MainElvis.logger.info("Customer Lookup query by Nick is: " + result);
		
		if (!BaseElvis.isQueryResultOk(result)) return null;

		return result;
	}
	
	
	/**
	 * Entry point for a scanned or typed code. The nick is fetched before the null check, so the
	 * nick query is sent even for a null id. The id is trimmed once and then passed to exactly one
	 * of the three lookup paths.
	 */
	public void lookup(String custId)
	{		
		String nickFromDB = getNickName();

		// A null id returns here. custStmtNick and fidelityMode are left unchanged.
		if (custId==null) return;
		String szmyCustId = custId.trim();
						
		if (nickFromDB!=null)
		{
			// The nick is stored in the field, so a later call that gets no nick from the database
			// still uses this one in elvisCustomerLookup.
			custStmtNick = nickFromDB;
			if(custStmtNick.equals("DiTech.customerLookup"))
			{
				// The mode is switched before the lookup runs. Counter titles therefore use the
				// card-service message 51485 even when this lookup fails.
				fidelityMode = "DITECH"; 
				try{
					diTechCustomerLookup(szmyCustId.trim());
				}catch(Exception ex){
					SamMain.logger.severe("Error while getting fidelity data: " +  ex.getMessage());
					SamMain.logger.logException(ex);
					BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "DITECH", "Error reading card: " + szmyCustId,
													ws.operator_id, "SAM", ws);
					ws.dialogMsg(ws.lh.getMsg(51300, 0), ws.lh.getMsg(51705, 0), null);
					ws.waitSync.execute("GENERIC_INPUT", false);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				}
				return;				
			}
			else{
				try
				{
					// A RemoteException from this path is caught below and the call ends with no
					// message.
					mainCustomerLookup(szmyCustId);
				}
				catch(RemoteException rm)
				{
		    	}
				return;				
			}
		}
		try
		{
			// Reached only when getNickName returned null.
			elvisCustomerLookup(szmyCustId, ws);
		}
		catch(RemoteException rm){}
				
	}

	/**
	 * Fetches the card for this store and picks one of four outcomes. A null card gets an offline
	 * default customer. STATO "1" shows an inactive-card dialog and stops without adding the
	 * customer. CODE "200" maps the card. Any other code shows an error dialog and then uses the
	 * offline default. The offline and mapped outcomes end in the shared tail that builds the
	 * detail, updates the GUI and counters, and adds the customer to the transaction.
	 */
	void diTechCustomerLookup(String szmyCustId) throws RemoteException, Exception{
		//check options is Multiple customer allowed
		if(!ws.deviceOptions.bl_multiple_cards_allwd && ws.T_Manager.isCustomerDefined()){
			ws.dialogMsg(ws.lh.getMsg(51300, 0), ws.lh.getMsg(51592, 0), null);
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			return;
		}
		
		// The HTTP timeout is set before every card request, so a change in
		// Parms.httpConnectionTimeout takes effect on the next lookup.
		SamMain.fidClient.setHttpConnTimeout(Parms.httpConnectionTimeout);
		if(System.getenv("ELVIS_DEVICE_ID")!=null && !System.getenv("ELVIS_DEVICE_ID").isEmpty()){
			// The store id is zero-padded to five digits, so Store_id 42 becomes "00042". The
			// environment variable only decides whether the real store id is used. When it is
			// missing or empty, a fixed store code is sent instead.
			card = SamMain.fidClient.onGetCard(szmyCustId, String.format("%05d", ws.Store_id), null);
		}else{
			SamMain.logger.warning("######### Environment variable ELVIS_DEVICE_ID is NOT defined! Using default store id 17002 #########");
			card = SamMain.fidClient.onGetCard(szmyCustId, "17002", null);
		}

		BaseElvis.logger.info("onGetCard (useYB: " + Parms.diTechUseYB +") response:");
		BaseElvis.logger.info("> CARD: " + BaseElvis.gson.toJson(card));
		// A placeholder in slot 0. Every branch below replaces it except the inactive-card branch,
		// which returns and leaves this empty Customer in custArray[0].
		ws.custArray[0] = new Customer();

		if(card == null){						
			// The scanner is disabled while the offline customer is built and its promovars are
			// queried, then enabled again.
			Scanner.enable(ws, false);
			ws.getDeviceType();
			ws.custArray[0] = setDitechDefaultData(szmyCustId);
			Scanner.enable(ws, true);			
		}else if("1".equalsIgnoreCase(card.STATO)){
			Scanner.enable(ws, false);			
	    	ws.dialogMsg(ws.lh.getMsg(51300, 0), 
	    			new StringBuilder().append(ws.lh.getMsg(51706, 0)).append(" ")
    										.append(card.COD_TES).append(" ")
    										.append(ws.lh.getMsg(51751, 0)).toString(), null);
	    	ws.waitSync.execute("GENERIC_INPUT", false);
	    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
	    	BaseElvis.logger.warning("Attempt to use not active fidelity card: " + card.COD_TES);
	    	Scanner.enable(ws, true);
			return;		    							
		}else if("200".equals(card.CODE)){			
			ws.custArray[0] = mapDitechToCustomer(card);
		}else{
			// For example, CODE "404" gives message 51595 followed by 51594, and any other non-200
			// code gives 51596 followed by 51594.
			String errMsg = "404".equals(card.CODE) ? ws.lh.getMsg(51595, 0) : ws.lh.getMsg(51596, 0);
			errMsg += ws.lh.getMsg(51594, 0);
			Scanner.enable(ws, false);
	    	ws.dialogMsg(ws.lh.getMsg(51300, 0), errMsg, null);
	    	ws.waitSync.execute("GENERIC_INPUT", false);
	    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
	    	ws.custArray[0] = setDitechDefaultData(szmyCustId);
	    	Scanner.enable(ws, true);	    							
		}

		// Shared tail for the offline and mapped outcomes. The detail string must be built before
		// it is sent, and counters are shown only when the customer has them. The offline default
		// has no counters.
		buildCustomerDetail(ws.custArray[0]);
		sendCustomerDetailToGUI(ws.custArray[0]);
		if (ws.custArray[0].counters!=null) showCustomerCounters(ws.custArray[0]);
		if ( ws.T_Manager.addCustomer( ws.custArray[0] ) == -1 ) return;

	}

	/**
	 * Builds the offline customer: fixed id 1, type 3, placeholder names and birthday, and one
	 * active REGULAR loyalty record whose code is the scanned card number. Its promovars are then
	 * replaced with the rows stored locally for that code, with the offline log banner.
	 */
	private Customer setDitechDefaultData(String cardNum){
		Customer cu = new Customer();
		
		cu.n0_id = 1;
		cu.n0_customer_type_id = 3;
		cu.sz_company_name = "PAC";  //costante per far vedere il pac
		cu.sz_first_name = "CARTA";
		cu.sz_last_name = "OFFLINE";
		cu.dt_birthday = "1980-01-01";
		cu.bl_active = true;
		cu.bl_master = true;
		cu.contacts = null;
		cu.addresses = null;
		cu.loyalty = new Loyalty[1];
		cu.loyalty[0] = new Loyalty();
		cu.loyalty[0].bl_active = true;
		cu.loyalty[0].n0_customer_id = 1;
		cu.loyalty[0].n0_loyalty_category_id = 1;
		cu.loyalty[0].n0_status = 0;
		cu.loyalty[0].sz_status = "REGULAR";
		cu.loyalty[0].sz_code = new String(cardNum);
		
		BaseElvis.logger.info(" first name " + cu.sz_first_name + " last name " + cu.sz_last_name + " " + "going to set default values");
		ditechOfflineUsePromovars(cu, cardNum, true);
		return cu;
	}
	
	/**
	 * Turns a card reply into a Customer. Saldi entries become counters, SaldiContingentate
	 * entries become promovars merged with the local table, and the card adds one loyalty record
	 * and clusters. Card messages are then handed to a new helper. du is replaced at the start, so
	 * messages from an earlier card do not carry over into this one's display.
	 */
	private Customer mapDitechToCustomer(DiTechCard card){
		Customer cu = new Customer();
		du =  new DiTechUtility ();

		cu.n0_id = card.CLI_ID; 
		cu.n0_customer_type_id = 3;
		cu.sz_company_name = "PAC";  //costante per far vedere il pac
		cu.sz_first_name = card.NOME;
		// mask the family name to its initial
		String maskedFamilyName;
		// For example, a family name "Xyz" becomes "X.". A null family name stays null.
		if (card.COGNOME!=null){
			maskedFamilyName = new StringBuilder(card.COGNOME.substring(0, 1)).append(".").toString();
		} else {
			maskedFamilyName = card.COGNOME;
		}
		
		cu.sz_last_name = maskedFamilyName;
		cu.dt_birthday = card.DATA_NASCITA;
		cu.bl_active = true;
		cu.bl_master = true;
		cu.contacts = null;
		cu.addresses = null; 
		// Each Saldi entry becomes one counter. TIPO_MONTANTE "B" fills the balance and "P" fills
		// the points, in either case. Any other type shows a dialog, zeroes five amounts and still
		// keeps the counter.
		if(card.Saldi != null){
			cu.counters = new LoyaltyCounters[card.Saldi.length];
			for(int i=0; i<card.Saldi.length ; i++){
				cu.counters[i] = new LoyaltyCounters();
				SamMain.logger.info("CARD Saldi Length " + card.Saldi.length + " COD_INI: " + card.Saldi[i].COD_INI);				
				cu.counters[i].collectiondescr = card.Saldi[i].COD_INI;
				if("B".equalsIgnoreCase(card.Saldi[i].TIPO_MONTANTE)){
					cu.counters[i].n0_balance = card.Saldi[i].SALDO; 
				}else if("P".equalsIgnoreCase(card.Saldi[i].TIPO_MONTANTE)){
					cu.counters[i].n0_points = card.Saldi[i].SALDO;
				}else{
					ws.dialogMsg(ws.lh.getMsg(51300, 0), ws.lh.getMsg(51597, 0)
							+ " [" + card.Saldi[i].TIPO_MONTANTE + "]", null);
			    	ws.waitSync.execute("GENERIC_INPUT", false);
			    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					cu.counters[i].n0_balance = 0;
					cu.counters[i].n0_points = 0;
					cu.counters[i].n0_discount = 0;
					cu.counters[i].n0_credit_limit = 0;
					cu.counters[i].n0_credit_balance = 0;
					SamMain.logger.warning("NOT Supported counter type " + card.Saldi[i].TIPO_MONTANTE + " for initiative " + card.Saldi[i].COD_INI);
				}
				// Spent points are copied for every type, including the unsupported ones.
				cu.counters[i].n0_points_spent = card.Saldi[i].SPESO;
				cu.counters[i].n0_points_booked = 0;
				cu.counters[i].sz_code = new String(card.COD_TES);
				// Each of the three lookups returns 0 when the host id is not found. With its flag
				// set to true, the initiative lookup also requires an undeleted promodef.action
				// row with n0_reward_id 311 for this store.
				cu.counters[i].n0_campaign_id = getCampaignFromSzHostId(card.Saldi[i].COD_INI);
				cu.counters[i].collectionid = getCollectionFromSzHostId(card.Saldi[i].COD_INI);
				cu.counters[i].n0_initiative_id = getInitiativeFromSzHostId(card.Saldi[i].COD_INI, true);
				// The initiative id is passed as text, so a missing initiative is checked as "0".
				cu.counters[i].useforpayments = ws.pim.hp.isPointCollection("" + cu.counters[i].n0_initiative_id) ? true : false;
				// A counter with no initiative loses its description. showCustomerCounters then
				// skips its per-collection lines, but still adds its amounts to the totals.
				if(cu.counters[i].n0_initiative_id == 0) {
					cu.counters[i].collectiondescr = null;
				}
				// When no campaign is found, the raw COD_INI is shown as the campaign description.
				// getCampaignDescription itself can return null.
				if(cu.counters[i].n0_campaign_id!=0)
					cu.counters[i].campaignDescr = getCampaignDescription(cu.counters[i].n0_campaign_id);
				else
					cu.counters[i].campaignDescr = card.Saldi[i].COD_INI;
				cu.counters[i].sz_host_id = card.Saldi[i].COD_INI;
			}
		}else{
			SamMain.logger.warning("Processing Partner Card without Saldi fields");
		}

		//mapping promovars
		if(card.SaldiContingentate != null){
			if(card.SaldiContingentate.length != 0){
				int promovarCnt = 0;
				// There is one slot per entry, and duplicates become "SKIP" placeholders, so
				// promovarCnt ends equal to the array length.
				cu.promovars = new LoyaltyPromoVars[card.SaldiContingentate.length];
				for(int i=0 ; i < card.SaldiContingentate.length ; i++){
					// Entries set to "SKIP" by an earlier iteration of the inner loop become
					// placeholders here, so their amounts are not counted twice.
					if(!"SKIP".equalsIgnoreCase(card.SaldiContingentate[i].COD_INI)){
						int campaingId = getCampaignFromSzHostId(card.SaldiContingentate[i].COD_INI);
						int initiativeId = getInitiativeFromSzHostId(card.SaldiContingentate[i].COD_INI, false);
						// Matches action host ids that start with COD_INI, a dash and COD_EL,
						// ignoring case. For example, COD_INI "A1" and COD_EL "7" give ILIKE
						// 'A1-7%', and LIMIT 1 keeps one match.
						int actionId = getActionFromSzHostId(card.SaldiContingentate[i].COD_INI, card.SaldiContingentate[i].ALG, card.SaldiContingentate[i].COD_EL, ws.Store_id);
						
						cu.promovars[promovarCnt] = new LoyaltyPromoVars();
						cu.promovars[promovarCnt].n0_campaign_id = campaingId;
						cu.promovars[promovarCnt].n0_initiative_id = initiativeId;
						cu.promovars[promovarCnt].n0_action_id = actionId;
						
						//sum the values of entries with the same COD_INI and COD_EL
						int saldoValue = card.SaldiContingentate[i].TOTALE - card.SaldiContingentate[i].RESIDUO;
						for(int e=i+1 ; e < card.SaldiContingentate.length ; e++){
							if(card.SaldiContingentate[e].COD_INI.equalsIgnoreCase(card.SaldiContingentate[i].COD_INI)
									&& card.SaldiContingentate[e].COD_EL.equalsIgnoreCase(card.SaldiContingentate[i].COD_EL)){
								SamMain.logger.info("Found same COD_INI " + card.SaldiContingentate[e].COD_INI + " and COD_EL " + card.SaldiContingentate[e].COD_EL);
								saldoValue += card.SaldiContingentate[e].TOTALE - card.SaldiContingentate[e].RESIDUO;
								SamMain.logger.info("New Saldo is: " + saldoValue);
								card.SaldiContingentate[e].COD_INI = "SKIP";
								//compare the DATA_AGG to set the newest
								card.SaldiContingentate[i].DATA_AGG = card.SaldiContingentate[i].DATA_AGG.replace("T", " ");
								card.SaldiContingentate[e].DATA_AGG = card.SaldiContingentate[e].DATA_AGG.replace("T", " ");
								if(isDitechLatestUpdate(card.SaldiContingentate[i].DATA_AGG, card.SaldiContingentate[e].DATA_AGG))
									card.SaldiContingentate[i].DATA_AGG = card.SaldiContingentate[e].DATA_AGG;
							}
						}
						
						cu.promovars[promovarCnt].sz_code = new String(card.COD_TES);
						//if no action was found use a "not found" variable name
						if(cu.promovars[promovarCnt].n0_action_id == -1) {
							cu.promovars[promovarCnt].sz_variable = "NOT FOUND " + promovarCnt;
							cu.promovars[promovarCnt].n0_value = saldoValue;
						}else {
							//check value from Memphis
							SamMain.logger.info("going to check last update....");
							// getActionDescr keeps the first two dash-separated parts, so
							// "AB-12-x" becomes "AB-12". A description with no dash is kept
							// whole.
							cu.promovars[promovarCnt].sz_variable = getActionDescr(cu.promovars[promovarCnt].n0_action_id);
							// Repeated here because an entry with no duplicate never went through
							// the replacement in the inner loop.
							card.SaldiContingentate[i].DATA_AGG = card.SaldiContingentate[i].DATA_AGG.replace("T", " ");
							// Chooses between the card's summed amount and the locally stored
							// value for the same card, action and variable.
							cu.promovars[promovarCnt].n0_value = getLatestBetweenDitechAndMemphis(cu.promovars[promovarCnt].n0_action_id, cu.promovars[promovarCnt].sz_variable, card.SaldiContingentate[i].DATA_AGG , saldoValue);
						}
					promovarCnt++;	
					}else{
						cu.promovars[promovarCnt] = new LoyaltyPromoVars();
						cu.promovars[promovarCnt].sz_variable = "SKIP";
						promovarCnt++;
					}				
				}
				//to collect promovars from Memphis
				cu.promovars = addMissingPromovarFromMemphis(cu.promovars, promovarCnt, card.COD_TES);				
			}else{
				//if promovars are not linked to card use memphis
				ditechOfflineUsePromovars(cu, card.COD_TES, false);
			}
		}else{
			SamMain.logger.warning("Processing Partner Card without SaldiContingentate fields");
		}
		
		cu.loyalty = new Loyalty[1];
		cu.loyalty[0] = new Loyalty();
		// STATO "1" would mark the record BLOCKED. Cards with that status return before mapping in
		// diTechCustomerLookup, so on that path the record is always active and REGULAR.
		cu.loyalty[0].bl_active = !("1".equals(card.STATO));
		cu.loyalty[0].n0_customer_id = 1;
		cu.loyalty[0].n0_loyalty_category_id = 1;
		cu.loyalty[0].n0_status = 0;
	    cu.loyalty[0].sz_status = cu.loyalty[0].bl_active? "REGULAR" : "BLOCKED";
		cu.loyalty[0].sz_code = new String(card.COD_TES);
		
		SamMain.logger.info("Loyalty section mapped for card " + cu.loyalty[0].sz_code);
		
		//mapping cluster
		if(card.Cluster != null){
			cu.clusters = new Cluster[card.Cluster.length];
			for(int i=0; i<card.Cluster.length ; i++){
				cu.clusters[i] = new Cluster();		
				// Resolves the cluster by its host keys and creates a remote row when none exists
				// yet. -1 means it could not be resolved.
				cu.clusters[i].n0_id = getClusterId(card.Cluster[i].RS, card.Cluster[i].CODICE, card.Cluster[i].DESCRIZIONE);
				cu.clusters[i].sz_host_rs = card.Cluster[i].RS;
				cu.clusters[i].sz_host_code =  card.Cluster[i].CODICE;
			}
		}else{
			SamMain.logger.warning("Processing Partner Card without Cluster fields");
		}
		if(card.Messaggi != null){
			// The new helper shows the card messages through ws.
			du.msgHandlerDisplay(card.Messaggi, ws);
		}else{
			SamMain.logger.warning("Processing Partner Card without 'Messaggi' section");
		}
		
		return cu;
	}

	/**
	 * Merges card-derived promovars with the rows stored for codTessera. Card entries are keyed by
	 * sz_variable, and "SKIP" placeholders are left out. Stored rows are added only under names
	 * not already present, so card values win. For example, card V1, V2 and stored V2, V3 give V1,
	 * V2 from the card and V3 from the table. The input array is returned unchanged when the query
	 * fails, the reply does not parse, or nothing is added.
	 */
	private LoyaltyPromoVars [] addMissingPromovarFromMemphis(LoyaltyPromoVars [] pvars, int howmanyPvar, String codTessera){
		LoyaltyPromoVars [] memphisPromovars;
		HashMap <String, LoyaltyPromoVars> pvarTable = new HashMap<String, LoyaltyPromoVars>();
		String sql = "SELECT lp.n0_campaign_id, lp.n0_initiative_id, lp.n0_action_id, lp.sz_code, lp.sz_variable, lp.n0_value " + 
				"FROM services.loyalty_promovars AS lp " +
				"WHERE sz_code = '" + sqlEscape(codTessera) + "'";
		boolean pvarFromMemphisFound = false;
		
		String sqlResult = SendYB.execute(1008, sql, ws);
		BaseElvis.logger.info("sqlResult : " + sqlResult);
		if (BaseElvis.isQueryResultOk(sqlResult)) {
			try {
			    memphisPromovars = BaseElvis.gson.fromJson(sqlResult, LoyaltyPromoVars[].class);
			} catch (Exception e) {
				BaseElvis.logger.info("There are no MEMPHIS promovars connected to card " + codTessera);
				return pvars;
			}	
			//maping ditech promovars into hashmap
			BaseElvis.logger.info("Mapping promovar from Ditech into hashmap. Size is " + pvars.length + " promvars are: " + howmanyPvar);
			for(LoyaltyPromoVars lp : pvars){
				if(!"SKIP".equalsIgnoreCase(lp.sz_variable)){
					BaseElvis.logger.info("Adding promovar from Ditech: " + lp.sz_variable);
					pvarTable.put(lp.sz_variable, lp);
				}				
			}
			BaseElvis.logger.info("Mapping promovar from Memphis into hashmap");
			//add to hashmap the new promovar if not present
			for(LoyaltyPromoVars lpm : memphisPromovars){
				if(!pvarTable.containsKey(lpm.sz_variable)){
					BaseElvis.logger.info("Adding promovar from Memphis: " + lpm.sz_variable);
					pvarTable.put(lpm.sz_variable, lpm);
					pvarFromMemphisFound = true;
				}
			}
			
			BaseElvis.logger.info("hashmap final size is " + pvarTable.size());
			// The rebuilt array follows HashMap iteration order rather than the card's order, and
			// it holds no "SKIP" placeholders.
			if(pvarFromMemphisFound){
				Set<String> s = pvarTable.keySet();
				Iterator<String> it = s.iterator();
				int index = 0;
				memphisPromovars = new LoyaltyPromoVars[pvarTable.size()];
				while(it.hasNext()) {
					memphisPromovars[index] = new LoyaltyPromoVars();
					String key = it.next();
					memphisPromovars[index] = pvarTable.get(key);
					BaseElvis.logger.info("Adding promovar " + key + " into position " + index);
					index++;
				}
				return  memphisPromovars;
			}else{
				return pvars;
			}
		}else{
			return pvars;
		}
	}
	
	/**
	 * The local reply has the form "timestamp,value". When the two values are equal, the local one
	 * is returned. Otherwise the card value wins only if the card time is strictly later. For
	 * example, local 5 and card 8 with a later card time give 8, while equal times give 5. With no
	 * local row, or with a local value that does not parse, the card value is used.
	 */
	private int getLatestBetweenDitechAndMemphis(int actionId, String szVariable, String updFromDitech, int valFromDitech){
		String [] tmp;
		String timeStampLastUpdate = getLastUpdateAndValueFromMemphis(actionId, szVariable);
		if(timeStampLastUpdate != null){
			tmp = timeStampLastUpdate.split(",");
			int memphisValue;
			try{
				memphisValue = Integer.parseInt(tmp[1]);
			}catch (NumberFormatException e){
				SamMain.logger.warning("Value [" + tmp[1] + "] NOT valid! Use value from Ditech (" + valFromDitech + ")");
				memphisValue = valFromDitech;
			}
			
			SamMain.logger.info("last Update and Value from Memphis [" + tmp[0] + "][" + memphisValue + "] "
					+ "- FROM ditech is [" + updFromDitech + "][" + valFromDitech + "]");

			//compare value
			if(memphisValue == valFromDitech){
				SamMain.logger.info("Returning Value from Memphis [" + memphisValue + "] ditech is [" + updFromDitech + "]");
				return memphisValue;
			}else{
				//compare last update
				if(isDitechLatestUpdate(tmp[0], updFromDitech)){
					SamMain.logger.info("Returning Value from Ditech [" + valFromDitech + "]");
					return valFromDitech;
				}else{
					SamMain.logger.info("Returning Value from Memphis [" + memphisValue + "] ditech is [" + updFromDitech + "]");
					return memphisValue; 
				}
			}
		}else{
			return valFromDitech;
		}
	}

	/**
	 * Returns true only when the second timestamp is strictly after the first. Equal times and any
	 * parse failure give false, so on unparseable input the local value wins in
	 * getLatestBetweenDitechAndMemphis. A new SimpleDateFormat is created on each call.
	 */
	private boolean isDitechLatestUpdate(String dtFromMemphis, String dtFromDitech){
		SimpleDateFormat memphisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try{
			 if(memphisFormat.parse(dtFromDitech).after(memphisFormat.parse(dtFromMemphis)))
				return true;
			else
				return false;
		} catch (ParseException e) {
			SamMain.logger.warning("Impossible to parse Memphis timestamp " + dtFromMemphis + " with Ditech timestamp " + dtFromDitech);
			return false;
		}		
	}
	
	/**
	 * Looks up the stored time and value for the current card's code, the action id and the
	 * variable. CONCAT joins them with a comma for the split in getLatestBetweenDitechAndMemphis.
	 * Returns null when the reply fails isQueryResultOk.
	 */
	private String getLastUpdateAndValueFromMemphis(int actionId, String szVariable){
		String sql = "SELECT CONCAT(dt_updated, ',', n0_value) FROM services.loyalty_promovars "
				+ "WHERE sz_code = '" + sqlEscape(card.COD_TES) +"'" 
				+ " AND n0_action_id = " + actionId
				+ " AND sz_variable = '" + sqlEscape(szVariable) + "'";
		SamMain.logger.finest("Performing SQL: " + sql);
		String sqlResult = SendYB.execute(1009, sql, ws);
		if (BaseElvis.isQueryResultOk(sqlResult)) {
			SamMain.logger.info("Last update for promovar  " + szVariable + " actionId " + actionId + " card " + card.COD_TES + " is "+ sqlResult);
			return sqlResult;
		}else{
			SamMain.logger.warning("For action id " + actionId + " promovar " + szVariable + " Error is: " + sqlResult);
			return null;
		}

	}
	
	/**
	 * Replaces cu.promovars entirely with the rows stored for codTessera, or with null when the
	 * query fails or its reply does not parse as an array. isOffline only changes the warning
	 * banner.
	 */
	private void ditechOfflineUsePromovars(Customer cu, String codTessera, boolean isOffline){
		String sql = "SELECT lp.n0_campaign_id, lp.n0_initiative_id, lp.n0_action_id, lp.sz_code, lp.sz_variable, lp.n0_value "
				+ "FROM services.loyalty_promovars AS lp "
				+ "WHERE sz_code = '" + sqlEscape(codTessera) + "'";
		MainElvis.logger.warning("==========================================================================");
		if (isOffline){
			MainElvis.logger.warning("  WARNING Using Promovars from Memphis and not from Ditech because offline");
		}else{
			MainElvis.logger.warning("  WARNING NO Promovars associated to card. Check Promovars from Memphis if any");				
		}
		MainElvis.logger.warning("==========================================================================");

		String sqlResult = SendYB.execute(1008, sql, ws);
		BaseElvis.logger.info("sqlResult : " + sqlResult);
		if (BaseElvis.isQueryResultOk(sqlResult)) {
			try {
			    cu.promovars = BaseElvis.gson.fromJson(sqlResult, LoyaltyPromoVars[].class);
			} catch (Exception e) {
				BaseElvis.logger.info("There are no promovars connected to card " + codTessera);
				cu.promovars = null;
			}			
		}else{
			cu.promovars = null;
		}
	}
	
	/**
	 * Matches the campaign by host id, company and logo, either for this store or with no store.
	 * Any reply that is not a plain integer, including error text, gives 0.
	 */
	private int getCampaignFromSzHostId(String COD_INI){
		String sql = "SELECT n0_id FROM promodef.campaign "
				+ "WHERE sz_host_id ='" + sqlEscape(COD_INI) + "' AND " 
				+ "n0_company_id = " + ws.Company_id + " AND "
				+ "n0_logo_id = " + ws.Logo_id +" AND "
				+ "(n0_store_id = " + ws.Store_id + " OR "
				+ "n0_store_id IS NULL)";
		String sqlResult = SendYB.execute(1002, sql, ws);
		try{
			return Integer.parseInt(sqlResult);
		}catch(NumberFormatException e){
			BaseElvis.logger.warning("Campaign NOT FOUND for [" + COD_INI + "]");
			return 0;
		}
	}

	/**
	 * Same matching rules as the campaign lookup, but on promodef.collections. An unparseable
	 * reply gives 0.
	 */
	private int getCollectionFromSzHostId(String COD_INI){
		String sql = "select n0_id from promodef.collections "
				+ "Where sz_host_id ='" + sqlEscape(COD_INI) + "' AND " 
				+ "n0_company_id = " + ws.Company_id + " AND "
				+ "n0_logo_id = " + ws.Logo_id  +" AND "
				+ "(n0_store_id = " + ws.Store_id + " OR "
				+ "n0_store_id IS NULL)";
		String sqlResult = SendYB.execute(1002, sql, ws);
		try{
			return Integer.parseInt(sqlResult);
		}catch(NumberFormatException e){
			BaseElvis.logger.warning("Collection NOT FOUND for [" + COD_INI + "]");
			return 0;
		}
	}
	
	/**
	 * The base query matches the initiative for the company, logo and store, or with no store.
	 * With checkForPointAction set, the EXISTS clause also requires an undeleted action with
	 * reward 311 for exactly this store. An unparseable reply gives 0.
	 */
	private int getInitiativeFromSzHostId(String COD_INI, boolean checkForPointAction){
		String sql = "SELECT n0_id FROM promodef.initiative pi "
				+ "WHERE sz_host_id = '" + sqlEscape(COD_INI) + "' AND "
				+ "n0_company_id = " + ws.Company_id + " AND "
				+ "n0_logo_id = " + ws.Logo_id +" AND "
				+ "(n0_store_id = " + ws.Store_id + " OR "
				+ "n0_store_id IS NULL)";
		String szcheckPointsAction = " AND EXISTS(SELECT 1 FROM promodef.action WHERE n0_reward_id = 311 AND n0_initiative_id = pi.n0_id AND "
				+ "n0_store_id = " + ws.Store_id  + " AND dt_deleted_when IS NULL)"; 
		
		if(checkForPointAction)
			sql += szcheckPointsAction;
		
		String sqlResult = SendYB.execute(1002, sql, ws);
		try{
			return Integer.parseInt(sqlResult);
		}catch(NumberFormatException e){
			BaseElvis.logger.warning("Initiative NOT FOUND for [" + COD_INI + "]");
			return 0;
		}
	}
	
	/**
	 * Returns -1 rather than 0 when nothing parses, which is the value mapDitechToCustomer checks
	 * to name an unmatched promovar.
	 */
	private int getActionFromSzHostId(String COD_INI, String ALG, String COD_ELE, int storeId){
		String sql = "SELECT n0_id FROM promodef.action "
				+ "WHERE sz_host_id ILIKE '" + sqlEscape(COD_INI) + "-" + sqlEscape(COD_ELE) + "%' "
				+ " AND n0_store_id = " + storeId
				+ " AND dt_deleted_when IS NULL LIMIT 1";

		String sqlResult = SendYB.execute(1002, sql, ws);
		try{
			return Integer.parseInt(sqlResult);
		}catch(NumberFormatException e){
			BaseElvis.logger.warning("Action NOT FOUND for [" + COD_INI +  "]");
			return -1;
		}
	}

	/**
	 * The result becomes a promovar name. Two actions whose descriptions share the first two
	 * dash-separated parts therefore collide under one key in addMissingPromovarFromMemphis.
	 */
	private String getActionDescr(int actionId){
		String sql = "select sz_description from promodef.action "
				+ "Where n0_id =" + actionId;

		String sqlResult = SendYB.execute(1002, sql, ws);
		String [] tmp = sqlResult.split("-");
		String pvarDescr = tmp.length > 1 ? tmp[0] + "-" + tmp[1] : sqlResult;
		return pvarDescr;
	}
	
	/**
	 * The id is sent as a quoted literal. An unparseable reply gives 0.
	 */
	private int getActionRewardValue(int n0_id){
		String sql = "select n0_reward_value from promodef.action "
				+ "Where n0_id ='" + n0_id + "'";
		String sqlResult = SendYB.execute(1002, sql, ws);
		try{
			return Integer.parseInt(sqlResult);
		}catch(NumberFormatException e){
			BaseElvis.logger.warning("Action Reward Value NOT FOUND for id [" + n0_id + "]");
			return 0;
		}
	}
	
	/**
	 * A valid numeric reply is returned as the id, and a valid but non-numeric reply gives -1. A
	 * failed reply triggers createNewClusterEntryRemote, which calls this method again after a
	 * successful insert. The pair stops once a lookup returns or an insert fails.
	 */
	private int getClusterId(String sz_host_rs, String sz_host_code, String descr){
		String sql = "select n0_id from services.cluster "
				+ "Where sz_host_rs ='" + sqlEscape(sz_host_rs) + "' AND sz_host_code = '" + sqlEscape(sz_host_code) + "'"
				+ " AND n0_company_id = " + ws.Company_id +	" AND n0_logo_id = " + ws.Logo_id + " AND n0_store_id IS NULL";
		String sqlResult = SendYB.execute(1009, sql, ws);
		if (BaseElvis.isQueryResultOk(sqlResult)) {
			try{
				return Integer.parseInt(sqlResult);
			}catch(NumberFormatException e){
				BaseElvis.logger.warning("CLUSTER id  NOT FOUND for RS [" + sz_host_rs + "] AND [" + sz_host_code + "]");
				return -1;
			}
		}else{
			//need to add cluster into remote table for mapping group and group options
			return createNewClusterEntryRemote(sz_host_rs, sz_host_code, descr);
		}
		
	}
	
	/**
	 * The store column is written as null, so the new row satisfies the n0_store_id IS NULL
	 * condition in getClusterId. The positional VALUES list depends on the column order of
	 * services.cluster. Returns the id found after the insert, or -1 when the insert reply is not
	 * OK.
	 */
	private int createNewClusterEntryRemote(String sz_host_rs, String sz_host_code, String descr){
		//insert into remote db. return Cluster_id
		String sql = "INSERT INTO services.cluster VALUES (default, " + ws.Company_id + ", " + ws.Logo_id + ", " + "null" + ", " + "'" + sqlEscape(descr) + "',"
				+ " true, null, now(), null, now(), 'PosVendor', null, null, null, " 
				+ "'" + sqlEscape(sz_host_rs) + "', '" + sqlEscape(sz_host_code) + "')";
		
		BaseElvis.logger.info("Trying to create new Cluster entry for keys sz_host_rs " + sz_host_rs + " sz_host_code = " + sz_host_code);
		String sqlResult = SendYB.execute(1000, sql, ws);
		if (BaseElvis.isQueryResultOk(sqlResult)) {		
			return getClusterId(sz_host_rs, sz_host_code, descr);
		}else{
			BaseElvis.logger.severe("Error creating new entry into REMOTE services.cluster for keys sz_host_rs " + sz_host_rs + " sz_host_code = " + sz_host_code);
		}
			
		return -1;
	}
	
	/**
	 * Runs the nick query in dbn and loads every returned customer. A null reply shows error 0009.
	 * "null" or "SQL ERROR" adds a "Not Found" placeholder customer and then shows 0009. " NO
	 * RECORD FOUND" or "DONE" shows message 56 in the customer area. Any other reply is parsed
	 * into ws.custArray. The ws parameter shadows the field, and lookup passes the field itself.
	 */
	void elvisCustomerLookup(String szmyCustId, Sam_2 ws) throws RemoteException
	{
		// A "#CUSTID#" prefix (8 characters) switches to lookup by numeric customer id. For
		// example, "#CUSTID#123" sets sz_customer_id to 123 and clears the card ids to "". A
		// non-numeric remainder shows error 0009 and stops. Every parameter key is rewritten on
		// each call, so no stale values remain in dbn.
		szmyCustId = szmyCustId.trim();
		
		SamMain.logger.info("CUSTOMER LOOKUP by nick for ID: " + szmyCustId);
		dbn.szNickName = custStmtNick;
		if(szmyCustId.startsWith("#CUSTID#")){
			//estraggo id customer
			SamMain.logger.info("RICERCA CUSTOMER PER ID E NON PER CARTA!");
			szmyCustId = szmyCustId.substring(8, szmyCustId.length() );
			try {
				dbn.paramValuesMap.put("sz_customer_id", Integer.parseInt(szmyCustId));
			} catch (NumberFormatException e) {
				ws.errorManager.exec("SAM", "0009", ws);
				return;
			}
			szmyCustId = "";
		}else{
			dbn.paramValuesMap.put("sz_customer_id", 0);
		}
		dbn.paramValuesMap.put("sz_id", szmyCustId);
		dbn.paramValuesMap.put("sz_id_1", szmyCustId);
		dbn.paramValuesMap.put("sz_id_2", szmyCustId);
		dbn.paramValuesMap.put("sz_id_3", szmyCustId);
		dbn.paramValuesMap.put("company_id", ws.Company_id);

		String q_result = null;		
		// Device type 25 sends the nick with a different execute code from other devices.
		if(ws.getDeviceType() == 25 ){
			q_result = SendYB.execute(10001,dbn, ws);
		}else{
			q_result = SendYB.execute(10002, dbn, ws);
		}
		
		String query_result = q_result;
		SamMain.logger.info("RESULT: " + query_result);
		if (query_result == null)
		{
			 ws.errorManager.exec("SAM", "0009", ws);
			 return;
		}
		
		// The placeholder is added so the transaction still holds a customer carrying the scanned
		// code, with fixed names and placeholder contact data.
		if (((query_result).equalsIgnoreCase("null")) || (query_result.equalsIgnoreCase("SQL ERROR"))) 
		{
			Customer cc = new Customer();
			cc.deliveryInfo = new DeliveryInfo();
			cc.loyalty = new Loyalty[1];
			cc.loyalty[0] = new Loyalty();
			cc.loyalty[0].sz_code=szmyCustId;
			cc.sz_first_name="Not Found";
			cc.sz_last_name="Not Found";
			cc.sz_middle_name="Not Found";
			cc.contacts = new Contact[1];
			cc.contacts[0] = new Contact();
			cc.contacts[0].n0_contact_type = 4; //email
			cc.contacts[0].sz_contact = "noreply@mailhost.example";
			cc.clusters = null;
			cc.promovars = null;
			cc.deliveryInfo.sz_address = new String(ws.lh.getMsg(51288, 0));
			cc.deliveryInfo.sz_time = new String(ws.lh.getMsg(51289, 0));
			cc.deliveryInfo.sz_email =  new String("noreply@mailhost.example");
			ws.T_Manager.addCustomer( cc );
	    	ws.errorManager.exec("SAM", "0009", ws);
		 	return;
		}

		// The leading space in " NO RECORD FOUND" is part of the match, although case is ignored.
		if ((query_result.equalsIgnoreCase(" NO RECORD FOUND")) || (query_result.equalsIgnoreCase("DONE"))) 
		{
			ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal("Val", ws.lh.getMsg(56, 0))), null, null,0,ws);
			return;
		}
		// Replaces the whole array, including slot 0 used by the card-service path.
		ws.custArray = BaseElvis.gson.fromJson(query_result, Customer[].class);
	
		if (ws.custArray == null) 
		{
			 ws.errorManager.exec("SAM", "0009", ws);
			 return;
		}
	
		// Every return inside this loop ends the method, so customers after a refused one are not
		// processed.
		for(int aa=0; aa<ws.custArray.length; aa++)
		{
			if (ws.custArray[aa] != null)
			{
				// Fiscal Posalt only
				if (ws.getDeviceType() == 25 && !ws.dataMaintenance.isInvoiceableCustomer(ws.custArray[aa], ws))  return;
				
				// The cash-mobile nick is changed only when a middle name exists, so otherwise an
				// earlier value stays.
				if (ws.custArray[aa].sz_middle_name!=null)
					ws.cashMobileNik = ws.custArray[aa].sz_middle_name; // used for cash mobile

				if (ws.custArray[aa].promovars!=null)
				{
					for (int i=0; i<ws.custArray[aa].promovars.length;i++ )
					{
						SamMain.logger.info("promo var id IS "+ws.custArray[aa].promovars[i].sz_variable);
					}
				}

				// A new DeliveryInfo is filled from the delivery address and the email contact. An
				// empty route uses message 51288, an empty email uses the placeholder address, and
				// an index of -1 leaves that field unset.
				ws.custArray[aa].deliveryInfo = new DeliveryInfo();
				int deliveryId = BaseElvis.getDeliveryId(ws.custArray[aa].addresses);
				if (deliveryId != -1)
				{
					if (ws.custArray[aa].addresses[deliveryId].sz_route.length()==0)	
							ws.custArray[aa].deliveryInfo.sz_address = new String(ws.lh.getMsg(51288, 0));						
					else
						ws.custArray[aa].deliveryInfo.sz_address = ws.custArray[aa].addresses[deliveryId].sz_route;
				}

				int contactId = BaseElvis.getEmailId(ws.custArray[aa].contacts);
				if (contactId != -1)
				{
					if (ws.custArray[aa].contacts[contactId].sz_contact.length() == 0)
						ws.custArray[aa].deliveryInfo.sz_email = new String("noreply@mailhost.example");
					else
						ws.custArray[aa].deliveryInfo.sz_email = ws.custArray[aa].contacts[contactId].sz_contact;
				}
			
				// getCardStatus reads loyalty[0], so it is called only when a loyalty array
				// exists. The blocking checks run before
				// addCustomer, so a refused card never reaches the transaction.
				String cardStatus = ws.custArray[aa].loyalty != null ? getCardStatus(ws.custArray[aa]) : "UNKNOWN";
				if (ws.custArray[aa].loyalty!=null && "BLOCKED".equalsIgnoreCase(cardStatus))
				{
					ws.dialogMsg(ws.lh.getMsg(51300, 0), ws.lh.getMsg(51301, 0), null);
			    	ws.waitSync.execute("GENERIC_INPUT", false);
			    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					return;	
				}
				if (ws.custArray[aa].loyalty!=null && "QUARANTINE".equalsIgnoreCase(cardStatus))
				{
					ws.dialogMsg(ws.lh.getMsg(51300, 0), ws.lh.getMsg(51364, 0), null);
			    	ws.waitSync.execute("GENERIC_INPUT", false);
			    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					return;	
				}
				if (ws.custArray[aa].loyalty!=null && "STOLEN-MISSED".equalsIgnoreCase(cardStatus))
				{
					ws.dialogMsg(ws.lh.getMsg(51300, 0), ws.lh.getMsg(51598, 0), null);
			    	ws.waitSync.execute("GENERIC_INPUT", false);
			    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					return;	
				}
				
				// A -1 from addCustomer stops before any GUI update for this customer.
				if ( ws.T_Manager.addCustomer( ws.custArray[aa] ) == -1 )
				{
					return;
				}
			
				String clusters = "";
				if (ws.custArray[aa].clusters!=null)
					clusters = "" + ws.custArray[aa].clusters[0].n0_id;
				// The detail must exist before it is sent to the GUI and stored on the
				// transaction.
				buildCustomerDetail(ws.custArray[aa]);
				sendCustomerDetailToGUI(ws.custArray[aa]);
				
				if (ws.custArray[aa].counters!=null)
					showCustomerCounters(ws.custArray[aa]);
				
				ws.T_Manager.setCustomerDetails(ws.custArray[aa].detail);
	
				// On device type 21 in demo mode with a positive default balance, a valid gift
				// card with a negative balance is loaded with that default. The transaction is
				// then logged with an EOT and a header, and reset.
				if  (ws.device_id.devicetype == 21)
				{
					if (Parms.tesiDemoVersion)
						if (Parms.giftDefaultInitBal>0)
						{
							GiftCard gf = new GiftCard();
							if (gf.isValid( true, szmyCustId, ws)==0)
							{
									SamMain.logger.info("#### Gift Card is VALID");
								if (gf.getBalance()<0)
								{
									SamMain.logger.info("#### Gift Card Balance is < 0");
									gf.loadCard(Parms.giftDefaultInitBal, ws);
									SamMain.logger.info("#### OUT OF LOAD CARD");
									ws.T_Manager.bl_pre_pay_card = true;
									ws.T_Manager.logEot(1,ws);
									ws.T_Manager.logHeader(0,false, null, false,ws);
									SamMain.logger.info("#### LOG dummy sales to make stager happy");
									ws.T_Manager.resetAll(false, true);
								}
							}
						}
					
	
				}	
			}	
		}
	}
	

	
	
	/**
	 * Sent without a session. Returns null when the reply fails isQueryResultOk.
	 */
	public String getCampaignDescription(int campId)
	{
		String szQuery = "select sz_description from promodef.campaign " +
						"where n0_id = " + campId;
		
		String q_result = SendYB.execute(1002, szQuery, null);
		if (BaseElvis.isQueryResultOk(q_result))
			return q_result;

		return null;
	}
	
	
	/**
	 * Reads loyalty[0], so the customer needs at least one loyalty record. Returns the status
	 * text, or "UNKNOWN" when the reply is not OK, including when no row matches.
	 */
	private String getCardStatus(Customer custArray)
	{
		String szQuery = "select sz_status from services.loyalty " +
						"where sz_code ='" + sqlEscape(custArray.loyalty[0].sz_code)
						+ "'";
		String q_result = SendYB.execute(1009, szQuery, null);
		SamMain.logger.info("RESULT : " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) return q_result;
		
		return "UNKNOWN";
	}


	/**
	 * Returns true only when a loyalty row with this code has status QUARANTINE. A missing row and
	 * a failed query both give false. Needs loyalty[0].
	 */
	public boolean isQuarantine(Customer custArray)
	{
		String szQuery = "select sz_status from services.loyalty " +
						"where sz_code ='" + sqlEscape(custArray.loyalty[0].sz_code)
						+ "'" + " AND sz_status = 'QUARANTINE'";
		SamMain.logger.info("QUERY : " +szQuery);
		String q_result = SendYB.execute(1009, szQuery, null);

		SamMain.logger.info("RESULT : " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) return true;

		return false;
	}


	
	/**
	 * Same rule as isQuarantine, for status BLOCKED.
	 */
	public boolean isBlocked(Customer custArray)
	{
		String szQuery = "select sz_status from services.loyalty " +
						"where sz_code ='" + sqlEscape(custArray.loyalty[0].sz_code)
						+ "'" + " AND sz_status = 'BLOCKED'";
		SamMain.logger.info("QUERY : " +szQuery);
		String q_result = SendYB.execute(1009, szQuery, null);
		SamMain.logger.info("RESULT : " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) return true;

		return false;
	}


	/**
	 * Same rule as isQuarantine, for status STOLEN-MISSED.
	 */
	public boolean isStolenMissed(Customer custArray)
	{
		String szQuery = "select sz_status from services.loyalty " +
						"where sz_code ='" + sqlEscape(custArray.loyalty[0].sz_code)
						+ "'" + " AND sz_status = 'STOLEN-MISSED'";
		SamMain.logger.info("QUERY : " +szQuery);
		String q_result = SendYB.execute(1009, szQuery, null);
		SamMain.logger.info("RESULT : " + q_result);
		if (BaseElvis.isQueryResultOk(q_result)) return true;

		return false;
	}


	
	
	/**
	 * Stores the counters and sends GUI info for them, so cu.counters must be non-null, which
	 * every shown caller checks. Each counter with a description sends a title, available, spent
	 * and, outside DITECH mode, booked points, with Type keys suffixed by collectionid. Balance,
	 * credit and visits are summed over all counters, including those without a description.
	 */
	public void showCustomerCounters(Customer cu)
	{
		String type = "points";
		String titolo = "";
		int n0_balance = 0;
		int n0_creditbalance = 0;
		int n0_creditlimit = 0;
		int n0_visits = 0;

		setCustomerCounters(cu.counters);

		if(isFidelityModeDitech()){
			titolo = ws.lh.getMsg(51485, 0) + " ";
		}else{
			titolo = ws.lh.getMsg(51309, 0) + " ";
		}
		
		for(int e=0; e<cu.counters.length;e++)
		{
			n0_balance+=cu.counters[e].n0_balance;
			// The credit balance adds up the remaining credit, limit minus used. For example,
			// limit 500 and used 120 add 380.
			n0_creditbalance+=(cu.counters[e].n0_credit_limit) - (cu.counters[e].n0_credit_balance);
			n0_creditlimit+=cu.counters[e].n0_credit_limit;
			n0_visits+=cu.counters[e].n0_visits;
			// Available points are points minus spent minus booked, so 100 - 30 - 10 gives 60.
			String availablePoints = ws.lh.getMsg(51390, 0) + " " + (cu.counters[e].n0_points - cu.counters[e].n0_points_spent - cu.counters[e].n0_points_booked);
			String spentpoint = ws.lh.getMsg(51303, 0) + " " + cu.counters[e].n0_points_spent;
			String bookedpoint = ws.lh.getMsg(51304, 0) + " " + cu.counters[e].n0_points_booked;
			type = "points_title_" + cu.counters[e].collectionid;
			if (cu.counters[e].collectiondescr!=null)
			{
				if (cu.counters[e].useforpayments){
					SamMain.logger.info("Punti convertibili in pagamento: " + availablePoints);
				}
				ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(
						new ParmVal("Title", titolo + cu.counters[e].collectiondescr),
						new ParmVal("Type", type)), null, null,0,ws);
				type = "points_" + cu.counters[e].collectionid;
				ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(
						new ParmVal("Val", availablePoints),
						new ParmVal("Type", type)), null, null,0,ws);
				type = "points_spent_" + cu.counters[e].collectionid;
				ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(
						new ParmVal("Val", spentpoint),
						new ParmVal("Type", type)), null, null,0,ws);
				if(!isFidelityModeDitech()){
					type = "points_booked_" + cu.counters[e].collectionid;
					ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(
							new ParmVal("Val", bookedpoint),
							new ParmVal("Type", type)), null, null,0,ws);
				}
			}
		}
		String visits = ws.lh.getMsg(51305, 0) + n0_visits;
		// Amounts are formatted by formatCurrency, and the euro sign is appended after that.
		String balance = ws.lh.getMsg(51306, 0) + ws.formatCurrency.getFormatted(n0_balance) + "€";
		String creditbalance = ws.lh.getMsg(51307, 0) + ws.formatCurrency.getFormatted(n0_creditbalance) + "€";
		String creditlimit = ws.lh.getMsg(51308, 0) + ws.formatCurrency.getFormatted(n0_creditlimit) + "€";

		type = "visit";
		ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", visits), new ParmVal("Type", type)), null, null,0,ws);
		type = "balance";
		ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", balance), new ParmVal("Type", type)), null, null,0,ws);
		type = "credit_balance";
		ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", creditbalance), new ParmVal("Type", type)), null, null,0,ws);
		type = "credit_limit";
		ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", creditlimit), new ParmVal("Type", type)), null, null,0,ws);
	}


	/**
	 * Builds the one-line customer text. Loyalty code "C1", first name "Ann" and last name "B."
	 * give "C1 Ann B. ". The company name replaces the names when the first name is null. With
	 * counters, "[true]" or "[false]" from bl_active is added. An active VAT exemption appends " -
	 * " and its description.
	 */
	public void buildCustomerDetail(Customer cu)
	{
		if (cu.loyalty!=null)
		{
			if (cu.sz_first_name!=null)
				cu.detail = new StringBuilder().append(cu.loyalty[0].sz_code).append(" ")
					.append(cu.sz_first_name).append(" ")
					.append(cu.sz_last_name).append(" ")								
					.toString();
			else
				cu.detail = new StringBuilder().append(cu.loyalty[0].sz_code).append(" ")
						.append(cu.sz_company_name).append(" ")								
						.toString();
			if (cu.counters!=null)
				cu.detail = new StringBuilder().append(cu.detail)
				.append("[").append(cu.bl_active).append("]")
				.toString();
		}
		else
		{
			if (cu.sz_first_name!=null)
				cu.detail = new StringBuilder().append(cu.sz_first_name).append(" ")
					.append(cu.sz_last_name).append(" ")								
					.toString();
			else
				cu.detail = new StringBuilder().append(cu.sz_company_name).append(" ")								
				.toString();
		}
		if (ws.vex.getVatExemptRate()!=-1)
		{
			cu.detail = new StringBuilder().append(cu.detail)
					.append(" - ")
					.append(ws.vex.getVatExemptDescription())
					.toString();
		}
	}

	
	public void sendCustomerDetailToGUI(Customer cu)
	{
		// device type 28 also gets the customer data as JSON
		if(ws.getDeviceType() == 28){
			// The map is serialised with Gson and sent as a JSON string in the Customer parameter,
			// next to the detail text.
			HashMap<String, Object> _customer = new HashMap<String, Object>();
			_customer.put("id", cu.n0_id);
			_customer.put("firstName", cu.sz_first_name);
			_customer.put("lastName", cu.sz_last_name);
			_customer.put("companyName", cu.sz_company_name);
			_customer.put("taxCode", cu.sz_tax_code);
			_customer.put("vatNumber", cu.sz_vat_number);
			_customer.put("sex", cu.sz_sex);
			_customer.put("points", cu.getAvailablePoints());
		
			JsonObjectNodeBuilder _parms = 
					ws.jsonFactory.BuildParms(
							new ParmVal("Val", cu.detail),
							new ParmVal("Customer", BaseElvis.gson.toJson(_customer)));
			ws.jsonFactory.sendJson("GUI", "CUSTOMER", _parms, null, null,0,ws);
		}
		else{
			ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal("Val", cu.detail)), null, null,0,ws);
		}
	}

	
	/**
	 * Runs the current nick with execute code 10001 whatever the device type, and always with
	 * sz_customer_id 0, so "#CUSTID#" codes are not treated specially here. Each customer is added
	 * to the transaction before its detail is built, and the detail dereferences loyalty[0].
	 * Counters are not shown on this path, and the detail is sent directly rather than through
	 * sendCustomerDetailToGUI.
	 */
	void mainCustomerLookup(String szmyCustId) throws RemoteException
	{
		Customer [] customerArray = null;
		SamMain.logger.info("NEW CUSTOMER LOOKUP UNDER CONSTRUCTION, invoke remote " + custStmtNick + " ID: "+ szmyCustId);
		dbn.szNickName = custStmtNick;
		
		dbn.paramValuesMap.put("sz_id", szmyCustId);
		dbn.paramValuesMap.put("sz_id_1", szmyCustId);
		dbn.paramValuesMap.put("sz_id_2", szmyCustId);
		dbn.paramValuesMap.put("sz_id_3", szmyCustId);
		dbn.paramValuesMap.put("sz_customer_id", 0);
		dbn.paramValuesMap.put("company_id", ws.Company_id);
		
		String q_result = SendYB.execute(10001, dbn, ws);
	
		String query_result = q_result;
		SamMain.logger.info("RESULT: " + query_result);
		
		if (query_result == null)
		{
			ws.errorManager.exec("SAM", "0009", ws);
			return;
		}
		if (query_result.equalsIgnoreCase(" NO RECORD FOUND"))
		{
			ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal("Val", ws.lh.getMsg(56, 0))), null, null,0,ws);
		      return;
		}

		customerArray = BaseElvis.gson.fromJson(query_result, Customer[].class);
		
		// A reply that parses to null shows a dialog made from message 51706, the code and message
		// 51707.
		if (customerArray == null)
		{
				ws.dialogMsg(ws.lh.getMsg(51300, 0), ws.lh.getMsg(51706, 0) + " " + szmyCustId + " " + ws.lh.getMsg(51707, 0), null);
		    	ws.waitSync.execute("GENERIC_INPUT", false);
		    	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				return;
		}

		for(int aa=0; aa<customerArray.length; aa++)
		{
			if (customerArray[aa] != null)
			{
				// Unlike elvisCustomerLookup, this also writes a null middle name.
				ws.cashMobileNik = customerArray[aa].sz_middle_name; // used for cash mobile

				if (customerArray[aa].promovars!=null)
				{
					for (int i=0; i<customerArray[aa].promovars.length;i++ )
					{
						SamMain.logger.info("promo var id IS "+customerArray[aa].promovars[i].sz_code);
					}
				}

				customerArray[aa].deliveryInfo = new DeliveryInfo();
				int deliveryId = BaseElvis.getDeliveryId(customerArray[aa].addresses);
				if (deliveryId != -1)
				{
					if (customerArray[aa].addresses[deliveryId].sz_route.length()==0)	
						customerArray[aa].deliveryInfo.sz_address = new String(ws.lh.getMsg(51288, 0));
					else
						customerArray[aa].deliveryInfo.sz_address = customerArray[aa].addresses[deliveryId].sz_route;
				}
				int contactId = BaseElvis.getEmailId(customerArray[aa].contacts);
				if (contactId != -1)
				{
					if (customerArray[aa].contacts[contactId].sz_contact.length() == 0)
						customerArray[aa].deliveryInfo.sz_email = new String("noreply@mailhost.example");
					else
						customerArray[aa].deliveryInfo.sz_email = customerArray[aa].contacts[contactId].sz_contact;
				}
			
				if ( ws.T_Manager.addCustomer( customerArray[aa] ) == -1 )
				{
					return;
				}
				
				String clusters = "";
				if (customerArray[aa].clusters!=null)
					clusters = "" + customerArray[aa].clusters[0].n0_id;
				
				String custDetail = new StringBuilder().append(customerArray[aa].loyalty[0].sz_code).append(" ")
						.append(customerArray[aa].sz_first_name).append(" ")
						.append(customerArray[aa].sz_last_name).append(" ").toString();
	
				// The suffix shows either the active flag or the first cluster id. For example,
				// "C1 Ann B. [7]", or "[]" when there are no clusters.
				if (ws.deviceOptions.bl_show_pts_total)
				{				
					custDetail = new StringBuilder().append(custDetail)
							   .append("[").append(customerArray[aa].bl_active).append("]")
	    					   .toString();
					
				}
				else
				{
					custDetail = new StringBuilder().append(custDetail)
					.append("[").append(clusters).append("]")
					.toString();
				}
				if (ws.vex.getVatExemptRate()!=-1)
				{
					custDetail = new StringBuilder().append(custDetail)
							.append(" - ")
							.append(ws.vex.getVatExemptDescription())
							.toString();
				}
				
				ws.jsonFactory.sendJson("GUI", "CUSTOMER", ws.jsonFactory.BuildParms(new ParmVal("Val", custDetail)), null, null,0,ws);
	
				ws.T_Manager.setCustomerDetails(custDetail);
			}	
		}
	}
	
	
	/**
	 * Without a prompt the answer counts as "YES". With a prompt, the method waits for the yes/no
	 * reply and then closes the dialog. Any answer other than "YES" in any case, including null,
	 * keeps the customer. Clearing empties the transaction's customer list, notifies pim, cleans
	 * the GUI areas, replaces du and shows the printer status. card and fidelityMode are left as
	 * they are.
	 */
	public void clearCustomer( Customer cu, boolean promptUser )
	{
		String answer = "YES";
		if (promptUser) {
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", ws.lh.getMsg(51486, 0)), 	
				new ParmVal("Question", ws.lh.getMsg(51487, 0)),
				new ParmVal("YesLabel", ws.lh.getMsg(299, 0)),
				new ParmVal("NoLabel", ws.lh.getMsg(298, 0))
				);
			ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm, null, null,0,ws);
	
			answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);		
			SamMain.logger.info("Answer is: " + answer);
			ws.jsonFactory.sendJson("GUI","CLOSE_YN_DIALOG",null, null, null, 0, ws);			
		}
		
		if ("YES".equalsIgnoreCase(answer))
		{
			ws.T_Manager.customerArray.clear();
			ws.pim.hp.sendVoidCustomerToPim(cu);
	        SamMain.logger.info("Sending messages to GUI to clean customer area: [CLEAN_CUSTOMER] [CLEAN_XACT_INFO]");
	        ws.jsonFactory.sendJson("GUI", "CLEAN_CUSTOMER", null, null, null, 0, ws);
	        ws.jsonFactory.sendJson("GUI", "CLEAN_XACT_INFO", null, null, null, 0, ws);

	        du =  new DiTechUtility ();
			// When a printer error is flagged, message 51699 is shown with a "[1]" prefix.
			// Otherwise message 51698 is shown.
			ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(new ParmVal("Val", (PrinterEvent.prnErr ? "[1]" + ws.lh.getMsg(51699, 0) : ws.lh.getMsg(51698, 0))), new ParmVal("Type", "_prtStatus")), null, null, 0, ws);

			// When the transaction holds an invoice, a GUI entry is added whose callback is
			// CMD_VOID_INVOICE.
			if (ws.T_Manager.getInvoice())
	        {
		        final JsonObjectNodeBuilder respParms = ws.jsonFactory.BuildParms(
		     			new ParmVal("Val", ws.lh.getMsg(51865, 0)),
		     			new ParmVal("Callback", "CMD_VOID_INVOICE")
		     	);
				ws.jsonFactory.sendJson("GUI", "XACTINFO", respParms, null, null, 0, ws);
	        }
		}
		else
			SamMain.logger.info("Customer non voided!");
	}
	
/**
 * Loads one customer for a credit note. "#CUSTID#123" gives the condition 123, and a prefix
 * followed by text that is not a number returns false. Any other code is matched against loyalty
 * codes without regard to case, through a subquery. Only that customer's addresses of type 1 and
 * its loyalty rows are fetched, and contacts, counters, promovars and clusters come back null.
 * Returns false when the reply is not OK or parses to null.
 */
public boolean getCustomerForCreditNote(String cust_id){
		
		String custNumberId = "";
		String szQuery = "";
		String customerCondition = "";
		
		if (cust_id.startsWith("#CUSTID#"))
		{
			custNumberId = cust_id.replace("#CUSTID#","");
			try {
				// Parsing the number and printing it back keeps only digits, an optional sign
				// included, in the SQL. For example, " 0042" becomes "42".
				customerCondition = String.valueOf(Long.parseLong(custNumberId.trim()));
			} catch (NumberFormatException e) {
				MainElvis.logger.warning("Invalid customer id for credit note: " + custNumberId);
				return false;
			}
		} 
		else if (custNumberId.equalsIgnoreCase(""))
		{
			customerCondition =	 "(SELECT n0_customer_id from services.loyalty WHERE lower(sz_code) = lower('" + sqlEscape(cust_id) + "') )";
		}
		

		szQuery =	"SELECT *," +
						
						" (SELECT NULL)  as contacts, " +
						" (select array_to_json(array_agg( row_to_json(t))) FROM ( "+
						"   SELECT * FROM customers.addresses WHERE n0_customer_id =  cu.n0_id AND n0_address_type = 1"+
						"  ) t) as addresses, " +
						
						" (SELECT NULL)  as counters, " +
						
						" (SELECT NULL)  as promovars, " +
						
						" (SELECT NULL)  as clusters, " +
				     	
						" (select array_to_json(array_agg(row_to_json(t))) FROM ("+
						"   SELECT * FROM services.loyalty WHERE n0_customer_id = cu.n0_id"+
						"  ) t)  as loyalty " +
				  
				" FROM " +
						"customers.main_customer as cu " +
				"WHERE " + 
				
						" cu.n0_company_id = " + ws.Company_id + " AND" + // company_id per identificare azienda richiedente
						" cu.n0_id = " + customerCondition + " LIMIT 1";

		String q_result = null;
		MainElvis.logger.info("EXECUTING: " + szQuery);

		q_result = SendYB.execute(1008, szQuery, ws);

		if(!BaseElvis.isQueryResultOk(q_result)){
			MainElvis.logger.warning("Result is: " + q_result);
			MainElvis.logger.warning("No customer for credit note or SQL Error occurred!");
			return false;
		}
		
		ws.custArray[0] = new Customer();
    	ws.custArray = BaseElvis.gson.fromJson(q_result , Customer[].class);			
    	
	    if (ws.custArray == null)
		 {
	    	 ws.errorManager.exec("SAM", "0009", ws);
			 return false;
		 }
    	// The first parsed customer becomes the customer used for the invoice.
    	ws.customer4Invoice = ws.custArray[0];

    	return true;
	}
	
}
