/*
 * Remote command carrying operator id and action; the constructor leaves remoteCommand null.
 */
package zenvifen.models;

public class POSRemoteCommand {
	public String operatorId;
	public String action;
	public String remoteCommand;
	public POSRemoteCommand(String _operatorId, String _action)
	{
		this.operatorId=_operatorId;
		this.action=_action;
	}

}
