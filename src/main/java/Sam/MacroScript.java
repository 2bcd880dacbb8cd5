package Sam;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Macro scripts: recorded GUI frames (one JSON frame a line) in the files of the folder -Dsam.scripts
 * (default "scripts"), played back into the session as if the GUI had sent them, one after the other. The
 * script to play is the row chosen in the "script" select list, whose rows are the files in name order.
 */
public class MacroScript {

	private final Sam_2 ws;
	private volatile Thread playBack;

	public MacroScript(Sam_2 ws) {
		this.ws = ws;
	}

	/** Plays the script of row index (0-based); one script at a time. */
	public void load(int index) {
		if (isPldPlayBackRunning()) {
			Sam_2.logger.warning("A script is playing already");
			return;
		}
		File[] files = new File(System.getProperty("sam.scripts", "scripts")).listFiles(File::isFile);
		if (files == null || index < 0 || index >= files.length) {
			Sam_2.logger.warning("No script " + index);
			return;
		}
		Arrays.sort(files, Comparator.comparing(File::getName));
		List<String> frames = new ArrayList<String>();
		try {
			for (String line : Files.readAllLines(files[index].toPath(), StandardCharsets.UTF_8))
				if (!line.isBlank())
					frames.add(line.trim());
		} catch (IOException e) {
			Sam_2.logger.logException(e);
			return;
		}
		Sam_2.logger.info("Playing script " + files[index].getName() + ": " + frames.size() + " frames");
		playBack = new Thread(() -> play(frames), "script-" + ws.getName());
		playBack.setDaemon(true);
		playBack.start();
	}

	/** Queues each frame once the one before has been taken by the session. */
	private void play(List<String> frames) {
		try {
			for (String frame : frames) {
				ws.myQ.offer(frame);
				while (ws.myQ.contains(frame) && !ws.isStopped())
					Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A script is playing: its frames choose for themselves, lists need not be shown. */
	public boolean isPldPlayBackRunning() {
		Thread t = playBack;
		return t != null && t.isAlive();
	}
}
