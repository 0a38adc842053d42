/*
 * Picks an SMS implementation by class name from configuration and sends through it, either at
 * once or through a background queue. A static block reads the settings, instantiates the class
 * reflectively and calls initialize, leaving the sender null if either step fails. sendTextAsync
 * appends to a shared list drained by one worker thread. sendText waits for that list to empty and
 * then sends on the caller's thread. Both paths pass receivers through getPhones, which drops
 * non-numeric entries and numbers selected within the configured number of seconds.
 */
package sms;

import talrinia.JWCConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class SMSManager implements Runnable
{
   private static final int MAXLISTSIZE = 500;

   private static final int MAXMSGLENGTH = 70;

   private static final int DEFAULTTIMEOUT = 60;
   
   private static SMS smsSender = null;

   private static String className;

   private static String defaultReceiver;

   private static int interval;

   private static Properties initParam;

   //待发送队列（发送线程与调用者共用，以其自身为锁）
   private static List listData = Collections.synchronizedList(new ArrayList());

   private static Thread thread = null;
   /**
    * Maps each phone number to the time in milliseconds when it was last selected for sending;
    * getPhones reads it to throttle repeats.
    */
   private static Hashtable hashSend = new Hashtable();
   static
   {
      try
      {
         new JWCConfig();
         SMSParameter smsParams = JWCConfig.smsParams;
         defaultReceiver = smsParams.getDefaultReceiver();
         className = smsParams.getClassName();
         interval = smsParams.getInterval();
         initParam = smsParams.getParams();

         if (className != null && className.length() > 0)
         {
            // The named class needs a public no-argument constructor and must implement SMS, or
            // the catch below prints the error.
            smsSender = (SMS) Class.forName(className).newInstance();
            if (!smsSender.initialize(initParam))
               smsSender = null;
         }
      }
      catch (Exception e)
      {
         System.err.println(e.getMessage());
      }
      if(smsSender == null)
         System.err.println("Intialize SMS failure!");
      else
         System.err.println("Intialize SMS complete!");
   }

   private SMSManager()
   {

   }

   public static synchronized void sendTextAsync(String smsText)
   {
      sendTextAsync(smsText, defaultReceiver);
   }

   public static synchronized void sendTextAsync(String smsText,
         String receiver)
   {
      // Messages are dropped without notice when the text or receiver is empty or 500 are already
      // queued.
      if (smsText == null || smsText.length() <= 0 || receiver == null
            || receiver.length() <= 0 || listData.size() >= MAXLISTSIZE)
         return;
      if(smsText.length() > MAXMSGLENGTH)
         smsText = smsText.substring(0, MAXMSGLENGTH);
      // Adding and starting the worker under the list lock pairs with run, which clears thread
      // under the same lock when it finds the list empty. A new message is therefore either taken
      // by the running worker or starts a new one.
      synchronized (listData)
      {
         listData.add(new SMSData(smsText, receiver));
         if (thread == null || !thread.isAlive())
         {
            thread = new Thread(new SMSManager());
            thread.start();
         }
      }
   }

   public static synchronized boolean sendText(String smsText)
   {
      return sendText(smsText, defaultReceiver);
   }

   public static synchronized boolean sendText(String smsText, int timeout)
   {
      return sendText(smsText, defaultReceiver, timeout);
   }

   public static synchronized boolean sendText(String smsText, String receiver)
   {
      return sendText(smsText, receiver, DEFAULTTIMEOUT);
   }

   public static synchronized boolean sendText(String smsText,
         String receiver, int timeout)
   {
      if (smsText == null || smsText.length() == 0 || smsSender == null)
         return false;
      if (smsText.length() > MAXMSGLENGTH)
         smsText = smsText.substring(0, MAXMSGLENGTH);
      
      // Polls once a second for up to timeout seconds so that queued messages go out first; the
      // class lock is held meanwhile, so other synchronized calls here wait.
      long bTime = System.currentTimeMillis() + timeout * 1000;
      while (listData.size() > 0 && System.currentTimeMillis() < bTime)
      {
         try
         {
            Thread.sleep(1000);
         }
         catch (Exception e)
         {

         }
      }
      if (listData.size() > 0)
         return false;
      
      String[] receivers = getPhones(receiver);
      if (receivers.length > 0)
         return smsSender.sendText(smsText, receivers);
      return false;
   }

   public static String getClassName()
   {
      return className;
   }

   public static String getDefaultReceiver()
   {
      return defaultReceiver;
   }

   public static Properties getInitParam()
   {
      return initParam;
   }

   public static boolean isSmsValid(){
      if(smsSender!=null)
         return true;
      else
         return false;
   }

   private static String[] getPhones(String source)
   {
      if (source == null)
         source = "";
      // Example: "123;abc, 456" splits into "123", "abc", "" and "456", and only the digit-only
      // entries pass. When interval is positive, a number repeated in one string is kept once,
      // because the first copy's time is already recorded.
      String[] phoneArr = source.split("[,;|\\s]");
      ArrayList tmpArr = new ArrayList();
      for (int i = 0; i < phoneArr.length; i++)
      {
         Long last = (Long)hashSend.get(phoneArr[i]);
         if(last == null || System.currentTimeMillis()-last > interval*1000L)
         {
            if (phoneArr[i].matches("[0-9]+"))
            {
               // The time is recorded when the number is selected, before any send is attempted.
               hashSend.put(phoneArr[i],new Long(System.currentTimeMillis()));
               tmpArr.add(phoneArr[i]);
            }
         }
      }
      String[] result = new String[tmpArr.size()];
      tmpArr.toArray(result);
      return result;
   }

   public void run()
   {
      while (true)
      {
         SMSData data;
         synchronized (listData)
         {
            if (listData.size() == 0)
            {
               thread = null;	//队列已空，结束线程（新消息将启动新线程）
               return;
            }
            data = (SMSData) listData.get(0);
            listData.remove(0);
         }

         // With no sender the item is still removed, so queued messages are discarded.
         if (smsSender != null)
         {
            String[] receivers = getPhones(data.getPhone());
            if (receivers.length > 0)
               smsSender.sendText(data.getMsg(), receivers);
         }
      }
   }

   public static void main(String args[])
   {
      sendText("测试");
   }
}
