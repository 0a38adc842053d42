/*
 * SMS gateway stand-in: the SOAP service that sms.SMSSina calls, served by
 * SMSGateway through Axis (server-config.wsdd). The answer is an XML text
 * whose RetCode is 0 when the message was sent.
 */
package gateway;

public class SinaService
{
   public String sendSms(String corp, String userId, String password, String mobile,
         String text, String type)
   {
      boolean sent = userId != null && userId.length() > 0 && password != null
            && SMSGateway.record("Sina", mobile, text);
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Result><RetCode>" + (sent ? 0 : 1)
            + "</RetCode></Result>";
   }
}
