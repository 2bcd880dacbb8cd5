package Sam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Cash-recycler operations: SAM's Gunnebo side through JHIM's Gunnebo to the recycler stand-in. */
class CashMachineJobsTest {

	/**
	 * Cash out of the recycler (changerType GUNNEBO): the mask shows the unit's inventory, the pieces chosen on it are
	 * dispensed and a receipt lists them.
	 */
	@Test
	void gunneboCashOutDispensesThePiecesChosen() throws Exception {
		jhim.Gunnebo.initialize("pro:arq;cha:rs232;addr", "/dev/ttyS0"); // as Jhim._init with gunnebo_connection set
		try (JhimRelay s = new JhimRelay()) {
			Parms.changerType = "GUNNEBO";
			s.send("CMD_CM_CASH_OUT", "{}");
			String mask = s.next("MAINTENANCE");
			assertTrue(mask.contains("CMD_CM_CASH_OUT_OK") && mask.contains("#[10]"), "the mask shows the 10 notes of each kind in the unit: " + mask);
			s.answer("CMD_CM_CASH_OUT_OK", "\"parms\":{\"InputData\":[{\"value\":\"2\",\"hiddenVal\":\"1000\"},{\"value\":\"0\",\"hiddenVal\":\"500\"}]}");
			String dispense = s.nextWith("\"Method\":\"Dispense\"");
			assertTrue(dispense.contains("\"Destination\":\"JHIM\"") && dispense.contains("2000"), dispense);
			assertTrue(s.nextWith("\"Method\":\"DispenseResponse\"").contains("\\\"rc\\\": 0"));
			String line = s.nextWith("20,00");
			assertTrue(line.contains("\"Object\":\"Printer\"") && line.contains("10,00"), line);
			s.idle();
		} finally {
			Parms.changerType = "NONE";
		}
	}
}
