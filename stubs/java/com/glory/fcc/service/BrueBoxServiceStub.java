/*
 * Stand-in for the cash machine's generated SOAP client stub (com.glory.fcc.service.BrueBoxServiceStub,
 * in the machine maker's jar, not served by any registry). The SOAP service itself is not known here;
 * only the data type jhim.Glory builds for cash-out and collect requests is kept, read by the simulated
 * machine in Util.
 */
package com.glory.fcc.service;

import java.math.BigInteger;

public class BrueBoxServiceStub {

	/** One denomination of a request: currency, device (1 bills, 2 coins), face value, pieces, status. */
	public static class DenominationType {
		private String cc;
		private BigInteger devid, fv, piece, status;

		public void setCc(String cc) {
			this.cc = cc;
		}

		public void setDevid(BigInteger devid) {
			this.devid = devid;
		}

		public void setFv(BigInteger fv) {
			this.fv = fv;
		}

		public void setPiece(BigInteger piece) {
			this.piece = piece;
		}

		public void setStatus(BigInteger status) {
			this.status = status;
		}

		BigInteger getFv() {
			return fv;
		}

		BigInteger getPiece() {
			return piece;
		}
	}
}
