package sms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.GatewayRunner;

// SMSManager as the program loads it: the tests' root.xml sets up sms.SMSMonitor
public class SMSManagerTest
{
   @BeforeClass
   public static void startGateway() throws Exception
   {
      GatewayRunner.start();
   }

   @Test
   public void sendTextReachesEachReceiver() throws Exception
   {
      assertTrue(SMSManager.sendText("服务器 告警", "13500000001,13500000002"));
      assertTrue(GatewayRunner.received("Monitor\t13500000001,13500000002\t服务器 告警"));
   }

   @Test
   public void sendTextAsyncArrives() throws Exception
   {
      SMSManager.sendTextAsync("异步告警", "13500000003");
      assertTrue(GatewayRunner.received("\t13500000003\t异步告警"));
   }

   @Test
   public void receiversAreCheckedAndTextIsCut() throws Exception
   {
      // Receivers may be separated by ;, | or a space; abc and 1350000000x are dropped and the
      // rest are joined with commas.
      assertTrue(SMSManager.sendText("拆分", "13500000004;abc|13500000005 1350000000x"));
      assertTrue(GatewayRunner.received("\t13500000004,13500000005\t拆分"));
      // A second send to a number just messaged returns false and leaves no outbox line.
      assertFalse(SMSManager.sendText("again", "13500000004"));
      assertFalse(GatewayRunner.lines().toString().contains("again"));

      // The 20-character text doubles to 40, then 80, and only its first 70 characters are
      // delivered.
      String text = "0123456789零一二三四五六七八九";
      while (text.length() < 80)
         text += text;
      assertTrue(SMSManager.sendText(text, "13500000006"));
      assertTrue(GatewayRunner.lines().contains("Monitor\t13500000006\t" + text.substring(0, 70)));
   }
}
