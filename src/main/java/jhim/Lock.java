package jhim;

import argo.jdom.JsonRootNode;

/**
 * The entry SAM addresses as Object "Lock" (get, release). The lock itself is jLock, the one
 * JhimRunner checks before it dispatches anything else.
 */
public class Lock {

	public static void get(JsonRootNode n, JhimRunner tsc) {
		jLock.get(n, tsc);
	}

	public static void release(JsonRootNode n, JhimRunner tsc) {
		jLock.release(n, tsc);
	}

	public static JhimRunner getActiveClient() {
		return jLock.getActiveClient();
	}
}
