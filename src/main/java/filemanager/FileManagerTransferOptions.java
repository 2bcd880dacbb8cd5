package filemanager;

/** How FileManager.finalizeFile delivers a file: the mode, and for a TCP transfer the peer. */
public class FileManagerTransferOptions {
	public FileManagerMode mode;
	public String host;
	public int port;

	public FileManagerTransferOptions(FileManagerMode mode) {
		this.mode = mode;
	}
}
