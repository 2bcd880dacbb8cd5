package filemanager;

/** Where FileManager.finalizeFile puts the buffered content. */
public enum FileManagerMode {
	/** Written to the local file under basePath. */
	LOCAL_FILE,
	/** Sent over a TCP socket to host:port of the transfer options. */
	TCP_SOCKET_TRANSFER
}
