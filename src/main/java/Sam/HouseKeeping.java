package Sam;

import java.io.File;

import zenvifen.BaseElvis;

/**
 * SAM's daily housekeeping task: SamMain puts its system.scheduler row (owner SAM, class
 * Sam.HouseKeeping, method doHouseKeeping, every day at Parms.houseKeepingTime) and zenvifen.Scheduler
 * runs it. It deletes the files SAM itself writes below its working folder (the log folder SamMain
 * creates, and the end-of-day reports Accountability saves under eod_report/<store>/<date>) once they
 * are older than KEEP_DAYS, and the folders that become empty.
 */
public class HouseKeeping {

	static final int KEEP_DAYS = 30;
	static final String[] FOLDERS = { "log", "eod_report" };

	public void doHouseKeeping() {
		long limit = System.currentTimeMillis() - KEEP_DAYS * 24L * 3600L * 1000L;
		int deleted = 0;
		for (String folder : FOLDERS) {
			File dir = new File(folder);
			if (dir.isDirectory()) {
				deleted += clean(dir, limit);
			}
		}
		BaseElvis.logger.info("HouseKeeping: " + deleted + " file(s) older than " + KEEP_DAYS + " days deleted");
	}

	/** Deletes the files of dir and its subfolders last changed before limit; returns how many. */
	private int clean(File dir, long limit) {
		int deleted = 0;
		File[] files = dir.listFiles();
		if (files == null) {
			return 0;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleted += clean(f, limit);
				String[] left = f.list();
				if (left != null && left.length == 0) {
					f.delete();
				}
			} else if (f.lastModified() < limit && f.delete()) {
				deleted++;
			}
		}
		return deleted;
	}
}
