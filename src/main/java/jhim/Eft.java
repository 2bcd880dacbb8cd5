package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import eft.EftTermIF;
import eft.PanResult;

import zenvifen.BaseElvis;

import java.io.IOException;

/**
 *
 * The <code>Eft</code> class handle the payment through the eftterm.EftTerm
 * and the eftterm.EftTermIF classes.
 * <p>
 * Using some static classes <code>Eft</code> make an automaton that calls
 * the right functions on the eftterm.EftTerm and the eftterm.EftTermIF interface.
 */
public class Eft extends PosDevice {

	/**
	 * Set only by Init. Every handler below dereferences it, so Init must have succeeded in
	 * loading a driver first.
	 */
	public static EftTermIF eftterm;

	static boolean init = false;

	/**
	 * Starts at -1, which is also the value used when a payment carries no transaction number.
	 */
	static int lastXactNumber = -1; 

	static MyCallback cb;

	/**
	 * Creates the Callback.
	 */
	public Eft() {
		BaseElvis.logger.info("##EFT Invoke Constructor");
		// cb is static, so each new Eft replaces the callback used by every static handler. State
		// held by the previous one is no longer reachable.
		cb = new MyCallback();
		BaseElvis.logger.info("##EFT initilize call back");
	}

	/**
	 * Get all the parameters for the eftterm.EftTerm and the eftterm.EftTermIF
	 * classes (Ip Address, IP port, termId and regId). Then try to connect to
	 * the idle device.
	 * In case of exception during the connection, disconnect and retry.
	 *
	 * @param n the JSon Node to handle
	 * @param tsc the JhimRunner instance that call the Init function
	 */
    static public void Init(JsonRootNode n, JhimRunner tsc) {
    	String address = Jhim.jhimCfg.getEftAddress(); 
		int port = Jhim.jhimCfg.getEftPort();
		int termid = Jhim.jhimCfg.getEftTermid();
		int regid = Jhim.jhimCfg.getEftRegid();
		String eftType = Jhim.jhimCfg.getEftType();
		
        BaseElvis.logger.info("##EFT " + "Initialize Ip address or Serial port: ["+address+"]  ip Port or Baud rate: ["+port+"] termid: ["+termid+"] regid: [" + regid + "] eftDriverClass: ["+eftType+"]");
        // The driver class comes from configuration and must implement EftTermIF with a public
        // no-argument constructor. Otherwise Init logs the error and returns with eftterm
        // unchanged.
        try {
        	@SuppressWarnings("rawtypes")
			Class clazz = Class.forName(eftType);
        	eftterm = (EftTermIF)clazz.newInstance();
    	} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
    		BaseElvis.logger.logException(e);
    		return;
    	}
        try {
			BaseElvis.logger.info("Eft.Init OPEN communication with client...");
        	// cb is created only by the constructor, so an Eft must have been constructed before
        	// Init, or open receives a null callback.
        	eftterm.open(cb, address, port, termid, regid);

        } catch (IOException e) {
        	Jhim.logException(e);
        	// Abort and Close ignore their arguments, so passing nulls is fine. There is exactly
        	// one retry.
        	BaseElvis.logger.severe("Eft.Init failed OPEN communication with client. Try Abort");
            Abort(null, null);
            BaseElvis.logger.warning("Eft.Init Try Close ...");
            Close(null, null);
            try {
	            BaseElvis.logger.warning("Eft.Init Try again OPEN communication with client ...");
	            eftterm.open(cb, address, port, termid, regid);
            } catch (IOException e1) {
            	Jhim.logException(e1);
            	BaseElvis.logger.severe("Eft.Init OPEN communication failed again. Leave it!");
            }
        }
        // init becomes true once a driver was instantiated, even if both open attempts failed. It
        // stays false only when loading the class fails.
        init = true;
    }

    /**
     * Handle the payment action by reading the Amount parameter from the
     * JSon string sent by the JHIM.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the the Payment function
     */
    static public void Payment(JsonRootNode n, JhimRunner tsc) {
		int cashBackAmount = -1;
		int cardType = -1;
		int discountableAmt = -1;
		int appliedDiscount = -1;
		int xactNumber = -1;
		Boolean isCeliachia = false;
		Boolean isConadPay = false;

        JsonNode jsonParms = n.getNode(new Object[]{"parms"});
        // Amount is required. If it is missing or not an integer, Payment throws before any driver
        // is called. Text such as "12.50" also fails parseInt.
        int amt = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"Amount"}));
        // A missing or non-integer CashBackAmount leaves -1, so every branch treats it as no
        // cashback (only > 0 triggers CashBackPayment).
        try {
        	cashBackAmount = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"CashBackAmount"}));
        } catch (Exception e)
        {       	
        }
        
        // The branch is chosen by the configured driver class name, compared case-insensitively.
        if("eft.EftTerm88".equalsIgnoreCase(Jhim.jhimCfg.getEftType()))
        {
        	// The three fields are read in order, and the first missing or non-integer one
        	// (NumberFormatException is an IllegalArgumentException) skips the rest. The catch
        	// resets cardType and discountableAmt, but xactNumber keeps whatever was parsed.
        	try {
        		String tmp =  jsonParms.getNumberValue(new Object[]{"CardType"});
        		cardType = Integer.parseInt(tmp);
        		tmp =  jsonParms.getNumberValue(new Object[]{"DiscountableAmt"});
        		discountableAmt = Integer.parseInt(tmp);
        		tmp =  jsonParms.getNumberValue(new Object[]{"TransactionNumber"});
        		xactNumber = Integer.parseInt(tmp);
        	} catch (IllegalArgumentException e)
        	{
        		cardType = -1;
        		discountableAmt = -1;
        	}
			// Only a change of transaction number clears the billing held by the callback. A
			// repeated number, or -1 twice in a row, keeps it.
			if (xactNumber != lastXactNumber)
			{
				lastXactNumber = xactNumber;
				cb.resetLastBilling();
			}
        	try {
				eftterm.Payment88(amt, cardType, discountableAmt);
			} catch (IOException e) {
				Jhim.logger.severe("###### Error occurred: " + e.getMessage());
				// On an I/O failure the 88 and Argentea branches report a failed result through
				// the callback. The other branches only log it.
				cb.response(-1, e.getMessage(), null, "1", null, null, cardType, null, null, 0, 0);
			}
        }
        else if("eft.EftArgentea".equalsIgnoreCase(Jhim.jhimCfg.getEftType()))
        {
        	int amount = -1;
        	int xact = -1;
        	int posId = -1;
        	boolean isBpe = false;
        	// As in the 88 branch, the first missing field stops parsing, and the later ones keep
        	// their defaults (-1 or false).
        	try {
        		String tmp =  jsonParms.getNumberValue(new Object[]{"Amount"});
        		amount = Integer.parseInt(tmp);
        		tmp =  jsonParms.getNumberValue(new Object[]{"Xact"});
        		xact = Integer.parseInt(tmp);
        		tmp =  jsonParms.getNumberValue(new Object[]{"PosId"});
        		posId = Integer.parseInt(tmp);
        		isBpe = jsonParms.getBooleanValue(new Object[]{"IsBpe"});
        	} catch (IllegalArgumentException e) { }
        	
        	
        	try {
        		eftterm.PaymentArgentea(amount, xact, posId, isBpe);
			} catch (IOException e) {
				Jhim.logger.severe("###### Error occurred: " + e.getMessage());
				cb.response(-1, e.getMessage(), null, "1", null, null, cardType, null, null, 0, 0);
			}
        }
        else if ("eft.EftTermEPTS".equalsIgnoreCase(Jhim.jhimCfg.getEftType()))
        {
        	try {
        		isCeliachia = jsonParms.getBooleanValue(new Object[] {"IsCeliachia"});
        		Jhim.logger.info("IsCeliachia paramenter found with value " + isCeliachia);
        	} catch (IllegalArgumentException e) {
        		Jhim.logger.warning("###### Error occurred parsing isCeliachia keyword: " + e.getMessage());
        		isCeliachia = false;
        	}
        	try {
        		String tmp =  jsonParms.getNumberValue(new Object[]{"Xact"});
        		xactNumber = Integer.parseInt(tmp);
        	} catch (IllegalArgumentException e)
        	{
        		Jhim.logger.warning("###### Error occurred parsing Xact keyword: " + e.getMessage());
        		xactNumber = -1;        		
        	}
        	try {
        		String tmp =  jsonParms.getNumberValue(new Object[]{"DiscountableAmt"});
        		discountableAmt = Integer.parseInt(tmp);
        	} catch (IllegalArgumentException e)
        	{
        		Jhim.logger.warning("###### Error occurred parsing DiscountableAmt keyword: " + e.getMessage());
        		discountableAmt = -1;        		
        	}
        	
        	try {
        		String tmp =  jsonParms.getNumberValue(new Object[]{"AppliedDiscount"});
        		appliedDiscount = Integer.parseInt(tmp);
        	} catch (IllegalArgumentException e)
        	{
        		Jhim.logger.warning("###### Error occurred parsing discountLimit keyword: " + e.getMessage());
        		appliedDiscount = -1;        		
        	}
        	
        	try {
        		isConadPay = jsonParms.getBooleanValue(new Object[]{"IsConadPay"});
        	} catch (IllegalArgumentException e)
        	{
        		Jhim.logger.warning("Keyword isConadPay not found inside JSON assume default value = false");
        		isConadPay = false;        		
        	}

        	
        	// Routing order: ConadPay wins first. Then, if both discount fields are absent (-1), a
        	// celiachia or plain/cashback payment runs. If either field is present,
        	// PaymentConadCard runs, possibly with the other field still -1.
        	if(isConadPay)
        	{
        		int payId = 0x2C;
        		String cardNum = null;
        		try{
        			String tmp = jsonParms.getNumberValue(new Object[] {"PaymentId"});
        			payId = Integer.parseInt(tmp);
        		} catch(IllegalArgumentException e)
        		{
        			Jhim.logger.warning("Keyword PaymentId not found inside JSON assume default value = 0x2C");
        			payId = 0x2C;
        		};
        		try
        		{
        			cardNum = jsonParms.getStringValue(new Object[] {"CardNumber"});
        		}catch (IllegalArgumentException e)
        		{
        			Jhim.logger.warning("Keyword CardNumber not found inside JSON assume default value = null");
        			cardNum = null;
        		}
        		try{
        			// the card number itself is not written to the log
        			Jhim.logger.info("Attempting PaymentConadPay(" + amt + ", " + discountableAmt + ", " + appliedDiscount + ", " + payId + ", " + (cardNum == null ? null : "****") + ")") ;
        			eftterm.PaymentConadPay(amt, discountableAmt, appliedDiscount, payId, cardNum);
        		} catch(IOException e){ Jhim.logException(e);};
        	}
        	else if ((appliedDiscount == -1) && (discountableAmt == -1))
        	{
            	if(isCeliachia)
            	{
            		try {
    					eftterm.PaymentCeliachia(amt,xactNumber);
    				} catch (IOException e) {
    					Jhim.logException(e);
    				}
            	}
            	else
            	{
                	try {
    					if(cashBackAmount > 0)
    					{
    						eftterm.CashBackPayment(amt, cashBackAmount);
    					}
    					else 
    					{
    						eftterm.Payment(amt);
    					}
    				} catch (IOException e) {
    					Jhim.logException(e);
    				}
            	}
        	}
        	else
        	{
        		try {
					eftterm.PaymentConadCard(amt, discountableAmt, appliedDiscount);
				} catch (IOException e) {
					Jhim.logException(e);
				}
        	}
			// In this branch the billing reset runs after the payment call, not before it as in
			// the 88 branch.
			if (xactNumber != lastXactNumber)
			{
				lastXactNumber = xactNumber;
				cb.resetLastBilling();
			}
        }
        else
        {
	 		try {
				if(cashBackAmount > 0)
				{
					eftterm.CashBackPayment(amt, cashBackAmount);
				}
				else 
				{
					eftterm.Payment(amt);
				}
			} catch (IOException e) {
				Jhim.logException(e);
			}
        }
    }

    /**
     * Handle the refund action by reading the Amount parameter from the
     * JSon string sent by the JHIM.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the Refund function
     */
    static public void Refund(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms = n.getNode(new Object[]{"parms"});
        // As in Payment, a missing or non-integer Amount throws here rather than being logged.
        int amt = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"Amount"}));
        try {
			eftterm.Refund(amt);
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    /**
     * Cancel the last operation.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the Void function
     */
    static public void Void(JsonRootNode n, JhimRunner tsc) {
        try {
			eftterm.Void();
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    /**
     * Init the POS settlement.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the PPinit function
     */
    static public void PPinit(JsonRootNode n, JhimRunner tsc) {
        try {
			eftterm.PPinit();
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    /**
     * Ask for the operation totals.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the Totals function
     */
    static public void Totals(JsonRootNode n, JhimRunner tsc) {
        try {
			eftterm.Totals();
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    static public void PosStatus(JsonRootNode n, JhimRunner tsc) {
        try {
			eftterm.PosStatus();
		} catch (IOException e) {
			Jhim.logException(e);
		}
		
	}
    
    /**
     * Enables the billing on the terminal.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the EnableBilling function
     */
    static public void EnableBilling(JsonRootNode n, JhimRunner tsc) {
        try {
			eftterm.EnableBilling(true);
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    /**
     * Disables the billing on the terminal.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the DisableBilling function
     */
    static public void DisableBilling(JsonRootNode n, JhimRunner tsc){
        try {
			eftterm.EnableBilling(false);
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    /**
     * Print the last bill.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the ReprintBilling function
     */
    static public void ReprintBilling(JsonRootNode n, JhimRunner tsc) {
    	boolean askToEFTPos = false;
        // A missing parms node or AskBilling flag means a local reprint.
        try {
            JsonNode jsonParms = n.getNode(new Object[]{"parms"});
            askToEFTPos = jsonParms.getBooleanValue(new Object[]{"AskBilling"});
        	BaseElvis.logger.info("AskBilling value " + askToEFTPos);
        } catch (IllegalArgumentException e)
        {
        	askToEFTPos = false;
        	BaseElvis.logger.info("Method called without parameters assume reprint of memorized billing");
        }
    	// The 88 driver always reprints the locally stored bill, even when AskBilling is true.
    	if ("eft.EftTerm88".equalsIgnoreCase(Jhim.jhimCfg.getEftType())) 
    	{
    		askToEFTPos = false;
    		BaseElvis.logger.info("EFTProtocol88 supports reprint of memorized billing ONLY! Do not ask to EFTPos");
    	}
    	if (askToEFTPos)
    	{
            // On success this returns without a local reprint. On IOException it falls through to
            // the local reprint below.
            try {
            	BaseElvis.logger.info("Asking last available billing to EFT POS");
    			eftterm.askLastBilling();
    			return;
    		} catch (IOException e) {
    			Jhim.logException(e);
    		}
    	}
    	//Sending locally memorized commercial bill.
    	cb.reprintBilling();
    }

    /**
     * UPB reprint bill.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the ReprintUPBBill function
     */
    static public void ReprintUPBBilling(JsonRootNode n, JhimRunner tsc) {
    	
    	cb.reprintUPBBilling();
    }

    /**
     * Resend the last result.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the ResendResult function
     */
    static public void ResendResult(JsonRootNode n, JhimRunner tsc) {
        try {
			eftterm.ResendResult();
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    /**
     * Information about the card status.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the PanChecked function
     */
    static public void PanChecked(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms = n.getNode(new Object[]{"parms"});
        PanResult pr = new PanResult();
		// result and currency must fit in a byte (-128..127). Otherwise parseByte throws before
		// the driver is called. amount is passed on as text.
		pr.result = Byte.parseByte(jsonParms.getNumberValue(new Object[]{"result"}));
		pr.currency = Byte.parseByte(jsonParms.getNumberValue(new Object[]{"currency"}));
        pr.amount = jsonParms.getStringValue(new Object[]{"amount"});
        try {
			eftterm.PanChecked(pr);
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    /**
     * Generic option.
     *
     *  @param n the JSon Node to handle
     *  @param tsc the JhimRunner instance that call the OptionSelect function
     */
    static public void OptionSelect(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms = n.getNode(new Object[]{"parms"});
        int val = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"val"}));
        try {
			 eftterm.Select(val);
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    /**
     * UPB PaperMeal Service.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the UPBPaperMealService function
     */
    static public void UPBPaperMealService(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms = n.getNode(new Object[]{"parms"});
        // This request uses the keys "amount" and "szEAN", unlike the recharge requests, which use
        // "amt" and "EAN".
        int xact = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"xact"}));
        int amt = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"amount"}));
        String EAN = jsonParms.getStringValue(new Object[]{"szEAN"});
		try {
			eftterm.UPBPaperMealService(xact,amt,EAN);
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    /**
     * UPB ElectronicMeal Service.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the UPBElectronicMealService function
     */
    static public void UPBElectronicMealService(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms = n.getNode(new Object[]{"parms"});
        int xact = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"xact"}));
        int amt = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"amount"}));
		try {
			eftterm.UPBElectronicMealService(xact,amt);
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    /**
     * Conad prepaid telecom price recharge.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the UPBPrepagataRecharge function
     */
    static public void UPBPrepagataConadRecharge(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms = n.getNode(new Object[]{"parms"});
        int xact = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"xact"}));
        // The serial number and the phone number below are both read from the same
        // "phone_serial_num" key.
        int amt = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"amt"}));
        String EAN = jsonParms.getStringValue(new Object[]{"EAN"});
        String serialNum = jsonParms.getStringValue(new Object[]{"phone_serial_num"});
		try {
			eftterm.UPBPrepagataRecharge(xact, amt, EAN, serialNum);
		} catch (IOException e) {
			Jhim.logException(e);
		}
	}

    /**
     * Online recharge price.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the UPBOnlineRecharge function
     */
    static public void UPBOnlineRecharge(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms = n.getNode(new Object[]{"parms"});
        int xact = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"xact"}));
        int amt = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"amt"}));
        String EAN = jsonParms.getStringValue(new Object[]{"EAN"});
        String PhoneNum = jsonParms.getStringValue(new Object[]{"phone_serial_num"});
		try {
			eftterm.UPBOnlineRecharge(xact, amt, EAN, PhoneNum);
		} catch (IOException e) {
			Jhim.logException(e);
		} 
	}

    /**
     * Offline recharge price.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the UPBOfflineRecharge function
     */
    static public void UPBOfflineRecharge(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms = n.getNode(new Object[]{"parms"});
        int xact = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"xact"}));
        String EAN = jsonParms.getStringValue(new Object[]{"EAN"});
        String PhoneNum = jsonParms.getStringValue(new Object[]{"phone_serial_num"});
        int amt = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"amt"}));
        try {
        	eftterm.UPBOfflineRecharge(xact, amt, EAN, PhoneNum);
    	} catch (IOException e) {
			Jhim.logException(e);
		} 
    }

    /**
     * UPB confirm transaction.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the UPBConfirm function
     */
    static public void UPBConfirm(JsonRootNode n, JhimRunner tsc) {
        JsonNode jsonParms = n.getNode(new Object[]{"parms"});
        int xact = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"xact"}));
        String opid = jsonParms.getStringValue(new Object[]{"opid"});
        // A missing or non-boolean confirm throws here, before the driver is called.
        boolean confirm = jsonParms.getBooleanValue(new Object[]{"confirm"});
        try {
			eftterm.UPBConfirm(xact, opid, confirm);
		} catch (IOException e) {
			Jhim.logException(e);
		} 
    }
    
    static public void OnlineItemConfirm(JsonRootNode n, JhimRunner tsc) {
    	JsonNode jsonParms = n.getNode(new Object[]{"parms"});
        String networkId = jsonParms.getStringValue(new Object[]{"networkId"});
        String productId = jsonParms.getStringValue(new Object[]{"productId"});
        int amount = Integer.parseInt(jsonParms.getNumberValue(new Object[]{"amount"}));
        
        try {
            eftterm.OnlineItemConfirm(networkId, productId, amount);
        } catch(IOException e)
        {
        	Jhim.logException(e);
        }
    }
    	

    /**
     * Close the POS connection.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the Close function
     */
    static public void Close(JsonRootNode n, JhimRunner tsc) {
        try {
			eftterm.close();
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    /**
     * Stops the current transaction.
     *
     * @param n the JSon Node to handle
     * @param tsc the JhimRunner instance that call the Abort function
     */
    static public void Abort(JsonRootNode n, JhimRunner tsc) {
        BaseElvis.logger.info("Aborting EFT transaction");
        try {
			eftterm.Abort();
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }
 
}
//end of Eft
