package sms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.GatewayRunner;

// each driver created as SMSManager creates it, with the initParam lines root.xml would give
public class SMSDriversTest
{
   /**
    * Mixes Chinese, spaces and the characters &, =, +, # and %, which a driver has to encode for
    * the text to arrive unchanged.
    */
   private static final String TEXT = "短信 测试 A&B=1+1 #2 50%";

   /**
    * Each send takes the next two numbers, e.g. 13700000000 and 13700000001 for the first.
    */
   private static long next = 13700000000L;

   @BeforeClass
   public static void startGateway() throws Exception
   {
      GatewayRunner.start();
   }

   /**
    * Each line is split at its first =, so a value may itself hold = characters; a line with no =
    * makes indexOf give -1 and substring throw.
    */
   static boolean initialize(SMS sms, String... initParams)
   {
      Properties params = new Properties();
      for (String line : initParams)
         params.setProperty(line.substring(0, line.indexOf('=')),
               line.substring(line.indexOf('=') + 1));
      return sms.initialize(params);
   }

   static SMS create(String className) throws Exception
   {
      // The class needs a public no-argument constructor.
      return (SMS) Class.forName(className).newInstance();
   }

   // a Chinese text with the characters a form or query gives a meaning to, to two numbers:
   // both numbers and the whole text are recorded
   private static void assertDelivers(String protocol, String className, String... initParams)
         throws Exception
   {
      SMS sms = create(className);
      assertTrue(initialize(sms, initParams));
      String[] to = { String.valueOf(next++), String.valueOf(next++) };
      assertTrue(sms.sendText(TEXT, to));
      for (String mobile : to)
         assertTrue(GatewayRunner.received(protocol + "\t", mobile, "\t" + TEXT));
   }

   @Test
   public void monitor() throws Exception
   {
      assertDelivers("Monitor", "sms.SMSMonitor", "url=http://127.0.0.1:18091/monitor",
            "type=alert", "host=testserver", "locale=zh_CN");
      // Without url the monitor driver refuses to initialize.
      assertFalse(initialize(create("sms.SMSMonitor"), "type=alert"));
   }

   @Test
   public void dodonew() throws Exception
   {
      assertDelivers("Dodonew", "sms.SMSDodonew", "url=http://127.0.0.1:18091/dodonew",
            "key=testkey1", "sender=10001");
      // Without key the driver refuses to initialize.
      assertFalse(initialize(create("sms.SMSDodonew"), "url=http://127.0.0.1:18091/dodonew"));
   }

   @Test
   public void meip() throws Exception
   {
      // home ends in a slash while send has none in front, and the two must still form a working
      // address.
      assertDelivers("Meip", "sms.SMSMeip", "home=http://127.0.0.1:18091/",
            "login=/meip/login", "send=meip/send", "referer=/meip/", "ent_code=ent",
            "username=user", "password=pass");
      // This setup leaves out ent_code.
      assertFalse(initialize(create("sms.SMSMeip"), "home=http://127.0.0.1:18091",
            "login=/meip/login", "send=/meip/send", "referer=/meip/", "username=user",
            "password=pass"));
   }

   @Test
   public void soapService() throws Exception
   {
      assertDelivers("Service", "sms.SMSService",
            "wsdl=http://127.0.0.1:18092/axis/services/SMSService?wsdl", "userId=user",
            "password=pass");
      // Without password the driver refuses to initialize.
      assertFalse(initialize(create("sms.SMSService"),
            "wsdl=http://127.0.0.1:18092/axis/services/SMSService?wsdl", "userId=user"));
   }

   @Test
   public void sina() throws Exception
   {
      assertDelivers("Sina", "sms.SMSSina",
            "wsdl=http://127.0.0.1:18092/axis/services/SinaService?wsdl", "userId=user",
            "password=pass", "operationName=sendSms");
      // Without operationName the driver refuses to initialize.
      assertFalse(initialize(create("sms.SMSSina"),
            "wsdl=http://127.0.0.1:18092/axis/services/SinaService?wsdl", "userId=user",
            "password=pass"));
   }
}
