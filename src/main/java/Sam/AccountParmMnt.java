/*
 * Shows and saves the maintenance mask for one store's accountability parameters. presentMask
 * fetches the field layout of the "account_parm" form and fills it through loadAccParms, using
 * either the stored row for the session's company, logo and store or built-in defaults. It then
 * sends the mask as JSON with CMD_ACC_PARM_MAINT_OK as the confirm callback. addRecord takes the
 * values returned under "InputData" and replaces the stored row in one statement.
 * deleteAccountParms runs the same delete on its own, and all scoping comes from the ids held by
 * the BaseElvis session.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.AccountParms;
import zenvifen.BaseElvis;
import zenvifen.InitFieldArray;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.TmpFieldList;

import java.io.IOException;
import java.util.List;

import jwebsocket.ParmVal;

public class AccountParmMnt implements MsgConstants {

	/**
	 * Always asks for the field array in update mode; forceAdd only decides whether the abort
	 * button is offered.
	 */
	public void execute(BaseElvis ws, boolean forceAdd){
		presentMask(true, forceAdd, ws);
	}    
	
	/**
	 * Fills the Val of each field in fArray from the first stored parameter row and returns the
	 * same array, changed in place; it returns null only when a successful result cannot be
	 * parsed, after reporting error SAM 0009.
	 */
	private TmpFieldList[] loadAccParms(TmpFieldList[] fArray, String key,BaseElvis ws){
		String q_result=null;
		String query=AccountParms.query+" WHERE system.accountability_parms.n0_company_id ="+ws.Company_id+" AND "+
				                                 "system.accountability_parms.n0_logo_id ="+ws.Logo_id+" AND "+
				                                 "system.accountability_parms.n0_store_id ="+ws.Store_id;
		AccountParms[] accountParmsArray;
		accountParmsArray = new AccountParms[1];
		MainElvis.logger.info("EXECUTING: "+query); 
		SendYB.execute(999, "5",ws);
		q_result=SendYB.execute( 1008, query,ws);
		MainElvis.logger.info("RESULT:"+q_result+"<end>");
		// Any result that isQueryResultOk rejects goes to the else branch, which fills in defaults
		// so the mask can still be shown instead of the call failing.
		if (BaseElvis.isQueryResultOk(q_result)){
			accountParmsArray = BaseElvis.gson.fromJson(q_result, AccountParms[].class);
			if (accountParmsArray ==null){
				ws.errorManager.exec("SAM", "0009", ws);
				return null;	
			}
		}else{
			MainElvis.logger.info("LOAD DEFAULT ACCOUNT PARAMETERS ");
			accountParmsArray[0]=new AccountParms();
			accountParmsArray[0].company=""+ws.Company_id;
			accountParmsArray[0].logo=""+ws.Logo_id;
			if (ws.Store_id==0) accountParmsArray[0].storeid="0" ;
			else accountParmsArray[0].storeid=""+ws.Store_id;	
			accountParmsArray[0].mode="2";
			accountParmsArray[0].mode24h=false;
			accountParmsArray[0].hours="23";
			accountParmsArray[0].minutes="59";
			accountParmsArray[0].autoid=false;
			accountParmsArray[0].autocd=false;
			accountParmsArray[0].autoidvalue="30000";
			
		}
	// load the data for display	
	MainElvis.logger.info("Load the data for display fArray len "+fArray.length);
	for (int j=0;j<fArray.length;j++){
		
		MainElvis.logger.info("Load "+fArray[j].Dbfieldname);
		// Fields are matched by database column name, and a field whose name is not listed keeps
		// the Val it came with. Booleans become "t" or "f", so mode24h false gives "f".
		switch (fArray[j].Dbfieldname){
		case "n0_company_id":
			 fArray[j].Val=accountParmsArray[0].company;
			break;
		case "n0_logo_id":
			fArray[j].Val=accountParmsArray[0].logo;
			break;
		case "n0_store_id":
			fArray[j].Val=accountParmsArray[0].storeid;
		    break;	
		case "n0_mode_id":
			fArray[j].Val=accountParmsArray[0].mode;
			break;
		case "bl_24h":
            fArray[j].Val=(accountParmsArray[0].mode24h==true?"t":"f");
			break;
		case "n0_hour":
			fArray[j].Val=accountParmsArray[0].hours;
			break;
		case "n0_minutes":
			fArray[j].Val=accountParmsArray[0].minutes;
			break;
		case "bl_auto_id":
            fArray[j].Val=(accountParmsArray[0].autoid==true?"t":"f");
			break;
		case "bl_auto_cd":
            fArray[j].Val=(accountParmsArray[0].autocd==true?"t":"f");
			break;
		case "n2_auto_id_value":
		        fArray[j].Val=accountParmsArray[0].autoidvalue;
		        break;
		
		}
		
	}
	
	return fArray;	
	
	}
	
	/**
	 * sends the maintenance mask for the accountability parameters
	 * @param updateExisting passed to the field array initialisation
	 * @param forceAdd true-> no abort button
	 */
	public void presentMask(boolean updateExisting, boolean forceAdd, BaseElvis ws){
		String q_result;
		
		TmpFieldList[]             fArray=null;
		JsonArrayNodeBuilder       pArray = null;
		InitFieldArray             initFieldArray;
		Object[]                   oo =null;
		String                     query="";
		
		initFieldArray= new InitFieldArray();
		query=TmpFieldList.query;
		q_result=null;
		// create the sql statement
		query=query.replaceFirst("NNNN", "account_parm");
		MainElvis.logger.info("EXECUTING: "+query);
		q_result=SendYB.execute(1008, query,ws);
		MainElvis.logger.info("RESULT: "+q_result+"<end>");
         if (BaseElvis.isQueryResultOk(q_result)){
        	 fArray = BaseElvis.gson.fromJson(q_result, TmpFieldList[].class);
		      if (fArray==null) {
		    	  ws.errorManager.exec("SAM", "0009", ws);
		    	  return;
		    	  }
              MainElvis.logger.info("Load AccParms"); 
              // we load the data from the current account parms 
              fArray=this.loadAccParms(fArray,ws.gS.getKey(),ws);
              if (fArray==null) {
		    	  MainElvis.logger.severe("Error loading accountability parameters!");
		    	  return;
		    	  }
		      oo = initFieldArray.exec(updateExisting,"account_parm",fArray,false, ws);
		      pArray = ws.jsonFactory.BuildParmsArray(oo,MainElvis.logger);
              JsonObjectNodeBuilder     parm;           
              // With forceAdd the Inputs are the same, but AbortLabel and Callbackabort are left
              // out, so the user can only confirm.
              if  (forceAdd==false)
                   parm=ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(3109, 0)),
                                                  new ParmVal("ConfirmLabel",ws.lh.getMsg(30,  0)),
       	                                          new ParmVal("Callbackconfirm","CMD_ACC_PARM_MAINT_OK"),
       	                                       new ParmVal("AbortLabel",ws.lh.getMsg(28, 0)),
	                                               new ParmVal("Callbackabort","CMD_MAINT_ABORT"),
       	                                          new ParmVal("Inputs",pArray));
              
              
             else
            	 parm=ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(3109, 0)),
                                                      new ParmVal("ConfirmLabel",ws.lh.getMsg(30,  0)),
         	                                          new ParmVal("Callbackconfirm","CMD_ACC_PARM_MAINT_OK"),
         	                                          new ParmVal("Inputs",pArray));
              
			 
              String s=ws.jsonFactory.Build("SAM","GUI","MAINTENANCE"," "," ",0,parm);
				MainElvis.logger.info("SENDING SUPER JSON"+s+"<end>");
				 // A null JSON string is not sent, and a failed send is only logged, so the caller
				 // gets no sign of either.
				 if (s!=null)
					try {
						ws.sendMessageJs(s);
					} catch (IOException e) {
						MainElvis.logger.logException(e);
					}
         }else {
         	// we got an error		
   		        ws.errorManager.exec("DBERROR", "1",ws);
             }
		}
	
	
	/**
	 * Saves the values returned by the mask and returns 0 when the database answer ends with
	 * "DONE", otherwise -1; a dialog reporting the outcome is shown in both cases.
	 */
	public int addRecord(JsonNode jsonParmsArray, BaseElvis ws) {
		List<JsonNode>  jsonParms=ws.jsonFactory.getParmArrayList("InputData", jsonParmsArray);
		int rc=-1;
		String            dbField="";
		String            fType=null;
		String            val=null;
		String            apice="";
		String            values="";
		String            q_result=null;
		int               error=0;
		int               len=jsonParms.size();	
		
		if (jsonParms!=null){
			MainElvis.logger.info("Trovato array di nodi "+jsonParms.toString()+" lungo "+len);
		}
		// Column names and values are appended in the same order, so the n-th column lines up with
		// the n-th value. For example, n0_hour=23 and bl_24h (BOOLEAN) = 1 give the columns
		// "n0_hour","bl_24h" and the values '23', true.
		for (JsonNode n:jsonParms){
			fType=n.getStringValue("fieldType");
			val=n.getStringValue("value");
			if (val.equalsIgnoreCase("null")) val="0";  //dbfield è intero il valore e il default è null
			    // every non boolean value is passed as a sql string literal, the db converts it to the column type
			    apice="'";
			    val=val.replace("'", "''"); // escape quotes inside the sql string literal
		// set the db values		
				if (values.length()>0) values=values+","; // we separe the valued with a comma		 
				// BOOLEAN fields are written unquoted: only "1" gives true, and any other value,
				// including the "0" substituted for "null", gives false.
				if (fType.equalsIgnoreCase("BOOLEAN")) 
				   if  (val.equals("1")) values=values +" true"; // we set a boolean true if value is 1
				   else values=values +" false"; // otherwise we set a boolean false
				else values=values+apice+val+apice;
				
				if (dbField.length()>0) dbField=dbField+","; 
				dbField=dbField+quoteIdentifier(n.getStringValue("dbField"));
		       
		}
		
		MainElvis.logger.info("Db field  "+dbField);
		MainElvis.logger.info("Db value  "+values);
		if (error>0){
			ws.errorManager.exec("PASSWORD",  ""+error ,ws);
			return -2;
		}
		// The old parameters are deleted in the insert's own statement, so a failed insert keeps them.
		String query=new String("with old as ("+deleteQuery(ws)+") "+
			 	 "insert into system.accountability_parms ( "+dbField+" ) "+
			 	 "values ("+values+")");
			
		SendYB.execute(999, "5",ws);
		MainElvis.logger.info("EXECUTING: "+query);					
		// The WITH clause holding a DELETE is a PostgreSQL-style data-modifying CTE. The insert
		// never reads the deleted rows; the clause is there only so the delete runs inside the
		// same statement.
		q_result=SendYB.execute(1000,query,ws);
		MainElvis.logger.info("Result: "+q_result);
		String title="Error setting accountability parameters :"+q_result;
			    String image="notfound.png";		      
				String infoLine="Query Result: "+q_result;
				// Success is judged only by the DONE suffix of the answer string; any other
				// answer, or null, leaves rc at -1 and puts the raw answer into the dialog title.
				if ((q_result!=null)&&(q_result.endsWith("DONE"))) {
					title="Accountability definition record "+ws.lh.getMsg(167, 0);
					image="congrats.png";
					rc=0;
				}
				ws.dialogMsg(title,infoLine,image);						 
	return rc;		
    }
	
	/**
	 * Wraps a column name in double quotes and doubles any double quote inside it, so a"b becomes
	 * "a""b" and each name reaches SQL as a single identifier.
	 */
	private static String quoteIdentifier(String name){
		return "\""+name.replace("\"", "\"\"")+"\"";
	}
	
	/** The delete of this store's parameters; addRecord runs it inside its insert. */
	private static String deleteQuery(BaseElvis ws){
		// The three ids are ints, so they are concatenated without quoting; the delete matches
		// exactly this session's store, and Store_id 0 matches only rows stored under store 0.
		return "delete from system.accountability_parms where system.accountability_parms.n0_company_id = "+ws.Company_id+ " and " +
																       "system.accountability_parms.n0_logo_id = "+ws.Logo_id+ " and " +
																       "system.accountability_parms.n0_store_id = "+ws.Store_id;
	}

	/**
	 * Removes this store's parameter row in a statement of its own and only logs the answer, at
	 * fine level; unlike addRecord it shows no dialog.
	 */
	public void deleteAccountParms(boolean dialog, BaseElvis ws){
		String query;
		String q_result = null;
		query=deleteQuery(ws);

		MainElvis.logger.fine("EXECUTING: "+query);					
		SendYB.execute(999, "5",ws);
		q_result=SendYB.execute(1000,query,ws);
		MainElvis.logger.fine("Result: "+q_result);
		if (dialog==false) return;
	}
	
	
}
