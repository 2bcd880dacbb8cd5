/*
 * Runs a websocket client loop that takes JSON commands and dispatches each one by reflection to a
 * handler in the jhim package. run first announces the local IP, then calls the spooler's execute
 * repeatedly until _stop sets the volatile flag. parse decodes one message, passes it through a
 * lock gate, turns the "Object" field into a class name and invokes the method named by "Method"
 * with the parsed node and this runner. When file logging is on, the constructor, parse and
 * sendData all append to messages.log.
 */
package jhim;

import argo.jdom.JdomParser;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;
import argo.saj.InvalidSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.network.Localhost;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;

import jwebsocket.JettyWebSocket;
import jwebsocket.ParmVal;

public class JhimRunner extends MainElvis {

    /**
     * Volatile so that a _stop call from another thread is seen by the loop in run.
     */
    private volatile boolean stopped = false;
    MessageSpooler ms = new MessageSpooler(this);

    private final static JdomParser JDOM_PARSER = new JdomParser();

    public JhimRunner(JettyWebSocket socket) {
        super("JHIM", Jhim.logger, socket);
        if (JhimConfig.writeToFile) {
            // Opening in append mode keeps earlier runs, and the marker line separates this run's
            // messages from theirs.
            try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter("messages.log", true))) {
                fileWriter.newLine();
                fileWriter.newLine();
                fileWriter.append("-- NEW RUN");
                fileWriter.newLine();
            } catch (IOException ex) {
                BaseElvis.logger.logException(ex);
            }
        }

    }

    public String getId(JsonRootNode node) {
        return node.getStringValue("Source");
    }

    public String getDest(JsonRootNode node) {
        return node.getStringValue("Destination");
    }

    public String getCmd(JsonRootNode node) {
        return node.getStringValue("Command");
    }

    public String getObj(JsonRootNode node) {
        return node.getStringValue("Object");
    }

    public String getMethod(JsonRootNode node) {
        return node.getStringValue("Method");
    }

    public int getSync(JsonRootNode node) {
        return Integer.parseInt(node.getNumberValue("Sync"));
    }

    private void notifyMyIP() {
        String hostAddr;
	
        try {
            // If the local address cannot be resolved, the loopback address is reported instead.
            hostAddr = Localhost.getLocalIp().getHostAddress();
        } catch (UnknownHostException e) {
	    hostAddr = "127.0.0.1";
        }
	String jSonString = jsonFactory.Build("JHIM", "SAM", "NONE", "Lock", "jhimConnected", 0,
		jsonFactory.BuildParms(new ParmVal("IPAddr", hostAddr), new ParmVal("TermId", -1), new ParmVal("StoreId", -1), new ParmVal("BrandId", -1)));
	sendData(jSonString);
    }

    public void parse(String jsonText) {

        String objName;
        String methodName;
        Method m=null;
        Class<?> cl=null;
        JsonRootNode json;
        Class<?> rootNodeClass = null;
        Class<?> runnerClass = null;
	
        // Text starting with "[" is a JSON array, not an object, so it is rejected before parsing.
        if (jsonText.startsWith("[")) {
            logger.warning("Invalid JSON message received: " + jsonText);
            return;
        }
        try {
            rootNodeClass = Class.forName("argo.jdom.JsonRootNode");
            runnerClass = getClass();
        } catch (ClassNotFoundException e1) {
            logger.logException(e1);
        }
	
        // Handlers must take exactly (JsonRootNode, runtime class of this runner). getClass() is
        // used, so a subclass instance looks up handlers declared with the subclass type.
        Class[] parms = new Class[]{rootNodeClass, runnerClass};
        String jSonString;
        try {
            json = JDOM_PARSER.parse(jsonText);
            objName = getObj(json);
            methodName = getMethod(json);
            if (JhimConfig.writeToFile) {
                try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter("messages.log", true))) {
                    fileWriter.append(jsonText);
                    fileWriter.newLine();
                } catch (IOException ex) {
                    BaseElvis.logger.logException(ex);
                }
            }

            // A message passes if any one holds: the lock is persistent, it is Lock.get, this
            // runner holds the lock, or Sync is -1. For example, Printer.print with Sync 0 while
            // another client holds the lock gets a NotLocked reply and is dropped.
            if (jLock.isPersistent() || (objName.equals("Lock") && methodName.equals("get")) || jLock.isLocked(this) || -1 == getSync(json)) {

            } else {
                jSonString = jsonFactory.Build("JHIM", "GUI", "NONE", "Lock", "NotLocked", 0, (JsonObjectNodeBuilder) null);
                logger.warning("msg " + objName + "." + methodName + " discarded because NOT locked answer is NotLocked!");
                try {
                    sendMessageJs(jSonString);
                } catch (IOException e) {
                    logger.logException(e);
                }
                return;
            }
            // Deposit and Lock traffic is logged only at finest; all other messages are logged at
            // fine.
            if (objName.equals("Deposit") || objName.equals("Lock")) {
                logger.finest(jsonText);
            } else {
                logger.fine("===> Incoming message: " + jsonText);
            }
            try {
                // With a configured printer name containing "Toshiba", Object "Printer" resolves
                // to class jhim.ditron.DitronPrinter instead of jhim.Printer.
                if (objName.equals("Printer") && Jhim.jhimCfg.getSzFiscalPrinterJposName().contains("Toshiba")) {
                    objName = "ditron.DitronPrinter";
                }
                if (objName.equals("Drawer") && Jhim.jhimCfg.getSzFiscalPrinterJposName().contains("Toshiba")) {
                    objName = "ditron.DitronDrawer";
                }
                if (objName.equals("Display") && Jhim.jhimCfg.getSzFiscalPrinterJposName().contains("Toshiba")) {
                    objName = "ditron.DitronDisplay";
                }
                cl = Class.forName("jhim." + objName);
            } catch (ClassNotFoundException e) {
                logger.logException(e);
                return;
            }
            try {
                logger.info("objName:" + objName + ",method:" + methodName);
                // getDeclaredMethod also finds non-public handlers declared on the class itself;
                // getMethod is the fallback for public inherited ones.
                m = cl.getDeclaredMethod(methodName, parms);
            } catch (NoSuchMethodException | SecurityException e) {
                try {
                    m = cl.getMethod(methodName, parms);
                } catch (NoSuchMethodException | SecurityException ex) {
                    logger.logException(ex);
                    return;
                }
            }

            try {
                m.setAccessible(true);
                // The Class object is passed as receiver, which reflection ignores for a static
                // method. A non-static handler instead raises IllegalArgumentException, which is
                // logged.
                m.invoke(cl, json, this);

            } catch (IllegalAccessException | IllegalArgumentException e) {
                logger.logException(e);
            }
        } catch (InvalidSyntaxException e) {
            logger.logException(e);
        } catch (InvocationTargetException e) {
            logger.logException(e);
            logger.logThrowable(e.getTargetException());
        }

    }

    public void run() {
        try {
            notifyMyIP();
            while (!stopped) {
                ms.execute();
            }
        } catch (Throwable t) {
            logger.severe("***** Thread is dead *****");
            logger.logThrowable(t);
        }
        // Runs after both a normal stop and a failure, so the lock is released whenever this
        // runner owns it.
        jLock.releaseIfOwned(this);
        jLock.lastClient = null;
    }

    public void _stop() {
        stopped = true;
    }

    /**
     * Logs the message to file before sending. Send failures are logged and not passed to the
     * caller.
     */
    public void sendData(String message) {
        if (JhimConfig.writeToFile) {
            try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter("messages.log", true))) {
                fileWriter.append(message);
                fileWriter.newLine();
            } catch (IOException ex) {
                logger.logException(ex);
            }
        }
        try {
            sendMessageJs(message);
        } catch (IOException e) {
            logger.logException(e);
        }
    }

    public int getPrinterStatus()
    {
        if (Jhim.jhim.fp==null)
        {
            logger.severe("fp obj not initialized");
            // 9999 is returned in place of a real status when fp has not been set.
            return 9999;
        }
        else
            return Jhim.jhim.fp.getPrtStatus();
    }
}
