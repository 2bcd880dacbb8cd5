/*
 * Routes relay control to the KMTronic or CCL driver according to JhimConfig.szRelayName, matched
 * exactly and case-sensitively, and remembers the last state commanded. initialize must run first
 * to start the selected driver and reset lastState. setState forwards a new state from an incoming
 * JSON message only when it differs from the last one, and terminate stops the driver.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;

import jhim.relay.CCLRelay;
import jhim.relay.KMTronicRelay;

public class Relay {

    static public String lastState = "none";

    static public boolean isKMTronicRelay() {
        return "KMTronic".equals(JhimConfig.szRelayName);
    }

    static public boolean isCCLRelay() {
        return "CCL".equals(JhimConfig.szRelayName);
    }

    static public void initialize() {
        lastState = "none";
        // No relay is started when no name is configured.
        if (JhimConfig.szRelayName == null || "".equals(JhimConfig.szRelayName))
            return;

        if (isKMTronicRelay()) {
            BaseElvis.logger.info("[Relay] Starting KMTronic Relay...");
            KMTronicRelay.init();
        }
        if (isCCLRelay()) {
            BaseElvis.logger.info("[Relay] Starting CCL Relay...");
            CCLRelay.init();
        }
    }

    static public void setState(JsonRootNode node, JhimRunner client) {

        JsonNode jParms = node.getNode("parms");
        String command = jParms.getStringValue("state");
        BaseElvis.logger.info("[Relay] Setting Relay to: " + command);
        // A repeated state, including the literal none right after initialize, returns here
        // without reaching any driver.
        if (lastState.equals(command))
            return;
        if (isKMTronicRelay()) KMTronicRelay.setState(command);
        if (isCCLRelay()) CCLRelay.setState(command);
        lastState = command;
    }

    static public void terminate() {
        if (isKMTronicRelay())
            KMTronicRelay.terminate();
        if (isCCLRelay())
            CCLRelay.terminate();
    }
}
