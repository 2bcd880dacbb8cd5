/*
 * Maps a named status to a fixed on/off pattern for four relays and sends one three-byte command
 * per relay over a serial port that all the static methods share. init must run first to open that
 * port at 9600 baud, 8 data bits, 1 stop bit and no parity, and terminate closes it. setState
 * picks a pattern from the state name and walks relays 1 to 4, sending either the on command or
 * the off command for each. Both commands are shared arrays that get the relay number written into
 * them under the class lock just before the bytes go out.
 */
package jhim.relay;

import zenvifen.BaseElvis;

import jhim.Jhim;

import jssc.SerialPort;
import jssc.SerialPortException;

// This class manages the KMTronic 4 RELAY device
public class KMTronicRelay {

    /**
     * Index i of each pattern drives relay i+1, and true means on: WARNING turns relays 1 and 3 on
     * and relays 2 and 4 off. The arrays are public and mutable, so changing one alters every
     * later setState call.
     */
    public static class KMTronicRelayStates {
        public static boolean[] OFF = new boolean[4];
        public static boolean[] BUSY = new boolean[] { false, false, false, true };
        public static boolean[] DANGER = new boolean[] { true, false, false, false };
        public static boolean[] WARNING = new boolean[] { true, false, true, false };
        public static boolean[] SUCCESS = new boolean[] { false, false, true, false };
    }

    /**
     * Null means the port is not open; init and terminate use this as their only guard.
     */
    private static SerialPort serialPort = null;

    /**
     * The middle byte is overwritten with the relay number before each write, so this array is
     * only touched inside the synchronized relay methods.
     */
    private static byte[] commandON = {
        (byte) 0xFF,
        (byte) 0x00,
        (byte) 0x01
    };

    private static byte[] commandOFF = {
        (byte) 0xFF,
        (byte) 0x00,
        (byte) 0x00
    };

    /**
     * Unknown names fall to OFF, so every relay is switched off; a null name makes the string
     * switch throw NullPointerException.
     */
    public static void setState(final String state) {
        boolean[] setStates = null;
        switch (state) {
            case "DANGER":
                setStates = KMTronicRelayStates.DANGER;
                break;
            case "WARNING":
                setStates = KMTronicRelayStates.WARNING;
                break;
            case "BUSY":
                setStates = KMTronicRelayStates.BUSY;
                break;
            case "SUCCESS":
                setStates = KMTronicRelayStates.SUCCESS;
                break;
            case "OFF":
            default:
                setStates = KMTronicRelayStates.OFF;
                break;
        }
        if( setStates == null ) {
            return;
        }
        // All four relays are always written, even those already in the wanted state; a failure on
        // one relay is logged and the loop goes on to the next.
        for(int i=0; i<4; i++) {
            try {
                if( setStates[i] ) {
                    turnRelayOn(i+1);
                }
                else {
                    turnRelayOff(i+1);
                }
            } catch (SerialPortException ex) {
                BaseElvis.logger.logException(ex);
            }

        }
    }

    /**
     * serialPort is assigned before openPort. After a failed open it is cleared again, so a later
     * init call tries again.
     */
    public static void init() {
        if (serialPort != null) {
            return;
        }
        try {
            serialPort = new SerialPort("/dev/serial/by-vid-pid/V0403-P6001");
            serialPort.openPort();
            serialPort.setParams(
                    9600,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
            BaseElvis.logger.info("[Relay] KMTronic Relay opened!");
        } catch (SerialPortException ex) {
            BaseElvis.logger.logException(ex);
            // If openPort fails the port is cleared, but if setParams fails after a successful
            // open the port stays assigned and open, so later init calls return at once.
            if (!serialPort.isOpened()) {
                serialPort = null;
            }
        }
    }

    public static void terminate() {
        if (serialPort == null) {
            return;
        }
        try {
            // The field is cleared only when closing succeeds; after a failed close it stays set,
            // so a later terminate tries again and init stays a no-op.
            serialPort.closePort();
            serialPort = null;
        } catch (SerialPortException ex) {
            BaseElvis.logger.logException(ex);
        }
        BaseElvis.logger.info("[Relay] KMTronic Relay closed!");
    }

    /**
     * Out-of-range ids are logged and dropped without an exception; setState only ever passes 1 to
     * 4.
     */
    private static synchronized void turnRelayOn(int ralayId) throws SerialPortException {
        if (ralayId < 1 || ralayId > 4) {
            BaseElvis.logger.info("[Relay] Wrong KMTronic Relay Range. It should be 1 to 4");
            return;
        }
        // Relay 3, for example, produces the bytes 0xFF, 0x03, 0x01.
        commandON[1] = (byte) ralayId;
        KMTronicRelay.writeBytes(commandON);
    }

    private static synchronized void turnRelayOff(int ralayId) throws SerialPortException {
        if (ralayId < 1 || ralayId > 4) {
            BaseElvis.logger.info("[Relay] Wrong KMTronic Relay Range. It should be 1 to 4");
            return;
        }
        // Same as the on path, but this shared array's third byte differs, so relay 2 gives 0xFF,
        // 0x02, 0x00.
        commandOFF[1] = (byte) ralayId;
        KMTronicRelay.writeBytes(commandOFF);
    }

    /**
     * Nothing is written unless the relay is configured and its port was opened, so setState does
     * nothing then. Writes from different callers are serialized.
     */
    private static synchronized void writeBytes(byte[] data) throws SerialPortException {
        if (Jhim.jhimCfg.isRelayConfigured() && KMTronicRelay.serialPort != null) {
            KMTronicRelay.serialPort.writeBytes(data);
        }
    }

}
