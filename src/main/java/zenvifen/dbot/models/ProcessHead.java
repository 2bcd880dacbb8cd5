/*
 * Five string header fields that DBotClient sends unchanged in every process request it builds.
 */
package zenvifen.dbot.models;

public class ProcessHead {
	public String pdv;
	public String cassa;
	public String num;
	public String operatore;
	public String data;

	public ProcessHead(String pdv, String cassa, String num, String operatore, String data){
		this.pdv = pdv;
		this.cassa = cassa;
		this.num = num;
		this.operatore = operatore;
		this.data = data;
	}

}
