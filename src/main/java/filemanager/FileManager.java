/*
 * Collects text in memory, then either writes it to a local file under
 * basePath/folderName/fileName or sends it raw over a TCP socket. It can also read that file back
 * into the buffer, check that it exists, and delete it. A local write goes first to a temp file
 * under /tmp/folderName/, named with a random hex id prefix, and is then moved onto the final
 * path, replacing any existing file. Callers append content with addContentToFile before calling
 * finalizeFile. Failures come back as false or an empty string, not as exceptions.
 */
package filemanager;

import zenvifen.BaseElvis;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Random;

public class FileManager {
	// private
	private String _fileContent = "";
	/**
	 * Kept as a field so the failure branch of finalizeLocalFile can close it.
	 */
	private Writer _fileWriter = null;
	// public
	public String basePath = "/usr/share/elvispos/data/";
	public String fileId = null;
	public String folderName = null;
	public String fileName = null;

	// costruttori
	public FileManager(String _folderName, String _fileName) {
		// Used only in the temp file name, for example /tmp/<folder>/<16 hex chars>_<fileName>.
		this.fileId = this.getRandomHexString(16);
		this.folderName = _folderName;
		this.fileName = _fileName;
	}

	// public methods:

	public String getFileContent() {
		return this._fileContent;
	}

	/**
	 * Any exception while building the path or checking it counts as absent.
	 */
	public boolean outputFileIsPresent() {
		try {
			File finalFile = new File(this.getFilePath());
			return finalFile.exists();
		} catch (Exception er) {
			return false;
		}
	}

	public void addContentToFile(String line) {
		// No separator is added, so callers must supply their own newlines.
		this._fileContent = this._fileContent + line;
	}

	/**
	 * A mode other than the two handled returns false and does nothing.
	 */
	public boolean finalizeFile(FileManagerTransferOptions _opts) {
		switch (_opts.mode) {
		case LOCAL_FILE:
			return this.finalizeLocalFile();
		case TCP_SOCKET_TRANSFER:
			return this.finalizeTCPTransfer(_opts);
		default:
			return false;
		}
	}

	public boolean finalizeFile() {
		FileManagerTransferOptions opts = new FileManagerTransferOptions(FileManagerMode.LOCAL_FILE);
		return this.finalizeFile(opts);
	}

	/**
	 * When an IOException occurs mid-read, it is only printed, so the lines read so far still
	 * replace the buffer and are returned.
	 */
	public String loadFileContent() {
		if (!this.outputFileIsPresent()) {
			BaseElvis.logger.info("File is not present !!!: " + this.getFilePath());
			return "";
		} else {
			try {
				StringBuilder sb = new StringBuilder();

				try {
					try (BufferedReader br = new BufferedReader(
							new InputStreamReader(new FileInputStream(this.getFilePath()), "UTF-8"))) {

						String line;
						while ((line = br.readLine()) != null) {
							sb.append(line);
							// Every line, the last included, gets a separator, so a file "a\nb"
							// loads as "a"+sep+"b"+sep.
							sb.append(System.lineSeparator());
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				this._fileContent = sb.toString();
				return this._fileContent;
			} catch (Exception ex) {
				BaseElvis.logger.logException(ex);
				return "";
			}

		}

	}

	// private methods
	private boolean finalizeLocalFile() {
		try {
			// Both folders must exist before FileOutputStream opens the temp file, or the open
			// fails.
			this.prepareFolder(this.getTmpFolderPath());
			this.prepareFolder(this.getFolderPath());
			this._fileWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(this.getTmpFilePath()), "UTF-8"));
			this._fileWriter.write(this._fileContent);
			this._fileWriter.flush();
			// Closing before the move makes sure all bytes are written out and the handle is
			// released.
			this._fileWriter.close();
			String tmpFilePath = this.getTmpFilePath();
			String finalFilePath = this.getFilePath();

			try {
				// The final path is replaced only after the temp file has been fully written. If
				// the move fails, false is returned and the temp file is left in place.
				Files.move(Paths.get(tmpFilePath), Paths.get(finalFilePath), StandardCopyOption.REPLACE_EXISTING);
				BaseElvis.logger.info("File " + this.fileName + " moved!");
				BaseElvis.logger.info(tmpFilePath + " >>> " + finalFilePath);
				return true;
			} catch (Exception ex) {
				BaseElvis.logger.info("Unable to move File " + this.fileName + "!!!");
				BaseElvis.logger.info(tmpFilePath + " >>> " + finalFilePath);
				return false;
			}
		} catch (Exception er) {
			// On any earlier failure the writer is closed if it was opened; a close error is
			// ignored.
			try {
				if (this._fileWriter != null) {
					this._fileWriter.close();
				}
			} catch (IOException e) {
			}
			return false;
		}
	}

	private boolean finalizeTCPTransfer(FileManagerTransferOptions _opts) {
		Socket socket;
		try {
			// A failed connect is logged and returns false before any data is sent.
			socket = new Socket(_opts.host, _opts.port);
			socket.setSoTimeout(30000);
		} catch (IOException e) {
			BaseElvis.logger.info("I/O EXCEPTION" + e.getMessage());
			return false;
		}
		try {
			OutputStream output = socket.getOutputStream();

			// Sends the whole buffer in the platform default charset with no length prefix or
			// terminator; closing the stream is the only end marker.
			output.write(this._fileContent.getBytes());
			output.flush();
			output.close();
			socket.close();
			return true;
		} catch (Exception er) {
			try {
				// On a write failure the socket is still closed, ignoring close errors.
				socket.close();
			} catch (IOException e) {
			}
			return false;
		}
	}

	/**
	 * Each nextInt gives 1 to 8 hex digits (negative values give 8), appended until the length is
	 * reached and then cut, e.g. "3f"+"a0b1c2d3"+"9e0f1a2b" gives "3fa0b1c2d39e0f1a".
	 */
	private String getRandomHexString(int length) {
		Random r = new Random();
		StringBuffer sb = new StringBuffer();
		while (sb.length() < length) {
			sb.append(Integer.toHexString(r.nextInt()));
		}
		return sb.toString().substring(0, length);
	}

	private String getTmpFolderPath() {
		return "/tmp/" + this.folderName + "/";
	}

	private String getTmpFilePath() {
		return "/tmp/" + this.folderName + "/" + this.fileId + "_" + this.fileName;
	}

	public String getFolderPath() {
		return this.basePath + this.folderName + "/";
	}

	private String getFilePath() {
		return this.basePath + this.folderName + "/" + this.fileName;
	}

	/**
	 * Creates the folder and any missing parents; a folder that already exists only logs a
	 * warning.
	 */
	private void prepareFolder(String folderPath) {
		File directory = new File(folderPath);
		if (!directory.exists()) {
			directory.mkdirs();
		} else {
			BaseElvis.logger.warning("Cartella già creata!");
		}
	}

	/**
	 * Removes only the final file, not any temp copy.
	 */
	public void deleteFile() {
		File file = new File(this.getFilePath());
		file.delete();
	}

}
