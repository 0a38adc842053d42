/*
 * Exercises the connection pool that JWCConfig builds from the tests' root.xml: checkout and
 * return counts, refusal when every connection is out, recycling of a connection held past the
 * timeout, and rebuilding after closeAll. Each test starts from a freshly reset configuration, so
 * counters, timeouts and checked-out connections from an earlier test do not carry over. One test
 * registers a proxy JDBC driver whose connections refuse to close, to show that such a connection
 * still leaves the pool.
 */
package braderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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
      // reset() reloads root.xml and replaces JWCConfig.dbconn, so the field has to be read after
      // it.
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

      // work a caller left uncommitted is not committed by the next checkout
      conn = pool.getConnection();
      conn.createStatement().execute("CREATE TABLE IF NOT EXISTS LEFTOVER(V INT)");
      // Auto-commit is turned off and a row is inserted but never committed before the connection
      // goes back.
      conn.setAutoCommit(false);
      PreparedStatement insert = conn.prepareStatement("INSERT INTO LEFTOVER VALUES(?)");
      insert.setInt(1, 1);
      insert.executeUpdate();
      pool.freeConnection(conn);
      // Taking all five connections makes sure the returned one is handed out again, so any commit
      // done at checkout would have happened by now.
      for (int i = 0; i < 5; i++)
         assertNotNull(pool.getConnection());
      // A connection from outside the pool counts the rows; 0 shows the leftover insert was not
      // committed.
      Connection check = DriverManager.getConnection(JWCConfig.dbConnectionURL, "sa", "secret1");
      ResultSet rs = check.createStatement().executeQuery("SELECT COUNT(*) FROM LEFTOVER");
      rs.next();
      assertEquals(0, rs.getInt(1));
      check.close();
   }

   @Test
   public void fullPoolGivesNullAndCounts()
   {
      for (int i = 0; i < 5; i++)   // maxConnection of the tests' root.xml
         assertNotNull(pool.getConnection());
      // The counter is read once the pool is full, so only the refused call below adds to it, e.g.
      // 3 before gives 4 after.
      int errors = pool.getConnFullError();
      assertNull(pool.getConnection());
      assertEquals(errors + 1, pool.getConnFullError());
   }

   @Test
   public void connectionHeldPastTimeoutIsClosedAndAlerts() throws Exception
   {
      GatewayRunner.start();
      // A one-second timeout and a 1.1 second sleep make the held connection overdue when the next
      // checkout runs.
      pool.setTimeout(1);
      Connection held = pool.getConnection();
      Thread.sleep(1100);
      Connection next = pool.getConnection();
      assertTrue(held.isClosed());
      // A used count of 1 shows the overdue connection was dropped and only next is still out.
      assertEquals(1, pool.getUsedConnection());
      pool.freeConnection(next);
      // root.xml's defaultReceiver gets the alert through its sms driver
      assertTrue(GatewayRunner.received("\t13600000000\ttestserver数据库连接访问超时!,"));
   }

   // a driver whose connections cannot be closed
   private static final InvocationHandler UNCLOSABLE = new InvocationHandler()
   {
      // Serves both the Driver and its Connections: close always throws, connect gives a new proxy
      // connection only for the exact URL jdbc:unclosable:, equals compares identity, acceptsURL
      // and getAutoCommit answer true, and every other call returns false, 0 or null according to
      // its return type.
      public Object invoke(Object proxy, Method method, Object[] args) throws SQLException
      {
         String name = method.getName();
         if (name.equals("close"))
            throw new SQLException("cannot close");
         if (name.equals("connect"))
            return args[0].equals("jdbc:unclosable:") ? Proxy.newProxyInstance(
                  getClass().getClassLoader(), new Class[] { Connection.class }, this) : null;
         if (name.equals("equals"))
            return proxy == args[0];
         if (name.equals("acceptsURL") || name.equals("getAutoCommit"))
            return true;
         return method.getReturnType() == boolean.class ? (Object) false
               : method.getReturnType() == int.class ? (Object) 0 : null;
      }
   };

   /**
    * The 10 second limit fails the test instead of letting it hang if getConnection blocks.
    */
   @Test(timeout = 10000)
   public void timedOutConnectionThatFailsToCloseLeavesThePool() throws Exception
   {
      Driver driver = (Driver) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { Driver.class }, UNCLOSABLE);
      DriverManager.registerDriver(driver);
      try
      {
         // The H2 class name is loaded, but DriverManager hands the URL to the registered proxy,
         // the only driver that answers it; user and password are null and the proxy ignores them.
         DBconn unclosable = new DBconn("org.h2.Driver", "jdbc:unclosable:", null, null, 1, 2);
         unclosable.setTimeout(1);
         assertNotNull(unclosable.getConnection());
         Thread.sleep(1100);
         // The second checkout succeeds with a used count of 1, so the connection whose close
         // threw was still removed from the pool.
         assertNotNull(unclosable.getConnection());
         assertEquals(1, unclosable.getUsedConnection());
      }
      finally
      {
         DriverManager.deregisterDriver(driver);
      }
   }

   @Test
   public void closeAllThenGetConnectionBuildsThePoolAgain() throws Exception
   {
      Connection conn = pool.getConnection();
      // closeAll also closes a connection that is still checked out and marks the pool invalid;
      // the next getConnection builds it again.
      pool.closeAll();
      assertFalse(pool.isValid());
      assertTrue(conn.isClosed());
      assertNotNull(pool.getConnection());
      assertTrue(pool.isValid());
   }
}
