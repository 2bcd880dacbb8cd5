package zenvifen.ditech.models;

/**
 * A message the DiTech card service attaches to a card: text to show (HEADER, DESCRIZIONE,
 * FOOTER, image) or print (PRINT, with a code of type TIPO_CODICE), and whether the service wants
 * to be notified (REQ_NOTIFY) once it was shown, by its GUID. Field names are the JSON keys.
 */
public class DiTechMessaggi {
	public String ID;
	public String GUID;
	public String HEADER;
	public String DESCRIZIONE;
	public String FOOTER;
	public String IMG;
	public String IMG_NOME;
	public boolean PRINT;
	public String TIPO_CODICE;
	public String CODICE;
	public String REQ_NOTIFY;
}
