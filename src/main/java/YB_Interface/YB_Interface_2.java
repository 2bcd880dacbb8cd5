package YB_Interface;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the back end YB, looked up over RMI by BaseElvis.connectToYb.
 * Command 1001/1002/1003 run the SQL text given; the answer is the result text.
 */
public interface YB_Interface_2 extends Remote {

	/** Name under which YB binds itself in the RMI registry. */
	String RMI_NAME = "YB_Interface_2";

	String rmicall(int command, Object text) throws RemoteException, YBNotReadyException;
}
