package braderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;

import gateway.GatewayRunner;
import talrinia.JWCConfig;

public class DBconnTest
{
   private DBconn pool;

   @Before
   public void freshPool()
   {
      new JWCConfig().reset();
      pool = JWCConfig.dbconn;
   }

   @Test
   public void freedConnectionGoesBackToThePool() throws Exception
   {
      int free = pool.getFreeConnection();
      Connection conn = pool.getConnection();
      assertEquals(1, pool.getUsedConnection());
      assertEquals(free - 1, pool.getFreeConnection());
      pool.freeConnection(conn);
      assertFalse(conn.isClosed());
      assertEquals(0, pool.getUsedConnection());
      assertEquals(free, pool.getFreeConnection());
   }

   @Test
   public void fullPoolGivesNullAndCounts()
   {
      for (int i = 0; i < 5; i++)   // maxConnection of the tests' root.xml
         assertNotNull(pool.getConnection());
      int errors = pool.getConnFullError();
      assertNull(pool.getConnection());
      assertEquals(errors + 1, pool.getConnFullError());
   }

   @Test
   public void connectionHeldPastTimeoutIsClosedAndAlerts() throws Exception
   {
      GatewayRunner.start();
      pool.setTimeout(1);
      Connection held = pool.getConnection();
      Thread.sleep(1100);
      Connection next = pool.getConnection();
      assertTrue(held.isClosed());
      assertEquals(1, pool.getUsedConnection());
      pool.freeConnection(next);
      // root.xml's defaultReceiver gets the alert through its sms driver
      assertTrue(GatewayRunner.received("\t13600000000\ttestserver数据库连接访问超时!,"));
   }

   @Test
   public void closeAllThenGetConnectionBuildsThePoolAgain() throws Exception
   {
      Connection conn = pool.getConnection();
      pool.closeAll();
      assertFalse(pool.isValid());
      assertTrue(conn.isClosed());
      assertNotNull(pool.getConnection());
      assertTrue(pool.isValid());
   }
}
