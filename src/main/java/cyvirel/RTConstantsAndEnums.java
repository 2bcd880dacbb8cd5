package cyvirel;

/** Kinds of fiscal document and of payment that a document sent to the RT server carries. */
public class RTConstantsAndEnums {

	public enum FiscalDocumentType {
		Selling, Return
	}

	public enum FiscalPaymentType {
		Cash, Electronic, TicketRest
	}
}
