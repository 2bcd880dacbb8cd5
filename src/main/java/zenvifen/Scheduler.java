package zenvifen;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import Sam.Parms;

/**
 * Runs the tasks of system.scheduler that belong to the given owners (SamMain: "SAM,CLOSEPERIOD,PERIODCTL")
 * and to this device (n0_device_id 0/NULL = every device): every CHECK_MS it takes the rows not yet
 * processed whose dt_next_run has come, oldest first, and calls sz_class_name.sz_method_name() by
 * reflection (static, or on a new instance). A task with an interval sz_interval "days,hours,minutes"
 * (e.g. "1,0,0" = daily) is moved on by whole intervals past now, until it has run n0_repeat_count times
 * (0 = no limit); a task without one is marked processed (bl_processed = 1).
 */
public class Scheduler extends Thread {

	static final long CHECK_MS = 30000;

	static final String DUE = "SELECT n0_id, sz_class_name, sz_method_name, dt_next_run, sz_interval, "
			+ "COALESCE(n0_repeat_count, 0) AS n0_repeat_count, COALESCE(n0_run_count, 0) AS n0_run_count "
			+ "FROM system.scheduler WHERE sz_task_owner = ANY (string_to_array(?, ',')) AND bl_processed = 0 "
			+ "AND dt_next_run <= now() AND (n0_device_id IS NULL OR n0_device_id = 0 OR n0_device_id = ?) ORDER BY dt_next_run, n0_id";

	static final String DONE = "UPDATE system.scheduler SET dt_next_run = ?, dt_last_run = now(), "
			+ "n0_run_count = COALESCE(n0_run_count, 0) + 1, sz_last_result = ?, bl_processed = ? WHERE n0_id = ?";

	static class Task {
		int n0_id;
		String sz_class_name;
		String sz_method_name;
		String dt_next_run;
		String sz_interval;
		int n0_repeat_count;
		int n0_run_count;
	}

	private final String owners;

	public Scheduler(String owners) {
		super("Scheduler " + owners);
		setDaemon(true);
		this.owners = owners.replace(" ", "");
	}

	@Override
	public void run() {
		while (true) {
			try {
				runDueTasks();
			} catch (Throwable t) {
				BaseElvis.logger.logThrowable(t);
			}
			try {
				Thread.sleep(CHECK_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs the tasks due now; returns how many ran. */
	int runDueTasks() {
		String rows = DbAccessByNick.queryJson(DUE, owners, Parms.deviceId);
		if (!BaseElvis.isQueryResultOk(rows)) {
			return 0;
		}
		Task[] tasks = BaseElvis.gson.fromJson(rows, Task[].class);
		for (Task t : tasks) {
			String result = call(t);
			LocalDateTime next = LocalDateTime.parse(t.dt_next_run.replace(' ', 'T'));
			int[] iv = interval(t.sz_interval);
			boolean repeats = (iv[0] | iv[1] | iv[2]) != 0 && (t.n0_repeat_count == 0 || t.n0_run_count + 1 < t.n0_repeat_count);
			if (repeats) {
				LocalDateTime now = LocalDateTime.now();
				while (!next.isAfter(now)) {
					next = next.plusDays(iv[0]).plusHours(iv[1]).plusMinutes(iv[2]);
				}
			}
			DbAccessByNick.update(DONE, Timestamp.valueOf(next), result, repeats ? 0 : 1, t.n0_id);
		}
		return tasks.length;
	}

	private String call(Task t) {
		try {
			Class<?> c = Class.forName(t.sz_class_name);
			Method m = c.getMethod(t.sz_method_name);
			BaseElvis.logger.info("Scheduler: running " + t.sz_class_name + "." + t.sz_method_name);
			m.invoke(Modifier.isStatic(m.getModifiers()) ? null : c.getDeclaredConstructor().newInstance());
			return "OK";
		} catch (Throwable e) {
			Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
			BaseElvis.logger.severe("Scheduler: task " + t.n0_id + " (" + t.sz_class_name + "." + t.sz_method_name + ") failed: " + cause);
			return "ERROR " + cause;
		}
	}

	/** "d,h,m" as {d, h, m}; missing or unreadable parts count 0. */
	static int[] interval(String text) {
		int[] iv = new int[3];
		if (text != null) {
			String[] p = text.split(",");
			for (int i = 0; i < p.length && i < 3; i++) {
				try {
					iv[i] = Integer.parseInt(p[i].trim());
				} catch (NumberFormatException e) {
					iv[i] = 0;
				}
			}
		}
		return iv;
	}
}
