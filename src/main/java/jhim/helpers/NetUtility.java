package jhim.helpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Reachability probe for the network devices.
 */
public class NetUtility {

	/**
	 * host is a host name or address, "host:port", or a URL. With a port, a TCP connection to it
	 * must open within timeoutMs; without one, the host must answer InetAddress.isReachable.
	 */
	public static boolean isReachable(String host, int timeoutMs) {
		if (host == null || host.isEmpty())
			return false;
		String h = host;
		int port = -1;
		try {
			if (host.contains("://")) {
				URI u = URI.create(host);
				h = u.getHost();
				port = u.getPort() > 0 ? u.getPort() : ("https".equalsIgnoreCase(u.getScheme()) ? 443 : 80);
			} else if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) {
				h = host.substring(0, host.indexOf(':'));
				port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
			}
			if (port > 0) {
				try (Socket s = new Socket()) {
					s.connect(new InetSocketAddress(h, port), timeoutMs);
					return true;
				}
			}
			return InetAddress.getByName(h).isReachable(timeoutMs);
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}
}
