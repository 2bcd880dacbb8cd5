package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import jhim.JhimConfig;

import org.junit.jupiter.api.Test;

import cyvirel.RTFiscalDocument;
import cyvirel.RTFiscalDocumentHeader;
import rtexceptions.CyviRelException;
import rtexceptions.CyviRelNotInitializedException;
import rtexceptions.CyviRelTypeUnknownException;
import zenvifen.ServerRT;

/**
 * The RT server job: in the RT configuration of till 1 (db/rt-on.sql, as the README runs it) JHIM reports the
 * RT server, SAM opens its link (zenvifen.ServerRT over the stand-in of stubs/java) and stores each sale there;
 * the receipt on JHIM's printer carries the server's numbers, signature and ECR id.
 */
class RtServerTest {

	/**
	 * The settings of the RT configuration on (the statements of db/rt-on.sql) or off, as SAM reads them; JHIM's
	 * bRTConfigured is set as LoadPropFromDb.applyProperties sets it (JHIM's settings of till 1 are not loaded here).
	 */
	private static void rtConfiguration(boolean on) throws Exception {
		List<String> keys = List.of("bRTConfigured", "cyviRelType", "bComandaWithRTLayout");
		if (on) {
			for (String sql : Files.readString(Paths.get("db/rt-on.sql")).replaceAll("(?m)^--.*$", "").split(";"))
				if (!sql.isBlank())
					SamSession.update(sql);
		} else
			SamSession.update("UPDATE swdist.application_config SET sz_value = CASE sz_type WHEN ? THEN ? ELSE ? END "
					+ "WHERE sz_property_key IN (?, ?, ?)", "boolean", "false", "NONE", keys.get(0), keys.get(1), keys.get(2));
		SamMain.loadSamConfig("sam.properties", null);
		Field rt = JhimConfig.class.getDeclaredField("bRTConfigured");
		rt.setAccessible(true);
		rt.set(null, on);
		if (!on) {
			SamSession.update("DELETE FROM swdist.application_config WHERE sz_property_key IN (?, ?, ?)", keys.get(0), keys.get(1), keys.get(2));
			SamSession.update("DELETE FROM swdist.application_file f WHERE sz_file_name = ? AND NOT EXISTS "
					+ "(SELECT 1 FROM swdist.application_config c WHERE c.n0_file_path_id = f.n0_id)", "restaurant.properties");
			SamMain.srt = null;
		}
	}

	/** Sells the item, pays 5,00 in cash and waits for the end of the sale; the receipt as the printer's journal has it. */
	private static String sale(SamSession s, String code) throws Exception {
		s.sell(code);
		s.tender("{\"TndId\":\"1\",\"TndAmt\":\"500\"}");
		s.next("CLEAN");
		s.idle();
		String journal = Files.readString(Paths.get(System.getProperty("stubs.fiscal.journal")));
		return journal.substring(journal.lastIndexOf("DOCUMENTO COMMERCIALE"));
	}

	@Test
	void eachSaleIsStoredAndSignedByTheRtServerAndTheDailyAmountFollowsTheSales() throws Exception {
		Path server = Files.createTempDirectory("rt-server");
		System.setProperty("stubs.rt.dir", server.toString());
		rtConfiguration(true);
		try (SamSession s = new SamSession(); HandshakeTest.GuiLink gui = new HandshakeTest.GuiLink(s).connect()) {
			s.nextWith("\"Method\":\"DisplayAt\""); // the hand-shake's greeting, after Printer.IsFiscal {rt: true}
			s.idle();
			assertTrue(s.sam.isRTConfigured());
			s.send("LOGIN", "{\"operator\":\"cassa1\",\"operator_pw\":\"1234\",\"mode\":\"production\",\"deviceId\":\"1\",\"storeId\":\"1\",\"deviceType\":\"3\"}");
			s.next("SET_FUNC");
			String receipt = sale(s, "8000000000019");
			List<String> stored = Files.readAllLines(server.resolve("documents.jsonl"));
			String signature = stored.get(0).replaceAll(".*\"signature\":\"(\\w+)\".*", "$1");
			assertTrue(receipt.contains(" DOC. 0001:0001\n") && receipt.contains("ECR: 0001\n") && receipt.contains("\n" + signature + "\n"), receipt);
			assertTrue(sale(s, "8000000000026").contains(" DOC. 0001:0002\n"));
			assertEquals("170", SamMain.srt.getDailyAmount());
		} finally {
			rtConfiguration(false);
		}
	}

	/** The link's types and its error paths, which the storing retry of TransactionManager rests on. */
	@Test
	void unknownTypeIsRefusedAndALinkNotOpenedIsOpenedAgainWhenForced() throws Exception {
		assertThrows(CyviRelTypeUnknownException.class, () -> new ServerRT("NONE"));
		Path server = Files.createTempDirectory("rt-server");
		System.setProperty("stubs.rt.dir", Files.createFile(server.resolve("unreachable")).toString());
		ServerRT srt = new ServerRT("EPSON");
		RTFiscalDocument doc = new RTFiscalDocument();
		doc.setHeader(new RTFiscalDocumentHeader());
		doc.getHeader().setTotalAmount(250);
		assertEquals(CyviRelException.ExceptionType.NotOpened, assertThrows(CyviRelException.class, () -> srt.storeFiscalDocument(doc)).getExceptionType());
		assertThrows(CyviRelNotInitializedException.class, srt::getECR);
		System.setProperty("stubs.rt.dir", server.toString());
		srt.initializeServer(true);
		assertEquals("0001", srt.storeFiscalDocument(doc).getDocNumber());
		assertEquals("250", srt.getDailyAmount());
	}
}
