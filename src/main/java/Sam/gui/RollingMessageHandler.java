/*
 * Sends a rolling-message JSON payload to the GUI channel, either at once through update or after
 * a delay through scheduleUpdate. scheduleUpdate cancels any earlier timer before starting a new
 * one, so only the latest delayed message stays pending.
 */
package Sam.gui;

import Sam.Sam_2;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;

import java.util.Timer;
import java.util.TimerTask;

public class RollingMessageHandler {
	Sam_2 sam;
        Timer scheduler;
        
        public void clearSchedules(){
            try{
                // scheduler is null until the first scheduleUpdate, and the exception this raises
                // is swallowed by the catch below.
                scheduler.cancel();
                scheduler.purge();
            } catch(Exception es){
                //- ignore errors
            }
        }

	public RollingMessageHandler(Sam_2 ws){
        this.sam = ws;
	}

	public void update(JsonObjectNodeBuilder message){
        sam.jsonFactory.sendJson("GUI", "SET_ROLLING_MESSAGE",message,null,null,0,sam);
		BaseElvis.logger.info("[GUI] Sent RollingMessage update to GUI...");
	}

        public void scheduleUpdate(final JsonObjectNodeBuilder message, int afterSeconds){
            clearSchedules();
            // A cancelled Timer cannot accept new tasks, so each schedule needs a fresh one.
            scheduler = new Timer();
            TimerTask task = new TimerTask(){
                @Override
                public void run() {
                    update(message);
                }
            };
            // The delay is converted from seconds to milliseconds, for example 5 becomes 5000, and
            // the timer thread then calls update once.
            scheduler.schedule(task, (afterSeconds * 1000));
        }

}
