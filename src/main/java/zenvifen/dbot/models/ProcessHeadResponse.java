/*
 * Reply header: the five request header fields plus a float totaleScontrino, which the constructor
 * passes on to the parent and then sets.
 */
package zenvifen.dbot.models;

public class ProcessHeadResponse extends ProcessHead {

    public float totaleScontrino;

    public ProcessHeadResponse (String pdv, String cassa, String num, String operatore, String data, float totaleScontrino){
        super(pdv, cassa, num, operatore, data);
        this.totaleScontrino = totaleScontrino;
    }
}
