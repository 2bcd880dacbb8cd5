/*
 * Loads a BDV from a remote query service, turns each of its rows into an item sent to the GUI,
 * and exposes header fields of the loaded BDV. exec fetches the BDV as JSON with query code 1018
 * and stores it in goldBdvHeader. It then creates a fresh TransactionManager on ws and calls
 * loadCustomerFromGold (query 1022), and sells the rows only if that lookup succeeds. For
 * cancellations, hasBeenThisBdvInvoiced (query 1009) decides whether a credit note prints. The
 * getters read row 1 of the stored BDV, so they return data only after exec has parsed one.
 */
package Sam;

import com.google.gson.JsonSyntaxException;

import zenvifen.Addresses;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.Loyalty;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import importexport.GoldBdvHeader;
import importexport.GoldCustomer;

import java.rmi.RemoteException;

public class BdvHandling extends Object implements MsgConstants {

	/**
	 * Assigned by exec as soon as the JSON answer parses, before the customer lookup, so it keeps
	 * that BDV even when the customer load later fails.
	 */
	GoldBdvHeader goldBdvHeader;

	/**
	 * Returns null when no BDV has been loaded or row 1 is missing or null. The getters that follow
	 * keep the same rule.
	 */
	public String getCodgara() {
		if (goldBdvHeader != null && goldBdvHeader.tscctsco.length > 1 && goldBdvHeader.tscctsco[1] != null) {
			return goldBdvHeader.tscctsco[1].tsccscodgara;
		} else {
			return null;
		}
	}

	public String getCodprogetto() {
		if (goldBdvHeader != null && goldBdvHeader.tscctsco.length > 1 && goldBdvHeader.tscctsco[1] != null) {
			return goldBdvHeader.tscctsco[1].tsccscodprogetto;
		} else {
			return null;
		}
	}

	public String getCoddoc() {
		if (goldBdvHeader != null && goldBdvHeader.tscctsco.length > 1 && goldBdvHeader.tscctsco[1] != null) {
			return goldBdvHeader.tscctsco[1].tsccscoddoc;
		} else {
			return null;
		}
	}

	public String getCodPrj() {
		if (goldBdvHeader != null && goldBdvHeader.tscctsco.length > 1 && goldBdvHeader.tscctsco[1] != null) {
			return goldBdvHeader.tscctsco[1].tsccscodprogetto;
		} else {
			return null;
		}
	}

	public String getCodDoc() {
		if (goldBdvHeader != null && goldBdvHeader.tscctsco.length > 1 && goldBdvHeader.tscctsco[1] != null) {
			return goldBdvHeader.tscctsco[1].tsccscoddoc;
		} else {
			return null;
		}
	}

	public String getDateDoc() {
		if (goldBdvHeader != null && goldBdvHeader.tscctsco.length > 1 && goldBdvHeader.tscctsco[1] != null) {
			// Keeps only the first 10 characters of the document date text, so that text must be
			// at least 10 characters long or substring throws.
			return goldBdvHeader.tscctsco[1].tsccsddoc.substring(0, 10);
		} else {
			return null;
		}
	}

	public String getTypeDoc() {
		if (goldBdvHeader != null && goldBdvHeader.tscctsco.length > 1 && goldBdvHeader.tscctsco[1] != null) {
			// Maps document types 1 to 4 to fixed labels, and any other value yields NP.
			switch (goldBdvHeader.tscctsco[1].tsccstdoc) {
				case 1:
					return "CONVENZIONE";
				case 2:
					return "ORDINE";
				case 3:
					return "CONTRATTO";
				case 4:
					return "RICEVUTA";
				default:
					return "NP";
			}
		} else {
			return null;
		}
	}

	/********************************************************
	 * exec: carica il BDV richiesto, il relativo cliente
	 * e invia le righe del BDV alla GUI.
	 *******************************************************/
	boolean exec(String bdvCode, Sam_2 ws) {
		String result;
		// isSaldo and isAnnullo come from the header causale. loggedSpecialBDV makes sure the
		// extra 996 item is sent at most once per call.
		boolean isSaldo = false, isAnnullo = false, loggedSpecialBDV;
		// valSaldo, vatSaldo and vatCode are captured from the row with barcode 2000000019314 and
		// reused for any later row that lacks a VAT rate.
		int x, valSaldo = 0;
		Float vatSaldo = null;
		int vatCode = 0;

		BaseElvis.logger.info("BDV Handling ");
		BaseElvis.logger.info("Looking for BDV:" + bdvCode);
		// Query 1018 answers with the BDV JSON, with text containing NOT FOUND, or with -1. Both
		// special answers are checked before any parsing.
		result = SendYB.execute(1018, bdvCode, ws);
		if (BaseElvis.isQueryResultOk(result)) {
			MainElvis.logger.info("Result is: " + result);
			if (result != null) {
				if (result.contains("NOT FOUND")) {
					MainElvis.logger.warning("BDV Not found");
					ws.dialogMsg(ws.lh.getMsg(50036, 0), ws.lh.getMsg(50037, 0) + bdvCode + ws.lh.getMsg(51365, 0),
							"notfound.png");
					return false;
				}
				if ("-1".equals(result)) {
					MainElvis.logger
							.warning("GMI service is not running. Please restart GMI service on server");
					ws.dialogMsg(ws.lh.getMsg(50036, 0), ws.lh.getMsg(50349, 0) + "(rc = -1)",
							"notfound.png");
					return false;
				}
			}

			try {
				goldBdvHeader = BaseElvis.gson.fromJson(result, GoldBdvHeader.class);

				try {
					// The transaction manager must exist before the invoiced check, the customer
					// load and the VAT code conversion, because all three call into it. A
					// RemoteException here aborts the load.
					ws.T_Manager = new TransactionManager(ws);
				} catch (RemoteException e) {
					MainElvis.logger.warning("Error converting JSON");
					MainElvis.logger.logException(e);
					return false;
				}

				ws.ecommerceOrder = bdvCode;
				ws.T_Manager.set_xact_type(26);
				// Causale RVS sets isSaldo and CCC sets isAnnullo. With any other causale, the
				// rows are sold with their own prices.
				if ("RVS".equalsIgnoreCase(goldBdvHeader.tscctcausale)) {
					isSaldo = true;
					MainElvis.logger.warning("Arrivato Saldo");
				}
				if ("CCC".equalsIgnoreCase(goldBdvHeader.tscctcausale)) {
					isAnnullo = true;
					MainElvis.logger.warning("Arrivato Annullo");
					// Only a cancellation whose number already appears on a logged invoice
					// switches on the automatic credit note print.
					if (hasBeenThisBdvInvoiced(bdvCode, ws)) {
						ws.T_Manager.setAutomaticPrintCreditNote();
					}
				}
				// No row is sent unless the customer numbered tscctcincsm loads. Otherwise a
				// dialog shows that number and exec returns false.
				if (loadCustomerFromGold(goldBdvHeader.tscctcincsm, ws) == true) {
					loggedSpecialBDV = false;
					for (x = 0; x < goldBdvHeader.tscctsco.length; x++) {
						Plu plu = new Plu();
						plu.code = goldBdvHeader.tscctsco[x].tsccsbarcode;
						// The two listed barcodes get item type 9 and every other row gets 8. For
						// cancellations, this type later decides which flag value is passed to
						// sendItemToGui.
						if ("2000000019314".equalsIgnoreCase(plu.code)
								|| "2000000011110".equalsIgnoreCase(plu.code)) {
							plu.itemType = 9;
						} else {
							plu.itemType = 8;
						}

						if ("2000000019314".equalsIgnoreCase(plu.code)) {
							valSaldo = goldBdvHeader.tscctsco[x].tsccsprz;
							vatSaldo = goldBdvHeader.tscctsco[x].tsccsttva;
							vatCode = goldBdvHeader.tscctsco[x].tsccsctva;
						}
						plu.descr = goldBdvHeader.tscctsco[x].tsccsdesriga;
						// Under isSaldo only the 2000000011110 row is negated. isAnnullo then
						// negates every row, overriding that choice, and marks each row as a
						// refund.
						if ("2000000011110".equalsIgnoreCase(plu.code) && isSaldo) {
							plu.price = goldBdvHeader.tscctsco[x].tsccsprz * -1;
						} else {
							plu.price = goldBdvHeader.tscctsco[x].tsccsprz;
						}
						if (isAnnullo) {
							plu.price = goldBdvHeader.tscctsco[x].tsccsprz * -1;
						}
						// A fractional quantity is folded into the price: price 1000 with quantity
						// 1.5 becomes quantity 1 and price 1500. A whole quantity is rounded to an
						// int.
						if (isDecimalQty(goldBdvHeader.tscctsco[x].tsccsqta)) {
							plu.qty = 1;
							plu.price = Math.round(
									plu.price * goldBdvHeader.tscctsco[x].tsccsqta);
						} else {
							plu.qty = Math.round(goldBdvHeader.tscctsco[x].tsccsqta);
						}
						if (isAnnullo) {
							plu.refund = true;
						}

						// A row without a VAT rate inherits vatSaldo, which is set only if the
						// 2000000019314 row came earlier in the array. The first such row also
						// sends a separate 996 item priced at valSaldo ahead of itself.
						if (goldBdvHeader.tscctsco[x].tsccsttva == null) {
							goldBdvHeader.tscctsco[x].tsccsttva = vatSaldo;
							if (loggedSpecialBDV == false) {
								loggedSpecialBDV = true;
								// In questo codice non vengono creati gli articoli quindi dobbiamo gestirlo a
								// mano qui
								Plu pluSpecial = new Plu();
								pluSpecial.code = "996";
								pluSpecial.price =valSaldo;
								pluSpecial.itemType = 8;
								pluSpecial.descr = "Buono di Vendita Speciale";
								pluSpecial.discount = 0;
								pluSpecial.vat = "" + vatSaldo;
								pluSpecial.vat = pluSpecial.vat.replace(".", "") + "0";
								pluSpecial.dept = "10";
								MainElvis.logger.info("### Vat percentage is" + pluSpecial.vat);
								pluSpecial.discountable = false;
								pluSpecial.origprice = "" + valSaldo;

								pluSpecial.vatcode = vatCode;

								pluSpecial.ticket_payable = false;
								pluSpecial.bl_celiac = false;
								pluSpecial.exclude_bolloni = false;
								pluSpecial.notFound = 0;
								ws.sellItem.sendItemToGui(pluSpecial, 1, false, false, false, ws);

							}

						}

						plu.discount = 0;
						plu.dept = "10";
						plu.vat = "" + goldBdvHeader.tscctsco[x].tsccsttva;
						// Turns the VAT rate into a digit string by dropping the dot and appending
						// 0, so 22.0 becomes 220 and then 2200.
						plu.vat = plu.vat.replace(".", "") + "0";
						MainElvis.logger.info("### Vat percentage is" + plu.vat);
						plu.discountable = false;
						plu.origprice = "" + goldBdvHeader.tscctsco[x].tsccsprz;
						plu.vatcode = goldBdvHeader.tscctsco[x].tsccsctva;
						plu.ticket_payable = false;
						plu.bl_celiac = false;
						plu.exclude_bolloni = false;
						plu.notFound = 0;
						// Elvis vuole il codice iva della nostra anagrafica quindi lo convertisco dal
						// codice trovato nel BDV
						plu.vatcode = ws.T_Manager.getElvisVatCode(plu.vatcode);
						MainElvis.logger.info("BDV VAT CODE IS " + plu.vatcode);
						// For cancellations, rows of type 9 are sent with the fourth argument
						// true, and all other rows with false.
						if (isAnnullo && plu.itemType != 8) {
							ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, ws);
						} else {
							ws.sellItem.sendItemToGui(plu, plu.qty, false, false, false, ws);
						}
						MainElvis.logger.info("Barcode" + goldBdvHeader.tscctsco[x].tsccsbarcode
								+ " Descr" + goldBdvHeader.tscctsco[x].tsccsdesriga
								+ ws.lh.getMsg(51286, 0) + goldBdvHeader.tscctsco[x].tsccsprz);
					}

					return true;
				} else {
					ws.dialogMsg(ws.lh.getMsg(50036, 0) + bdvCode,
							ws.lh.getMsg(50350, 0) + goldBdvHeader.tscctcincsm, "notfound.png");
					return false;
				}

			} catch (JsonSyntaxException ee) {
				ws.dialogMsg(ws.lh.getMsg(50036, 0) + bdvCode, ws.lh.getMsg(50038, 0),
						"notfound.png");
				MainElvis.logger.severe("BDV ERROR!");
				MainElvis.logger.logException(ee);
				// Malformed JSON also clears the customer array, on top of showing the error
				// dialog.
				ws.custArray = null;
				return false;
			}
		} else {
			MainElvis.logger.warning("BDV not loaded or SQL Error occurred!");
			return false;
		}

	}

	/*
	 * Carica il cliente GOLD indicato dal BDV
	 */
	public boolean loadCustomerFromGold(int nsm, Sam_2 ws) {
		String q_result;
		boolean ret = false;
		MainElvis.logger.info("LoadCustomer : " + nsm);
		// Sends the customer number as text to query 1022. A usable answer parses as a
		// GoldCustomer JSON object.
		q_result = SendYB.execute(1022, nsm + "", ws);
		if (BaseElvis.isQueryResultOk(q_result)) {
			MainElvis.logger.warning("Found GOLD Customer!");
			MainElvis.logger.info("Result is: " + q_result);
			try {
				GoldCustomer goldCustomer = BaseElvis.gson.fromJson(q_result, GoldCustomer.class);
				// Writes into slot 0 of the existing ws.custArray and into slot 0 of its loyalty
				// and addresses arrays, so all three arrays must already be allocated.
				ws.custArray[0] = new Customer();
				ws.custArray[0].loyalty[0] = new Loyalty();
				ws.custArray[0].loyalty[0].sz_code = goldCustomer.codintm;
				ws.custArray[0].sz_first_name = goldCustomer.nome;
				ws.custArray[0].sz_last_name = goldCustomer.cognome;
				ws.custArray[0].sz_tax_code = goldCustomer.cfis;
				ws.custArray[0].sz_vat_number = goldCustomer.piva;
				ws.custArray[0].addresses[0] = new Addresses();
				ws.custArray[0].addresses[0].sz_route = goldCustomer.indirizzo11;
				ws.custArray[0].addresses[0].sz_postal_code = goldCustomer.cap1;
				ws.custArray[0].addresses[0].sz_area_level_2 = goldCustomer.citta1;
				ws.custArray[0].addresses[0].sz_area_level_3 = goldCustomer.provincia1;
				ws.custArray[0].sz_cup_code = goldCustomer.codipa;

				// The same Customer object also becomes the invoice customer.
				ws.customer4Invoice = ws.custArray[0];
				MainElvis.logger.warning(
						"ws.custArray[0].codUffPa is:" + ws.custArray[0].sz_cup_code);

				// A codipa longer than 5 characters switches on automatic invoice printing. This
				// needs ws.T_Manager, which exec creates before calling here.
				if (ws.custArray[0].sz_cup_code != null && ws.custArray[0].sz_cup_code.length() > 5) {
					ws.T_Manager.setAutomaticPrintInvoice();
				}

				ret = true;
			} catch (JsonSyntaxException ee) {
				MainElvis.logger.warning("No customer Found");
				// A parse failure clears ws.custArray and leaves ret false.
				ws.custArray = null;
			}
		} else {
			MainElvis.logger.warning("No customer defined or SQL Error occurred!");
		}
		return ret;
	}

	/**
	 * isDecimalQty
	 * 
	 * @param qty quantita' da controllare
	 * @return true se la quantita' ha decimali
	 */
	boolean isDecimalQty(float qty) {
		// confronta la quantita' in centesimi
		qty = (float) (qty * 100.00);
		// Rounding after scaling to hundredths ignores float error below 0.005. For example, 2.0
		// gives 200, a multiple of 100, so the result is false, while 1.5 gives 150, so the result
		// is true.
		int iqty = Math.round(qty);
		if (iqty % 100 == 0) {
			return false;// without decimal
		} else {
			return true;// with decimals
		}
	}

	/*
	 * Controlla se per questo BDV e' gia' stata emessa una fattura
	 */
	boolean hasBeenThisBdvInvoiced(String bdvNumber, Sam_2 ws) {
		// Counts logged invoices joined to their transaction log rows on operator, transaction,
		// terminal, store and timestamp, filtered by the order number in sz_cpn_ord_no. Single
		// quotes in the number are doubled, and a null number is written as the text null.
		String result, q = " SELECT count(*) " + "from rdb_log_invoice i " + "join rdb_log r on "
				+ " (i.n0_operator_no   = r.n0_operator_no "
				+ " and  i.n0_xact_no       = r.n0_xact_no "
				+ " and  i.n0_terminal_no   = r.n0_terminal_no  "
				+ " and  i.n0_store_id      = r.n0_unique_str_no "
				+ "and  i.dt_time_stamp    = r.dt_time_stamp_st) "
				+ "and r.sz_cpn_ord_no = '" + (bdvNumber == null ? null : bdvNumber.replace("'", "''")) + "'";
		MainElvis.logger.info("Executing: " + q);
		// Query 1009 runs this SQL text, and a good answer is parsed as an integer count. A count
		// above zero means the BDV was invoiced, and a failed query counts as not invoiced.
		result = SendYB.execute(1009, q, ws);
		MainElvis.logger.info("Result: " + result);
		if (BaseElvis.isQueryResultOk(result)) {
			if (Integer.parseInt(result) > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
