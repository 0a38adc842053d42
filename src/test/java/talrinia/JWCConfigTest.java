/*
 * Checks JWCConfig's static settings after reset(), once from the tests' default root.xml and once
 * from a temporary file given by path. The @After hook reloads the default file, so a test that
 * loaded another one leaves the shared settings and pool as the other tests expect.
 */
package talrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Test;

public class JWCConfigTest
{
   @After
   public void restore()
   {
      new JWCConfig().reset();
   }

   @Test
   public void readsRootXmlAndBuildsThePool() throws Exception
   {
      new JWCConfig().reset();
      assertEquals("testserver", JWCConfig.serverName);
      assertEquals(1280, JWCConfig.screenWidth);
      assertEquals(1024, JWCConfig.screenHeight);
      assertEquals("jdbc:h2:mem:test?a=1&b=2", JWCConfig.dbConnectionURL);
      assertTrue(JWCConfig.dbconn.isValid());
      // the pool created the database with the decrypted password
      DriverManager.getConnection(JWCConfig.dbConnectionURL, "sa", "secret1").close();
   }

   @Test
   public void resetReloadsAndMakesRelativePathsAbsolute() throws Exception
   {
      File config = File.createTempFile("root", ".xml");
      FileOutputStream fos = new FileOutputStream(config);
      // infoRealPath and the dbq file in connectionParam are relative paths; connectionParam is
      // added to the URL after a ?.
      fos.write(("<root><serverName>other</serverName><infoRealPath>../info</infoRealPath>"
            + "<db><driverName>org.h2.Driver</driverName>"
            + "<connectionURL>jdbc:h2:mem:other</connectionURL>"
            + "<connectionParam>dbq=../data/x.mdb</connectionParam></db></root>")
            .getBytes("UTF-8"));
      fos.close();
      new JWCConfig().reset(config.getPath());

      // Relative paths are resolved from the directory JWCConfig's classes come from, so ../info
      // becomes info under that directory's parent.
      File classes = new File(JWCConfig.class.getProtectionDomain().getCodeSource()
            .getLocation().toURI());
      File top = classes.getParentFile().getCanonicalFile();
      assertEquals("other", JWCConfig.serverName);
      assertEquals(new File(top, "info").getPath(), JWCConfig.infoRealPath);
      // E.g. dbq=../data/x.mdb becomes dbq= plus the absolute path of data/x.mdb under the same
      // parent.
      assertEquals("jdbc:h2:mem:other?dbq=" + new File(top, "data/x.mdb").getPath(),
            JWCConfig.dbConnectionURL);
      assertNotNull(JWCConfig.dbconn.getConnection());
   }
}
