/*
 * Plain holder for the settings SMSManager reads at class load: the SMS class name, the default
 * receiver, the resend interval and the properties passed to initialize.
 */
package sms;

import java.util.Properties;

public class SMSParameter
{
   private String className;

   private String defaultReceiver;

   /**
    * Seconds SMSManager waits before sending to the same number again.
    */
   private int interval;

   private Properties params;

   public String getClassName()
   {
      return className;
   }

   public Properties getParams()
   {
      return params;
   }

   public String getDefaultReceiver()
   {
      return defaultReceiver;
   }

   public void setClassName(String className)
   {
      this.className = className;
   }

   public void setParams(Properties params)
   {
      this.params = params;
   }

   public void setDefaultReceiver(String defaultReceiver)
   {
      this.defaultReceiver = defaultReceiver;
   }

   public int getInterval()
   {
      return interval;
   }

   public void setInterval(int interval)
   {
      this.interval = interval;
   }

}
