/*
 * Part of the stand-ins for the RT fiscal printer maker's JavaPOS services (ditron.rtf.jpos.services):
 * delivers the simulated devices' events to the application's EventCallbacks on one event thread, as a
 * JavaPOS service does, so a listener may call back into the device.
 */
package ditron.rtf.jpos.services;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class ServiceEvents {
	private static final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "rtf-events");
		t.setDaemon(true);
		return t;
	});

	private ServiceEvents() {
	}

	static void fire(Runnable event) {
		thread.execute(event);
	}

	/** Runs event on the event thread after delayMs. */
	static void later(long delayMs, Runnable event) {
		thread.schedule(event, delayMs, TimeUnit.MILLISECONDS);
	}
}
