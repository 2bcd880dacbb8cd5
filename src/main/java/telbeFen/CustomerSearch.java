/*
 * Finds customers for a search list and sends them to the GUI, either by a SQL query on the
 * customer tables or, when the device option bl_get_cust_from_3rd_party is set, by a request to an
 * outside customer server. Both paths go through SendYB.execute with the Sam_2 session and turn
 * the JSON reply into Customer objects in ws.custArray, shared through the session. They then send
 * SEARCH_UPDATE messages: a header row with index 0, then one row per customer with index x + 1. A
 * null search text opens a customer prompt first. The split-payment and VAT-exempt flags must be
 * set before execute, and only the outside-server path reads them.
 */
package telbeFen;

import Iorb.Defines;

import Sam.Sam_2;

import argo.jdom.JsonObjectNodeBuilder;

import com.google.gson.JsonSyntaxException;

import zenvifen.Addresses;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.Loyalty;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import importexport.GoldCustomer;

import java.util.ArrayList;
import java.util.regex.Matcher;

import jwebsocket.ParmVal;

public class CustomerSearch implements MsgConstants, Defines
{

  /**
   * Session object supplying device options, message texts, the JSON sender and the custArray that
   * each search overwrites.
   */
  private Sam_2 ws;
  /**
   * Reused buffer for the header row, cleared before each header is built.
   */
  private ArrayList<ParmVal> parmArray = new ArrayList<ParmVal>();
  /**
   * Last reply from the outside server, read again when the header count and the rows are built.
   */
  private GoldCustomer[] goldCustomer;
  /**
   * Split payment takes precedence over VAT exemption when both are set; see execute_gold_query.
   */
  private boolean isSplitPayment = false;
  private boolean isVatExemptXact = false;

  public boolean isVatExemptXact()
  {
    return isVatExemptXact;
  }



  public boolean isSplitPayment()
  {
    return isSplitPayment;
  }

  public void setSplitPayment(boolean isSplitPayment)
  {
    this.isSplitPayment = isSplitPayment;
  }

  public void setVatExemptXact(boolean isVatExemptXact)
  {
    this.isVatExemptXact = isVatExemptXact;
  }


  public CustomerSearch(Sam_2 ws)
  {
    this.ws = ws;

    parmArray.clear();
  }


  /**
   * Default search by names, codes or loyalty card rather than by customer id.
   */
  public void execute(String toSearch)
  {
    execute(toSearch, false);
  }

  public void execute(String toSearch, boolean _useClientId)
  {
    // The outside-server path ignores _useClientId.
    if(ws.deviceOptions.bl_get_cust_from_3rd_party)
    {
      execute_gold_query( toSearch);

      return;
    }
    else
    {
      String q_result = null;

      // IN matches every customer whose loyalty code matches, however many rows the subquery
      // returns.
      String _szSubQuery = " OR cu.n0_id IN (SELECT n0_customer_id from services.loyalty WHERE sz_code ILIKE '%:<code>') ";

      // In client id mode the loyalty subquery is dropped and the id is compared directly;
      // clientIdLiteral lets only an integer into the SQL, so 42 stays 42 while abc becomes NULL,
      // which matches no row.
      if (_useClientId) {
        _szSubQuery = " OR cu.n0_id = " + clientIdLiteral(toSearch) + " ";
      }

      // Five text columns and a loyalty code are matched with ILIKE against patterns starting with
      // %; at most 50 customers come back, each with its type 1 addresses and loyalty rows as JSON
      // arrays.
      String szQuery = new StringBuilder("SELECT  cu.n0_id, cu.n0_company_id, cu.n0_logo_id, cu.n0_store_id, cu.n0_customer_type_id, cu.n0_customer_title_id, cu.n0_father_id, cu.sz_company_name, cu.sz_first_name, cu.sz_middle_name, cu.sz_last_name, cu.sz_birth_place, cu.sz_country_code, cu.dt_birthday, cu.sz_tax_code, cu.sz_vat_number, cu.sz_sex, cu.sz_notes, cu.bl_active, cu.bl_master, cu.dt_created, cu.dt_updated, cu.sz_sdi_code, cu.bl_is_pa, cu.bl_is_celiac, cu.n0_cash_payment_limit, cu.n0_custom_vat_id, cu.sz_vat_chargeability, cu.sz_created_by, cu.sz_updated_by, cu.dt_deleted, cu.n0_payment_term_id, cu.bl_is_vat_group, cu.sz_birth_province, cu.sz_birth_city, cu.sz_cuu_code, "+ 
    "(SELECT NULL) "+ 
    " as contacts, "+ 
      "(SELECT array_to_json(array_agg( row_to_json(t))) "+ 
    "FROM ( "+ 
    "SELECT * FROM customers.addresses WHERE n0_customer_id =  cu.n0_id AND n0_address_type = 1 "+ 
    ") t) as addresses, "+ 
    "(SELECT NULL) "+ 
    "as counters, "+ 
    "(SELECT NULL) "+ 
    "as promovars, "+ 
    "(SELECT NULL) "+ 
    "as clusters, "+ 
    "(select array_to_json(array_agg(row_to_json(t))) "+ 
    "FROM ( "+ 
    " SELECT * FROM services.loyalty WHERE n0_customer_id = cu.n0_id "+ 
    " ) t) "+
  " as loyalty, "+
    "(SELECT EXISTS(SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type = 'EXPORTER' AND sz_value = 'true' )) as bl_exporter, "+
    "(SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type = 'CIG') as sz_cig_code, "+
    "(SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type = 'CUP') as sz_cup_code, "+
    "(SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type = 'CODE-INTENT') as code_int, "+
    "(SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type = 'DATE-INTENT') as date_int, "+
    "(SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type = 'DEFERMENT-DAYS') as def_days, "+
    "(SELECT sz_ade_payment_code from customers.payment_terms WHERE n0_id =  cu.n0_payment_term_id) as sz_ade_payment_code, "+
    "(SELECT sz_desc_payment_mod from customers.payment_terms WHERE n0_id =  cu.n0_payment_term_id ) as sz_desc_payment_mod, "+
    "(SELECT sz_default_descr from elvispos.vat_tax_rates WHERE n0_id =  cu.n0_custom_vat_id ) as sz_vat_descr,"+
    "(SELECT sz_alpha_2 from geo.country WHERE sz_istat_code = cu.sz_country_code ) as country "+
    "FROM customers.main_customer as cu "+
    "WHERE cu.n0_company_id = :<company> AND cu.dt_deleted IS NULL "+ 
      "AND( cu.sz_first_name ILIKE '%:<code>' OR cu.sz_last_name ILIKE '%:<code>' OR cu.sz_tax_code ILIKE '%:<code>' OR cu.sz_company_name ILIKE '%:<code>' OR cu.sz_vat_number ILIKE '%:<code>'")
                .append(_szSubQuery).append(") LIMIT 50").toString();

      // With no search text the prompt is opened and the query still runs, listing customers
      // without a filter.
      if (toSearch == null)
      {
        ws.gS.prompt(5, 0, "customer", "SELECT", ws.lh.getMsg(6, 0), "Ricerca", "ADD_RECORD_CUSTOMER", "CUSTOMERDETAIL", false, false, null, ws);
      }

      // The company id is inserted as a bare number.
      szQuery = szQuery.replace(":<company>", "" + ws.Company_id);

      if (toSearch != null)
      {
        MainElvis.logger.info("Looking for descr " + toSearch);
        // quotes are doubled so the search text stays inside its SQL literal
        String safeSearch = toSearch.replace("'", "''");
        // Client id mode keeps the pattern as '%text', a suffix match; otherwise it is '%text%',
        // so searching ros finds both Rossi and Ambrosi. quoteReplacement stops $ or \ in the text
        // being read specially by replaceAll.
        if (_useClientId) {
          szQuery = szQuery.replaceAll(":<code>", Matcher.quoteReplacement(safeSearch));
        } else {
          szQuery = szQuery.replaceAll(":<code>", Matcher.quoteReplacement(safeSearch + "%"));
        }
      }
      else
      {
        // Every pattern becomes '%%', which matches any non-null value.
        szQuery = szQuery.replaceAll(":<code>", "%");
      }

      MainElvis.logger.finer(("EXECUTING: " + szQuery));
      q_result = SendYB.execute(1008, szQuery, ws);
      // Header row index 0 holds the title, a label only when the prompt was opened, and headings
      // for the five data columns sent per customer.
      parmArray.clear();
      parmArray.add(new ParmVal("index", 0));
      parmArray.add(new ParmVal("Title", ws.lh.getMsg(133, 0)));
      if (toSearch == null)
      {
        parmArray.add(new ParmVal("Label", ws.lh.getMsg(51750, 0)));
      }
      parmArray.add(new ParmVal("label1", "|"));
      parmArray.add(new ParmVal("data1", ws.lh.getMsg(131, 0)));
      parmArray.add(new ParmVal("label2", "|"));
      parmArray.add(new ParmVal("data2", ws.lh.getMsg(132, 0)));
      parmArray.add(new ParmVal("label3", "|"));
      parmArray.add(new ParmVal("data3", "NOME SOCIETA"));
      parmArray.add(new ParmVal("label4", "|"));
      parmArray.add(new ParmVal("data4", "PARTITA IVA / CF"));
      parmArray.add(new ParmVal("label5", "|"));
      parmArray.add(new ParmVal("data5", "ESENZIONE/RIDUZIONE"));

      JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(parmArray.toArray(new ParmVal[parmArray.size()]));

      // The header goes out before the query result is checked, so it is sent even when the search
      // fails.
      ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE",  parms , null, null, 0, ws);



      if (BaseElvis.isQueryResultOk(q_result))
      {

        MainElvis.logger.info("Result is: " + q_result);
        // The previous custArray is replaced; a reply that Gson turns into null is reported as
        // error SAM 0009.
        ws.custArray = BaseElvis.gson.fromJson(q_result, Customer[].class);

        if(ws.custArray==null)
        {
          ws.errorManager.exec("SAM", "0009", ws);

          return;
        }
        for (int x = 0; x < ws.custArray.length; x++)
        {
          if(ws.custArray[x] != null)
          {
            // A customer without loyalty rows gets one placeholder code built from its id, e.g. id
            // 42 gives #CUSTID#42, so the loop below runs once for it.
            if(ws.custArray[x].loyalty == null)
            {
              ws.custArray[x].loyalty = new Loyalty[1];
              ws.custArray[x].loyalty[0] = new Loyalty();
              ws.custArray[x].loyalty[0].sz_code = "#CUSTID#"+ws.custArray[x].n0_id;
            }

            if (ws.custArray[x].sz_first_name == null)
            {
              ws.custArray[x].sz_first_name = "";
            }
            if (ws.custArray[x].sz_last_name == null)
            {
              ws.custArray[x].sz_last_name = "";
            }
            if (ws.custArray[x].sz_company_name == null)
            {
              ws.custArray[x].sz_company_name = "";
            }
            MainElvis.logger.info("C.F. [" + ws.custArray[x].sz_tax_code + "] P.IVA. [" + ws.custArray[x].sz_vat_number + "]");
            // A customer is listed when its tax code or VAT number is non-null, unless both are
            // empty strings; e.g. an empty tax code with a null VAT number passes and shows an
            // empty data4.
            if(((ws.custArray[x].sz_tax_code != null) || (ws.custArray[x].sz_vat_number != null))
              && ((ws.custArray[x].sz_tax_code == null || ws.custArray[x].sz_tax_code.length() !=0) ||(ws.custArray[x].sz_vat_number == null || ws.custArray[x].sz_vat_number.length() != 0)))


            {
              // The row does not depend on i, so a customer with two loyalty entries is sent twice
              // with the same index.
              for(int i = 0; i<ws.custArray[x].loyalty.length;i++)
              {
                // data4 shows the tax code if present, else the VAT number; data5 falls back to a
                // blank VAT description.
                parms = ws.jsonFactory.BuildParms(new ParmVal("index", x + 1),
                                                  new ParmVal("label1", "|"),
                                                  new ParmVal("data1", ws.custArray[x].sz_first_name),
                                                  new ParmVal("label2", "|"),
                                                  new ParmVal("data2", ws.custArray[x].sz_last_name),
                                                  new ParmVal("label3", "|"),
                                                  new ParmVal("data3", ws.custArray[x].sz_company_name),
                                                  new ParmVal("label4", "|"),
                                                  new ParmVal("data4", (ws.custArray[x].sz_tax_code!=null?ws.custArray[x].sz_tax_code:(ws.custArray[x].sz_vat_number!= null?ws.custArray[x].sz_vat_number:"non definito"))),
                                                  new ParmVal("label5", "|"),
                                                  new ParmVal("data5", (ws.custArray[x].sz_vat_descr!=null?ws.custArray[x].sz_vat_descr:" "))
                                                  );

                ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parms,null, null, 0, ws);


              }
            }
          }
        }
        return;



      }
      else
      {

        // Only the header reaches the GUI in this case.
        MainElvis.logger.warning("No customer defined or SQL Error occurred!");
      }
    }
  }

  /**
   * Round-trips the text through Long so only a canonical integer reaches the SQL: 0042 with
   * surrounding spaces becomes 42, while text, empty input, null and values beyond the long range
   * give NULL.
   */
  private static String clientIdLiteral(String value)
  {
    if (value != null)
    {
      try
      {
        return Long.toString(Long.parseLong(value.trim()));
      }
      catch (NumberFormatException e)
      {
        // not a numeric client id: no match on cu.n0_id
      }
    }
    return "NULL";
  }

  public void execute_gold_query(String toSearch)
  {
    String szCodeToSearch = "EMPTY";
    String q_result = null;
    String action = "SELECT";
    // With neither flag set the prompt action stays SELECT.
    if (isSplitPayment)
      action = "SPLITPAY";
    else
      if (isVatExemptXact)
        action = "VATEXEMPT";

    if (toSearch == null)
    {
      ws.gS.prompt(3, 0, "customer", action, ws.lh.getMsg(6, 0), "Ricerca", "ADD_RECORD_CUSTOMER", "CUSTOMERDETAIL", false, false, null, ws);
    }

    // Only texts longer than three characters are sent: ROSS is searched, ROS is not, and a
    // shorter or null text leaves only the prompt.
    if (( toSearch != null) && (toSearch.length() > 3 ))
    {
      MainElvis.logger.info("Looking for descr " + toSearch);
      szCodeToSearch = new String (toSearch);

      /*SEND TO GOLD SERVER*/
      MainElvis.logger.info("Send Gold Request: " + szCodeToSearch);
      // The raw search text is the whole request; no SQL is built here.
      q_result = SendYB.execute(1019, szCodeToSearch, ws);

      if (!BaseElvis.isQueryResultOk(q_result))
      {
        MainElvis.logger.warning("No customer defined or SQL Error occurred!");
        return;
      }
      else
      {

          MainElvis.logger.finest("Result is: " + q_result);
        try
        {
          // Malformed JSON clears custArray and ends the search before any header is sent.
          goldCustomer = BaseElvis.gson.fromJson(q_result, GoldCustomer[].class);

          // Fixed 50 slots: longer replies are cut to 50, and unused slots stay null.
          ws.custArray = new Customer[50];

          for (int x = 0; x < goldCustomer.length && x < ws.custArray.length; x++)
          {
            ws.custArray[x] = new Customer();
            ws.custArray[x].loyalty[0] = new Loyalty();
            ws.custArray[x].loyalty[0].sz_code =    goldCustomer[x].codintm;
            ws.custArray[x].sz_first_name =       goldCustomer[x].nome;
            ws.custArray[x].sz_last_name =        goldCustomer[x].cognome;
            ws.custArray[x].sz_tax_code =         goldCustomer[x].cfis;
            ws.custArray[x].sz_vat_number =       goldCustomer[x].piva;
            ws.custArray[x].addresses[0] = new Addresses();
            ws.custArray[x].addresses[0].sz_route = goldCustomer[x].indirizzo11;
            ws.custArray[x].addresses[0].sz_postal_code = goldCustomer[x].cap1;
            ws.custArray[x].addresses[0].sz_area_level_2 = goldCustomer[x].citta1;
            ws.custArray[x].addresses[0].sz_area_level_3 = goldCustomer[x].provincia1;
            ws.custArray[x].sz_cup_code =            goldCustomer[x].codipa;
          }
        }catch (JsonSyntaxException ee)
        {
          MainElvis.logger.warning("No customer Found");
          ws.custArray = null;
          return;
        }
      }

      parmArray.clear();
      parmArray.add(new ParmVal("index", 0));
      // The count is the full reply length, which can exceed the rows stored and shown.
      parmArray.add(new ParmVal("Title", ">> Trovati " + goldCustomer.length + " records, " + ws.lh.getMsg(133, 0)));
      parmArray.add(new ParmVal("label1", "|"));
      parmArray.add(new ParmVal("data1", ws.lh.getMsg(10088, 0)));
      parmArray.add(new ParmVal("label2", "|"));
      parmArray.add(new ParmVal("data2", ws.lh.getMsg(131, 0)));
      parmArray.add(new ParmVal("label3", "|"));
      parmArray.add(new ParmVal("data3", ws.lh.getMsg(132, 0)));
      // Columns 4 and 5 are sent as EMPTY with data 0, in the header and in every row.
      parmArray.add(new ParmVal("label4", "EMPTY"));
      parmArray.add(new ParmVal("data4", "0"));
      parmArray.add(new ParmVal("label5", "EMPTY"));
      parmArray.add(new ParmVal("data5", "0"));


      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(parmArray.toArray(new ParmVal[parmArray.size()]));
        ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE",  parm , null, null, 0, ws);


      // At most 20 rows are sent even though up to 50 are stored; null slots are skipped.
      for (int x = 0; x < goldCustomer.length && x < 20; x++)
      {
        if(ws.custArray[x] != null)
        {
          // Blank strings replace missing values before they go into the row.
          if (ws.custArray[x].loyalty[0].sz_code == null)
          {
            ws.custArray[x].loyalty[0].sz_code = "";
          }
          if (ws.custArray[x].sz_first_name == null)
          {
            ws.custArray[x].sz_first_name = "";
          }
          if (ws.custArray[x].sz_last_name == null)
          {
            ws.custArray[x].sz_last_name = "";
          }
          MainElvis.logger.info("C.F. " + ws.custArray[x].sz_tax_code );
          MainElvis.logger.info("P.IVA. " + ws.custArray[x].sz_vat_number);
          /* Value for data1 is the customer tax code (codice fiscale) or vat number (piva).
          If customer object has both tax code and vat number, the tax code is used.*/
          parm = ws.jsonFactory.BuildParms(new ParmVal("index", x + 1),
                                            new ParmVal("label1", "|"),
                                            new ParmVal("data1", (ws.custArray[x].sz_tax_code!=null?ws.custArray[x].sz_tax_code:(ws.custArray[x].sz_vat_number!= null?ws.custArray[x].sz_vat_number:"non definito"))),
                                            new ParmVal("label2", "|"),
                                            new ParmVal("data2", ws.custArray[x].sz_first_name),           // FIRST NAME
                                            new ParmVal("label3", "|"),
                                            new ParmVal("data3", ws.custArray[x].sz_last_name),        // LAST NAME
                                            new ParmVal("label4", "EMPTY"),
                                            new ParmVal("data4", "0"),
                                            new ParmVal("label5", "EMPTY"),
                                            new ParmVal("data5", "0"));
           ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE",  parm , null, null, 0, ws);
        }
      }

    }
  }



}
