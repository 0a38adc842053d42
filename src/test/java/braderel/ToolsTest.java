/*
 * Checks braderel.Tools through its command-line main and its static helpers. Output from main is
 * captured by swapping System.out for a UTF-8 stream, and the password it prints is written into a
 * temporary root.xml to show that JWCConfig can turn it back into the database password. The date
 * tests compare formatted yyyy-MM-dd strings, which sort in date order, and the conversion tests
 * pin the default each parser gives on input it cannot read.
 */
package braderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Locale;

import org.junit.Test;

import talrinia.JWCConfig;

public class ToolsTest
{
   // the text "java braderel.Tools PASSWORD" prints opens the database from root.xml
   @Test
   public void passwordPrintedByMainOpensTheDatabase() throws Exception
   {
      // This connection creates the in-memory database with its user and password and keeps it
      // alive through DB_CLOSE_DELAY=-1, so the pool must log in with the same password.
      Connection owner = DriverManager.getConnection(
            "jdbc:h2:mem:tools;DB_CLOSE_DELAY=-1", "sa", "secret1");
      String printed = printedByMain("secret1");
      File config = File.createTempFile("root", ".xml");
      FileOutputStream fos = new FileOutputStream(config);
      fos.write(("<root><db><driverName>org.h2.Driver</driverName>"
            + "<connectionURL>jdbc:h2:mem:tools</connectionURL><user>sa</user>"
            + "<password>" + printed + "</password></db></root>")
            .getBytes("UTF-8"));
      fos.close();
      // Loading this file rebuilds JWCConfig.dbconn, and its connection opens only if the printed
      // text turns back into the owner's password.
      new JWCConfig().reset(config.getPath());
      Connection conn = JWCConfig.dbconn.getConnection();
      assertNotNull(conn);
      JWCConfig.dbconn.freeConnection(conn);
      // Reloading the default root.xml puts back the shared pool the other tests use.
      new JWCConfig().reset();
      owner.close();
   }

   // "java braderel.Tools KEY DATA true", then "... KEY HEX false", gives back a Chinese text
   @Test
   public void keyAndDataFormDecryptsWhatItEncrypted() throws Exception
   {
      String hex = printedByMain("mykey12", "你好abc", "true");
      assertEquals("你好abc", printedByMain("mykey12", hex, "false"));
   }

   private static String printedByMain(String... args) throws Exception
   {
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      PrintStream stdout = System.out;
      // The stream flushes on every println, so nothing main prints is left in a buffer.
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      try
      {
         Tools.main(args);
      }
      finally
      {
         // Restoring in finally keeps a main that throws from leaving System.out captured.
         System.setOut(stdout);
      }
      // trim drops surrounding whitespace such as the trailing line end.
      return printed.toString("UTF-8").trim();
   }

   @Test
   public void datePeriodsHoldToday()
   {
      String today = Tools.formatDate();
      String begin = Tools.formatTendaysBegin();
      String end = Tools.formatTendaysEnd();
      // yyyy-MM-dd strings compare in date order, so string comparison shows today lies inside the
      // ten-day period.
      assertTrue(begin.compareTo(today) <= 0 && today.compareTo(end) <= 0);
      assertTrue(begin.endsWith("-01") || begin.endsWith("-11") || begin.endsWith("-21"));
      // Periods starting on the 1st and 11th span 9 days from begin to end; the one from the 21st
      // runs to the month's end, e.g. 21 to 31 gives 10.
      assertTrue(Tools.dateDiff(begin, end) == 9
            || begin.endsWith("-21") && end.equals(Tools.formatMonthEnd()));
      assertTrue(Tools.formatMonthBegin().compareTo(today) <= 0
            && today.compareTo(Tools.formatMonthEnd()) <= 0);
      assertEquals(today.substring(0, 4) + "-01-01", Tools.formatYearBegin());
      assertEquals(today.substring(0, 4) + "-12-31", Tools.formatYearEnd());
      Locale locale = Locale.getDefault();
      Locale.setDefault(Locale.US);   // weeks there start on Sunday
      try
      {
         String monday = Tools.formatWeekBegin();
         // The week's end must be a weekend day on or after today, and 6 days after the Monday.
         assertTrue(Tools.isWeekend(Tools.stringToDate(Tools.formatWeekEnd()))
               && monday.compareTo(today) <= 0 && today.compareTo(Tools.formatWeekEnd()) <= 0);
         assertEquals(6, Tools.dateDiff(monday, Tools.formatWeekEnd()));
      }
      finally
      {
         Locale.setDefault(locale);
      }
      // 2024 is a leap year, so Feb 28 to Mar 1 is 2 days; the count is signed, and a start one
      // year after the end gives -365.
      assertEquals(2, Tools.dateDiff("2024-02-28", "2024-03-01"));
      assertEquals(-365, Tools.dateDiff("2023-01-01", "2022-01-01"));
   }

   @Test
   public void stringConversionsFallBackToTheirDefaults()
   {
      assertEquals(12, Tools.stringToInt("12"));
      assertEquals(7, Tools.stringToInt("12a", 7));
      assertEquals(0L, Tools.stringToLong(null));
      assertEquals(2.5, Tools.stringToDouble("2.5", 1), 0);
      assertEquals(1.0, Tools.stringToDouble("", 1), 0);
      assertEquals(java.sql.Date.valueOf("2024-02-29"), Tools.stringToDate("2024-02-29"));
      // Text that cannot be parsed gives the epoch, new Date(0), rather than null or an exception;
      // the same holds for an SQL time.
      assertEquals(new java.util.Date(0), Tools.stringToDate("29/02/2024"));
      assertEquals(java.sql.Timestamp.valueOf("2024-02-29 10:00:00"),
            Tools.stringToTimestamp("2024-02-29 10:00:00"));
      assertEquals(new java.sql.Time(0), Tools.stringToSqlTime("25h"));
      assertEquals("", Tools.nullToString(null));
   }
}
