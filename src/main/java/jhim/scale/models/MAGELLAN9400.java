/*
 * Runs a request–reply loop with a scanner scale over serial. Weight readings are reported to the
 * shared Scale, and pending PLU price and description are sent to the scale. The constructor reads
 * the port path from properties. init then opens the port, starts a listening thread and a
 * watchdog thread on the Scale if they are missing, and sends EOT ENQ to ask for status. The
 * listener gathers bytes until ETX, ACK or NAK and calls handleMessage. handleMessage parses the
 * record, reports weight changes, and answers with either the pending PLU frame or another status
 * request, so each reply triggers the next request. A checksum request from the scale sets
 * CHECKSUM_VALIDATION, which holds back those answers until the checksum exchange finishes.
 */
package jhim.scale.models;

import zenvifen.BaseElvis;
import zenvifen.HexDump;

import java.util.Arrays;
import java.util.Properties;

import jhim.Scale;
import jhim.helpers.DialogSixChecksum;
import jhim.scale.ScaleModel;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.lang3.StringUtils;

public class MAGELLAN9400 extends ScaleModel {

    /**
     * CLOSED at start, OPEN after init, READY after ACK/NAK or a good checksum response,
     * CHECKSUM_VALIDATION while a checksum reply is outstanding, CHECKSUM_ERROR after a failed
     * one; an ACK/NAK moves CHECKSUM_ERROR back to READY but leaves CHECKSUM_VALIDATION untouched.
     */
    enum MAGELLAN9400State {
        CLOSED, OPEN, CHECKSUM_VALIDATION, CHECKSUM_ERROR, READY
    };

    /**
     * Read only when init opens the port, so setSerialPort has effect only on a later init.
     */
    private int baudRate = 9600;
    private int dataBits = 7;
    private int stopBits = 1;
    private int parity = 1;

    Scale scale = null;

    SerialPort serial = null;

    String path = null;

    /**
     * ETX, ACK and NAK end a frame in the listener; the others are used only when building
     * outgoing frames.
     */
    private byte STX = 0x02;
    private byte ETX = 0x03;
    private byte EOT = 0x04;
    private byte ENQ = 0x05;
    private byte ACK = 0x06;
    private byte NAK = 0x15;
    private byte ESC = 0x1B;

    // monitoring and control variables
    Long lastEvent = System.currentTimeMillis();
    /**
     * Only READY lets handleMessage send PLU data, and CHECKSUM_VALIDATION suppresses every reply
     * from handleMessage.
     */
    MAGELLAN9400State currentState = MAGELLAN9400State.CLOSED;

    // parser stuff
    int bufferIndex = 0;
    /**
     * bufferIndex is the next free slot while reading, and at frame end it points at the
     * terminator, which handleMessage inspects as parsedBuffer[bufferIndex].
     */
    byte[] parsedBuffer = new byte[100];
    byte[] buffer = new byte[100];

    /**
     * Properties are set before init runs, because init reads the path and model from them.
     */
    public MAGELLAN9400(Properties props, Scale scale) {
        this.setProperties(props);
        this.scale = scale;
        this.path = this.getProperty("path");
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
        // Re-arms the watchdog so it may report offline once more after this reconnect.
        this.offlineNoticeSent = false;
        try {
            this.serial.openPort();
            this.serial.setParams(
                    this.baudRate,
                    this.dataBits,
                    this.stopBits,
                    this.parity);
            this.serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            BaseElvis.logger.info("Initializing MAGELLAN9400 Scale baudrate: "
                    + this.baudRate + " databits: " + this.dataBits + " stopBits: " + this.stopBits + " parity: " + this.parity);
            // Reached only if open and setParams both succeed; the worker threads loop only while
            // the Scale reports online.
            this.scale.setOnlineState(true);
        } catch (SerialPortException ex) {
            BaseElvis.logger.logException(ex);
        }
        // The threads are stored on the shared Scale, so calling init again does not start
        // duplicates.
        if (this.scale.connectionThread == null) {
            this.makeConnectionThread();
        }
        if (this.scale.listenThread == null) {
            this.makeListenThread();
        }
        BaseElvis.logger.info("SCALE [" + this.path + "] >> SET MODEL >> " + this.getProperty("model"));

        // Set to OPEN even when opening failed, in which case the status write below throws and
        // init returns early.
        this.currentState = MAGELLAN9400State.OPEN;

        // ask for scale status
        try {
            // This first status request starts the loop: its reply reaches handleMessage, which
            // sends the next request or PLU frame.
            byte[] askStatus = {EOT, ENQ};
            this.serial.writeBytes(askStatus);
        } catch (SerialPortException ex) {
            BaseElvis.logger.logException(ex);

            return;
        }
        BaseElvis.logger.info("SCALE [" + this.path + "] >> Ask Status >> OK");
    }

    private void makeListenThread() {
        this.scale.listenThread = new Thread() {
            @Override
            public void run() {
                while (MAGELLAN9400.this.scale.isOnline()) {
                    try {
                        // readBytes(1, 1000) waits up to one second for one byte; a timeout throws
                        // and is swallowed, so the loop simply reads again, and zero bytes are
                        // ignored.
                        buffer = MAGELLAN9400.this.serial.readBytes(1, 1000);
                        BaseElvis.logger.finest(String.format("read [0x%x] from serial", buffer[0]));
                        // received some good bytes so..
                        if (buffer[0] != 0) {
                            // process them
                            parsedBuffer[bufferIndex] = buffer[0];
                            // The index is reset only after handleMessage returns, because that
                            // method reads the terminator at parsedBuffer[bufferIndex].
                            if (parsedBuffer[bufferIndex] == ETX
                                    || parsedBuffer[bufferIndex] == ACK
                                    || parsedBuffer[bufferIndex] == NAK) {
                                handleMessage();
                                // reset buffer index
                                bufferIndex = 0;
                                // flush parsed buffer
                                parsedBuffer = new byte[100];
                            } else {
                                bufferIndex++;
                                // A run of 100 bytes with no terminator is discarded whole and
                                // parsing restarts at slot 0.
                                if (bufferIndex >= parsedBuffer.length) {
                                    bufferIndex = 0;
                                    parsedBuffer = new byte[100];
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
                BaseElvis.logger.warning("====> Scale is Not ONLINE exit thread <====");
            }
        };
        this.scale.listenThread.start();
    }

    private void makeConnectionThread() {
        this.scale.connectionThread = new Thread() {
            @Override
            public void run() {
                // Checks roughly once a second for silence from the scale; it stops when the Scale
                // goes offline.
                while (MAGELLAN9400.this.scale.isOnline()) {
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

    /**
     * Left-pads the price to at least six characters, so "250" becomes three spaces then "250";
     * longer strings pass unchanged, and a null price makes getBytes throw, which returns null.
     */
    public byte[] getPriceBytes() {
        try {
            String paddedPrice = StringUtils.leftPad(currentPLUUnitPrice, 6, " ");
            BaseElvis.logger.info("PRICE STRING IS: $" + paddedPrice + "$");
            return paddedPrice.getBytes();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Cuts or pads the description to exactly 13 characters, so "Apples" gets seven trailing
     * spaces; a null description returns null.
     */
    public byte[] getDescriptionBytes() {
        try {
            String trimmedDescr = currentPLUDescription.substring(0, Math.min(13, currentPLUDescription.length()));
            String paddedDescr = StringUtils.rightPad(trimmedDescr, 13, " ");
            BaseElvis.logger.info("DESCRIPTION STRING IS: $" + paddedDescr + "$");
            return paddedDescr.getBytes();
        } catch (Exception ex) {
            return null;
        }
    }

    private void checkOffline() {
        Long lastEventDelta = System.currentTimeMillis() - this.lastEvent;
        // Fires only when more than 3000 ms have passed since the last frame and both PLU fields
        // are set; with sendWeightToSam true it repeats every second, otherwise once until init
        // re-arms it. For example, at 3500 ms of silence it sets the weight to -1 and sends -1000.
        if (lastEventDelta > 3000 && (!this.offlineNoticeSent || Scale.sendWeightToSam) && this.currentPLUUnitPrice != null && this.currentPLUDescription != null) {
            BaseElvis.logger.info("Not sending ENQ to Scanner Scale because offline...");

            this.scale.setCurrentWeight(-1);
            this.sendWeight(-1000, "Scale", this.callbackMethod);
            this.offlineNoticeSent = true;
        }
    }

    private void setState(MAGELLAN9400State _state) {
        this.currentState = _state;
    }

    private void handleMessage() {
        this.lastEvent = System.currentTimeMillis();

        // Starting from the last weight means records that carry no weight cause no report below.
        int currentWeight = Scale.lastWeight;

        // ACK or NAK received 
        if (this.parsedBuffer[bufferIndex] == NAK
                || this.parsedBuffer[bufferIndex] == ACK) {
            try {
                // when ACK or NAK sent scale will be ready
                // unless it is during a checksum procedure...
                if (this.currentState != MAGELLAN9400State.CHECKSUM_VALIDATION) {
                    setState(MAGELLAN9400State.READY);
                }
            } catch (Exception ex) {
                BaseElvis.logger.logException(ex);
            }
        }

        // END Of Text received
        if (this.parsedBuffer[bufferIndex] == ETX) {
            try {
                // The record type comes from ASCII digits at bytes 1 and 2: '0','2' gives 2 and
                // '1','1' gives 11.
                int recordType = (this.parsedBuffer[1] - '0') * 10 + (this.parsedBuffer[2] - '0');
                switch (recordType) {
                    case 2:
                        // Weight Response            
                        byte[] weightBytes = Arrays.copyOfRange(this.parsedBuffer, 6, 11);
                        String weightString = new String(weightBytes);
                        currentWeight = Integer.parseInt(weightString);
                        break;
                    case 9:
                        // Status Request Response            
                        currentWeight = 0;
                        BaseElvis.logger.info("Status Request Response: " + this.parsedBuffer[5] + this.parsedBuffer[6]);
                        break;
                    case 11:
                        // Checksum request / response
                        this.handleChecksumRequest();
                        break;
                }
            } catch (Exception ex) {
                // probably corrupted record
                BaseElvis.logger.warning("Failed to parse Scale Weight from MAGELLAN9400!");
                BaseElvis.logger.warning(HexDump.toString(this.parsedBuffer, this.parsedBuffer.length));
            }
        }

        // Reports only when sendWeightToSam is on and the value changed: a repeated reading of
        // 1234 sends nothing.
        if (Scale.sendWeightToSam && currentWeight != Scale.lastWeight) {
            BaseElvis.logger.info("<<<< ==== SCANNER SCALE STABLE");
            BaseElvis.logger.info("<<<< weight: " + currentWeight);
            BaseElvis.logger.info("<<<< descr: " + this.currentPLUDescription + " price: " + this.currentPLUUnitPrice);
            this.scale.setCurrentWeight(currentWeight);
            Scale.lastWeight = currentWeight;
            this.sendWeight(Scale.lastWeight, "Scale", this.callbackMethod);
        }

        try {
            // No reply while a checksum is pending, because handleChecksumRequest sends its own
            // status request.
            if (this.currentState == MAGELLAN9400State.CHECKSUM_VALIDATION) {
                return;
            }
            if (this.currentPLUUnitPrice != null && this.currentPLUDescription != null && this.currentState == MAGELLAN9400State.READY) {
                // The frame is EOT STX '0' '4', six price bytes, ESC, 13 description bytes, then
                // ETX.
                byte[] start = {EOT, STX, '0', '4'};
                byte[] end = {ETX};
                byte[] sep = {ESC};
                this.serial.writeBytes(start);
                this.serial.writeBytes(this.getPriceBytes());
                this.serial.writeBytes(sep);
                this.serial.writeBytes(this.getDescriptionBytes());
                this.serial.writeBytes(end);
                BaseElvis.logger.info("Sent Unit Price / Description to Scanner Scale and reset last weight...");
                // Zeroing lastWeight makes the next non-zero reading count as a change and get
                // reported.
                Scale.lastWeight = 0;
                cleanPLUData();

            } else {
                // send status request to keep alive connection with scale
                byte[] askStatus = {EOT, ENQ};
                BaseElvis.logger.finest("===>>> Sending EOT ENQ to scale");
                // With no PLU pending, each reply is answered with another status request, which
                // keeps frames, and so lastEvent, coming.
                this.serial.writeBytes(askStatus);
            }
            // Paces the loop at about one request per 100 ms; the sleep runs on the listener
            // thread, so reading pauses too.
            Thread.sleep(100);
        } catch (Exception ex) {
            // just swallow exceptions whilst sending data
            // at least cover unplugging usb cable
        }

    }

    /**
     * Byte 4 picks the case: '2' is a request from the scale, '1' a good response, '0' a failed
     * one; any other value leaves the state unchanged.
     */
    private void handleChecksumRequest() {
        try {
            if (this.parsedBuffer[4] == '2') {
                // Checksum Request
                BaseElvis.logger.info("Scale Checksum Request...");
                setState(MAGELLAN9400State.CHECKSUM_VALIDATION);
                // The checksum is computed from bytes 5 and 6 of the request and sent back framed
                // as EOT STX '1' '0' ESC, checksum, ETX.
                String checksum = DialogSixChecksum.calculate(this.parsedBuffer[5], this.parsedBuffer[6]);
                BaseElvis.logger.info("Calculated Checksum is: " + checksum);

                byte[] start = {EOT, STX, '1', '0', ESC};
                byte[] end = {ETX};

                this.serial.writeBytes(start);
                this.serial.writeBytes(checksum.getBytes());
                this.serial.writeBytes(end);
                // After a one-second wait the status request asks for the result; the reply comes
                // back as record 11 with '1' or '0' at byte 4.
                Thread.sleep(1000);

                // ask for response
                byte[] askStatus = {EOT, ENQ};
                this.serial.writeBytes(askStatus);

            } else if (this.parsedBuffer[4] == '1') {
                // Checksum Response
                BaseElvis.logger.info("Checksum Response: OK!");
                setState(MAGELLAN9400State.READY);
            } else if (this.parsedBuffer[4] == '0') {
                // Checksum Response
                BaseElvis.logger.info("Checksum Response: KO!");
                setState(MAGELLAN9400State.CHECKSUM_ERROR);
            }
        } catch (Exception ex) {
            BaseElvis.logger.info("Error while calculating Checksum!");
            BaseElvis.logger.logException(ex);
        }
    }
}
