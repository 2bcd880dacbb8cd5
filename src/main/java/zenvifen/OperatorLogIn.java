/*
 * Logs an operator into a websocket session and then answers authorization questions for that
 * operator. execute reads the login data and settles the working store, asking the operator to
 * pick one when they are defined in several stores. It then loads the operator record, checks the
 * password and the device binding, and forces off other sessions of the same operator in the same
 * store. It copies company, logo and store into both this object and the session. Store-level
 * operators that are not store managers then get a device, a transaction number and the non-sale
 * function map. The map and fields filled here feed the lookup methods, which return defaults
 * until execute has run.
 */
package zenvifen;

import Iorb.Defines;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import dbconnpool.DBConnectionPool;
import dbconnpool.DbManager;

import zenvifen.authgroup.AuthGroup;
import zenvifen.helpers.DBCheck;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import jwebsocket.JettyWebSocket;
import jwebsocket.ParmVal;
import jwebsocket.WsServer;

public class OperatorLogIn implements MsgConstants, Defines
{
	
	/**
	 * Keyed by sz_command as read from system.no_sale_func. Entries are added by
	 * getNSFAuthorizations and get an authGroup from setAdditionalFuncAuthorizations. Lookups must
	 * use the same key form, which is why callers strip $ and VK_ first.
	 */
	private HashMap<String, NoSaleFuncFlags>    mapNonSalesFlags = new HashMap<String, NoSaleFuncFlags>();
	
	private String 						operator 				= null;
	private String 						operator_pw 			= null;
	private String 						_deviceId 				= null;
	private String 						_storeId 				= null;
	/**
	 * Overwritten by execute from loginData.mode; a null mode falls back to "production".
	 */
	public String 						training 				= "production";
	/**
	 * Stays -1 until execute; execute sets 3 when the login device type is not a number.
	 */
	private int 						_deviceType 			= -1;
	/**
	 * Company, logo and store are copied from the chosen user record late in execute and drive
	 * getOperatorLevel.
	 */
	private int 						company;
	private int 						logo;
	private int 						store;
	/**
	 * Holds -1 until login; execute rejects any operator whose group is not above zero.
	 */
	private int 						group 					= -1;
	private String 						groupDescr 				= null;
	private String 						loginTimeStamp 			= null;
	/**
	 * Taken when the object is built, not when the login succeeds.
	 */
	private long 						loginTimeMillisec 		= 0;
	public User[]						userArray;
	public User							theUser;
	/**
	 * Index in userArray of the record that passed the password check; execute resets it to 0 on
	 * each run.
	 */
	int 								userIndex				= 0;
	public  InitDeviceList   			initDeviceList 			= new InitDeviceList();
	public  UserList     				uList;
	/**
	 * Changed only through setLoggedIn and setLoggedOff; execute itself leaves it untouched.
	 */
	private boolean 					loggedIn 				= false;
	
	public OperatorLogIn()
	{
		loginTimeMillisec = Calendar.getInstance().getTimeInMillis();
	}
	
	public boolean isLoggedIn()
	{
		return loggedIn;
	}

	public void setLoginTime(String ts)
	{
		this.loginTimeStamp = ts;
	}
	
	public String getLoginTime()
	{
		return this.loginTimeStamp;
	}
	
	public void setLoggedIn()
	{
		this.loggedIn = true;
	}
	
	public int getGroup()
	{
		return group;
	}
	
	public String getGroupDescr()
	{
		return groupDescr;
	}
	
	public String getOperator()
	{
		return operator;
	}
	
	public int getCompany()
	{
		return company;
	}
	
	public int getLogo()
	{
		return logo;
	}
	
	public int getStore()
	{
		return store;
	}
	
	public boolean isZREADUser()
	{
		// Compares case-sensitively with the name typed at login, while execute matches "zread"
		// ignoring case.
		return getOperator().equals("zread");
	}
	
	public long getLoginTimeMillisec()
	{
		return loginTimeMillisec;
	}
	
	public void setLoggedOff()
	{
		this.loggedIn = false;
	}
	
	public int getFunctionId(String command)
	{
		// Only the $ signs are removed, so "$VK_DISCOUNT$" is looked up as "VK_DISCOUNT". A
		// command with no map entry returns 0.
		command = command.replaceAll("\\$", "");
		NoSaleFuncFlags f = mapNonSalesFlags.get(command);
		if (f != null)
		return f.n0_func_number;
		else
		return 0;		
	}
	
	public String normalizeCommand(String command) 
	{
		
		// The three discount variants collapse to one key. For example, "$VK_DISCOUNT_PERC$"
		// becomes "$DISCOUNT$" and ends as "DISCOUNT", while "$VK_TOTAL$" ends as "TOTAL".
		switch (command) {
		case "$VK_DISCOUNT$":
		case "$VK_DISCOUNT_PERC$":
		case "$VK_DISCOUNT_AMT$":
			MainElvis.logger.info("normalizeCommand before: " + command);
			command = "$DISCOUNT$";
		}

		MainElvis.logger.finest("normalizeCommand after: " + command);

		String retCommand = command;
		// Remove VK_ eventual prefix
		retCommand = retCommand.replaceAll("VK_", "");
		// Remove $
		retCommand = retCommand.replaceAll("\\$", "");

		MainElvis.logger.finest("normalizeCommand before return: " + retCommand);
		
		return retCommand;
	}
	
	public String getOperatorNameFname(String opid, BaseElvis ws)
	{
			// The raw query result is returned as the name when the query succeeds; otherwise the
			// literal "no name" is returned.
			String transQuery 		= "select concat(sz_name ,' ', sz_fname) from system.users where n0_operator_no = " + opid;
			String q_result 		= null;
			
			MainElvis.logger.info("EXECUTING: " + transQuery);
			q_result = SendYB.execute(1002, transQuery, ws);

			if (ws.isQueryResultOk(q_result)) 
			{
				return q_result;
			}
			else 
			{ 
				return "no name";	
			}
	}
	
	/**
	 * Levels follow which ids are set: 1 none, 2 company only, 3 company and logo, 4 all three.
	 * Any other mix, such as company 0 with store 5, gives -1.
	 */
	public int getOperatorLevel()
	{
		int rc = -1;
		if (company == 0 && logo == 0 && store == 0)
		{
			rc = 1;
		}
		else if (company != 0 && logo == 0 && store == 0)
		{
			rc = 2;
		}
		else if (company != 0 && logo != 0 && store == 0)
		{
			rc = 3;
		}
		else if (company != 0 && logo != 0 && store != 0)
		{
			rc = 4;
		}
		
		MainElvis.logger.finest("### Operator level for C:"+company+" L:"+logo+" S="+store+" is "+rc);
		return rc;
	}

	/**
	 * Applies the same level mapping as getOperatorLevel, but to a User record's company, logo and
	 * storeid.
	 */
	public static int getUserLevel(User u)
	{
		int rc = -1;
		if (u.company == 0 && u.logo == 0 && u.storeid == 0)
		{
			rc = 1;
		}
		else if (u.company != 0 && u.logo == 0 && u.storeid == 0)
		{
			rc = 2;
		}
		else if (u.company != 0 && u.logo != 0 && u.storeid == 0)
		{
			rc = 3;
		}
		else if (u.company != 0 && u.logo != 0 && u.storeid != 0)
		{
			rc = 4;
		}
		
		MainElvis.logger.finest("### Operator level for C:"+u.company+" L:"+u.logo+" S="+u.storeid+"is "+rc);
		return rc;
	}
	
	/**
	 * Returns a positive transaction number on success, or 0 when skipXactNumSet is true. It
	 * returns 1 for operators below store level or for store managers. It returns -1, or the
	 * failing non-positive value, when login is refused. Along the way it fills the session's ids,
	 * names and language.
	 */
	public int execute(boolean skipXactNumSet, BaseElvis  ws, LoginData loginData, DbManager dbManager, DBConnectionPool pgPool) throws RemoteException
	{
		MainElvis.logger.info("<<<<<<<<<<<<<<<<<<<< OPERATOR LOG IN >>>>>>>>>>>>>>>>>>>>>>>");

        // Resets the store language to code 44 before any error message can be shown; the same
        // code is compared against later, when the user's store language is applied.
        ws.lh.setStoreLanguage(44, false);
		
		Validate validate 		= new Validate();
		int xactNo 		        = -1;
		    
		// Build the query to request the operator data
		String query 								= User.query;
		// The placeholder is replaced further down, once the operator name is known.
		query+=" WHERE system.users.sz_user_id = ':<userId>' ";
		
		operator 			        = loginData.operator;
		operator_pw 		        = loginData.operator_pw;
		// Kept as typed so it can be compared byte for byte with the stored password.
		String plainPw              = operator_pw;

		// Training mode
		try
		{
			training = loginData.mode;
		}
		catch (IllegalArgumentException e)
		{
			training = "production";
			MainElvis.logger.warning("Missing working mode assume default value: production ");
		}
		// A null mode falls back to production; only "test", in any case, is logged as training.
		if (training == null)
		{
			MainElvis.logger.warning("'mode' parameter not set, assume default value: production ");
			training = "production";
		}
		if (training.equalsIgnoreCase("test"))
			MainElvis.logger.info("<<<<<<<<<<<<<<<<<<<< Device Mode set to Training >>>>>>>>>>>>>>>>>>>>>>>");
		// Device Id
		try
		{
			_deviceId = loginData.deviceId;
		}
		catch (IllegalArgumentException e)
		{
			_deviceId = null;
		}
		// Store Id
		try
		{
			_storeId = loginData.storeId;
		}
		catch (IllegalArgumentException e)
		{
			_storeId = null;
		}

		// Device Type
		try
		{
			// NumberFormatException is a subclass of IllegalArgumentException, so a null or
			// non-numeric value such as "abc" ends up as type 3.
			_deviceType = Integer.parseInt(loginData.deviceType);
		}
		catch (IllegalArgumentException e)
		{
			_deviceType = 3;
		}
		
		ws.setName(ws.getName() + " SAM(" + operator + ")");
		
		// Company, logo and store here still hold their earlier values (0 on a first login),
		// because they are only set after the user record is read.
		MainElvis.logger.info("LOGIN Request for User "+operator+" Company "+company+" Logo "+logo+" Store "+store+" on deviceId "+_deviceId+" placed in store "+_storeId);
		
		// Check if Operator Name is a valid string
		if ( !validate.isValidString(operator))
		{
			ws.errorManager.exec("LOGIN","0001",ws, "CALL_OPERATOR_ABORT");
			return xactNo;
		} 
		
		ws.userId = new String(operator);
		
		// Check if there is a selected store
		if (_storeId != null && !"-1".equalsIgnoreCase(_storeId))
		{
			ws.Store_id = Integer.parseInt(_storeId);
		}
		else // Need to check if an operator is defined in more than one store
		{
	    	if (userDefinedInMoreStores(ws.userId, ws))
	    	{
	    		int selectedStore = askForWorkingStore(ws.userId, ws);
	    		// A cancelled or failed store dialog gives a value of zero or less and ends the
	    		// login.
	    		if (selectedStore <= 0)
	    		{
	    			MainElvis.logger.warning("User did not select store. Login interrupted!");
	    			return -1;
	    		}
	    		ws.Store_id = selectedStore;
	    	}
		}
		
		// Quotes are doubled so the operator name stays inside the SQL string literal
		query = query.replaceFirst(":<userId>", Matcher.quoteReplacement(operator.replace("'", "''")));
		// With a known store, only rows for that store or rows without a store are read.
		if (ws.Store_id != -1)
			query += " AND (system.users.n0_store_id = " + ws.Store_id + " OR system.users.n0_store_id IS NULL)"
					+ " ORDER BY n0_store_id";
	    
	    MainElvis.logger.info("EXECUTING: " + query);
	    String queryResult = SendYB.execute(1003, query, ws, dbManager, pgPool);
	    MainElvis.logger.finest("RESULT: "+ queryResult +"<end>");
	    
	    if (ws.isQueryResultOk(queryResult))
	    {
	    	// At this point, parse the result and get the user data
	    	userArray = BaseElvis.gson.fromJson(queryResult, User[].class);
            
			// Look for the right user
			userIndex = 0;
	    	// Null records are skipped. The first non-null record settles the outcome: a password
	    	// match goes on to the device check and breaks out, and a mismatch aborts with error
	    	// 0004.
	    	while (userIndex < userArray.length)
	    	{
				// Skip empty records
				if (userArray[userIndex] == null)
				{
					userIndex++;
					continue;
				}
	    		
	    		// Set corresponding language for warnings
		        ws.lh.setOperatorLanguage(Integer.parseInt(userArray[userIndex].lang), false);
	    		
	    		// MessageDigest.isEqual compares the UTF-8 bytes of the typed password with the
	    		// stored pw field in time that does not depend on where they differ.
	    		if (userArray[userIndex].pw != null && MessageDigest.isEqual(plainPw.getBytes(StandardCharsets.UTF_8), userArray[userIndex].pw.getBytes(StandardCharsets.UTF_8)))
	    		{
	        		MainElvis.logger.info("Operator Password OK! Language is: " + userArray[userIndex].lang);
	        		
        			// A record bound to a device only allows login from that device id; a deviceid
        			// of 0 allows any device.
        			if (!checkDeviceId(userArray[userIndex].deviceid))
        			{
	    				ws.errorManager.exec("LOGIN", "0038", ws, "CALL_OPERATOR_ABORT");
	    				// The 3 second pause keeps the error visible before the login is refused.
	    				try 				{ Thread.sleep (3000); }
	    				catch (InterruptedException e) { MainElvis.logger.severe(e.getMessage()); }
	    				return xactNo;
        			}
        			break;
	    		}
	    		else
	    		{
    				ws.lh.setStoreLanguage(Integer.parseInt(userArray[userIndex].lang), false);
    				ws.errorManager.exec("LOGIN","0004",ws, "CALL_OPERATOR_ABORT");
    				try { Thread.sleep (3000); }
    				catch (InterruptedException e) { MainElvis.logger.severe(e.getMessage()); }
    				return xactNo;
	    		}
	    	}
			
			// In multistore environment an operator can be logged in
			// only one time on store, not once time for each store
			// ==========================================================================
			if (!userArray[userIndex].bAllowMultiLogin)
			{
			    // Check if the operator was already logged in (on the same store)
			    MainElvis.logger.info("Checking if Operator is already logged in Store #" + ws.Store_id + "...");
			    for (Map.Entry<JettyWebSocket, MainElvis> baseEntry : WsServer.MainElvisTable.entrySet())
			    {
			    	BaseElvis session = baseEntry.getValue();
			        
					// Skip the current session: its operator is still logging in
					if (session == ws)
						continue;
	
					if (operator.equals(session.operatorName))
			    	{
			    		// Check if the LoggedIn operator is in the same store
			    		if (ws.Store_id == session.Store_id)
			    		{
			    			MainElvis.logger.info("Operator is already logged! Forcing Logoff...");
			    			session.jsonFactory.sendJson("GUI", "LOGOFF", null, null, null, 0, session);
			    			session.ForceOff(session);
			    			MainElvis.logger.info("FORCED LOGOFF!");
			    		}
			    	}
			    }
			}
			else
			{
				MainElvis.logger.info("Operator Multi Login Enabled! Skip login check...");
			}
			// ==========================================================================
			
			theUser = userArray[userIndex];
            
            //
            // ZREAD User: assign C,L and S from deviceId in login
            //
            if (	"zread".equalsIgnoreCase(new String (theUser.user)) && 
            		(theUser.company == -1 || theUser.company == 0) &&
            		(theUser.logo == -1 || theUser.logo == 0))
            {
                setCLSFromDevice(_deviceId, theUser, ws, pgPool);
            }
            
            // Set C,L and S in websocket
            // ==========================================================================
            ws.Company_id = theUser.company;
            ws.Logo_id = theUser.logo;
            
            // Use the operator's store if defined, otherwise keep the store already set in the session
            if (theUser.storeid != 0)
        	     ws.Store_id = theUser.storeid;
            else
                 theUser.storeid = ws.Store_id;
            
    		if (theUser.storeid != 0)
    		{
    		    // A lookup store number that is not numeric is stored as 0.
    		    try
                {
                    ws.LookupStore_id = Integer.parseInt(ws.getLookupStoreNumber(theUser.storeid, pgPool));
                }
                catch (NumberFormatException n)
                {
                    MainElvis.logger.info("Lookup storeid not defined, force zero");
                    ws.LookupStore_id = 0;           
                }
    		}
    		else
    			ws.LookupStore_id = 0;
            
            MainElvis.logger.info("Company [" + ws.Company_id + "], Logo [" + ws.Logo_id + "], Store [" + ws.Store_id + "]");
            // ==========================================================================
			
			MainElvis.logger.info("Happy here! User " + theUser.user + " C=" + theUser.company + " L=" + theUser.logo + " S=" + theUser.storeid + " Store language "+theUser.storelanguage);
			// Verifiy if Store-wide Language Messages have to be loaded for this user/store
			if (theUser.storelanguage > 0 && theUser.storelanguage != 44)
			{
				MainElvis.logger.config("Forcing load store messages for language " + theUser.storelanguage);
				ws.lh.setStoreLanguage(theUser.storelanguage, true);
			}
			
			// Store operator data
			company 				= theUser.company;
			logo 					= theUser.logo;
			store 					= theUser.storeid;
			group 					= theUser.groupid;
			groupDescr 				= new String(theUser.groupdescr);
			
		    ws.operatorName  		= new String(theUser.user);
		    ws.operatorPw    		= new String(operator_pw);
		    ws.operator_id   		= Integer.parseInt(theUser.opid);
		    
		    // zread always counts as multi-login; other users follow their own flag.
		    ws.isMultiLoginOperator = "zread".equalsIgnoreCase(new String (theUser.user))  ? true : theUser.bAllowMultiLogin;
			
			// Double check if operator has a group (profile)
			try
			{
				if (group > 0)
				{
					// Do nothing
				}
				else
				{
                    throw new Exception("Operator has no Profile.");
				}
			}
			catch (Exception e)
			{
				ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51761, 0), null);
				ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            	return -1;
			}
			
			MainElvis.logger.info("Group Descr is: " + groupDescr);

			// Only store-level operators who are not store managers get a device, a transaction
			// number and the non-sale function map loaded here.
			if ((getOperatorLevel() == 4) && (theUser.storeMan == false))
			{
				// Get deviceId
				// ==========================================================================
				xactNo = initDeviceList.execute(ws, _deviceId, _deviceType, pgPool);
				if (xactNo > 0)
					ws.setDeviceType(initDeviceList.getDevicetype());
        		else
        			return xactNo;
				ws.Pos_id = initDeviceList.getDeviceNumber();
        		// ==========================================================================

				// Set the transaction number
				// ==========================================================================
				if (!skipXactNumSet)
        		{
					XactNumber xactNumber = new XactNumber();
					// Polls every 10 ms until bInside is false before asking for a number.
					while (xactNumber.bInside == true)
					{
						try
						{
							Thread.sleep(10);
						}
						catch (Exception e) { }
					}
	
					xactNo = xactNumber.getXactNum(ws);
					if (xactNo <= 0)
					{
						MainElvis.logger.warning("Error while getting new Transaction Number, returning -1");
						return xactNo;
					}
        		}
        		else
        			xactNo = 0;
				// ==========================================================================
				
				MainElvis.logger.info("User id: "+ws.operator_id+" working on POS id: "+ws.Pos_id+" New XACT NUM: "+xactNo);
				
				// Check the user/device company match
				if (theUser.company != ws.device_id.company)
				{
					MainElvis.logger.warning("Attempt to login with Operator from another Company/Logo");
					// Company is different
					ws.errorManager.exec("LOGIN", "0005", ws, "CALL_OPERATOR_ABORT");
					return -1;
				}
				
				// Allign storeid in operator with deviceStore
				theUser.storeid = ws.device_id.storeid;
				theUser.logo 	= ws.device_id.logo;
				
				// Get non sale functions authorization info
				// ==========================================================================
	            getNSFAuthorizations(ws, dbManager, pgPool);   
				// ==========================================================================

				// Get additional authorizations if exist
				if ( DBCheck.tableExists("system","assign_funcs_users_groups") && DBCheck.tableExists("system", "operator_authorization_groups_descr") )
					setAdditionalFuncAuthorizations(ws, ws.operator_id, dbManager, pgPool);
			}
			else
			{
				// Get non sales functions authorization info
				// ==========================================================================
				new SetNoSaleFunctions(ws.lh.getOperatorLangCode(), ws, pgPool);
				// ==========================================================================
			
				xactNo = 1;
				
				ws.device_id = new DeviceId();
				ws.device_id.company = theUser.company;
				ws.device_id.logo    = theUser.logo;
				ws.device_id.storeid = 0;
				ws.device_id.deviceid = -1;
			}
			
			return xactNo;
	    }
	    else
	    {
    		// Error 0003 is raised when the operator query itself did not return a usable result.
    		ws.errorManager.exec("LOGIN","0003",ws, "CALL_OPERATOR_ABORT");
	    	return -1;
	    }
	}

	/**
	 * Counts the operator's user rows. For example, a result of "2" returns true, while "1" or a
	 * failed query returns false.
	 */
	private boolean userDefinedInMoreStores(String userId, BaseElvis ws)
	{
	    String q_result = null;
	    int result = 0;
    	String szQuery = "SELECT COUNT(n0_store_id) FROM system.users WHERE sz_user_id = '" + userId.replace("'", "''") + "'";
    	
        q_result = SendYB.execute(1002, szQuery, ws);

		if (ws.isQueryResultOk(q_result)) 
		{
			result = Integer.parseInt(q_result);
			if (result > 1)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Store ids are aliased as n0_tender_no and descriptions as Descr, so the rows deserialize as
	 * TenderData. The same array feeds both the Items and Tenders parameters of the generic
	 * function dialog. The call then blocks until the GUI answers ID_SELECTED and returns that id,
	 * or -1 when the query fails.
	 */
	private int askForWorkingStore(String userId, BaseElvis ws)
	{
    	TenderData[] storeArrayList = null;
    	
		String query = "SELECT u.n0_store_id AS n0_tender_no, "
					+ "(SELECT sz_description FROM system.store WHERE n0_store_id = u.n0_store_id) AS \"Descr\" "
					+ "FROM system.users u "
					+ "WHERE sz_user_id = '" + userId.replace("'", "''") + "'";

		if (ws == null)
			return -1;
		
		String q_result = SendYB.execute(1003, query, ws);
		if (ws.isQueryResultOk(q_result)) 
		{
			MainElvis.logger.info("List of store is:"+ q_result);
			
			storeArrayList = BaseElvis.gson.fromJson(q_result, TenderData[].class);
            JsonArrayNodeBuilder devArray = ws.jsonFactory.BuildParmsArray(storeArrayList, MainElvis.logger);
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(	new ParmVal("Title", "_Selezione Negozio"), 
													    			new ParmVal("Info1", "_Selezionare il negozio in cui si intende lavorare"), 
													    			new ParmVal("Info2", " "), 
													    			new ParmVal("Button", ws.lh.getMsg(28, 0)), 
													    			new ParmVal("Callback", "CALL_ABORT_FUNCTION"), 
													    			new ParmVal("Items", devArray),
													    			new ParmVal("Tenders", devArray));
            String s = ws.jsonFactory.Build("SAM", "GUI", "FUNCTION_DIALOG_OPEN", " ", " ", 0, parm);
            try 
	        {
            	ws.sendMessageJs(s);
	        } 
	        catch (IOException e) 
	        {
	    	    MainElvis.logger.logException(e);
	        }
            // A non-numeric callback answer throws NumberFormatException out of this method and
            // out of execute.
            int id = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED", true));
            ws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0, ws);
            
            if (id == -1)
            	return -1;
            else
            	return id;
		}
		else
			return -1;
	}
	
	/**
	 * Adds every active, undeleted non-sale function under its command, replacing any entry with
	 * the same command. When the query fails, the map is left as it was.
	 */
	private void getNSFAuthorizations(BaseElvis ws, DbManager dbManager, DBConnectionPool pgPool)
	{
    	NoSaleFuncFlags[] nsf;
    	String szQuery = "SELECT sz_command, bl_store_only, bl_auth_only, bl_allwd_x_in_progr, n0_func_number FROM system.no_sale_func WHERE bl_active = true AND dt_deleted IS NULL";
    	
        String q_result = SendYB.execute(1003, szQuery, ws, dbManager, pgPool);
		MainElvis.logger.finest("RESULT: " + q_result);

		if (ws.isQueryResultOk(q_result)) 
		{
			nsf = BaseElvis.gson.fromJson(q_result, NoSaleFuncFlags[].class);
			for (NoSaleFuncFlags f : nsf)
			{
				mapNonSalesFlags.put(f.sz_command, f);
			}
		}
		else
		{
			MainElvis.logger.warning("Cannot build authorization map for non sales functions");
		}
	}
	
	/**
	 * The command is used as given, without normalizing. A command with no entry is reported as
	 * allowed.
	 */
	public boolean isFuncAllowedWhileXInProgress(String nsf_command)
	{
		NoSaleFuncFlags nf = mapNonSalesFlags.get(nsf_command);
		if (nf != null)
			return nf.bl_allwd_x_in_progr;
		else
			return true;
	}
	
	/**
	 * Returns the group id linked by setAdditionalFuncAuthorizations. It returns 0 when the
	 * normalized command has no entry or no group.
	 */
	public int getAuthGroupForAdditionalAuthorization(String nsf_command)
	{
		MainElvis.logger.finest("Command received: "+ nsf_command);

		nsf_command = normalizeCommand(nsf_command);
		
		MainElvis.logger.finest("Command renamed: "+ nsf_command);

		NoSaleFuncFlags nf = mapNonSalesFlags.get(nsf_command);

		if (nf != null && nf.authGroup != null)
			return nf.authGroup.n0_operator_authorization_groups_descr_id;
		else
			return 0;
	}
	
	/**
	 * Each group row is attached to the map entry with the same command. A later row for the same
	 * command replaces an earlier one, and a null array changes nothing.
	 */
	public void setAdditionalFuncAuthorizations(BaseElvis  ws, int userId, DbManager dbManager, DBConnectionPool pgPool)
	{
		AuthGroup[] group;		

		group = getAdditionalFuncAuthorizations(ws, userId, dbManager, pgPool);
		
		// The association between profile and no sale function is read from
		// system.assign_funcs_users_groups (n0_operator_authorization_groups_descr_id,
		// n0_no_sale_func_id and n0_users_id).
		
		if (group != null) 
		{
			for (AuthGroup g : group)
			{
				NoSaleFuncFlags f = mapNonSalesFlags.get(g.sz_command);
				f.authGroup = g;
				mapNonSalesFlags.put(g.sz_command, f);
			}
		}
	}
	
	/**
	 * Returns the operator's rows joined with active functions and undeleted groups. It returns
	 * null when the query fails or the JSON cannot be parsed.
	 */
	public AuthGroup[] getAdditionalFuncAuthorizations(BaseElvis  ws, int userId, DbManager dbManager, DBConnectionPool pgPool)
	{
    	AuthGroup[] group;
    	
		String szQuery = " SELECT func.sz_command, ass.n0_no_sale_func_id, ass.n0_operator_authorization_groups_descr_id, gr.sz_description as sz_description "
					   + " FROM system.assign_funcs_users_groups as ass"
					   + " INNER JOIN system.operator_authorization_groups_descr as gr ON gr.n0_id = ass.n0_operator_authorization_groups_descr_id "
					   + " INNER JOIN system.no_sale_func as func ON ass.n0_no_sale_func_id =func.n0_func_number AND func.bl_active = true AND func.dt_deleted IS NULL"
					   + " WHERE gr.dt_deleted IS NULL AND func.bl_active = true AND func.dt_deleted IS NULL AND n0_users_id = " + userId;
		
		String q_result = SendYB.execute(1003, szQuery, ws, dbManager, pgPool);
		
		MainElvis.logger.fine("RESULT: " + q_result);
		if (ws.isQueryResultOk(q_result))
		{
			try
			{
				group = BaseElvis.gson.fromJson(q_result, AuthGroup[].class);
			}
			catch (Exception ex)
			{
				MainElvis.logger.severe("Error parsing AuthGroup: " + ex.getMessage()) ;
				return null;
			}
			return group;			
		}
		else
		{
			MainElvis.logger.warning("Cannot build authorization group map for non sales functions");
			return null;
		}
	}
	
	/**
	 * Example: with login device "105", a record deviceid of 105 passes and 0 always passes. A
	 * login of "0105" fails, because the compared strings differ.
	 */
	private boolean checkDeviceId(int deviceId)
	{
		if (deviceId == 0)
		{
			return true;
		}
		return (""+deviceId).equals(_deviceId);
	}
	
	/**
	 * The device id goes through Long.parseLong, so "0105" is queried as "105", and a non-numeric
	 * id leaves the user untouched. Only the first returned device row is used, and an empty
	 * result changes nothing.
	 */
	private void setCLSFromDevice(String devIdFromLogin, User theUser, BaseElvis  ws, DBConnectionPool pgPool)
	{
	    DeviceId[] deviceidArray;
        String query = DeviceId.queryById;
        String deviceNumber;
        try
        {
            deviceNumber = String.valueOf(Long.parseLong(devIdFromLogin));
        }
        catch (NumberFormatException e)
        {
            BaseElvis.logger.warning("Invalid device id in login:" + devIdFromLogin);
            return;
        }
            
        query=query.replaceFirst(":<deviceId>", Matcher.quoteReplacement(deviceNumber));
        MainElvis.logger.info("EXECUTING: " + query);
        String q_result = SendYB.execute(1003, query, ws, ws.dbManager, pgPool);
        
        if (ws.isQueryResultOk(q_result))
        {
            deviceidArray = BaseElvis.gson.fromJson(q_result, DeviceId[].class);
            if (deviceidArray != null && deviceidArray.length > 0)
            {
                theUser.company = deviceidArray[0].company;
                theUser.logo    = deviceidArray[0].logo;
                theUser.storeid = deviceidArray[0].storeid;
            }
            BaseElvis.logger.info("Set C:"+theUser.company+",L:"+theUser.logo+",S:"+theUser.storeid+" For user zread and Device:"+devIdFromLogin);
        }
        else
        {
            BaseElvis.logger.warning("Something went wrong:"+q_result);
        }
	}
}
