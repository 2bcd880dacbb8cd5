/*
 * Parsed reply of the process endpoint. getOrder checks only apiResponse and leaves the head,
 * rows, fidelity data and footer to the caller.
 */
package zenvifen.dbot.models;

import java.util.ArrayList;

public class DBotResponseProcess {

    public String uid;
    public ProcessHeadResponse head;
    public ArrayList<String> cod_dev;

    public DBotFidelity fidelity;
    public ArrayList<DBotProcessedRows> righe;
    public DBotResponseFooter end;
    public DBotApiResponse apiResponse;


}
