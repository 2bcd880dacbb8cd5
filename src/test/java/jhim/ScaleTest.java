package jhim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The serial scale through JHIM's Scale and SHEKELSC500 model, on the scale stand-in of
 * stubs/serial/scale-relay.sh (needs socat), started on its own pseudo-terminals in the test folder.
 */
class ScaleTest {

	@Test
	void weightOnThePlateIsPushedToSam() throws Exception {
		assumeTrue(new File("/usr/bin/socat").canExecute(), "socat not installed");
		String serial = JhimSession.DIR.resolve("serial").toString();
		Path weight = Path.of(serial + "-scale.weight");
		Files.writeString(weight, "0\n");
		run(serial, "start");
		Scale scale = null;
		try (JhimSession s = new JhimSession()) {
			Properties p = new Properties();
			p.setProperty("model", "SHEKELSC500");
			p.setProperty("path", serial + "-scale");
			scale = new Scale(p);
			Files.writeString(weight, "1250\n");
			assertEquals("1250", s.next("Scale", "onScaleWeightUpdate").getNumberValue("parms", "weight"));
		} finally {
			if (scale != null) {
				scale.stop();
				scale.stopConnectionThread();
			}
			run(serial, "stop");
		}
	}

	private static void run(String serial, String what) throws Exception {
		ProcessBuilder b = new ProcessBuilder("bash", "stubs/serial/scale-relay.sh", what).inheritIO();
		b.environment().put("JHIM_SERIAL", serial);
		assertEquals(0, b.start().waitFor());
	}
}
