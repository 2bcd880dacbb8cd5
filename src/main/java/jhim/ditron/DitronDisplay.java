/*
 * Drives a 2x20 customer line display that is opened over the printer's connection, showing
 * default welcome lines and text that clients push as JSON requests. Construction opens, claims
 * and enables the shared service, then writes the configured default lines. The static request
 * handlers then write to the display, either directly by row and column or, when isPrintFDisp is
 * set, through direct-IO commands. A client that has taken exclusive use blocks display requests
 * from all other clients, and close stops the optional clock thread before closing the service.
 */
package jhim.ditron;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import ditron.rtf.jpos.services.RtfLineDisplayService19;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jhim.DisplayInterface;
import jhim.FiscPrinterIF;
import jhim.Jhim;
import jhim.JhimConfig;
import jhim.JhimRunner;
import jhim.PosDevice;

import jpos.JposException;

public class DitronDisplay extends PosDevice implements  DisplayInterface  {
	
	/**
	 * Service that is opened and written to; it is static, so every instance and the static
	 * handlers share the one from the latest construction.
	 */
	static RtfLineDisplayService19 ld;
	static boolean isPrintFDisp = false;

	FiscPrinterIF fp = null;
	boolean isRCHPrintf = false;

	/**
	 * Second service instance, used only by the direct-IO path in PrintFDisp.
	 */
	static RtfLineDisplayService19 lineDisplayService;
	
	/**
	 * Runner holding exclusive use; while it is non-null, DisplayAt drops requests from any other
	 * runner.
	 */
	private static JhimRunner exclusiveClient = null;

	String jposName;
	/**
	 * Volatile because the test-mode clock thread polls it to know when to exit.
	 */
	private volatile boolean closed;

	public DitronDisplay(String szJposName) {
		this.jposName = szJposName;
		lineDisplayService = new RtfLineDisplayService19();
		constructDisplay(szJposName);
	}

	void constructDisplay (String szJposName) 
	{
		ld = new RtfLineDisplayService19();
		if (ld == null)
			return;
		try 
		{
			// The display reuses the printer's connection info, callback sink and settings instead
			// of having its own.
			ld.open(
					DitronPrinter.getConnInfo(),
					DitronPrinter.callbacks,
					DitronPrinter.settings);

			// In JavaPOS a claim timeout of -1 waits indefinitely. Open, claim and enable run in
			// this order, and a failure at any step is logged and skips the rest, including the
			// default message.
			ld.claim(-1);
			ld.setDeviceEnabled(true);
			
			DisplayDefaultMessage();
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
		if (JhimConfig.testdisp)
		{
			// test mode: keep showing the current date and time until closed
			new Thread() {
				public void run() {
					for (;;)
					{
						if (closed) return;
						SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss ");
						Calendar calendar = Calendar.getInstance ();
						String txt = sdf.format (calendar.getTime ());		

						try {
							// Redrawn every 100 ms at row 0, column 0, over the first default
							// line; display errors are ignored so the loop keeps running.
							ld.displayTextAt(0, 0,txt, 0);
						} catch (JposException e) {}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
					}
				}
			}.start();
		}
	}
	//------------------------------------------------------------

	private static void PrintFDisp(int line,String txt) {
		int i=0;
		int[] j = new int[1]; 
		// Parentheses delimit the text inside the direct-IO command, so any parentheses in the
		// text become square brackets first.
		txt = txt.replace('(', '[').replace(')', ']');

		try{
			if(line==1 && txt.length()>20 ){
			try {
				lineDisplayService.directIO(i, j, "=D1/("+txt.substring(0,20)+")");
				lineDisplayService.directIO(i, j, "=D2/("+txt.substring(20)+")");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			}else
				lineDisplayService.directIO(i, j, "=D"+line+"/("+txt+")"); 

		}catch(JposException e){
			Jhim.logJposException(e);
		}
	}
	
	public void DisplayDefaultMessage() throws JposException 
	{	
		// Missing defaults are written back into the configuration, so later reads see them too.
		if ( Jhim.jhimCfg.getSzCuLineDef1() == null )	
			Jhim.jhimCfg.setSzCuLineDef1("BENVENUTI");
		if ( Jhim.jhimCfg.getSzCuLineDef2() == null )	
			Jhim.jhimCfg.setSzCuLineDef2("CASSA CHIUSA");
		if (isPrintFDisp) {
			PrintFDisp(1, Jhim.jhimCfg.getSzCuLineDef1() );
			PrintFDisp(2, Jhim.jhimCfg.getSzCuLineDef2() );
		} else {
			if (ld == null) return;
			ld.displayTextAt(0, 0, Jhim.jhimCfg.getSzCuLineDef1(), 0);
			ld.displayTextAt(1, 0, Jhim.jhimCfg.getSzCuLineDef2(), 0);
		}
	}

	//--------------------------------------------------------------
	//display at row, column, text
	//the first 20 characters go to the given row, the rest to the next one

	public static void DisplayAt(JsonRootNode n, JhimRunner tsc)
	{
		JsonNode jsonParms = n.getNode("parms");
		// Requests from runners other than the exclusive one are dropped with no reply.
		if (exclusiveClient != null && tsc != exclusiveClient) return;
		Jhim.logger.info(tsc.getId(n)+">"+tsc.getObj(n)+"."+tsc.getMethod(n));
		// Row and Col are JSON numbers read as strings; a non-integer form makes parseInt throw
		// NumberFormatException, which is not caught here.
		int row = Integer.parseInt(jsonParms.getNumberValue("Row"));
		int col = Integer.parseInt(jsonParms.getNumberValue("Col"));
		String txt = jsonParms.getStringValue("Text");
		try {
			if (isPrintFDisp) {
				PrintFDisp (row+1,txt);
			} else {
				if (ld == null) return;
				// Short texts still write the next row, with an empty remainder: a 12-character
				// text gives cut 12 and an empty string for row+1.
				int cut = Math.min(20, txt.length());
				Jhim.logger.info("Display 2x20 line 1 is ["+txt.substring(0, cut)+"]");
				Jhim.logger.info("Display 2x20 line 2 is ["+txt.substring(cut)+"]");
				ld.displayTextAt(row,col,txt.substring(0,cut), 0);
				ld.displayTextAt(row+1,col,txt.substring(cut), 0);
			}
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
		
	}
	
	public static void SetExclusiveUse(JsonRootNode n, JhimRunner tsc)
	{
		// Replaces any earlier exclusive runner; nothing in this class sets it back to null.
		exclusiveClient = tsc;
		Jhim.logger.config("Exclusive use of Display 2x20 is active!");
	}

	@Override
	public void close() {
		if (ld == null) return;
		try { 
			// Set before the service closes so the clock thread stops writing to it.
			closed=true; 
			ld.close(); 
		} catch (JposException e) {
			Jhim.logger.logException(e);
		}
	}
}
