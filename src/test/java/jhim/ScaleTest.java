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
public class ScaleTest {

	/** JHIM's scale on the scale stand-in, empty and online; also SAM's bagging scale in Sam.ScoRestaurantTest. */
	public static final class StandIn implements AutoCloseable {
		private final String serial = JhimSession.DIR.resolve("serial").toString();
		private final Path weight = Path.of(serial + "-scale.weight");
		private final Scale scale;

		public StandIn() throws Exception {
			assumeTrue(new File("/usr/bin/socat").canExecute(), "socat not installed");
			Files.writeString(weight, "0\n");
			run("start");
			Properties p = new Properties();
			p.setProperty("model", "SHEKELSC500");
			p.setProperty("path", serial + "-scale");
			try {
				scale = new Scale(p);
			} catch (ReflectiveOperationException | RuntimeException e) {
				run("stop");
				throw e;
			}
			for (long end = System.currentTimeMillis() + 10000; !scale.isOnline() && System.currentTimeMillis() < end;)
				Thread.sleep(20);
		}

		/** Puts grams on the plate (the stand-in's weight file) and waits until JHIM's scale has read them. */
		public void load(int grams) throws Exception {
			Files.writeString(weight, grams + "\n");
			for (long end = System.currentTimeMillis() + 10000; Scale.lastWeight != grams && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			assertEquals(grams, Scale.lastWeight);
		}

		@Override
		public void close() throws Exception {
			scale.stop();
			scale.stopConnectionThread();
			run("stop");
		}

		private void run(String what) throws Exception {
			ProcessBuilder b = new ProcessBuilder("bash", "stubs/serial/scale-relay.sh", what).inheritIO();
			b.environment().put("JHIM_SERIAL", serial);
			assertEquals(0, b.start().waitFor());
		}
	}

	@Test
	void weightOnThePlateIsPushedToSam() throws Exception {
		try (StandIn scale = new StandIn(); JhimSession s = new JhimSession()) {
			scale.load(1250);
			assertEquals("1250", s.next("Scale", "onScaleWeightUpdate").getNumberValue("parms", "weight"));
		}
	}
}
