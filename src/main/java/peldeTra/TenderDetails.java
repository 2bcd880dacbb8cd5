/*
 * Describes one tender: its id, optional host id, description, amount, image, and cash and Glory
 * flags.
 */
package peldeTra;

import Sam.Glory;

public class TenderDetails {

    public int Id;
    public int HostId;

    public String Descr;
    public int Amount;

    public String Img;
    public boolean IsCash;
    public boolean IsGlory;

    public String GloryStatus;

    public TenderDetails(int id, String descr, int amount, String img, boolean isCash, boolean isGlory) {
        this.Id = id;
        // This constructor marks the host id as absent with -1, while the longer one takes it from
        // the caller.
        this.HostId = -1;
        this.Descr = descr;
        this.Amount = amount;
        this.Img = img;
        this.IsCash = isCash;
        this.IsGlory = isGlory;
    }

    public TenderDetails(int id, int hostId, String descr, int amount, String img, boolean isCash, boolean isGlory) {
        this.Id = id;
        this.HostId = hostId;
        this.Descr = descr;
        this.Amount = amount;
        this.Img = img;
        this.IsCash = isCash;
        this.IsGlory = isGlory;
    }

    /**
     * Reads the shared Glory.isBusy flag at call time; GloryStatus stays null until this method
     * runs.
     */
    public void verifyGloryStatus() {
        GloryStatus = Glory.isBusy ? "busy" : "free";
    }
}
