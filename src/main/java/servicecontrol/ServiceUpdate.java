/*
 * Creates the control file if it is absent, then sets its modification time to now about once a
 * second until _stop, keeping it younger than a 2000 ms staleness check.
 */
package servicecontrol;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ServiceUpdate extends Thread
{
    private volatile boolean stopped = false;
    File f;

    public ServiceUpdate(String ctlFile) throws IOException
    {
        setName(getClass().getSimpleName());
        f = new File(ctlFile);
        f.createNewFile();
    }

    @Override
    public void run()
    {
        while (!stopped)
        {
            try
            {
                Thread.sleep(1_000);
            }
            catch (InterruptedException ex) {}
            Date d = new Date();
            f.setLastModified(d.getTime());
        }
    }

    public void _stop()
    {
        stopped = true;
    }
}
