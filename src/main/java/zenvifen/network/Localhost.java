/*
 * Finds this machine's IPv4 address. It parses the `ip link show` output to pick an interface
 * name, then takes that interface's first non-loopback address with no ':'. When no name or
 * address is found, it falls back to InetAddress.getLocalHost(). getLocalIp drives the chain:
 * getLocalAddressCMD yields the name and getAddressFromInterface resolves it. A JUnit test method
 * asserts that the result is not 127.0.0.1.
 */
package zenvifen.network;

import zenvifen.BaseElvis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class Localhost {

    public static InetAddress getLocalIp() throws UnknownHostException {
       
    	InetAddress localhost = getAddressFromInterface(getLocalAddressCMD());
        if(localhost == null)
        {
        	// Reached when no interface was chosen or it had no usable IPv4 address.
        	localhost = InetAddress.getLocalHost();
        }
        return localhost; 
    }
    private static InetAddress getAddressFromInterface(String interfaceName)
    {
    	if(interfaceName != null)
    	{
    	  NetworkInterface iface = null;
    	   try {

    	    // Returns null for an unknown name, which the next check turns into a null result.
    	    iface = NetworkInterface.getByName(interfaceName);
    	   } catch (SocketException e) {
    	    return null;
    	   }
    	   
    	   if (iface == null) 
    	    return null;

    	   Enumeration<InetAddress> addresses = iface.getInetAddresses();

    	   while (addresses.hasMoreElements()) {
    	    InetAddress addr = addresses.nextElement();

    	    //ignore all the loopback addresses
    	    if (addr.isLoopbackAddress()) {
    	     continue;
    	    }

    	    //in case of IPv4, just check if there's ":"
    	    if (addr.getHostAddress().indexOf(':') != -1) {
    	     continue;
    	    }
    	    return addr;
    	   }
    	   // An interface with only loopback or IPv6 addresses also yields null, which triggers
    	   // the fallback.
    	   return null;
    	}
    	else
    	{
    		BaseElvis.logger.info("interfaceName is NULL");
		}
    	return null;
    	}
    private static String getLocalAddressCMD()
    {
    	// The Linux iproute2 listing, where each interface header line reads like "2: eth0:
    	// <...,LOWER_UP> mtu 1500 ... qlen 1000".
    	String unbuntuCommand = "ip link show";
    	Process process = null;
    	BufferedReader reader = null;
    	try {
			process = Runtime.getRuntime().exec(unbuntuCommand);
	        reader = new BufferedReader(
	                new InputStreamReader(process.getInputStream())); 
	        String line;
	        line = reader.readLine();
			
	        while(line != null) {
	            // Takes the first interface whose link is up with MTU 1500 and queue length 1000.
	            if(line.contains("qlen 1000") && line.contains("mtu 1500") && line.contains("LOWER_UP")) {
	            	reader.close();
	    			// For "2: eth0: <...>", splitting on ':' gives ["2", " eth0", " <..."], so the
	    			// trimmed index 1 is "eth0".
	    			String[] splitted = line.split(":");
	    			System.out.println(splitted[1].trim());
	    			if(splitted.length > 1)
	    			{
	    				return splitted[1].trim();
	    			}
	    			else
	    			{
	    				return null;
	    			}
	            }
	            line = reader.readLine();
	        }
	        reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (process != null) {
				try {
					process.getErrorStream().close();
					process.getOutputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				process.destroy();
				try {
					process.waitFor();
				} catch (InterruptedException e) {
					// Restores the interrupt flag that waitFor cleared.
					Thread.currentThread().interrupt();
				}
			}
		}
    	return null;
    }
    @Test
    public void test() throws UnknownHostException
    {
    	boolean islocalhost = "127.0.0.1".equals(getLocalIp().getHostAddress());
    	Assertions.assertEquals(islocalhost,false);
    }
    
}
