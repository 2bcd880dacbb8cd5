package zenvifen;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Named logger over java.util.logging. The level of a logger named N is set with the standard
 * property "N.level" of the logging configuration (default INFO, the root's level).
 * The newest logger becomes BaseElvis.logger, the one the shared code writes to.
 */
public class ElvisLogger {

	private final Logger log;
	private final Handler handler;
	private volatile String leading = "";

	public ElvisLogger(String name) {
		log = Logger.getLogger(name);
		log.setUseParentHandlers(false);
		handler = new ConsoleHandler();
		handler.setLevel(Level.ALL);
		handler.setFormatter(new Formatter() {
			private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

			@Override
			public synchronized String format(LogRecord r) {
				return df.format(new Date(r.getMillis())) + " " + name + " " + r.getLevel() + " [" + Thread.currentThread().getName() + "] "
						+ r.getMessage() + System.lineSeparator();
			}
		});
		for (Handler h : log.getHandlers()) {
			log.removeHandler(h);
		}
		log.addHandler(handler);
		BaseElvis.logger = this;
	}

	private void log(Level level, Object msg) {
		if (log.isLoggable(level)) {
			String s = String.valueOf(msg);
			log.log(level, leading.isEmpty() ? s : leading + " " + s);
		}
	}

	/** Prefix of every following line, e.g. "posId:xactNum". */
	public void SetLeadingString(String s) {
		leading = s == null ? "" : s;
	}

	public int getLogLevelInt() {
		Logger l = log;
		while (l.getLevel() == null && l.getParent() != null) {
			l = l.getParent();
		}
		return l.getLevel() == null ? Level.INFO.intValue() : l.getLevel().intValue();
	}

	public void info(Object msg) {
		log(Level.INFO, msg);
	}

	/** info, written out at once. */
	public void infoFlush(String msg) {
		log(Level.INFO, msg);
		handler.flush();
	}

	public void config(String msg) {
		log(Level.CONFIG, msg);
	}

	public void fine(String msg) {
		log(Level.FINE, msg);
	}

	public void finer(String msg) {
		log(Level.FINER, msg);
	}

	public void finest(String msg) {
		log(Level.FINEST, msg);
	}

	public void warning(String msg) {
		log(Level.WARNING, msg);
	}

	public void severe(String msg) {
		log(Level.SEVERE, msg);
	}

	public void logException(Exception e) {
		logThrowable(e);
	}

	/** The throwable with its stack trace, at SEVERE. */
	public void logThrowable(Throwable t) {
		StringWriter sw = new StringWriter();
		if (t == null) {
			sw.write("null");
		} else {
			t.printStackTrace(new PrintWriter(sw));
		}
		log(Level.SEVERE, sw.toString().trim());
	}
}
