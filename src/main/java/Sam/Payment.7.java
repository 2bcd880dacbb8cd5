package Sam;

import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import java.rmi.RemoteException;

import jwebsocket.ParmVal;

import peldeTra.AcceptedMealVouchers;
import peldeTra.TenderRecord;

/**
 * Drives UPB meal-voucher payments, paper and electronic, between the GUI and the UPB service;
 * both handlers return -1 when the payment does not go ahead.
 */
public class Payment implements MsgConstants {

  /**
   * Sums voucherValue over every stored voucher, including entries kept with bToConfirm false; 0
   * when no list exists yet.
   */
  private int getUPBPaperAlreadyPaid(Sam_2 ws) {
    int toReturn = 0;

    if (ws.T_Manager.upbMealVouchers == null)
      return toReturn;

    for (AcceptedMealVouchers mv : ws.T_Manager.upbMealVouchers) {
      toReturn += mv.voucherValue;
    }
    return toReturn;
  }

  /**
   * Counts stored voucher entries, whatever their bToConfirm state; 0 when no list exists yet.
   */
  private int getUPBPaperVoucherUsed(Sam_2 ws) {
    int toReturn = 0;

    if (ws.T_Manager.upbMealVouchers == null)
      return toReturn;

    for (AcceptedMealVouchers mv : ws.T_Manager.upbMealVouchers) {
      toReturn++;
    }
    return toReturn;
  }

  /**
   * Scans paper vouchers one at a time until cancel, an empty confirm, the ticket limit, a
   * rejected or partly used voucher, or a stop; each kept voucher becomes its own tender.
   */
  int handleUPBPaperMealService(int tenderId, String tenderGroup,
      int maxToPay, Sam_2 ws) {
    int howManyVoucher;
    int voucherTotalValue;
    int mealVoucherNotUsed = 0;
    boolean voidCurrentVoucher = false;
    String[] waitFor = new String[2];
   
    // The count starts from vouchers already stored in this transaction, so the ticket limit and
    // the final zero check span earlier calls.
    howManyVoucher = getUPBPaperVoucherUsed(ws);
    
    if ( ws.UPBr != null )
      voucherTotalValue = ws.UPBr.getVouchersTotAmount();
    else
      voucherTotalValue = 0;

    if (ws.getNoJhim()) {
      MainElvis.logger
          .warning("^^^^ No JHIM defined, UPB Paper meal service cannot be performed! ^^^");
      return -1;
    }

    try {
      ws.upbService.upbOpenCommunication();
    } catch (Exception e1) {
      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(
          "Title", "UPB Service"), new ParmVal("Info1",
              "Mancata comunicazione con il PINPAD"), new ParmVal("Info2",
                  "Verificare il suo stato."), new ParmVal("Info3",
                      "Impossibile procedere con il pagamento"),
          new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)), new ParmVal(
              "CancelCallback", "CALLBACK_ABORT"));

      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0,
          ws);
      ws.waitSync.execute("GENERIC_INPUT",false);// wait response from gui
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,
          null, 0, ws);

      MainElvis.logger
          .warning("Not possible to communicate with WinEpts! Payment interrupted!");
      ws.upbService.upbCloseCommunication(this.getClass()
          .getCanonicalName());
      return -1;
    }

    // The scanner is enabled only once the link is open, and is disabled again after the loop on
    // every exit path.
    Scanner.enable(ws, true); 

    while (!ws.isStopped()) {
      // A limit of -1 means no cap on the number of tickets.
      if ((ws.deviceOptions.upbBpMaxTicketsAllowed != -1)
          && (howManyVoucher >= ws.deviceOptions.upbBpMaxTicketsAllowed)) {
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(
            "Title", "UPB Service"), new ParmVal(
                "Info1",
                "Numero ticket massimo raggiunto "
                    + ws.deviceOptions.upbBpMaxTicketsAllowed),
                    new ParmVal("Info2", "Procedere con altro tipo pagamento"),
                    new ParmVal("Info3", ""),
                    new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));

        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null,
            0, ws);
        ws.waitSync.execute("GENERIC_INPUT",false);// wait response from gui
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,
            null, 0, ws);
        MainElvis.logger.warning("Scanned " + howManyVoucher
            + " tickets. It is over maximum allowed: "
            + ws.deviceOptions.upbBpMaxTicketsAllowed);
        break;
      }

      String szBalDue = ws.formatCurrency
          .getFormatted(maxToPay);
      String szPaidSoFar = ws.formatCurrency
          .getFormatted(voucherTotalValue);
	
      String _infoMessage = "Pagabile con Buoni: %s &euro;<br>";
      _infoMessage += "<span class='large'>Pagato: %s &euro;</span>";
      _infoMessage = String.format(_infoMessage, szBalDue, szPaidSoFar);

      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(
          "Title", "Passare a Scanner Buono Pasto"), new ParmVal("Info1", _infoMessage),
              new ParmVal("Type", "TEXT"), new ParmVal("Mask", "0"),
              new ParmVal("Minlen", "0"),
              new ParmVal("Maxlen", "100"), new ParmVal("Default", ""),
              new ParmVal("DisableFocus", false), new ParmVal(
                  "AllowEmptyData", true),
                  new ParmVal("HideCancelCallback", true), new ParmVal(
                      "Button", "Conferma"));

      ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0,
          ws);
      
        // A code can arrive either as typed GUI input or as a scanner LOOKUP, so both events end
        // the wait.
        waitFor[0] = "GENERIC_INPUT";
        waitFor[1] = "LOOKUP";
        String mealVoucherCode = ws.waitSyncCallBack.execute(waitFor,  // wait response from gui
            true);
        // Line breaks are stripped so the "-1" and empty checks and the code sent to the service
        // see only the voucher code.
        mealVoucherCode = mealVoucherCode.replaceAll("\\n", "");
        mealVoucherCode = mealVoucherCode.replaceAll("\\r", "");
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null,
            0, ws);
      
        if ("-1".equals(mealVoucherCode)) {
        MainElvis.logger.info("User has interrupted UPB payment");
        break;
      }
      if ("".equals(mealVoucherCode)) {
        MainElvis
            .logger
            .info("User has interrupted UPB payment with EMPTY CONFIRM");
        break;
      }

      // Response flags are reset before each service call so a previous voucher's reply is not
      // taken for this one.
      EftResp.billingDone = false;
      EftResp.gotResp = false;

      try {
        ws.upbService.upbPaperMealService(
            ws.T_Manager.getTransactionNumber(), 0, mealVoucherCode);

      } catch (Exception e) {
        BaseElvis.logger
            .warning("Exception received from UPB service: "
                + e.getMessage());

        // Only a nonzero rc asks whether to try another voucher; with rc 0 the exception is logged
        // and the voucher is recorded as usual.
        if (ws.UPBr.rc != 0) {
          if (!ws.AreYouSure("Operazione " + ws.UPBr.getOperationID(),
              ws.UPBr.getErrorMsg()
                  + ". Continuare con altro buono?"))
            break;
          continue;
        }
      }


      AcceptedMealVouchers mv = new AcceptedMealVouchers();
      mv.upbOperationID = ws.UPBr.getOperationID();
      mv.voucherCode = mealVoucherCode;
      mv.voucherIssuer = ws.UPBr.getVoucherIssuer();
      mv.voucherValue = ws.UPBr.getVoucherValue();
      mv.voucherExpiryDate = ws.UPBr.getVoucherExpiry();
      mv.bToConfirm = true;

      // Example: maxToPay 1000, 800 already paid, voucher 500 gives an excess of 300, shown to the
      // operator.
      if ((voucherTotalValue + mv.voucherValue) > maxToPay) {
        String szExceedAmt = ws.formatCurrency.getFormatted((voucherTotalValue
            + mv.voucherValue)
            - maxToPay);
        MainElvis.logger
        .warning("Ticket value "
            + (voucherTotalValue + mv.voucherValue)
            + " is over maximum allowed: "
            + maxToPay);

        // When excess is allowed the operator may accept losing it; otherwise the voucher is
        // refused outright.
        if (ws.deviceOptions.ticketExceedTotalAmount) {
          if (!ws.AreYouSure("Valore eccessivo per " + szExceedAmt,
              "L'eccesso andrà perso. Continuare?")) {
            voidCurrentVoucher = true;
            mv.bToConfirm = false;
            MainElvis.logger
            .warning("USER has decided to set current ticket to be voided");
          }
        } else {
          parm = ws.jsonFactory.BuildParms(
              new ParmVal("Title", "UPB Service"), new ParmVal(
                  "Info1", "Valore ticket eccede di "
                      + szExceedAmt),
                      new ParmVal("Info2", "il totale pagabile."), new ParmVal(
                          "Info3", "Ticket non accettato!"), new ParmVal(
                              "CancelButton", ws.lh.getMsg(50236, 0)),
                              new ParmVal("CancelCallback", "CALLBACK_ABORT"));
          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm,
              null, null, 0, ws);
          ws.waitSync.execute("GENERIC_INPUT",false);// wait response from gui
          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null,
              null, null, 0, ws);

          voidCurrentVoucher = true;
          mv.bToConfirm = false;
          MainElvis.logger.warning("set current ticket to be voided");
        }
      }

      // A refused voucher is still stored, with bToConfirm false, before the loop ends; count and
      // total grow only for kept vouchers.
      mv.tenderInd = ws.T_Manager.getTenderCount();
      ws.T_Manager.upbMealVouchers.add(mv);
      if (voidCurrentVoucher)
        break;

      howManyVoucher++;
      voucherTotalValue += mv.voucherValue;
      MainElvis.logger.info("Accepted ticket with value (" + mv.voucherValue
          + ") total (" + voucherTotalValue + ")");

      TenderRecord tender = new TenderRecord();
      tender.n0_id = tenderId;
      tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(tenderId);
      // Example: balance due 300 and a voucher of 500 give a tender of 300 and 200 not used, which
      // also ends the loop.
      if (ws.deviceOptions.ticketExceedTotalAmount) {
        if (voucherTotalValue > ws.T_Manager.getBalanceDue()) {
          tender.amount = ws.T_Manager.getBalanceDue();
          mealVoucherNotUsed = (mv.voucherValue-ws.T_Manager.getBalanceDue());
          tender.voucherNotUsed = mealVoucherNotUsed;
        }
      } else
        tender.amount = mv.voucherValue;
      tender.n0_tender_type = ws.T_Manager.getN0TenderType(tenderId);
      tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(tenderId);
      tender.tender_type = ws.T_Manager.getSzTenderType(tenderId);
      tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(tenderId);
      tender.n0_rt_notpaid_subtype_id = ws.T_Manager
          .getRTNotPaidSubtypeId(tenderId);
      tender.szCouponCode = mealVoucherCode;
      tender.numOfTickets = 1;
      tender.szAuthCode = mv.upbOperationID;

      ws.T_Manager.addTender(tender);
      // The cap is always taken from the original maxToPay: maxToPay 1000 and a tender of 500 set
      // it to 500.
      ws.T_Manager.setMaxTicketAmount(maxToPay - tender.amount);
      BaseElvis.logger.info("New Max Ticket amount is "
          + ws.T_Manager.getMaxTicketAmount());
      if(mealVoucherNotUsed != 0 )
    	  break;
    }

    ws.upbService.upbCloseCommunication(this.getClass().getCanonicalName());
    Scanner.enable(ws, false); 

    // Zero vouchers covers both the case where nothing was scanned and the case where nothing was
    // stored before.
    if ((howManyVoucher == 0) || ws.isStopped()) {
      BaseElvis.logger.info("UPB paper meal voucher aborted by user");
      return -1;
    }

    // A fully paid balance closes the transaction here; a remote failure turns the result into -1.
    if (ws.T_Manager.getBalanceDue() == 0) {
      try {
        SamMain.logger
            .fine("Calling endOfTransaction UPB Meal Voucher Process");
        endOfTransaction(false, ws);
      } catch (RemoteException re) {
        SamMain.logger.severe("Remote exception on endOfransaction "
            + re.toString());
        return -1;
      }
    }
    return 0;
  }

  /**
   * Sends a single request for the remaining payable amount; returns -1 on refusal or failure,
   * otherwise the confirm result (0 when confirmation is deferred).
   */
  int handleUPBElectronicMealService(int tenderId, String tenderGroup,
      int maxToPay, Sam_2 ws) {
    int amtPaid = 0;
    int rc = 0;

    if ( ws.UPBr != null )
      amtPaid = ws.UPBr.getVouchersTotAmount();
    else
      amtPaid = 0;

    if (ws.getNoJhim()) {
      MainElvis.logger
          .warning("^^^^ No JHIM defined, UPB Electronic meal service cannot be performed! ^^^");
      return -1;
    }

    // Nothing is requested once the amount already paid reaches the payable limit.
    if (amtPaid >= maxToPay) {
      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(
          "Title", "UPB Service"), new ParmVal("Info1",
              "Superato limite pagabile con Ticket"), new ParmVal(
                  "Info2", "Ammontare già pagato "
                      + ws.formatCurrency.getFormatted(amtPaid)
                      + " limite "
                      + ws.formatCurrency.getFormatted(maxToPay)),
                      new ParmVal("Info3", "Impossibile procedere con il pagamento"),
                      new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                      new ParmVal("CancelCallback", "CALLBACK_ABORT"));

      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0,
          ws);
      ws.waitSync.execute("GENERIC_INPUT",false);// wait response from gui
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,
          null, 0, ws);
      MainElvis.logger.warning("Amount paid " + amtPaid
          + " exceed max Ticket Amount " + maxToPay);
      return -1;
    }

    try {
      ws.upbService.upbOpenCommunication();
    } catch (Exception e1) {
      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(
          "Title", "UPB Service"), new ParmVal("Info1",
              "Mancata comunicazione con il PINPAD"), new ParmVal("Info2",
                  "Verificare il suo stato."), new ParmVal("Info3",
                      "Impossibile procedere con il pagamento"),
          new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)), new ParmVal(
              "CancelCallback", "CALLBACK_ABORT"));

      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0,
          ws);
      ws.waitSync.execute("GENERIC_INPUT",false);// wait response from gui
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,
          null, 0, ws);
      MainElvis.logger
          .warning("Not possible to communicate with WinEpts! Payment interrupted!");
      ws.upbService.upbCloseCommunication(this.getClass()
          .getCanonicalName());
      return -1;
    }

    String szToPay = ws.formatCurrency.getFormatted(maxToPay);
    String szPaidSoFar = ws.formatCurrency.getFormatted(amtPaid);

    // Signal requested amount to eft wrapper
    EftResp.setCurrentAmount(maxToPay, 0);

    JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title",
        "UPB Service"), new ParmVal("Info1", "(Pagabile "
            + szToPay
            + ") - (Pagato "
            + szPaidSoFar
            + ")"),
            new ParmVal("Info2",
                "Pagamento in corso..."), new ParmVal("Info3",
                    ""), new ParmVal("CancelButton", ""),
                    new ParmVal("CancelCallback", ""));
    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

    // Response flags are reset so only this request's reply is seen.
    EftResp.billingDone = false;
    EftResp.gotResp = false;
    try {
      // Example: maxToPay 1000 with 400 already paid requests 600.
      ws.upbService.upbElectronicMealService(
          ws.T_Manager.getTransactionNumber(), maxToPay - amtPaid);
    } catch (Exception e) {
      String errMsg = e.getMessage();
      BaseElvis.logger.warning("Exception received from UPB service: "
          + errMsg);

      // An operator cancellation is only logged; any other error gets a dialog before the link is
      // closed.
      if ("ANNULLATA DA OPERATORE".equalsIgnoreCase(errMsg)) {
        BaseElvis.logger.warning("Going to close communication with EFT...");
      } else {

        // The service's own error text is preferred, with the exception message as fallback.
        String msgErrToDisp = (ws.UPBr.getErrorMsg() == null ? errMsg : ws.UPBr
            .getErrorMsg());

        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null,
            0, ws);

        parm = ws.jsonFactory.BuildParms(new ParmVal("Title",
            "Errore Winepts (Controllare PINPAD)"), new ParmVal("Info1",
                "Operazione " + ws.UPBr.getOperationID()), new ParmVal("Info2",
                    "non andata a buon fine!"),
                    new ParmVal("Info3", "Messaggio di errore: " + msgErrToDisp),
                    new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));

        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0,
            ws);
        ws.waitSync.execute("GENERIC_INPUT",false);// wait response from gui
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,
            ws);
      }

      ws.upbService.upbCloseCommunication(this.getClass()
          .getCanonicalName());
      return -1;
    }

    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

    TenderRecord tender = new TenderRecord();
    tender.n0_id = tenderId;
    tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(tenderId);
    // The tender records the value the service reports, which need not equal the amount requested.
    tender.amount = ws.UPBr.getVoucherValue();
    tender.n0_tender_type = ws.T_Manager.getN0TenderType(tenderId);
    tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(tenderId);
    tender.tender_type = ws.T_Manager.getSzTenderType(tenderId);
    tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(tenderId);
    tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(tenderId);
    tender.szAuthCode = ws.UPBr.getOperationID();
    tender.numOfTickets = ws.UPBr.getNumOfVouchers();

    // Either the voucher is confirmed now, or needUPBConfirm marks it for confirmation later,
    // leaving rc at 0.
    boolean immediateConfirmRequired = ws.UPBr.getImmediateConfirmElectVoucher();

    BaseElvis.logger.fine("Check if immediate confirm is needed "
        + immediateConfirmRequired);
    if (immediateConfirmRequired) {
      try {
        rc = UPBConfirm.immediateConfirm(ws.UPBr.getOperationID(),
            immediateConfirmRequired, ws);
      } catch (Exception e) {
        BaseElvis.logger
            .warning("Error occurred while completing UPB transaction: "
                + e.getMessage());
        ws.upbService.upbCloseCommunication(this.getClass()
            .getCanonicalName());
        return -1;
      }
    } else {
      ws.T_Manager.needUPBConfirm = true;
    }
    ws.upbService.upbCloseCommunication(this.getClass().getCanonicalName());
    // The tender is added only for rc 0, but the balance check below runs either way.
    if (rc == 0) {
      ws.T_Manager.addTender(tender);
      // The percentage cap shrinks only when one is configured: 1500 left and a tender of 600
      // leave 900.
      if (ws.deviceOptions.maxPercPayableWithTicket > 0) {
        int ticketAmt = ws.T_Manager.getMaxPercTicketAmount();
        ticketAmt -= tender.amount;
        ws.T_Manager.setMaxPercTicketAmount(ticketAmt);
      }
    }

    if (ws.T_Manager.getBalanceDue() == 0) {
      try {
        SamMain.logger
            .fine("Calling endOfTransaction at the end UPB Electronic Meal payment");
        endOfTransaction(false, ws);
      } catch (RemoteException re) {
        SamMain.logger.severe("Remote exception on endOfransaction "
            + re.toString());
        return -1;
      }
    }
    return rc;
  }
}
