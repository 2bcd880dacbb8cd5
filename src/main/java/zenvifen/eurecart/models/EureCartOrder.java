package zenvifen.eurecart.models;

/**
 * The e-commerce order being paid at the till: its status, how it is delivered (to the
 * customer's home or collected in the store), how the customer chose to pay, and its totals
 * (with tax, and already pre-allocated) as the service writes them.
 */
public class EureCartOrder {
	public String status;
	public String deliveryType;
	public String paymentMode;
	public String totalIncTax;
	public String totalPreAllocated;

	public String getStatus() {
		return status;
	}

	public String getPaymentMode() {
		return paymentMode;
	}

	public boolean isHomeDelivery() {
		return "HOME".equalsIgnoreCase(deliveryType);
	}

	public boolean isStoreDelivery() {
		return "STORE".equalsIgnoreCase(deliveryType);
	}
}
