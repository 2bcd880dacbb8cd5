/*
 * Blocks the calling thread until a message answering a given command appears in the Sam_2 queue
 * myQ. It polls the queue every 50 ms until a match arrives or Sam_2 reports it is stopped. Each
 * queued string is checked with jsonFactory, whose argument-free getters then give its source,
 * command, callback and value. Abort callbacks end the wait with "-1", and messages from JHIM are
 * taken out of the queue and handed to parse. A matching message is removed and turned into the
 * return value, or, without findVal, stored in cmdReceived and command. The two overloads differ
 * only in accepting one awaited command or several.
 */
package Sam;

import zenvifen.WaitSyncCallBack;

import java.util.Iterator;
import java.util.StringTokenizer;

public class WaitSync implements WaitSyncCallBack{

	Sam_2 local_sam;
	/**
	 * Raw text of the last matched message when findVal is false; the caller reads it through
	 * getCmdReceived.
	 */
	private String cmdReceived = null;
	/**
	 * Command name of that matched message, or CMD_ASK_SUPERVISOR_MODE after that callback in the
	 * single-command execute.
	 */
	private String command = null;
	
	
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getCmdReceived() {
		return cmdReceived;
	}

	public void setCmdReceived(String cmdReceived) {
		this.cmdReceived = cmdReceived;
	}

	WaitSync(Sam_2 sam)
	{
		local_sam = sam;
	}

	/**
	 * Se in ws c'è un comando per il PIM lo eseguo e restituisco null perche' e non ho capito chi mi risponde (SAM_J -> JHIM)
	 */
	@Override
	public String execute(String toWait, boolean findVal) {
		boolean wait = true;
		String rcv = null;
		Iterator<String> iter;
		// p1 stays "-1" unless a matching value is read, so a stop before any match returns "-1".
		String p1 = "-1";
		int xx=0;
        StringTokenizer st_json;

		SamMain.logger.info("waitSync() Waiting for... " + toWait);
		do {
			// Each pass rescans the whole queue from the start, so unmatched messages are seen
			// again every 50 ms.
			iter = local_sam.myQ.iterator();
			rcv = null;
			String src;
			String sync_cmd;
			while (iter.hasNext()) 
			{
				rcv = (String)iter.next();
                if (local_sam.jsonFactory.isJsonString(rcv)){
                	src = local_sam.jsonFactory.getSource();
    				sync_cmd = local_sam.jsonFactory.getCommand();       

                    String cb = local_sam.jsonFactory.getCallBack();
                    // These four GENERIC_INPUT callbacks end the wait with "-1" whatever is
                    // awaited; only the supervisor callback also records itself in command.
                    if( "GENERIC_INPUT".equals(sync_cmd) && "EFT_ABORT".equals(cb) ){
                        local_sam.myQ.remove(rcv);
            			return "-1";
                    } 
                    if( "GENERIC_INPUT".equals(sync_cmd) && "ERR_MANAGER_ABORT".equals(cb) ){
                        local_sam.myQ.remove(rcv);
            			return "-1";
                    } 
                    if( "GENERIC_INPUT".equals(sync_cmd) && "INFO_DIALOG_CLOSE".equals(cb) ){
                        local_sam.myQ.remove(rcv);
            			return "-1";
                    }                     
                    if( "GENERIC_INPUT".equals(sync_cmd) && "CMD_ASK_SUPERVISOR_MODE".equals(cb) ){
                        local_sam.myQ.remove(rcv);
                        this.setCommand(cb);
            			return  "-1";
                    }                     
    				
    				// When JHIM is awaited, the first JHIM message is parsed and null returned.
    				// Otherwise JHIM messages are parsed and the scan goes on, and the same
    				// message is still compared with toWait below.
    				if (toWait.equalsIgnoreCase("JHIM") && src.equalsIgnoreCase("JHIM"))
    				{
    					local_sam.myQ.remove(rcv); //siamo sicuri di dover fare questo?
    					local_sam.parse(rcv);
    					return null;
    				}
    				else if (src.equalsIgnoreCase("JHIM"))
    				{
    					local_sam.myQ.remove(rcv); //siamo sicuri di dover fare questo?  
    					local_sam.parse(rcv);
	                }
    				if (sync_cmd.equalsIgnoreCase(toWait) == true) 
    				{
                        wait = false;
                        local_sam.myQ.remove(rcv);
                        SamMain.logger.info("GOT my answer! " +sync_cmd)   ;
                        // With findVal set, ID_SELECTED with value "7,Item" returns the first
                        // token "7", and a first token of CANCEL returns "-1". Any other command
                        // returns the whole value.
                        if (findVal)
                        {
                        	String pp;
	                        p1 = pp = local_sam.jsonFactory.getVal();
	                        
	                    	SamMain.logger.info("Val is "+pp);
	
	                        if (pp == null) return "-1";
 					        st_json = new StringTokenizer(pp, ",");
					        String tmp = null;
					        while (st_json.hasMoreTokens())
					        {
					        	tmp = st_json.nextToken();
					           if (xx==0) break; //con xx == 0 si usa solo il primo token
					        }
					        // A value with no tokens, such as "" or ",,", breaks out of the queue
					        // scan. Because wait is already false, polling stops and p1, the raw
					        // value, is returned.
					        if (tmp == null)
					        	break;
					        // A matched CMD_ASK_SUPERVISOR_MODE command counts as a cancel here,
					        // whatever its value.
					        if (tmp.equalsIgnoreCase("CANCEL") || sync_cmd.equalsIgnoreCase("CMD_ASK_SUPERVISOR_MODE"))
					        {
						    	SamMain.logger.info("Wait sync got cancel");
					        	return "-1";
					        }	
					        else  if (sync_cmd.equalsIgnoreCase("ID_SELECTED"))
					        {
						    	SamMain.logger.info("return "+tmp+" to caller");
					        	return tmp; 
					        }
					        else
                        	{
                        		SamMain.logger.info("WaitSync returns "+pp);
                            	return pp;
                        	}
                        }
                        else
                        {
                        	setCmdReceived(rcv);
                            this.setCommand(sync_cmd);
                        	return null; //input assolutamente ignoto
                        }
    				}
                }
			}	
			/*
			 * new wait 
			 */
            try{
            	// Interruption is swallowed, so only a match, an early return or isStopped ends
            	// the loop.
            	Thread.sleep(50);
            } catch (InterruptedException ex2){ }
			
		} while (wait && ! local_sam.isStopped());

		return p1;
	}

	/**
	 *  Se in ws c'è un comando per il PIM lo eseguo e restituisco null perche' e non ho capito chi mi risponde (SAM_J -> JHIM)
	 */
	@Override
	public String execute(String[] toWait, boolean findVal) {
		// Polls the same way as the single-command form, but a message may match any entry of
		// toWait. toWait must hold at least one entry, since only toWait[0] is compared with JHIM.
		boolean wait = true;
		String rcv = null;
		Iterator<String> iter;
		String p1 = "-1";
		int xx=0;
        StringTokenizer st_json;

		for (String s:toWait)
			SamMain.logger.info("waitSync() Waiting for... " + s);
		do {
			iter = local_sam.myQ.iterator();
			rcv = null;
			String src;
			String sync_cmd;
			while (iter.hasNext()) 
			{
				rcv = (String)iter.next();
                if (local_sam.jsonFactory.isJsonString(rcv)){
                	src = local_sam.jsonFactory.getSource();
    				sync_cmd = local_sam.jsonFactory.getCommand();       

                    String cb = local_sam.jsonFactory.getCallBack();
                    if( "GENERIC_INPUT".equals(sync_cmd) && "EFT_ABORT".equals(cb) ){
                        local_sam.myQ.remove(rcv);
            			return "-1";
                    } 
                    if( "GENERIC_INPUT".equals(sync_cmd) && "ERR_MANAGER_ABORT".equals(cb) ){
                        local_sam.myQ.remove(rcv);
            			return "-1";
                    } 
                    if( "GENERIC_INPUT".equals(sync_cmd) && "INFO_DIALOG_CLOSE".equals(cb) ){
                        local_sam.myQ.remove(rcv);
            			return "-1";
                    }                     
                    if( "GENERIC_INPUT".equals(sync_cmd) && "CMD_ASK_SUPERVISOR_MODE".equals(cb) ){
                        local_sam.myQ.remove(rcv);
            			// Unlike the single form, the supervisor callback returns "-1" without
            			// storing it in command.
            			return  "-1";
                    }                     
    				
    				if (toWait[0].equalsIgnoreCase("JHIM") && src.equalsIgnoreCase("JHIM"))
    				{
    					local_sam.myQ.remove(rcv); //siamo sicuri di dover fare questo?
    					local_sam.parse(rcv);
    					return null;
    				}
    				else if (src.equalsIgnoreCase("JHIM"))
    				{
    					local_sam.myQ.remove(rcv); //siamo sicuri di dover fare questo?  
    					local_sam.parse(rcv);
	                }
    				// The first entry equal to the message's command, ignoring case, decides the
    				// result.
    				for (String s:toWait)
    				{
	    				if (sync_cmd.equalsIgnoreCase(s) == true) 
	    				{
	                        wait = false;
	                        local_sam.myQ.remove(rcv);
	                        SamMain.logger.info("GOT my answer! " +sync_cmd)   ;
	                        if (findVal)
	                        {
	                        	String pp;
		                        p1 = pp = local_sam.jsonFactory.getVal();
		                        
		                    	SamMain.logger.info("Val is "+pp);
		
		                        if (pp == null) return "-1";
	 					        st_json = new StringTokenizer(pp, ",");
						        String tmp = null;
						        while (st_json.hasMoreTokens())
						        {
						        	tmp = st_json.nextToken();
						           if (xx==0) break; //con xx == 0 si usa solo il primo token
						        }
						        // Here break leaves only the toWait loop, so scanning goes on over
						        // the rest of the queue. If no later message returns, wait being
						        // false ends polling and p1, the raw value, is returned.
						        if (tmp == null)
						        	break;
						        // Unlike the single form, the supervisor check looks at the first
						        // token rather than the command name.
						        if (tmp.equalsIgnoreCase("CANCEL") || tmp.equalsIgnoreCase("CMD_ASK_SUPERVISOR_MODE"))
						        {
							    	SamMain.logger.info("Wait sync got cancel");
								    tmp = new String("-1");
	                            	return tmp;
						        }	
						        else  if (sync_cmd.equalsIgnoreCase("ID_SELECTED"))
						        {
							    	SamMain.logger.info("return "+tmp+" to caller");
						        	return tmp; 
						        }
						        else
                            	{
                            		SamMain.logger.info("WaitSync return  "+pp);
	                            	return pp;
                            	}
	                        }
	                        else
	                        {
	                        	setCmdReceived(rcv);
	                            this.setCommand(sync_cmd);
	                        	return null; //input assolutamente ignoto
	                        }
	    				}
    				}
                }
			}	
			/*
			 * new wait 
			 */
            try{
            	Thread.sleep(50);
            } catch (InterruptedException ex2){ }
			
		} while (wait && ! local_sam.isStopped());

		return p1;
	}

}
