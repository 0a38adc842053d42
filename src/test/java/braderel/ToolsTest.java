package braderel;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

import talrinia.JWCConfig;

public class ToolsTest
{
   // the text "java braderel.Tools PASSWORD" prints opens the database from root.xml
   @Test
   public void passwordPrintedByMainOpensTheDatabase() throws Exception
   {
      Connection owner = DriverManager.getConnection(
            "jdbc:h2:mem:tools;DB_CLOSE_DELAY=-1", "sa", "secret1");
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      PrintStream stdout = System.out;
      System.setOut(new PrintStream(printed));
      try
      {
         Tools.main(new String[] { "secret1" });
      }
      finally
      {
         System.setOut(stdout);
      }
      File config = File.createTempFile("root", ".xml");
      FileOutputStream fos = new FileOutputStream(config);
      fos.write(("<root><db><driverName>org.h2.Driver</driverName>"
            + "<connectionURL>jdbc:h2:mem:tools</connectionURL><user>sa</user>"
            + "<password>" + printed.toString().trim() + "</password></db></root>")
            .getBytes("UTF-8"));
      fos.close();
      new JWCConfig().reset(config.getPath());
      Connection conn = JWCConfig.dbconn.getConnection();
      assertNotNull(conn);
      JWCConfig.dbconn.freeConnection(conn);
      new JWCConfig().reset();
      owner.close();
   }
}
