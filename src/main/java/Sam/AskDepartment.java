/*
 * Lets the user pick a department and maps the choice back to a department id. execute loads the
 * departments of the session's company and logo into ed, opens a selection prompt and, unless a
 * script playback is running, sends a header row and then one row per department.
 * getDeptNumberOnly runs execute, waits for the selection, closes the dialog and turns the chosen
 * row into an id through ed. For that reason getDeptIdFromIndex works only after execute has
 * filled ed, while the last two methods each query the database directly.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import jwebsocket.ParmVal;

import peldeTra.ElvisDepartment;

public class AskDepartment implements MsgConstants {
	
	Sam_2 ws;
	/**
	 * Departments from the last execute call, kept so that a selected row number can be turned
	 * back into an id; it is null if parsing failed.
	 */
	ElvisDepartment[] ed;
	
	public AskDepartment(Sam_2 ws) {
		super();
		this.ws = ws;
	}

	public void execute(){
		
		String query;
		String q_result = null;
		
		query=ElvisDepartment.queryGetAllDept;
		q_result = null;
		// create the sql statement
		query=query.replaceFirst(":<logoId>", ""+ws.Logo_id);
		query=query.replaceFirst(":<companyId>", ""+ws.Company_id);
		BaseElvis.logger.info("Executing: "+query);
		q_result=SendYB.execute(1003, query,ws);
		BaseElvis.logger.info("Result is: "+q_result);
        
        if (!BaseElvis.isQueryResultOk(q_result)) {
        	ws.errorManager.exec("SAM", "0034", ws); //Errore Nell'accesso alla tabella Reparti
			return;
        }
        
        ws.gS.prompt(2,0  ,"sellDept","SELECT", "Vendita a Reparto", " " ,"NONE","DEPT", false,false ,null, ws);
        
        try {
        	ed = BaseElvis.gson.fromJson(q_result, ElvisDepartment[].class);
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			ed = null;
			ws.errorManager.exec("SAM", "0034", ws); //Errore Nell'accesso alla tabella Reparti
			return;
		}
        
		// During playback no rows are sent to the GUI, but ed is already filled, so index lookups
		// still work.
		if (!ws.script.isPldPlayBackRunning()){		
        	
			// send title
			JsonObjectNodeBuilder parm=ws.jsonFactory.BuildParms(new ParmVal("index",0),
        			new ParmVal("Title",ws.lh.getMsg(50265, 0) ),
        			new ParmVal("Label",""),
        			new ParmVal("label1","|"),
        			new ParmVal("data1",ws.lh.getMsg(50266, 0)),
        			new ParmVal("label2","|"),
        			new ParmVal("data2",ws.lh.getMsg(50267, 0)),
        			new ParmVal("label3","EMPTY"),
        			new ParmVal("data3","0"),
        			new ParmVal("label4","EMPTY"),
        			new ParmVal("data4","0"),
        			new ParmVal("label5","EMPTY"),
        			new ParmVal("data5","0"));
			ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null,null, 0,ws);
			// send one row per department
			for (int e = 0 ; e<ed.length ; e++){
				if (ed[e]==null){
					continue;
				}
				parm=ws.jsonFactory.BuildParms(new ParmVal("index",e+1),  
			    		                      new ParmVal("label1","|"),
			                    		      new ParmVal("data1",ed[e].sz_host_dept_no==null?"??":ed[e].sz_host_dept_no),
			                    		      new ParmVal("label2","|"),
			                    		      new ParmVal("data2",ed[e].sz_default_descr==null? ws.lh.getMsg(51479, 0):ed[e].sz_default_descr),
			                    		      new ParmVal("label3","EMPTY"),
			                    		      new ParmVal("data3","0"),
			                    		      new ParmVal("label4","EMPTY"),
			                    		      new ParmVal("data4","0"),
			                    		      new ParmVal("label5","EMPTY"),
			                    		      new ParmVal("data5","0"));

				
				ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null,null, 0,ws);
			}
		 }
	}
	
	public String getDeptNumberOnly(){
		String answer;
		
		execute();
		
		// Blocks until a MAINT_SELECT answer arrives, and that answer is then parsed as the chosen
		// row number.
		answer=(String) ws.waitSync.execute("MAINT_SELECT", true);
		
		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null,null, 0,ws);
		
		SamMain.logger.info("Answer is: " +answer);
		
		int index;
		try {
			index = Integer.parseInt(answer);	
		}catch (NumberFormatException e){
			index = -1;
		}
		
		// An unparsable answer becomes -1, and 0 is the header row, so both give null; an answer
		// of "3" returns the id of ed[2].
		if (index>0){
			return getDeptIdFromIndex(index-1);
		}else{
			return null;
		}	
	}
	
	public String getDeptIdFromIndex(int index){
		return ""+ed[index].n0_dept_id;
	}
	
	/**
	 * Returns the raw query result for one barcode with the '9999999999' prefix in the given
	 * department of this store, among prices not deleted, or null when none is found; dept is
	 * inserted unquoted, so it must be numeric text.
	 */
	public String getBarcodeFromDept(String dept){
		String query ="SELECT bc.sz_barcode FROM elvispos.barcode_price_new bp "+
                "INNER JOIN  elvispos.article_barcodes bc ON bp.sz_code = bc.sz_code "+
                "AND bp.n0_company_id = bc.n0_company_id  AND bp.n0_logo_id = bc.n0_logo_id  AND bp.n0_store_id = bc.n0_store_id  "+
                "WHERE bc.sz_barcode like '9999999999%' AND bc.n0_company_id = "+ws.Company_id+
                " AND bc.n0_logo_id = "+ws.Logo_id+
                " AND bc.n0_store_id = "+ws.Store_id+
                " AND bp.dt_deleted IS NULL"+
                " AND n0_dept_id = "+dept+" LIMIT 1";
		
		String q_result = SendYB.execute(1002, query,ws);
		
		BaseElvis.logger.info("Result is: "+q_result);
		
		if (!BaseElvis.isQueryResultOk(q_result)) {
			BaseElvis.logger.warning("No valid barcode found for department "+dept);
			return null; //se non trova un codice a barre, ritorna null
	    }else{
	    	return q_result;
	    }
	}
	
	public String getDeptFromSacchettoneBarcode(String dept){
		// Pads the department number to three digits, so "7" becomes "007"; longer numbers stay as
		// they are, and non-numeric text throws NumberFormatException.
		String scaleDept=String.format("%03d", Integer.parseInt(dept));
		// Rows whose logo or store is null count as shared, so they match any logo or store of the
		// company.
		String query ="SELECT n0_dept_id FROM elvispos.departments WHERE sz_scale_dept_id = '"+
				scaleDept+"'"+
				" AND n0_company_id = "+ ws.Company_id +
				" AND (n0_logo_id = "+ ws.Logo_id +" OR n0_logo_id IS NULL)"+
				" AND (n0_store_id = "+ ws.Store_id +" OR n0_store_id IS NULL)"+
				" AND dt_deleted IS NULL LIMIT 1";
		
		String q_result = SendYB.execute(1002, query,ws);
		BaseElvis.logger.info("Result is: "+q_result);
		
		if (!BaseElvis.isQueryResultOk(q_result)) {
			// avvisa il manager che manca la definizione del reparto bilancia
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),
                    2, "CONFIGURATION",
                   	"MANCA DEFINIZIONE REPARTO BILANCIA "+scaleDept
                    , ws.operator_id,"SAM", ws);
			
			BaseElvis.logger.warning("Reparto Bilancia "+scaleDept+" NON DEFINITO! return null");
			return null; //se non trova un id reparto, ritorna null
	    }else{
	    	return q_result;
	    }
	}
	
}
