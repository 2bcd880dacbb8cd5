/*
 * Runs the marketing actions linked to the promotions found for a target. For each promotion id
 * mapped to a marketing-info id, it loads a header row from the database. Depending on the
 * header's type, it either prompts the cashier for input through the GUI or prints lines on the
 * receipt. Each query is built by filling placeholders in a template held on a record class, sent
 * through SendYB, and the JSON reply is parsed with Gson. Receipt lines can embed a macro value
 * computed from the customer in custArray[0] and from the transaction manager.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import com.google.gson.JsonSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jwebsocket.ParmVal;

import peldeTra.ElvisMacros;
import peldeTra.MarketingInfoCashier;
import peldeTra.MarketingInfoHeader;
import peldeTra.MarketingInfoReceipt;

public class MarketingInfo implements MsgConstants
{	
	/**
	 * Session object set once by the constructor; every method reads database access, GUI
	 * messaging, customer data and transaction state from it.
	 */
	private Sam_2 ws = null;
	
	MarketingInfo(Sam_2 sam)
	{		
		ws = sam;
	}

	/**
	 * If the promo lookup throws, the method returns without doing anything. Otherwise each pair
	 * is handled on its own, and a promotion is marked processed only when its action returns 0,
	 * so a failed header query leaves it unmarked.
	 */
	public void  checkMarketingInfo(String target, String mktInfoType, Receipt receipt)
	{
		HashMap<Integer,Integer> mktInfoAction = new HashMap<Integer,Integer>();
		try
		{
			mktInfoAction = ws.pim.hp.getArrayMarketingInfoPromo(target);
		}
		catch (Exception e) 
		{
			BaseElvis.logger.warning("No marketing info defined : " + e.getMessage());
			BaseElvis.logger.logException(e);
			return;
		}
		
		Set<Integer> s = mktInfoAction.keySet();
		Iterator<Integer> it = s.iterator();
		int promoId;
		int mktInfoId;
		while(it.hasNext())
		{
			promoId = it.next();
			mktInfoId = mktInfoAction.get(promoId);
			int rc = performMarketingAction(mktInfoId,promoId, mktInfoType, receipt);
			if(rc == 0)
				ws.pim.hp.setMktInfoAsProcessed(promoId);
		}
	}
	
	/**
	 * Returns -1 when the header query fails, cannot be parsed or parses to null. Otherwise it
	 * returns 0, whatever the cashier or receipt step did. Only the first header row is used, and
	 * a type other than CASHIER_MSG or RECEIPT_MSG still returns 0 without doing anything.
	 */
	private int performMarketingAction(int mktInfoId, int promoId, String mktInfoType, Receipt receipt)
	{
		int rc;
		String q_result;
		String szQuery;
		MarketingInfoHeader[] mInfo = null;
		
		szQuery = MarketingInfoHeader.query_mkt_info_hdr;		
		// replaceFirst substitutes each placeholder only at its first occurrence; the store group
		// is always 0 and mktInfoType is inserted as given.
		szQuery = szQuery.replaceFirst(":<mktAction>",mktInfoId + "");
		szQuery = szQuery.replaceFirst(":<company_id>",ws.Company_id + "");
		szQuery = szQuery.replaceFirst(":<logo_id>",ws.Logo_id + "");
		szQuery = szQuery.replaceFirst(":<store_id>",ws.Store_id + "");
		szQuery = szQuery.replaceFirst(":<store_group_id>","0");	
		szQuery = szQuery.replaceFirst(":<mktInfoType>", mktInfoType);
		BaseElvis.logger.info("Executing:" + szQuery);	
		// Unlike the other lookups here, the header query also passes the session's database
		// manager and pool.
		q_result = SendYB.execute(1003,szQuery,ws, ws.dbManager, SamMain.pgPool);
		BaseElvis.logger.info("Result get MKTINFO HEADER: " + q_result);
		
		if (!BaseElvis.isQueryResultOk(q_result))		
		{	
			BaseElvis.logger.warning("Error occured while getting Marketing Info Header!");
			return -1;
		}
		
		try
		{
			mInfo = BaseElvis.gson.fromJson(q_result, MarketingInfoHeader[].class);
		}
		catch (JsonSyntaxException e)
		{
			
			BaseElvis.logger.severe("Error converting Marketing Info Header: " + e.getMessage());
			return -1;
		}
				
		if(mInfo == null)
			return -1;
		
		// executeCashierMarketingInfo returns -2 after showing a length error, so the prompt
		// repeats until the input fits, is cancelled (-1) or the cashier record cannot be loaded
		// (0).
		if("CASHIER_MSG".equalsIgnoreCase(mInfo[0].sz_mkt_info_type))
		{
			// ask again while the entered data has an invalid length
			do
			{
				rc = executeCashierMarketingInfo(mInfo[0].n0_id, mInfo[0].sz_mkt_info_type);
			}
			while(rc == -2);
		}
		else
		if("RECEIPT_MSG".equalsIgnoreCase(mInfo[0].sz_mkt_info_type))			
				executeReceiptMarketingInfo(mInfo[0].n0_id, mInfo[0].sz_mkt_info_type, receipt, promoId);
		
		return 0;
	}

	/**
	 * Returns null when the query fails, the JSON cannot be parsed or it parses to null; otherwise
	 * returns the first row.
	 */
	private MarketingInfoCashier getMinfoCashier(int mInfoCashier)
	{
		String q_result;
		String szQuery;
		MarketingInfoCashier[] micArr;
		
		szQuery = MarketingInfoCashier.query_mkt_info_cashier;		
		szQuery = szQuery.replaceFirst(":<mInfoCashier>",mInfoCashier + "");		
		BaseElvis.logger.info("Executing:" + szQuery);	
		q_result = SendYB.execute(1003, szQuery, ws);
		BaseElvis.logger.info("Result get MKTINFO CASHIER: " + q_result);
		
		if (!BaseElvis.isQueryResultOk(q_result))		
		{	
			BaseElvis.logger.warning("Error occured while getting Marketing Info Cashier!");
			return null;
		}
		
		try
		{
			micArr = BaseElvis.gson.fromJson(q_result, MarketingInfoCashier[].class);
		}
		catch (JsonSyntaxException e)
		{
			
			BaseElvis.logger.severe("Error converting Marketing Info Cashier: " + e.getMessage());
			return null;
		}
		
		if(micArr == null)
			return null;
		
		return micArr[0];
		
	}

	/**
	 * Shows a GET_INPUT dialog built from the cashier record and blocks until GENERIC_INPUT
	 * arrives. It returns 0 when the record is missing, -1 when the input is the string -1, 1
	 * after logging a valid entry, and -2 after an out-of-range length, which makes the caller ask
	 * again. Example: with min and max both 5, a 4-character entry shows the fixed-length message
	 * and returns -2.
	 */
	private int executeCashierMarketingInfo(int mInfoCashier, String mInfoType)
	{
		String txtInput;
		
		MarketingInfoCashier mic = getMinfoCashier(mInfoCashier);
		
		if(mic == null)
		{
			BaseElvis.logger.severe("Error getting Marketing Info Cashier KEY: " + mInfoCashier);
			return 0;
		}
		
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title",mic.sz_title),
				new ParmVal("Image","default.png"),
				new ParmVal("Label",mic.sz_question),
				new ParmVal("Type",mic.sz_input_type),
				new ParmVal("Mask","0"),
				new ParmVal("Minlen",mic.n0_min_len),
				new ParmVal("Maxlen",mic.n0_max_len),
				new ParmVal("Default",""));
			ws.jsonFactory.sendJson("GUI","GET_INPUT",parm, null, null, 0, ws);
			
			txtInput = ws.waitSync.execute("GENERIC_INPUT", true);
			
			
		// The input dialog is closed on every path once the reply arrives, before any validation.
		ws.jsonFactory.sendJson("GUI","GET_INPUT_CLOSE", null, null, null, 0, ws);
		
		if (txtInput.equalsIgnoreCase("-1"))
		{
			return -1;
		}
			
		// Both bounds are inclusive.
		if(txtInput.length() <= mic.n0_max_len && txtInput.length() >= mic.n0_min_len)
		{
			// The entry is logged as the record's tag followed by :<input>, against the current
			// transaction number and operator.
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 99, mInfoType, mic.sz_tag_to_log + " :<" + txtInput + ">", ws.operator_id, "SAM", ws);
			return 1;
		}
		else
		{
			String message = "dato Immesso: " + txtInput;
			String message2 = "";
			if(mic.n0_max_len == mic.n0_min_len)
				message2 = "il dato deve essere lungo " + mic.n0_min_len;
			else
				message2 = "lunghezza dato compresa tra " + mic.n0_min_len + " e " + mic.n0_max_len;
			JsonObjectNodeBuilder errorParms = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(51504, 0)),
					new ParmVal("Info2", message),
					new ParmVal("Info3", message2),
					new ParmVal("Button", ws.lh.getMsg(30, 0)),
					new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", errorParms, null, null, 0, ws);
			// Waits for the dialog button to be pressed; the reply itself is discarded.
			txtInput = ws.waitSync.execute("GENERIC_INPUT", true);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			return -2;
		}
		
	}
	
	/**
	 * Returns every receipt row in query order, or null on a failed query, a parse error or a null
	 * result.
	 */
	private MarketingInfoReceipt[] getMinfoReceipt(int mInfoReceipt)		
	{
		String q_result;
		String szQuery;
		MarketingInfoReceipt[] mirArr;
		
		szQuery = MarketingInfoReceipt.query_mkt_info_receipt;	
		szQuery = szQuery.replaceFirst(":<mInfoReceipt>",mInfoReceipt + "");
			
		BaseElvis.logger.info("Executing:" + szQuery);	
		q_result = SendYB.execute(1003,szQuery,ws);
		BaseElvis.logger.info("Result get MKTINFO RECEIPT: " + q_result);
		
		if (!BaseElvis.isQueryResultOk(q_result))		
		{	
			BaseElvis.logger.warning("Error occured while getting Marketing Info receipt!");
			return null;
		}
		
		try
		{
			mirArr = BaseElvis.gson.fromJson(q_result, MarketingInfoReceipt[].class);
		}
		catch (JsonSyntaxException e)
		{
			
			BaseElvis.logger.severe("Error converting Marketing Info receipt: " + e.getMessage());
			return null;
		}
		
		if(mirArr == null) return null;
		
		return mirArr;
		
	}

	/**
	 * Prints the rows in array order. A macro row with a non-zero macro id uses its val as a
	 * String.format pattern with the macro result as the only argument; a txt row is printed as
	 * is. Rows of any other type are skipped, as are macro rows whose macro cannot be loaded. The
	 * bold or double-height flag selects printNFSpecial with 1/0 flags; otherwise printNF is used.
	 * Example: val "Points: %s" with result 120 prints "Points: 120".
	 */
	private void executeReceiptMarketingInfo(int mInfoReceipt, String mInfoType, Receipt receipt, int promoId)
	{	
		
		MarketingInfoReceipt[] mir = getMinfoReceipt(mInfoReceipt);
		if(mir == null)
		{
			BaseElvis.logger.severe("Error getting Marketing Info Receipt KEY: " + mInfoReceipt);
			return;
		}
		
		ElvisMacros em;
		String result;
		String receiptLine;
		for(int i  = 0; i < mir.length; i++)
		{
			if("macro".equalsIgnoreCase(mir[i].js_msg.type)&& mir[i].js_msg.macro_id != 0)
			{
				em = getMacroFromId(mir[i].js_msg.macro_id);
				if(em == null)
				{
					BaseElvis.logger.severe("Error getting Macro KEY: " + mir[i].js_msg.macro_id);
					continue;
				}
				result  = execMacroCmd(em, promoId);
				BaseElvis.logger.info("MKTINFO EXECUTE RESULT IS :" + result);
				
				receiptLine = String.format(mir[i].js_msg.val, result);
				if(!mir[i].js_msg.bold && !mir[i].js_msg.dh)
					receipt.printNF(receiptLine, "mktinfo", ws);
				else
					receipt.printNFSpecial(receiptLine, mir[i].js_msg.bold?1:0, mir[i].js_msg.dh?1:0, "mktinfo", ws);
			}
			else if ("txt".equalsIgnoreCase(mir[i].js_msg.type))
			{
				if(!mir[i].js_msg.bold && !mir[i].js_msg.dh)
					receipt.printNF(mir[i].js_msg.val, "mktinfo", ws);
				else
					receipt.printNFSpecial(mir[i].js_msg.val, mir[i].js_msg.bold?1:0, mir[i].js_msg.dh?1:0, "mktinfo", ws);
			}
		}
	}

	/**
	 * Returns the first macro row, or null when parsing fails, yields null or yields no rows.
	 */
	private ElvisMacros getMacroFromId(int id)
	{
		String q_result;
		String szQuery;
		ElvisMacros[] em;		
	
		szQuery = ElvisMacros.query_macros;
		
		szQuery = szQuery.replaceFirst(":<macros_id>",id + "");
		BaseElvis.logger.info("Executing:" + szQuery);	
		q_result = SendYB.execute(1003,szQuery,ws);
		BaseElvis.logger.info("Result get MACROS: " + q_result);
		
		
		try
		{
			em = BaseElvis.gson.fromJson(q_result, ElvisMacros[].class);
		}
		catch (JsonSyntaxException e)
		{
			
			BaseElvis.logger.severe("Error converting Marketing Info Cashier: " + e.getMessage());
			return null;
		}
		
		if(em == null || em.length == 0)
			return null;
		else
			return em[0];
	}

	/**
	 * Only macros of type method are evaluated; an unknown command, or any other macro type,
	 * yields an empty string.
	 */
	public String execMacroCmd(ElvisMacros em, int promoId)
	{
		if(em.sz_macro_type.equalsIgnoreCase("method"))
		{	
			switch(em.sz_macro_cmd)
			{
				case "getTotPoints" :
					
					return getTotPoints(promoId + "");
					
				case "getReceiptPoints" :
					
					return getReceiptPoints();
					
				case "getLoyCardMasked" :

					return getLoyCardMasked();
					
				case "getNameDottedLastNameDotted" :
					
					return getNameDottedLastNameDotted();
					
				case "getInitialTotPoints" :
					
					return getInitialTotPoints(promoId + "");
					
				case "getExpirePointsDate" :


					return getExpirePointsDate(promoId + "");
			}
		}
		
		return "";
	}
	
	/**
	 * Returns the balance of the customer counter for the promotion's initiative (points minus
	 * spent minus booked) plus the points of the current transaction. If several counters match,
	 * the last one wins; if none match, only the transaction points count. Example: 500 earned,
	 * 100 spent, 50 booked and 30 in this transaction gives 380. Returns an empty string when no
	 * customer is loaded.
	 */
	public String getTotPoints(String promoId)
	{
		Customer cu = ws.custArray[0];
		int points = 0;
		int initiativeId =  ws.pim.hp.getInitiativeId(promoId);
		
		if(cu == null)
			return "";
		
		for(int i = 0; i < cu.counters.length; i ++)
		{
			if(cu.counters[i].n0_initiative_id == initiativeId)
			{
				points = cu.counters[i].n0_points - cu.counters[i].n0_points_spent - cu.counters[i].n0_points_booked;
				
			}
			
		}
		
		points += ws.T_Manager.getTotalPoints();
		return points + "";
	}
	
	/**
	 * Same counter balance as getTotPoints, but without the current transaction's points.
	 */
	public String getInitialTotPoints(String promoId)
	{
		Customer cu = ws.custArray[0];
		int points = 0;
		int initiativeId =  ws.pim.hp.getInitiativeId(promoId);
		
		if(cu == null)
			return "";
		
		for(int i = 0; i < cu.counters.length; i ++)
		{
			if(cu.counters[i].n0_initiative_id == initiativeId)
			{
				points = cu.counters[i].n0_points - cu.counters[i].n0_points_spent - cu.counters[i].n0_points_booked;
				
			}
			
		}
		
		return points + "";
	}
	
	public String getReceiptPoints()
	{
		int points = ws.T_Manager.getTotalPoints();
		return points + "";
	}
	
	/**
	 * Keeps the first four and last three characters of the first loyalty code and replaces the
	 * rest with stars. Example: a 13-character code 1234567890123 becomes 1234******123 (13 minus
	 * 7 gives 6 stars).
	 */
	public String getLoyCardMasked()
	{
		Customer cu = ws.custArray[0];
		String middleCode = "";
		
		if(cu != null)
		{
			String finalCode = cu.loyalty[0].sz_code.substring(cu.loyalty[0].sz_code.length() - 3);			
			String initialCode = cu.loyalty[0].sz_code.substring(0, 4);	
			
			for(int i = 0; i < (cu.loyalty[0].sz_code.length()- 7); i++ )
				middleCode += "*";

			return initialCode + middleCode + finalCode;
		}
		else
			return "";
		
	}
	
	
	/**
	 * Builds upper-case initials from the first letters of the first and last name, so names
	 * starting with a and b give A.B; returns empty when no customer is loaded.
	 */
	public String getNameDottedLastNameDotted()
	{
		Customer cu = ws.custArray[0];
		String dotNameAndDotLastName = "";
		
		if(cu != null)
		{
			dotNameAndDotLastName = cu.sz_first_name.substring(0, 1).toUpperCase()
							+ "." + cu.sz_last_name.substring(0, 1).toUpperCase();	
			return dotNameAndDotLastName;
		}
		else
			return dotNameAndDotLastName;
		
	}
	
	/**
	 * A nested query finds the end date of the collection assigned to the promotion's initiative.
	 * On failure it logs a warning, shows a dialog with two localized messages and returns an
	 * empty string. Otherwise it returns the first 11 characters of the raw result.
	 */
	public String getExpirePointsDate(String promoId)
	{
		int initiativeId =  ws.pim.hp.getInitiativeId(promoId);
		String expireDateSql = "SELECT dt_end FROM promodef.collections WHERE n0_id = " +
				"(SELECT n0_collection_id FROM promodef.assign_initiative_to_collection WHERE n0_initiative_id = " + initiativeId + ")"; 

		BaseElvis.logger.info("Executing:" + expireDateSql);	
		String q_result = SendYB.execute(1002, expireDateSql, ws);
		BaseElvis.logger.info("Result get MKTINFO RECEIPT: " + q_result);
		
		if (!BaseElvis.isQueryResultOk(q_result))		
		{	
			BaseElvis.logger.warning("Collection not defined or Collection Expire date not exist");
			String intro = ws.lh.getMsg(51311,0);
			String advice = ws.lh.getMsg(51603,0);
			ws.dialogMsg(intro, advice, "notfound.png");
			return "";
		}
		else
			return q_result.substring(0, 11);
	}
}
