/*
 * Pairs a message text with the phone number it goes to; both are set only by the constructor.
 */
package sms;

public class SMSData
{
   private String msg;

   private String phone;

   public SMSData(String msg, String phone)
   {
      this.msg = msg;
      this.phone = phone;
   }

   public String getMsg()
   {
      return msg;
   }

   public String getPhone()
   {
      return phone;
   }

}
