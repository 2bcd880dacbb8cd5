/*
 * Polls a weighing scale over serial with short ASCII commands, and each reply line ends in CR.
 * init opens the port and starts three threads on the shared Scale if they are missing. The
 * listener collects bytes up to CR and calls handleMessage. The ask thread keeps sending the
 * weight command 'W'. The connection thread re-runs init on request and reports offline. The first
 * command sent is the zero command 'Z'. Weight requests are held back until a reply with 'Z' at
 * byte 0 and 'A' at byte 2 sets isZeroAligned. waitingForResponse keeps at most one command
 * outstanding: it is set when a command goes out and cleared on CR or on a read error.
 */
package jhim.scale.models;

import zenvifen.BaseElvis;
import zenvifen.HexDump;

import java.util.Arrays;
import java.util.Properties;

import jhim.Scale;
import jhim.scale.ScaleModel;

import jssc.SerialPort;
import jssc.SerialPortException;

public class SHEKELSC500 extends ScaleModel {

    enum SHEKELSC500State {
        CLOSED, OPEN, CHECKSUM_VALIDATION, CHECKSUM_ERROR, READY
    };

    /**
     * Used when init opens the port: 9600 baud, 8 data bits, 1 stop bit, parity value 0.
     */
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;

    Scale scale = null;

    SerialPort serial = null;

    /**
     * Default path, replaced in the constructor when a path property is present.
     */
    String path = "/dev/ttyS3";

    private byte STX = 0x02;
    private byte ETX = 0x03;
    private byte CR = 0x0D;
    private byte EOT = 0x04;
    private byte ENQ = 0x05;
    private byte ACK = 0x06;
    private byte NAK = 0x15;
    private byte ESC = 0x1B;

    // monitoring and control variables
    Long lastEvent = System.currentTimeMillis();
    /**
     * Volatile because the listener clears it while the ask thread reads it; it blocks new weight
     * commands until a reply arrives.
     */
    volatile boolean waitingForResponse = false;
    /**
     * Never reset here, so once aligned, a later init sends a weight request instead of 'Z'.
     */
    boolean isZeroAligned = false;
    SHEKELSC500State currentState = SHEKELSC500State.CLOSED;

    // parser stuff
    int bufferIndex = 0;
    byte[] parsedBuffer = new byte[100];
    byte[] buffer = new byte[100];
    String lastFrame;

    public SHEKELSC500(Properties props, Scale scale) {
        this.setProperties(props);
        this.scale = scale;
        String serialPath = this.getProperty("path");
        if (serialPath != null) {
            this.path = serialPath;
        }
        this.init();
    }

    // try opening serial
    private void init() {
        this.scale.stop();
        if (this.serial != null) {
            try {
                this.serial.closePort();
            } catch (SerialPortException ex) {
                // just not care
            }
        }
        this.serial = new SerialPort(this.path);
        this.lastEvent = System.currentTimeMillis();
        this.offlineNoticeSent = false;
        // Cleared so a request lost on the old port cannot block polling on the new one.
        this.waitingForResponse = false;
        try {
            this.serial.openPort();
            this.serial.setParams(
                    this.baudRate,
                    this.dataBits,
                    this.stopBits,
                    this.parity);
            this.serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            BaseElvis.logger.info("Initializing METTLER Scale");
            this.scale.setOnlineState(true);
        } catch (SerialPortException ex) {
            BaseElvis.logger.logException(ex);
        }

        // Threads live on the shared Scale and are created only if absent, so re-running init does
        // not duplicate them.
        if (this.scale.listenThread == null) {
            this.makeListenThread();
        }
        if (this.scale.askThread == null) {
            this.makeAskThread();
        }
        if (this.scale.connectionThread == null) {
            this.makeConnectionThread();
        }

        BaseElvis.logger.info("SCALE [" + this.path + "] >> SET MODEL >> " + this.getProperty("model"));

        this.currentState = SHEKELSC500State.OPEN;
        // Starts the handshake, which sends 'Z' before alignment and 'W' after it.
        this.sendZeroCommand();
    }

    private void makeListenThread() {
        this.scale.listenThread = new Thread() {
            @Override
            public void run() {
                while (SHEKELSC500.this.scale.isOnline()) {
                    try {
                        // The listener reopens a closed port itself through init.
                        if (!SHEKELSC500.this.serial.isOpened()) {
                            SHEKELSC500.this.init();
                        }
                        BaseElvis.logger.info("READING SCALE SERIAL");
                        buffer = SHEKELSC500.this.serial.readBytes(1, 1000);
                        // received some good bytes so..
                        if (buffer[0] != 0) {
                            // process them
                            parsedBuffer[bufferIndex] = buffer[0];
                            // CR ends a reply; the wait flag is cleared before parsing so the ask
                            // thread may send the next 'W' at once.
                            if (parsedBuffer[bufferIndex] == CR) {
                                BaseElvis.logger.info("GOT CR, waitingForResp = false");
                                waitingForResponse = false;
                                handleMessage();
                                bufferIndex = 0;
                                parsedBuffer = new byte[100];
                            } else if (bufferIndex < parsedBuffer.length - 1) {
                                bufferIndex++;
                            } else {
                                bufferIndex = 0;
                                parsedBuffer = new byte[100];
                            }
                        }
                    } catch (Exception ex) {
                        // Timeouts and other read errors land here: after a 500 ms pause the wait
                        // flag is dropped and a fresh weight request is sent, so a lost reply does
                        // not stall polling.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex1) {
                        }
                        BaseElvis.logger.info("CIAO MAMMA SN ROTTO");
                        waitingForResponse = false;
                        SHEKELSC500.this.sendAskWeightCommand();
                    }
                }
            }
        };
        this.scale.listenThread.start();
    }

    private void makeAskThread() {
        this.scale.askThread = new Thread() {
            @Override
            public void run() {
                while (SHEKELSC500.this.scale.isOnline()) {
                    try {
                        // This call returns early while a reply is pending or before alignment, so
                        // in practice one 'W' goes out per reply, at most every 100 ms.
                        SHEKELSC500.this.sendAskWeightCommand();
                        // wait 100 millis between commands
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                }
            }
        };
        this.scale.askThread.start();
    }

    private void makeConnectionThread() {
        this.scale.connectionThread = new Thread() {
            @Override
            public void run() {
                while (SHEKELSC500.this.scale.isOnline()) {
                    // When the static re-init flag is set, the port is reopened and the flag is
                    // cleared so this happens once per request.
                    if (SHEKELSC500.isPerformInitScale()) {
                        SHEKELSC500.this.init();
                        SHEKELSC500.setPerformInitScale(false);
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            // swallow it
                        }
                    }
                    try {
                        checkOffline();
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        // swallow it
                    }
                }
            }

        };
        this.scale.connectionThread.start();
    }

    public void setSerialPort(int baudRate, int dataBits, int stopBits, int parity) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    private void checkOffline() {
        Long lastEventDelta = System.currentTimeMillis() - this.lastEvent;
        // Same rule as the other scale models: after more than 3000 ms of silence with both PLU
        // fields set, it reports -1 and sends -1000, once or, with sendWeightToSam, every second.
        if (lastEventDelta > 3000 && (!this.offlineNoticeSent || Scale.sendWeightToSam) && this.currentPLUUnitPrice != null && this.currentPLUDescription != null) {
            BaseElvis.logger.info("Not sending ENQ to Scanner Scale because offline...");

            this.scale.setCurrentWeight(-1);
            this.sendWeight(-1000, "Scale", this.callbackMethod);
            this.offlineNoticeSent = true;
        }
    }

    private void setState(SHEKELSC500State _state) {
        this.currentState = _state;
    }

    private void handleMessage() {
        this.lastEvent = System.currentTimeMillis();

        BaseElvis.logger.info("HANDLE MESSAGE:");
        BaseElvis.logger.info(HexDump.toString(this.parsedBuffer, this.parsedBuffer.length));

        // Frames that carry no weight keep the last value, so they cause a report only when
        // sendWeightToSam is on.
        int currentWeight = Scale.lastWeight;

        // The zero acknowledgement only sets alignment; it is not treated as a weight.
        if (this.parsedBuffer[0] == 'Z' && this.parsedBuffer[2] == 'A') {
            this.isZeroAligned = true;
            return;
        }

        // Until aligned, every frame other than the zero acknowledgement is ignored.
        if (!isZeroAligned) {
            return;
        }

        // 'W' frames with 'Z' or '-' at byte 2 both report zero weight.
        if (this.parsedBuffer[0] == 'W' && this.parsedBuffer[2] == 'Z') {
            currentWeight = 0;
        }

        if (this.parsedBuffer[0] == 'W' && this.parsedBuffer[2] == '-') {
            currentWeight = 0;
        }

        if (this.parsedBuffer[0] == 'W' && this.parsedBuffer[2] == 'S') {
            try {
                // Bytes 4 to 11 hold the value, so "   01250" trims and parses to 1250; on a parse
                // error the last weight is kept.
                String rawValue = new String(Arrays.copyOfRange(this.parsedBuffer, 4, 12));
                currentWeight = Integer.parseInt(rawValue.trim());
            } catch (Exception ex) {
                BaseElvis.logger.info("<<<< PARSE ERROR");
                BaseElvis.logger.logException(ex);
            }
        }

        // With sendWeightToSam on, every aligned frame is reported even if unchanged; otherwise
        // only changes are reported.
        if (Scale.sendWeightToSam || currentWeight != Scale.lastWeight) {
            BaseElvis.logger.info("<<<< SCALE STABLE");
            BaseElvis.logger.info("<<<< weight: " + currentWeight);
            BaseElvis.logger.info("<<<< descr: " + this.currentPLUDescription + " price: " + this.currentPLUUnitPrice);
            Scale.lastWeight = currentWeight;
            this.scale.setCurrentWeight(Scale.lastWeight);
            this.sendWeight(currentWeight);
        }
    }

    /**
     * Skipped when the port is closed; once aligned it turns into a weight request.
     */
    private void sendZeroCommand() {
        try {
            if (!this.serial.isOpened()) {
                return;
            }

            if (this.isZeroAligned) {
                this.sendAskWeightCommand();
                return;
            }
            BaseElvis.logger.info("[Scale] Sending ZERO command...");
            byte[] cmd = {'Z', CR};
            this.serial.writeBytes(cmd);
            // Setting the flag holds back the ask thread until the reply's CR arrives.
            this.waitingForResponse = true;
        } catch (Exception ex) {
            BaseElvis.logger.severe("Exception occurred: " + ex.getMessage());
        }
    }

    /**
     * Called from both the ask thread and the listener's error path; the lock keeps one caller's
     * check and set of waitingForResponse from interleaving with another's, so two 'W' commands
     * are not sent back to back.
     */
    private synchronized void sendAskWeightCommand() {
        try {
            if (!this.serial.isOpened()) {
                return;
            }

            if (!this.isZeroAligned) {
                return;
            }

            if (this.waitingForResponse) {
                return;
            }

            BaseElvis.logger.info("[Scale] Sending ASK Weight command...");
            byte[] cmd = {'W', CR};
            this.serial.writeBytes(cmd);
            this.waitingForResponse = true;
        } catch (Exception ex) {
            BaseElvis.logger.severe("Exception occurred: " + ex.getMessage());
        }
    }
}
