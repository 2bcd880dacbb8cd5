/*
 * Per-sale override values for a Plu, where -1, null or false means unset. The lookups find fields
 * by name through reflection, so attribute names must match these field names exactly.
 */
package Sam;

import java.lang.reflect.Field;

public class PluSaleAttributes {
	public int forcedPrice = -1;
	public String forcedDescription = null;
	public int forcedDeptId = -1;    		
	public int forcedVatId = -1;  
	public boolean forceNotDiscountable = false; 
	public boolean forceDenyRewards = false; 
	/**
	 * Unlike the other ints, this one defaults to 9999999, not -1.
	 */
	public int resumePrice = 9999999;        	

	public int forcedUnitPrice = -1;        	
	public int forcedWeightPrice = -1;    
	public int forcedWeight = -1;
	
	public int manualDiscAmt = -1;
	public int manualDiscPer = -1;
	
	public boolean scannedItem = false; // indica che l'item e' stato letto da barcode

	/**
	 * An int field counts as set when it is 0 or more, and a String field when it is non-empty.
	 * Boolean fields are neither int nor String, so both lookups fail on them and they always
	 * report false.
	 */
	public boolean hasAttribute(String _name) {
		boolean _result = false;
		try {
			try {
				int _value = getIntAttribute(_name);
				if(_value >= 0)
					_result = true;
			}
			catch(Exception e) {
				_result = false;
			}
			
			// getIntAttribute returns -1 for non-int fields, so fall back to the string value
			if(_result == false) {
				String _value = getStringAttribute(_name);
				if(_value != null && !_value.isEmpty())  _result = true;
			}
		}
		catch(Exception e) {
			_result = false;
		}
		
		return _result;
	}
	
	/**
	 * getDeclaredField sees only fields declared in this class. An unknown name, or a field that
	 * is not an int, returns -1, which cannot be told apart from a stored -1.
	 */
	public int getIntAttribute(String _name) {
		int _result = -1;

		try {
			Field _f = this.getClass().getDeclaredField(_name);
			_result = _f.getInt(this);
		}
		catch(Exception e) {
			_result = -1;
		}
		
		return _result;
	}

	/**
	 * A field that is not a String fails the cast and returns null.
	 */
	public String getStringAttribute(String _name) {
		String _result = null;

		try {
			Field _f = this.getClass().getDeclaredField(_name);
			_result = (String) _f.get(this);
		}
		catch(Exception e) {
			_result = null;
		}
		
		return _result;
	}
	
}
