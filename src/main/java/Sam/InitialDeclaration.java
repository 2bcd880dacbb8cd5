/*
 * Building this object runs the start-of-shift check. If SendYB.execute(1005) reports OFFLINE, the
 * operator must confirm before it continues. If the operator has no open accountability period,
 * the initial declaration starts through accountability.execute; when automatic initial
 * declaration is set, a warning is logged instead.
 */
package Sam;

import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

public class InitialDeclaration implements MsgConstants {
	
	 public InitialDeclaration(Sam_2 ws) {
		
		 String ns = SendYB.execute(1005,null, ws);
		if ("OFFLINE".equalsIgnoreCase(ns)) {
			
		
			// Declining returns from the constructor, so the accountability check is skipped
			// entirely.
			if (!ws.AreYouSure(ws.lh.getMsg(50129,0), ws.lh.getMsg(50130,0))) {
				return;
			}
		}
		
		//Verifica se il cassiere ha un periodo di accountability ancora aperto
		if (!ws.accountability.isOperatorPeriodOpen(ws) ) {
			execInitialDeclaration(ws);
	} else {
		MainElvis.logger.info("Initial declaration not needed");
	}
		
	}
	
	private void execInitialDeclaration(Sam_2 ws) {
		 MainElvis.logger.info("Executing Initial Declaration. Period open found  "+ws.accountability.getOperatorOpenPeriodCounter(ws));
		 MainElvis.logger.info("Auto init Decl is "+ws.accountability.getAutoId());
		 if (!ws.accountability.getAutoId()) {
			 ws.accountability.execute("$INIT_DECL$", false, ws); 
			 
			 
		 }else {
			 MainElvis.logger.warning("WARNING WARNING TO BE DONE!!! LOG AUTOMATIC INITIAL DECLARATION");
		 }
	 }

}
