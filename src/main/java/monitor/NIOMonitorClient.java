/*
 * Runs as a background thread that keeps a non-blocking TCP connection to a monitor host. Over it,
 * the thread sends a periodic JSON beacon describing the sessions in WsServer.MainElvisTable and
 * reads newline-delimited JSON commands back. The constructor resolves the local IP and starts the
 * thread. The loop reconnects when the channel is down, sends a beacon each time the ping interval
 * passes, and reads at most once per second. Each command line is parsed into a POSRemoteCommand
 * and dispatched by queueing command strings on the matching sessions' myQ.
 */
package monitor;

import Sam.DailyFiscalClosure;
import Sam.Parms;
import Sam.Plu;
import Sam.Sam_2;
import Sam.Scale;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.models.POSRemoteCommand;
import zenvifen.network.Localhost;
import zenvifen.states.POSState;
import zenvifen.states.SAMState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import jwebsocket.JettyWebSocket;
import jwebsocket.WsServer;

public class NIOMonitorClient extends Thread {

	/**
	 * Volatile so a _stop call from another thread is seen by the loop and by the beacon write
	 * loop.
	 */
	private volatile boolean stopped = false;
	/**
	 * Holds an incomplete trailing line from the previous read; it is prepended to the next read
	 * and cleared on reconnect.
	 */
	private String pendingInput = "";
	private InetSocketAddress hostAddress;
	private SocketChannel client;
	public boolean isServer = false;

	/**
	 * Millisecond timestamps of the last beacon and last read; starting at zero makes the first
	 * connected pass do both at once.
	 */
	public Long lastPing = 0l;
	public Long lastRead = 0l;
	/**
	 * Queued ahead of logoffCmd on a forced logoff, one second apart.
	 */
	private String voidAllCmd = "{ \"Source\": \"GUI\", \"Destination\": \"SAM\", \"Command\": \"VOID_ALL\", \"Object\": \"\", \"Method\": \"\", \"Sync\": 0, \"parms\": { \"Confirm\": true, \"force\": true } }";
	private String logoffCmd = "{ \"Source\": \"GUI\", \"Destination\": \"SAM\", \"Command\": \"LOGOFF\", \"Object\": \"\", \"Method\": \"\", \"Sync\": 0, \"parms\": { \"force\": true } }";
	private InetAddress localAddress;

	/**
	 * Resolves the local IP that each beacon reports, then starts the thread.
	 */
	public NIOMonitorClient(String address, int port) {
		this.hostAddress = new InetSocketAddress(address, port);
		try {
			localAddress = Localhost.getLocalIp();
			BaseElvis.logger.info("mylocalIP:" + localAddress.getHostAddress());
		}
		catch (UnknownHostException e) {
			BaseElvis.logger.logException(e);
		}
		this.start();
	}

	/**
	 * Only sets the flag; the loop exits on its next check and then closes the channel.
	 */
	public void _stop() {
		stopped = true;
	}

	@Override
	public void run() {

		try {
			startClient();
		}
		catch (Exception e) {
			BaseElvis.logger.logException(e);
		}
	}

	public void startClient() {
		try {
			// Opening blocks until connected; on failure client stays null and the loop's
			// reconnect branch takes over.
			client = SocketChannel.open(hostAddress);
			client.configureBlocking(false);

			BaseElvis.logger.info("MonitorClient (" + (isServer ? "SERVER" : "INSTORE") + ") started!");
		}
		catch (Exception e) {
			BaseElvis.logger.info("MonitorClient (" + (isServer ? "SERVER" : "INSTORE") + ") offline!");
		}

		while (true) {
			if (stopped) {
				break;
			}
			// Waits 5 s before each attempt and another 5 s after a failed one, so failed attempts
			// are about 10 s apart.
			if (client == null || !client.isOpen() || !client.isConnected()) {
				BaseElvis.logger.finer("MonitorClient (" + (isServer ? "SERVER" : "INSTORE") + ") offline!");
				try {
					try {
						Thread.sleep(5000);
					}
					catch (Exception e) {
					}
					client = SocketChannel.open(hostAddress);
					client.configureBlocking(false);
					pendingInput = "";
					BaseElvis.logger.info("MonitorClient (" + (isServer ? "SERVER" : "INSTORE") + ") re-started!");
				}
				catch (Exception e) {
					try {
						Thread.sleep(5000);
					}
					catch (Exception e2) {
					}
				}
			}
			else {

				Long now = System.currentTimeMillis();
				int pingTimeout = (isServer ? Parms.serverMonitorInterval : Parms.monitorInterval);
				// Pulls the timestamps back when the clock moved backwards; otherwise a lastPing
				// an hour in the future would suppress beacons for that hour.
				if ((now < lastPing) || (now < lastRead)) { // time reset :(
					lastPing = (now - pingTimeout); // force an immediate update
					lastRead = (now - pingTimeout); // force an immediate update
				}
				// For example, with an interval of 30000 and lastPing 1000, a beacon goes out once
				// now reaches 31001.
				if (now > (lastPing + pingTimeout)) {
					ByteBuffer buffer;
					try {
						// buildBeaconPacket returns null for a negative deviceId or on error;
						// wrapping null throws, so the loop sleeps and retries without updating
						// lastPing.
						buffer = ByteBuffer.wrap(buildBeaconPacket());
					}
					catch (Exception e) {
						try {
							Thread.sleep(5000);
						}
						catch (InterruptedException e1) {
						}
						continue;
					}

					try {
						// A non-blocking write may accept zero bytes, so it pauses 10 ms and
						// retries until the whole beacon is sent. A failed write closes the
						// channel so the next pass reconnects.
						while (buffer.hasRemaining() && !stopped) {
							if (client.write(buffer) == 0) {
								Thread.sleep(10);
							}
						}
						buffer.clear();
					}
					catch (Exception e) {
						buffer.clear();
						try {
							client.close();
						}
						catch (Exception e1) {
						}
						continue;
					}
					lastPing = now;
					BaseElvis.logger.finest("MonitorClient (" + (isServer ? "SERVER" : "INSTORE") + ") ping sent!");
				}
				if (now > (lastRead + 1000)) { // reads cannot be more often than 1 seconds
					try {
						// A single read takes whatever bytes are available, up to this buffer
						// size.
						ByteBuffer messageBuffer = ByteBuffer.allocate(1024000);
						int numRead = client.read(messageBuffer);
						if (numRead > 0) {
							String response = pendingInput + new String(messageBuffer.array(), 0, numRead);
							pendingInput = "";
							String[] responseLines = response.split("\\r?\\n");
							// An unterminated last fragment is kept for the next read unless it
							// already parses as a command. For example, the chunk {"a":1}\n{"act
							// handles the first line and saves {"act.
							if (!response.endsWith("\n") && responseLines.length > 0) {
								String last = responseLines[responseLines.length - 1];
								try {
									BaseElvis.gson.fromJson(last, POSRemoteCommand.class);
								}
								catch (Exception e) {
									pendingInput = last;
									responseLines[responseLines.length - 1] = "";
								}
							}
							// Blank lines, including the cleared fragment slot, are skipped.
							for (String line : responseLines) {
								line = line.trim();
								if (line.isEmpty()) {
									continue;
								}
								BaseElvis.logger.info("###" + line + "@@@");
								handleIncomingMessage(line);
							}
						}
						messageBuffer.clear();
					}
					catch (Exception e) {
						// Any read or handling error closes the channel; lastRead is still updated
						// below.
						try {
							client.close();
						}
						catch (Exception e1) {
						}
						BaseElvis.logger.logException(e);
					}

					lastRead = now;
				}
				try {
					Thread.sleep(50);
				}
				catch (Exception e) {
				}
			}
		}
		try {
			client.close();
		}
		catch (IOException e) {
			BaseElvis.logger.logException(e);
		}
	}

	/**
	 * POS.zRead runs the fiscal closure once and returns. Other actions are checked against every
	 * session, each cast to Sam_2.
	 */
	private void handleIncomingMessage(String message) {
		POSRemoteCommand cmd = BaseElvis.gson.fromJson(message, POSRemoteCommand.class);
		BaseElvis.logger.info("#############################");
		BaseElvis.logger.info("# MONITOR COMMAND: " + cmd.action);
		BaseElvis.logger.info("# FOR OPERATOR: " + cmd.operatorId);
		BaseElvis.logger.info("#############################");

		if (cmd.action.equals("POS.zRead")) {
			DailyFiscalClosure.execute(null);
			return;
		}

		for (Map.Entry<JettyWebSocket, MainElvis> baseEntry : WsServer.MainElvisTable.entrySet()) {
			Sam_2 sam = (Sam_2) baseEntry.getValue();

			if (cmd.action.equals("POS.unlock") && sam.userId != null && sam.userId.equals(cmd.operatorId)) {
				sam.supervisor.promptForControl(true);
			}

			if (cmd.action.equals("POS.remoteCommand")) {
				try {
					// A null operatorId sends to every session; otherwise only the session whose
					// userId matches receives it. Errors are swallowed per session.
					if (cmd.operatorId == null) {
						sam.myQ.offer(cmd.remoteCommand);
					}
					else if (sam.userId.equals(cmd.operatorId)) {
						sam.myQ.offer(cmd.remoteCommand);
					}
				}
				catch (Exception e) {
				}
			}

			// The one-second pause runs on this thread for each matching session, so a broadcast
			// to n sessions stalls beacons and reads for about n seconds.
			if (cmd.action.equals("POS.forceLogoff")) {
				try {
					if (cmd.operatorId == null) {
						sam.myQ.offer(voidAllCmd);
						try {
							Thread.sleep(1000);
						}
						catch (Exception e) {
						}
						sam.myQ.offer(logoffCmd);
					}
					else if (sam.userId.equals(cmd.operatorId)) {
						sam.myQ.offer(voidAllCmd);
						try {
							Thread.sleep(1000);
						}
						catch (Exception e) {
						}
						sam.myQ.offer(logoffCmd);
					}
				}
				catch (Exception e) {
				}
			}

		}
	}

	/**
	 * Sessions are keyed by operatorId. Sessions without an operator are left out, and a repeated
	 * operatorId keeps the last session seen.
	 */
	private byte[] buildBeaconPacket() {
		try {
			HashMap<String, SAMState> sessions = new HashMap<>();
			for (Map.Entry<JettyWebSocket, MainElvis> baseEntry : WsServer.MainElvisTable.entrySet()) {

				Sam_2 sam = (Sam_2) baseEntry.getValue();
				SAMState session = getSAMState(sam);

				if (session.operatorId != null) {
					sessions.put(session.operatorId, session);
				}

			}

			POSState posState = new POSState();
			posState.deviceId = Parms.deviceId;
			posState.ipAddress = localAddress.getHostAddress();
			posState.sessions = sessions;

			// A negative deviceId yields null, which the loop treats as no beacon to send.
			if (posState.deviceId < 0) {
				return null;
			}
			return BaseElvis.gson.toJson(posState).getBytes();

		}
		catch (Exception e) {
			BaseElvis.logger.logException(e);
		}
		return null;
	}

	/**
	 * Copies device identity only when present. The cart, supervisor and scale fields are filled
	 * only for the in-store client, and the cart skips null and voided PLUs.
	 */
	private SAMState getSAMState(Sam_2 sam) {
		SAMState state = new SAMState();
		state.operatorId = sam.userId;
		if (sam.device_id != null) {
			state.deviceId = sam.device_id.deviceid;
			state.deviceNumber = sam.device_id.devicenumber;
			state.deviceType = sam.device_id.devicetype;
			state.serialNumber = sam.device_id.szserialnumber;
		}

		if (!isServer) {
			for (Plu p : sam.T_Manager.pluArray) {
				if (p != null && !p.voided) {
					state.cart.add(p.asSlimPlu());
				}
			}
		}

		state.logs = sam.sessionLogManager.getAll();

		state.transactionNumber = sam.T_Manager.getTransactionNumber();
		state.transactionTotal = sam.T_Manager.getRunningTotal();
		// Reported discount is the transaction discount plus the discounted refund amount.
		state.transactionTotalDiscount = sam.T_Manager.getTotalDiscount() + sam.T_Manager.getDiscRefundItem();
		state.status = sam.T_Manager.getSamStatus();
		state.error = sam.T_Manager.getSamError();
		state.errorLevel = sam.T_Manager.getSamErrorLevel();
		state.numberOfItems = sam.T_Manager.getItemCount();
		state.isMultiLoginOperator = sam.isMultiLoginOperator;
		if (!isServer) {
			state.waitingForSupervisor = sam.supervisor.waitingForSupervisor;
			state.supervisorMode = sam.supervisor.supervisorMode;
			state.requireSupervisorForPayment = sam.supervisor.requireSupervisorForPayment;
			state.scaleState = Scale.getCurrentState();
		}
		return state;
	}

}
