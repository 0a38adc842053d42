/*
 * SMS gateway stand-in: the SOAP service that sms.SMSService calls, served by
 * SMSGateway through Axis (server-config.wsdd).
 */
package gateway;

public class SMSService
{
   public boolean sendSMS(String userId, String password, String[] to, String text)
   {
      if (userId == null || userId.length() == 0 || password == null || to == null
            || to.length == 0)
         return false;
      String numbers = to[0];
      for (int i = 1; i < to.length; i++)
         numbers += "," + to[i];
      return SMSGateway.record("Service", numbers, text);
   }
}
