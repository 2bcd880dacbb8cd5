/*
 * Picks the customer used for invoicing. It searches by id, takes the first entry of the shared
 * custArray and checks that entry is invoiceable. It then applies the VAT regime, VAT id, CIG code
 * and CUP code arguments before setting the document type. It returns false after sending
 * API_ERROR to the GUI when the array is empty, and returns false without sending anything here
 * when the customer is not invoiceable.
 */
package Sam.invoice;

import Sam.Sam_2;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import jwebsocket.ParmVal;

import telbeFen.CustomerSearch;

public class CustomerInvoice implements MsgConstants {

	public boolean setInvoiceCustomer(
			String _customerId,
			int _customerVatId,
			int _customerVatRegimeId,
			String _customerCIGCode,
			String _customerCUPCode,
			Sam_2 _sam
	){
		BaseElvis.logger.info("[CustomerInvoice] setInvoiceCustomer()");
		BaseElvis.logger.info("[CustomerInvoice] customerId: " + _customerId);
		BaseElvis.logger.info("[CustomerInvoice] customVatId: " + _customerVatId);
		BaseElvis.logger.info("[CustomerInvoice] vatRegimeId: " + _customerVatRegimeId);
		BaseElvis.logger.info("[CustomerInvoice] customerCIGCode: " + _customerCIGCode);
		BaseElvis.logger.info("[CustomerInvoice] customerCUPCode: " + _customerCUPCode);

		CustomerSearch _cs = new CustomerSearch(_sam);
		
		_cs.execute(_customerId, true);
		
		int _index, _size;

		// Only the first entry of custArray is ever used, so the index is fixed at 0.
		_index = 0;
		_size = _sam.custArray.length;

		// With the index at 0, this check fails only when custArray is empty; for example, a size
		// of 0 gives 0 >= 0.
		if ((_index >= _size) || (_index < 0))
		{
			MainElvis.logger.warning("[CustomerInvoice] Invalid Customer selection: " + _index +
					"! Customer array size is " + _size);
			
			_sam.jsonFactory.sendJson("GUI", "API_ERROR",
					_sam.jsonFactory.BuildParms(
						new ParmVal("reason", "Invalid Customer selection!")
					),null,null,0,_sam
			);
			
			return false;
		}

		if (!_sam.dataMaintenance.isInvoiceableCustomer(_sam.custArray[_index], _sam)) return false;

		// customer4Invoice refers to the same object as the array element, so the overrides below
		// also change custArray[0].
		_sam.customer4Invoice = _sam.custArray[_index];
		
		BaseElvis.logger.info("[CustomerInvoice] Customer for Invoice is valid! Customer: " + BaseElvis.gson.toJson(_sam.customer4Invoice));
		
		// Only regimes 1 and 2 replace the customer's own regime; any other value, such as 0,
		// leaves it unchanged.
		if (_customerVatRegimeId == 1 || _customerVatRegimeId == 2){
			BaseElvis.logger.info("[CustomerInvoice] Customer VAT Regime ID: " + _customerVatRegimeId);
			_sam.customer4Invoice._vatRegimeId = _customerVatRegimeId;
		}
		
		// A VAT id of zero or less counts as not supplied.
		if (_customerVatId > 0){
			BaseElvis.logger.info("[CustomerInvoice] Customer VAT ID: " + _customerVatId);
			_sam.customer4Invoice.n0_custom_vat_id = _customerVatId;
		}
		
		// A null code leaves the stored code unchanged.
		if (_customerCIGCode != null){
			BaseElvis.logger.info("[CustomerInvoice] Customer CIG Code: " + _customerCIGCode);
			_sam.customer4Invoice.sz_cig_code = _customerCIGCode;
		}
		
		if (_customerCUPCode != null){
			BaseElvis.logger.info("[CustomerInvoice] Customer CUP Code: " + _customerCUPCode);
			_sam.customer4Invoice.sz_cup_code = _customerCUPCode;
		}

		// This is called after the overrides so it receives the customer with them applied, along
		// with index 0.
		_sam.dataMaintenance.getCustomerDocumentType(_sam.customer4Invoice, _index, "customer.INVOICE", _sam);
		
		return true;
	}
	
}
