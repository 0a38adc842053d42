package sms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

// SMSModem as SMSManager creates it, through socat's pty to the modem stand-in
public class SMSModemTest
{
   @Test
   public void sendsThroughTheModem() throws Exception
   {
      File dir = Files.createTempDirectory("modem").toFile();
      File port = new File(dir, "ttyGSM");
      File outbox = new File(dir, "outbox.txt");
      String[] settings = { "portName=" + port, "baudrate=9600", "dataBits=8", "stopBits=1",
            "parity=NONE", "flowControl=NONE" };
      assertFalse(SMSDriversTest.initialize(SMSDriversTest.create("sms.SMSModem"), settings));

      ProcessBuilder builder = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
            "exec:" + System.getProperty("java.home") + "/bin/java gateway.GSMModem " + outbox);
      // The child java process gets this JVM's classpath so it can load gateway.GSMModem.
      builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
      Process socat = builder.inheritIO().start();
      try
      {
         // Waits up to 10 seconds for socat to create the link.
         for (int i = 0; i < 100 && !port.exists(); i++)
            Thread.sleep(100);
         SMS modem = SMSDriversTest.create("sms.SMSModem");
         assertTrue(SMSDriversTest.initialize(modem, settings));
         assertTrue(modem.sendText("短信 测试", new String[] { "13800000011", "13800000012" }));
         List<String> lines = Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8);
         assertTrue(lines.toString(), lines.contains("Modem\t8613800000011\t短信 测试"));
         assertTrue(lines.toString(), lines.contains("Modem\t8613800000012\t短信 测试"));
      }
      finally
      {
         // Stops socat whether or not the checks passed.
         socat.destroy();
      }
   }
}
