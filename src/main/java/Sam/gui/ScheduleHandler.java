/*
 * Runs a background thread that its own constructor starts, which wakes about every 500 ms to run
 * periodic jobs on the shared Sam_2. The jobs are status detection, network status, POS update
 * availability and glory status messages. Each job keeps its own last-run timestamp and runs once
 * the current time passes that timestamp plus its interval. If the clock moves backwards, all
 * timestamps are zeroed so every job runs on the next pass. _stop sets the flag, interrupts the
 * sleep and waits for the loop to end.
 */
package Sam.gui;

import Sam.Parms;
import Sam.Sam_2;
import Sam.gui.automessages.GloryStatusMessage;
import Sam.gui.automessages.NetworkStatusMessage;
import Sam.gui.automessages.POSUpdateAvailableMessage;

import zenvifen.BaseElvis;

public class ScheduleHandler extends Thread {
	 Sam_2 sam;

	private Long lastStatusDetection = 0L;
	private Long lastNetworkStatus = 0L;
	private Long lastPOSUpdateMessage = 0L;
	private Long lastGloryStatus = 0L;
    private Long lastResetEmptyXact = 0L;
    private Long lastResetRunningXact = 0L;
    
    private boolean stopped = false;
    
    public void resetXactTimeouts() {
    	lastResetEmptyXact = System.currentTimeMillis();
    	lastResetRunningXact = System.currentTimeMillis();
    }

    public ScheduleHandler(Sam_2 ws) {
        this.sam = ws;
        // sam is assigned first because the loop calls process on it as soon as the thread starts.
        start();
    }

    public void _stop() {
    	BaseElvis.logger.info("Stopping Schedule Handler...");
    	stopped = true;
    	try {
			interrupt();
	        // join returns once run leaves its loop, which happens after the current pass because
	        // stopped is now true.
	        join();
		} catch (InterruptedException e) {}
    }
    
    @Override
    public void run() {
    	
    	while(!stopped)
    	{
    		process();
    		
    		try {
				sleep(500);
			} catch (Exception e) {
			}
    	}
    	
    }

    private void process() {
        long _now = System.currentTimeMillis();

        resetTimeoutsIfInvalid(_now);
        
        if (_now > (lastStatusDetection + 500L))
        {
            sam.T_Manager.detectSamStatus();
            lastStatusDetection = _now;
        }

        if (_now > (lastNetworkStatus + Parms.networkStatusInterval))
        {
        	NetworkStatusMessage.send(sam);
        	lastNetworkStatus = _now;
        }
        
        // device types 28 and 29 get no POS update messages
        if (sam.getDeviceType() != 28
    		&& sam.getDeviceType() != 29
    		&& _now > (lastPOSUpdateMessage + Parms.posUpdateAvailableInterval))
        {
        	POSUpdateAvailableMessage.send(sam);
        	lastPOSUpdateMessage = _now;
        }

        if (_now > (lastGloryStatus + 1000L * 10))
        {
        	GloryStatusMessage.send(sam);
        	lastGloryStatus = _now;
        }

    }

    private void resetTimeoutsIfInvalid(long _now) {
    	// The status-detection stamp is set on nearly every pass, so a clock set back before it
    	// reliably triggers the reset.
    	if (_now < lastStatusDetection) {
    		BaseElvis.logger.info("Resetting ScheduleHandler timeouts due to time shift!");
    		lastStatusDetection = 0L;
    		lastNetworkStatus = 0L;
    		lastPOSUpdateMessage = 0L;
    		lastGloryStatus = 0L;
    	    lastResetEmptyXact = 0L;
    	    lastResetRunningXact = 0L;
    	}
    }

}
