/*
 * Polls a control file every two seconds and reports a service as running only while the file
 * exists and was modified within the last 2000 ms. The loop writes the flag and isRunning reads
 * it, and _stop ends the loop after its current sleep.
 */
package servicecontrol;

import java.io.File;
import java.util.Date;

public class ServiceControl extends Thread
{
    private volatile boolean stopped = false;
    private boolean running;
    private String fName;

    public ServiceControl(final String ctlFile)
    {
        this.fName = ctlFile;
    }

    @Override
    public void run()
    {
        while (!stopped)
        {
            try
            {
                Thread.sleep(2_000);
            }
            catch (InterruptedException ex) {}
            File f;
            Date d;
            try
            {
                f = new File(fName);
                d = new Date();
            }
            catch (Exception ex)
            {
                continue;
            }
            if (!f.exists())
            {
                running = false;
                continue;
            }
            long filetime = f.lastModified();
            long curtime = d.getTime();
            // E.g. a file modified at 10_000 and checked at 11_500 gives a 1500 ms gap, so the
            // flag stays true.
            if ((curtime - filetime) > 2000)
            {
                running = false;
                continue;
            }
            running = true;
        }
    }

    /**
     * Жив ли Service?
     */
    public boolean isRunning()
    {
        return running;
    }

    public void _stop()
    {
        stopped = true;
    }
}
