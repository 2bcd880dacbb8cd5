/*
 * Two JUnit tests each connect to a local PostgreSQL database and run a query that sleeps 25
 * seconds, one through DbStatement and DbQuery, the other through plain JDBC.
 */
package gartenix;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class DbQueryTest
{

	@Test
	public void test()
	{
		BaseElvis.logger = new ElvisLogger("SERVER");
		// The logger is set before any database call so DbStatement has it when connecting.
		DbStatement.setLogger(BaseElvis.logger);

		String connectUrl = "jdbc:postgresql://127.0.0.1:5432/Elvis?user=elvispos&password=PASSWORD_PLACEHOLDER&ApplicationName=ciao1";

		try
		{
			// Connect failures are only printed, so the query below still runs.
			DbStatement.performDbConnect("testAPP", "testAPP", connectUrl);
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		var qr = new DbQueryResponse();
		// pg_sleep(25) keeps the query busy for 25 seconds; qr is read afterwards for its msg and
		// code.
		String result = DbQuery.freeQuery("SELECT pg_sleep(25);",1,qr);
		BaseElvis.logger.info("result: " + result);
		BaseElvis.logger.info("qr:" + qr.msg);
		BaseElvis.logger.info("qr:" + qr.code);
	}
	
	@Test
	public void customTest()
	{
		String url = "jdbc:postgresql://127.0.0.1:5432/Elvis?user=elvispos&password=PASSWORD_PLACEHOLDER&ApplicationName=ciao2";
        String username = "elvispos";
        String password = "PASSWORD_PLACEHOLDER";
        String applicationName = "YourApplicationName";
        Properties properties = new Properties();

        // try-with-resources closes the connection after the query or on an SQLException.
        try (Connection connection = DriverManager.getConnection(url)) {
            System.out.println("Connected to the PostgreSQL server successfully.");
            Statement stm=connection.createStatement();
            stm.execute("SELECT pg_sleep(25);");
        } catch (SQLException e) {
            System.out.println("Connection failure.");
            e.printStackTrace();
        }
		
	}

}
