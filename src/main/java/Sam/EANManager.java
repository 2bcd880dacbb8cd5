/*
 * Classifies scanned codes by asking ws.barManager for a type token and comparing it with fixed
 * tokens, then pulls parts out of the code: item code, embedded price and a weight derived from
 * prices. getItemCode and getItemPrice reuse the is* checks, so each call repeats the type lookup
 * and the log line. The EAN-13 check digit method closes the loop: getCodeZeroFilled and
 * getCodePriceFilled rebuild full 13-digit codes from a 7-character item code. The class keeps no
 * state; all lookup data comes through ws.
 */
package Sam;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;

import org.apache.commons.lang3.StringUtils;

public class EANManager {

	public boolean isCashierLogin(String ean, Sam_2 ws) {
		String type = ws.barManager.getBarcodeType(ean);
		// A null type, such as for an unknown code, gives false rather than an exception.
		boolean found = (type != null && type.equals("$V1_CASHIER$") ? true : false);
		
		BaseElvis.logger.info("isCashierLogin(" + ean + "): " + "- entered code type is: " + type + " - result: " + found);
		return found;
		
	}

	public boolean isEcommerceOrder(String ean, Sam_2 ws) {
		String type = ws.barManager.getBarcodeType(ean);
		boolean found = (type != null && type.equals("$ECOMMERCE_ORDER$") ? true : false);
		
		BaseElvis.logger.info("isEcommerceOrder(" + ean + "): " + "- entered code type is: " + type + " - result: " + found);
		return found;
	}
	
	public boolean isEcommerceOrderNew(String ean, Sam_2 ws) {
		String type = ws.barManager.getBarcodeType(ean);
		boolean found = (type != null && type.equals("$ECOMMERCE_ORDER_NEW$") ? true : false);
		
		BaseElvis.logger.info("isEcommerceOrder(" + ean + "): " + "- entered code type is: " + type + " - result: " + found);
		return found;
	}	

	public boolean isCustomer(String ean, Sam_2 ws) {
		String type = ws.barManager.getBarcodeType(ean);
		boolean found = (type != null && type.equals("$CUSTOMER$") ? true : false);
		
		BaseElvis.logger.info("isCustomer(" + ean + "): " + "- entered code type is: " + type + " - result: " + found); 
		return found;
	}

	public boolean isFixedMenuItem(String ean, Sam_2 ws) {
		String type = ws.barManager.getBarcodeType(ean);
		boolean found = (type != null && type.equals("$FIXED_MENU_ITEM$") ? true : false);
		
		BaseElvis.logger.info("isFixedMenuItem(" + ean + "): " + "- entered code type is: " + type + " - result: " + found); 
		return found;
	}
	
	public boolean isPriceLabel(String ean, Sam_2 ws) {
		String type = ws.barManager.getBarcodeType(ean);
		// Both the plain and the check variant of the price label count here.
		boolean found = (type != null && (type.equals("$PRICE_LABEL$") || type.equals("$PRICE_LABEL_CHECK$")) ? true : false);
		BaseElvis.logger.info("isPriceLabel(" + ean + "): " + "- entered code type is: " + type + " - result: " + found);  
		if (found)
			return found;
		else return false;
	}
	
	
	public boolean isComboItem(String ean, Sam_2 ws) {
		String type = ws.barManager.getBarcodeType(ean);
		boolean found = (type != null && type.equals("$COMBO_ITEM$") ? true : false);
		
		BaseElvis.logger.info("isComboItem(" + ean + "): " + "- entered code type is: " + type + " - result: " + found);  

		if (found)
			return found;
		else return false;
	}
	
	public boolean isLabelOfType(String ean, String typeStr, Sam_2 ws) {
		return isLabelOfType(ean, typeStr, false, ws);
	}
	
	/**
	 * The code is resolved first to its type token and then to its BarcodeTable; with no table the
	 * answer is false, otherwise matching is left to isType with manageVPrefix passed through.
	 */
	public boolean isLabelOfType(String ean, String typeStr, boolean manageVPrefix, Sam_2 ws) {
		String type = ws.barManager.getBarcodeType(ean);
		BarcodeTable b = ws.barManager.getBarcodeObject(type);
		if (b != null)
			return b.isType(typeStr, manageVPrefix);
		else return false;
	}
	
	
	public boolean isCheckPriceLabel(String ean, Sam_2 ws) {
		String type = ws.barManager.getBarcodeType(ean);
		boolean found = (type != null && type.equals("$PRICE_LABEL_CHECK$") ? true : false);
		BaseElvis.logger.info("isCheckPriceLabel(" + ean + "): " + "- entered code type is: " + type + " - result: " + found);  
		return found;
	}

	public boolean isWeightLabel(String ean, Sam_2 ws) {
		String type = ws.barManager.getBarcodeType(ean);
		boolean found = (type != null && (type.equals("$WEIGHT_LABEL$") || type.equals("$WEIGHT_LABEL_CHECK$")) ? true : false);
		BaseElvis.logger.info("isWeightLabel(" + ean + "): " + "- entered code type is: " + type + " - result: " + found);  
		return found;
	}
	
	public boolean isWeightPriceLabel(String ean, Sam_2 ws) {
		String type = ws.barManager.getBarcodeType(ean);
		boolean found = (type != null && type.equals("$WEIGHT_LABEL_CHECK$") ? true : false);
		BaseElvis.logger.info("isWeightPriceLabel(" + ean + "): " + "- entered code type is: " + type + " - result: " + found);  
		return found;
	}
	
	/**
	 * The order of checks matters: an e-commerce order yields characters 3 to 9, a price or weight
	 * label yields the first seven characters, and only then is the full definition consulted. A
	 * code shorter than the chosen range makes substring throw.
	 */
	public String getItemCode(String ean, Sam_2 ws) {
		if (isEcommerceOrder(ean, ws))
			return ean.substring(3, 10);
		else if (isPriceLabel(ean, ws) || isWeightLabel(ean, ws))
			return ean.substring(0,7);
		else {
			BarcodeTable def = ws.barManager.getBarcodeTypeFull(ean);
			if (def != null) {
				if (def.isType("ORDER", true))
					return def.getSubstringFromEanBySubtype(ean, "NUMBER");
				else if (def.isType("PRICE_LABEL", true) || def.isType("PRICE_LABEL_DIV_10", true) || def.isType("WEIGHT_LABEL", true)) {
					// The CODE part is read from tmp, the code after fillPropWithSomething with
					// "PRICE CHECKER" and "0". The result is the pattern plus that part, with "0"
					// added when the definition has a PRICE CHECKER part.
					String tmp = def.fillPropWithSomething(ean, "PRICE CHECKER", "0");
					BaseElvis.logger.info("ean: " + ean + ", tmp: " + tmp);
					BaseElvis.logger.finest("pattern: " + def.pattern + ", itemCode: " + def.getSubstringFromEanBySubtype(tmp, "CODE") + ", checkDigit: " + def.getSubstringFromEanBySubtype(tmp, "CHECK DIGIT"));
					String retString = def.pattern + def.getSubstringFromEanBySubtype(tmp, "CODE") + (def.getSubstringFromEanBySubtype(tmp, "PRICE CHECKER") != null ? "0" : "");  
					BaseElvis.logger.finest("retString: " + retString);  
					return retString;
				}
			}
			// Fallback for codes with no definition or with a definition of any other type.
			return ean.substring(0, 7);
		}
	}
	
	public String getFixPartItemCode(String ean, Sam_2 ws) {
		return ean.substring(0,7);
	}
	
	
	public int getItemPrice(String ean, Sam_2 ws) {
		int retVal = 0;
		try {
			BarcodeTable def = ws.barManager.getBarcodeTypeFull(ean);
			// When the second meaning is the amount token, offset2 and len2 locate the price;
			// otherwise digits 7 to 11 are used, e.g. "2123456012345" gives "01234", which is
			// 1234.
			if (isPriceLabel(ean, ws) && def != null) {
				String amtMeaning = def.getFormattedMeaning(2);
				if (amtMeaning.equals("$PRICE_LABEL_AMOUNT$")) {
					int amtOffset = Integer.parseInt(def.offset2);
					int amtLength = Integer.parseInt(def.len2);
					return Integer.parseInt(ean.substring(amtOffset , amtOffset + amtLength));
				} else
					return Integer.parseInt(ean.substring(7,12));
			} else if (def.isType("PRICE_LABEL_DIV_10", true))
				return def.getIntSubStringFromEanBySubtype(ean, "PRICE_DIV_10");
			else if (def.isType("PRICE_LABEL", true))
				return def.getIntSubStringFromEanBySubtype(ean, "PRICE");
			else
				return retVal;
		} catch (Exception e) {
			// Any exception, including a failed parse or a null definition, is logged and gives 0.
			BaseElvis.logger.severe( e.getMessage());
			return retVal;
		} 
	}
	
	/**
	 * Computes labelPrice * 1000 / unitPrice rounded half up on the first decimal. E.g. unit 1500,
	 * label 800: 533.33 * 10 = 5333.3, cast 5333, round digit 3, 533, no increment. With label
	 * 795: 5300, result 530.
	 */
	public int getItemWeightFromLabelPrice(int unitPrice, int labelPrice) {
		// formula = ((price_in_barcode * 1000) / price_unit) * 10 => its integer, so it will be like (0.5300000 -> round it to 5)
		// ((price_in_barcode * 1000) / price_unit)(5.3) => (5.300000  -> round it to 5)
		// ultima cifra arrotonda, da luogo a un peso con 3 decimali
		
		float calcWeight = ((labelPrice * 1000.0F) / unitPrice) * 10;
		BaseElvis.logger.info("==> calcWeight = " + calcWeight);
		
		int returnWeight = (int)calcWeight;
		BaseElvis.logger.info("==> returnWeight1 = " + returnWeight);

		// round holds the first decimal digit of the quotient; the division by ten then drops it.
		int round = returnWeight % 10;
		BaseElvis.logger.info("==> round1 = " + round);

		returnWeight = returnWeight /10;
		BaseElvis.logger.info("==> returnWeight2 = " + returnWeight + " round2 = " + round);

		if (round >= 5) // round up, dovevo arrotondare
			returnWeight++;
		BaseElvis.logger.info("==> returnWeight3 = " + returnWeight + " round3 = " + round);
				
		BaseElvis.logger.info("==> WEIGHT FROM label code = " + returnWeight + "g LABEL price = " + labelPrice + " UNIT price = " + unitPrice);
		
		return returnWeight;
	}
	
	
	/**
	 * Only a 7-character item code makes 12 digits. Any other length fails the check digit call,
	 * which is logged, and the code is returned without a check digit.
	 */
	public String getCodeZeroFilled(String ean, Sam_2 ws) {
		String tmp = getItemCode(ean, ws);
		tmp += "00000";
		try {
			tmp += getEAN13CheckDigit(tmp);
		} catch (Exception e) {
			BaseElvis.logger.warning( e.getMessage());			
		}
		return tmp;
	}

	/**
	 * E.g. ean "2123456" and price 350 give "212345600350" plus check digit 5. A price above 99999
	 * is not cut by leftPad, so the length check fails and no digit is added.
	 */
	public String getCodePriceFilled(String ean, int price, Sam_2 ws) {
		String tmp = ean;
		tmp += StringUtils.leftPad("" + price, 5, "0");
		try {
			tmp += getEAN13CheckDigit(tmp);
		} catch (Exception e) {
			BaseElvis.logger.warning( e.getMessage());			
		}
		return tmp;
	}

	
	
	public String getEAN13CheckDigit(String ean) throws Exception {
		if (ean.length() != 12) {
			throw new Exception("WRONG LENGTH for EAN13 barcode " + ean);
		}
		long tot = 0;
		// Digits at even positions weigh 1 and at odd positions 3; a non-digit character makes
		// Long.parseLong throw.
		for (int i = 0; i < 12; i++)
			tot = tot + (Long.parseLong(String.valueOf(ean.charAt(i))) * (i % 2 == 0 ? 1 : 3));
		// The digit is what brings the sum to a multiple of ten, e.g. a sum of 55 gives 5 and a
		// sum of 60 gives 0.
		return (tot % 10L == 0 ? "0" : "" + (10L - tot % 10L));

		
	}
	
//	metodo che verifica se un barcode è una carta prepagata: tipo GIFTCARD oppure codice GS1 con (01) e (21)
	
	public boolean isPrepagataConad(String ean, Sam_2 ws) {
		String bCodeType = ws.barManager.getBarcodeType(ean);
		if (bCodeType != null && bCodeType.equals("$GIFTCARD$") ) {
			return true;
		}
		else if(ean.startsWith("(01)") && ean.contains("(21)")){
			return true;
		}
			
		return false;
	}
	
	
	public boolean verifyEAN13CheckDigit(String ean) {
		
		if (ean.length() != 13) {
			// Only 13-character codes are checked; every other length passes.
			return true; // accetto altre lunghezze
		} 

		try {
			String checkDigit = getEAN13CheckDigit(ean.substring(0, 12));
			return checkDigit.equals(ean.substring(12, 13));
		} catch (Exception ex) {
			BaseElvis.logger.logException(ex);
			return false;
		}
	}


	public String cutLeadingZeroes(String code) {
		//	to cut leading zeroes from a code
		if (code.length() > 20) 
			return code;
		// Each pass removes the first "0", which is the leading one; an all-zero code ends up
		// empty.
		while (code.startsWith("0"))
			code = code.replaceFirst("0", "");
		BaseElvis.logger.info("Now is " + code); 
		return code;
	}
	

	
}
