/*
 * Shows a filter input dialog built from a mask's field definitions, then turns the values the
 * client submits into a count query and a list query. presentMask loads the mask's field rows and
 * keeps the SQL carried by the select_count and select_field rows in countQuery and selectQuery.
 * The dialog confirms with CMD_GROUP_FILTER_OK. queryMaker takes the submitted input, fills
 * placeholders in both stored queries and checks that the match count is between 1 and 2000.
 * getLeftListQuery then returns the finished list query, so execute must run first on the same
 * instance.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

import jwebsocket.ParmVal;

public class GroupBuilderFilter implements MsgConstants 
   {
   DeviceId deviceArray[];
   String Title;
   int indexToUpdate=-1;
   /**
    * List query built by queryMaker from selectQuery, ending in ORDER BY descr; null until an
    * input with dbField select_field has been processed.
    */
   private String query = null; 
   // The count and list queries of the mask, as maint_def defines them; the client's copies are not run.
   private String countQuery = null;
   private String selectQuery = null;
   
   public GroupBuilderFilter()
      {
      }

   /**
    * Entry point that only delegates to presentMask; the queries it loads stay on this instance
    * for the later queryMaker call.
    */
   public void execute(String maintDef,BaseElvis ws)
      {
	  
      presentMask(maintDef,ws);
      }
   
   private void presentMask(String maintDef,BaseElvis ws)
      {
      TmpFieldList[] fArray = null;
      InitFieldArray initFieldArray = new InitFieldArray();
      // This local shadows the field; the template's first NNNN becomes the mask name, e.g.
      // "itemfilter".
      String query = TmpFieldList.query;
      String q_result = null;
      String szTitle  = ws.lh.getMsg(10201,0);
      int itm_cnt = 0;
      
      query = query.replaceFirst("NNNN",maintDef);
      MainElvis.logger.info("EXECUTING: " + query);
      q_result = SendYB.execute(1008,query,ws);
      MainElvis.logger.info("RESULT: " + q_result+"<end>");
      // The rows are parsed only when isQueryResultOk accepts the result; otherwise fArray stays
      // null and error SAM/0019 is raised instead of a dialog.
      if(BaseElvis.isQueryResultOk(q_result))
         fArray = BaseElvis.gson.fromJson(q_result, TmpFieldList[].class);

      if(fArray != null)
         {
         for(TmpFieldList f : fArray)
            {
            // These two rows carry SQL in Val rather than acting as inputs, yet the whole array,
            // them included, still goes to initFieldArray.exec.
            if("select_count".equalsIgnoreCase(f.Dbfieldname))
               countQuery = f.Val;
            else if("select_field".equalsIgnoreCase(f.Dbfieldname))
               selectQuery = f.Val;
            }
         Object[] oo = initFieldArray.exec(false,maintDef,fArray,false,ws);
         // Only the itemfilter mask gets a real item count; every other mask shows 0 in the title.
         if(maintDef.equalsIgnoreCase("itemfilter")) 
            itm_cnt = countRecord("SELECT count(*) FROM elvispos.barcode_price_new",ws);

         JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(oo,MainElvis.logger);
         // The ":<numitems>" placeholder in the title message takes the count, e.g. 1520 gives
         // "...1520".
         szTitle = szTitle.replaceFirst(":<numitems>",""+itm_cnt);
         JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title",szTitle),
                                                                new ParmVal("ConfirmLabel",ws.lh.getMsg(30,0)),
                                                                new ParmVal("Callbackconfirm","CMD_GROUP_FILTER_OK"),
                                                                new ParmVal("AbortLabel",ws.lh.getMsg(28,0)),
                                                                new ParmVal("Callbackabort","CMD_INPUT_ABORT"),
                                                                new ParmVal("Inputs", pArray));
         String s = ws.jsonFactory.Build(ws.myName,"GUI","OPEN_INPUT_DIALOG"," "," ",0,parm);
         // A null build result sends nothing, and a failed send is only logged.
         if(s != null)
            {
	        try
	           {
	           ws.sendMessageJs(s);
	           }
	        catch(IOException e)
	           {
	           MainElvis.logger.logException(e);
	           }
            }
         }
      else
         ws.errorManager.exec("SAM","0019",ws);
      }


   /**
    * Returns 1 when the filter matches 1 to 2000 rows and the list query is ready. Otherwise it
    * returns 0 after raising FILTER error 1 (too many, with the count in the message) or error 2
    * (none), leaving the dialog open.
    */
   public int queryMaker(JsonNode jsonParmsArray, BaseElvis ws) 
   {
     
      List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData",jsonParmsArray);
      String value;
      String count_query = null;
      // Up to 100 plain inputs fit; a 101st throws ArrayIndexOutOfBoundsException.
      String fields[] = new String[100];
      String values[] = new String[100];
      int cnt = 0;
      
      for(JsonNode n : jsonParms)
         {
         String s = n.getStringValue("dbField");
         // select_count and select_field only choose which stored query to use; their values are
         // ignored.
         if(s.equalsIgnoreCase("select_count"))
            count_query = countQuery;
         else if(s.equalsIgnoreCase("select_field"))
         {
            this.query = selectQuery;
       }
         else
            {
            fields[cnt] = s;
            value = n.getStringValue("value");
	    // The literal text "null" sent by the client counts as an empty value.
	    if(value.equals("null"))
	    	value="";
            
            values[cnt++] = value;
            }
         }

      if(count_query != null)
         {
         // Inputs apply in arrival order, with single quotes doubled. A department adds an AND
         // condition, e.g. O'K gives "= 'O''K'". An empty or EMPTY department falls through to the
         // last branch, which replaces every occurrence of the field name with the value.
         for(int i=0;i<cnt;i++) 
         {
            if(fields[i].equalsIgnoreCase("n0_dept_id") && values[i].length() > 0 && !values[i].equalsIgnoreCase("EMPTY"))
               count_query += " AND elvispos.barcode_price_new.n0_dept_id = '" + values[i].replace("'", "''") + "' ";
            else if(fields[i].equalsIgnoreCase("n0_store_id"))
            {
               if(values[i] != null) 
               {
                  if(values[i].equalsIgnoreCase("EMPTY")) 
                  {
                     count_query = count_query.replaceFirst(":<store_id>","");
                  }
                  else
                  {
                     // quoteReplacement keeps any $ or \ in the value literal for replaceFirst.
                     count_query = count_query.replaceFirst(":<store_id>",Matcher.quoteReplacement(values[i].replace("'", "''")));
                  }
               }
               else
               {
                  count_query = count_query.replaceFirst(":<store_id>","");
               }
            }
               else
               count_query = count_query.replace(fields[i],values[i].replace("'", "''"));
            }
         }
         
      // countRecord gives 0 for a failed query, so a failure is reported as the no-records error.
      int records = countRecord(count_query,ws);
      if(records > 2000)
         {
         ws.errorManager.setMsg("(" + records + " Records)");
         ws.errorManager.exec("FILTER","1",ws);
         return 0;
         }
      else if(records == 0)
         {
         ws.errorManager.exec("FILTER","2",ws);
         return 0;
         }
   else
   {
      ws.jsonFactory.sendJson("GUI","INPUT_DIALOG_CLOSE",null,null,null,0,ws);
   }
      // Same substitutions as on the count query, applied to the list query.
      if(this.query != null)
         {
         for(int i=0;i<cnt;i++) 
            {
               if(fields[i].equalsIgnoreCase("n0_dept_id") && values[i].length() > 0 && !values[i].equalsIgnoreCase("EMPTY"))
                  this.query += " and elvispos.barcode_price_new.n0_dept_id = '" + values[i].replace("'", "''") + "' ";
           else if(fields[i].equalsIgnoreCase("n0_store_id"))
            {
               if(values[i] != null) 
               {
                  if(values[i].equalsIgnoreCase("EMPTY"))
                  {
                     this.query = this.query.replaceFirst(":<store_id>","");
                  }
                  else
                  {
                     this.query = this.query.replaceFirst(":<store_id>",Matcher.quoteReplacement(values[i].replace("'", "''")));
                  }
               }
               else
               {
                  this.query = this.query.replaceFirst(":<store_id>","");
               }
            }
               else
                  this.query = this.query.replace(fields[i],values[i].replace("'", "''"));
	         }
         }
      String query = this.query;
      // ORDER BY descr is appended on each successful call.
      this.query = query + " ORDER BY descr";

      MainElvis.logger.info("EXECUTING: " + this.query);
    
      return 1;
      }
   
   /**
    * Returns null before any successful queryMaker call.
    */
   String getLeftListQuery()
      {
      MainElvis.logger.info("LEFT QUERY IS: " + query);
      return query;
      }
   
   /**
    * Returns 0 when the result is not accepted; otherwise the number after the first '=', e.g.
    * "count=57" gives 57.
    */
   private int countRecord(String query,BaseElvis ws)
      {
      String q_result = null;
      MainElvis.logger.info("RECORD COUNT EXECUTING: " + query);
      
      q_result = SendYB.execute(1000,query,ws);
      if(!BaseElvis.isQueryResultOk(q_result))
         {
         MainElvis.logger.warning("Please check query. Could be it is wrong!");
         return 0;
         }
      MainElvis.logger.info("RESULT: " + q_result+"<end>");
      // the single record result comes back as name=value
      String cnt[] = q_result.split("=");
      return Integer.parseInt(cnt[1]);
      }
   }
