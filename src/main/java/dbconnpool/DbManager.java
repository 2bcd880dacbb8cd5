/*
 * Runs SQL text on a connection borrowed from a DBConnectionPool and turns the outcome into a
 * string. Each query method takes a permit from a static one-permit semaphore shared by all
 * instances, gets a connection, executes the text, formats the rows and gives the connection back.
 * Failures are logged and reported as "SQL ERROR". Queries with no rows give " NO RECORD FOUND",
 * with a leading space. The instance field rs is overwritten by each query method.
 */
package dbconnpool;

import zenvifen.BaseElvis;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.concurrent.Semaphore;

public class DbManager {
       
    private final int DEFAULT_TIMEOUT=3;
    private int logLevelInt;
    /**
     * Starts at 3 and is only read and written through the getter and setter below.
     */
    private int timeoutForRemoteQuery = DEFAULT_TIMEOUT;
    
    public int getTimeoutForRemoteQuery() {
		return timeoutForRemoteQuery;
	}

	public void setTimeoutForRemoteQuery(int timeoutForRemoteQuery) {
		this.timeoutForRemoteQuery = timeoutForRemoteQuery;
	}
	
	public DbManager() {
		// The logger's level is captured once, when the object is built.
		logLevelInt =  BaseElvis.logger.getLogLevelInt();		
	}
	
    Statement sStatement = null;
	Statement sStatement1 = null;
	Statement sStatement2= null;

	ResultSet rs = null;
	ResultSet rs1 = null;
	ResultSet rs2 = null;
	   
	boolean localDbActive = false;
	
	 boolean firstTime=true;
	 
	 int connectionNumber;
	 


	 
	 // to be implemented
	 public String freeQueryByNickJson(Object parm ) {
		 // Returns "SQL ERROR" whatever parm holds.
		 String result = "SQL ERROR";
		 return result;
	 }

	 
    /**
     * Static with a single permit, so the query methods of every DbManager take turns.
     */
    static Semaphore sem= new Semaphore(1);
    
    /**
     * Used on error paths: a null statement is ignored, and a close failure is logged and
     * swallowed so the caller still returns its error result.
     */
    private static void closeQuietly(Statement s) {
    	if (s != null) {
    		try {
    			s.close();
    		} catch (Exception e) {
    			BaseElvis.logger.logException(e);
    		}
    	}
    }
    
    
   /**
    * Returns "DONE" for statements without a result set. Otherwise every row becomes name=value
    * pairs with no separator between columns and a newline between rows. For example, two rows
    * with columns id and name give "id=1name=a\nid=2name=b".
    */
   public String freeQuery(String text, DBConnectionPool pool) {
	   BaseElvis.logger.finest("freeQuery begin" );
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			BaseElvis.logger.logException(e);
		}		
		BaseElvis.logger.finest("after acquire" );
		BaseElvis.logger.finer("Local Query:"+text);
		
		
		int i;
		Statement stmt = null;
		StringBuffer sb = new StringBuffer("");
		int row=0;
		Connection poolConn = null;
		try {
			
			// The pool returns null when exhausted; createStatement then throws, and the catch
			// returns "SQL ERROR".
			poolConn = pool.getConnection();		
			
			stmt = poolConn.createStatement();
			// execute returns false when the statement produced an update count rather than rows.
			// The permit and the connection are both handed back before returning.
			if(stmt.execute(text) == false) {
				BaseElvis.logger.finest("freeQuery executed, no result to return" );
				stmt.close();
				sem.release();
				pool.releaseConn(poolConn);
				return "DONE"; // Not a select (just insert, update, ...)
			}			
			BaseElvis.logger.finest("freeQuery executed, resultSet available" );
			rs = stmt.getResultSet();
			BaseElvis.logger.finest("got resultSet" );
			
			ResultSetMetaData rsmd = rs.getMetaData();
			
			int cCount=rsmd.getColumnCount();
			// Sized cCount+1 so that indexes match JDBC's 1-based column numbers; slot 0 stays
			// empty.
			String[] colNames=new String[cCount+1];
			for (i=1;i<=cCount; i++){
				colNames[i]=rsmd.getColumnName(i);
			}						
			while(rs.next()) {		
						
				if (row>0) {
					sb.append("\n");
				}				
				for(i=1 ; i<=cCount; i++) {
					sb.append(colNames[i]);
					sb.append("=");
					// An SQL NULL gives null from getString, which StringBuffer appends as "null".
					sb.append(rs.getString(i));					
				}				
				row++;
			}
			BaseElvis.logger.finest("resultSet processed" );
			stmt.close();
			// The connection goes back to the pool after the rows are read.
			pool.releaseConn(poolConn);
						
        }  catch (Exception e) {
        	BaseElvis.logger.severe("Error occurred: "+e.getMessage());
        	BaseElvis.logger.severe("QUERY with error is: "+text);
			BaseElvis.logger.logException(e); 
			closeQuietly(stmt);
			// Only a connection actually obtained is handed back.
			if (poolConn != null)
				pool.releaseConn(poolConn);
			sem.release();
			return "SQL ERROR";
		}
        sem.release();
        BaseElvis.logger.finest("semaphore released, returning: "+sb.toString() );
		return ((row<1)? " NO RECORD FOUND": sb.toString());
    }	
   
   
   /**
    * Reads only the first column of the first row and returns null for statements that produce no
    * rows. Both an empty result and an SQL NULL in that first cell end up as " NO RECORD FOUND".
    */
   public String freeQueryFast(String text, DBConnectionPool pool) {
		
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			BaseElvis.logger.logException(e);
		}	
		
		BaseElvis.logger.finer("FAST Local Query: "+text);	
        
		Statement stmt = null;
		
		String tmp=null;
		
		// Taken outside the try; a null connection still fails inside the try, at createStatement,
		// and yields "SQL ERROR".
		Connection poolConn = pool.getConnection();
		try {
			stmt = poolConn.createStatement();
			if(stmt.execute(text) == false) {
				stmt.close();
				sem.release();
				pool.releaseConn(poolConn);
				return null; // Not a select (just insert, update, ...)
				}
			
			rs = stmt.getResultSet();
			
			if (rs.next()) {
				tmp=rs.getString(1);				
			}
			stmt.close();
        }  catch (Exception e) {
			BaseElvis.logger.severe("Error occurred: "+e.getMessage());
			BaseElvis.logger.severe("QUERY with error is: "+text);
			BaseElvis.logger.logException(e); 
			closeQuietly(stmt);
			sem.release();
			if (poolConn != null)
				pool.releaseConn(poolConn);
			return "SQL ERROR";
		}
		
       
        if(tmp==null)
        	tmp=" NO RECORD FOUND";
        	        	
        sem.release();
        BaseElvis.logger.finest("FQF return: "+tmp);
        pool.releaseConn(poolConn);
		return tmp;
   }  
   
   
    
    /**
     * The query is wrapped so that PostgreSQL returns the whole result as one JSON array in a
     * single cell.
     */
    public String freeQueryJsonArray(String text, DBConnectionPool pool) {
		
    	/*
    	 * If the SELECT returns something, then the return value
    	 * will contain in json all the select output
    	 * SELECT name from table where field = 'jlo'
    	 * 
    	 * 
    	 * [{"name": "jlo"}]
    	 * 
    	 * 
    	 * SELECT name,surname from table where field = 'jlo'
    	 * if more than one field is selected
    	 * 
    	 * [{"name": "jlo","surname":"lopez"}]
    	 * 
    	 * */
    	
    	
		
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			BaseElvis.logger.logException(e);
		}	
				
        
		Statement stmt = null;
		
		String tmp=null;
		
		// For example, "SELECT name FROM t" becomes "SELECT
		// array_to_json(array_agg(row_to_json(t))) FROM (SELECT name FROM t) t". The text must
		// therefore work as a subquery, for instance with no trailing semicolon.
		text="SELECT array_to_json(array_agg(row_to_json("+"t)))"+" FROM (" + text +") t";  
		
		BaseElvis.logger.finest("EXECUTING SQL:"+text);
		
		Connection poolConn = pool.getConnection();
		try {
			stmt = poolConn.createStatement();
			if(stmt.execute(text) == false) {
				stmt.close();
				pool.releaseConn(poolConn);
				return null; // Not a select (just insert, update, ...)
			}			
			rs = stmt.getResultSet();			
			// When the inner query has no rows, array_agg gives NULL, so tmp stays null and
			// becomes " NO RECORD FOUND".
			if (rs.next()) {
				tmp=rs.getString(1);				
			}			
			stmt.close();
        }  catch (Exception e) {
			BaseElvis.logger.severe("Error occurred is: "+e.getMessage());
			BaseElvis.logger.severe("QUERY with error is: "+text);
			BaseElvis.logger.logException(e);
			closeQuietly(stmt);
			if (poolConn != null)
				pool.releaseConn(poolConn);
			return "SQL ERROR";
		}finally{
			sem.release();
		}
         
        if(tmp==null)
        	tmp=" NO RECORD FOUND";
        
        // %1024.1024s writes exactly the first 1024 characters to the log; the returned string is
        // not shortened.
        if( tmp.length()> 1024) // truncate long results in the log
        	BaseElvis.logger.finest(String.format("FQ JsonArray result: %1024.1024s ... Result length is %d", tmp,tmp.length()));
        else
        	BaseElvis.logger.finest("FQ JsonArray result: "+tmp);
        	
        pool.releaseConn(poolConn);
		return tmp;

    }   
   
   

	
}
