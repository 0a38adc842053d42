/*
 * Sends one text to several numbers through an HTTP POST to a configured URL. initialize must
 * succeed first, because it sets the key and URL. sendText builds a fixed-width header of sender,
 * comma-joined receivers and three zero fields, then appends the message. It passes the whole
 * string through Tools.des with the key and posts the result as the data form field. A reply
 * containing "TRUE", in any case, counts as success.
 */
package sms;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import braderel.Tools;

public class SMSDodonew implements SMS
{

   private String key = "";

   private String url = "";

   /**
    * Kept when the sender property is missing or empty.
    */
   private String sender = "10000";

   
   public boolean initialize(Properties param)
   {
      String senderStr = param.getProperty("sender");
      if (senderStr != null && senderStr.length() > 0)
         sender = senderStr;
      key = param.getProperty("key");
      url = param.getProperty("url");
      if (key == null || key.length() == 0 || url == null || url.length() == 0)
         return false;
      return true;
   }

   public boolean sendText(String msg, String[] mobs)
   {
      boolean success = false;
      if (msg == null || msg.length() == 0 || mobs == null || mobs.length == 0)
         return false;

      // Receivers are joined with commas, e.g. {"1","2"} becomes "1,2".
      String receiver = mobs[0];
      for (int i = 1; i < mobs.length; i++)
         receiver += "," + mobs[i];
      
      
      // The header fields add up to 190 characters (20 + 150 + 1 + 13 + 6) before the message
      // text.
      StringBuffer messages = new StringBuffer();
      messages.append(setStringField(sender, 20));
      messages.append(setStringField(receiver, 150));
      messages.append(setStringField("0", 1));
      messages.append(setStringField("0", 13));
      messages.append(setStringField("0", 6));

      messages.append(msg);
      String param = "data=" + Tools.des(key, messages.toString(), true);
      String resp = "";

      try
      {
         HttpURLConnection http = (HttpURLConnection) new URL(url)
               .openConnection();

         // These are JVM-wide defaults in milliseconds, not settings of this connection object
         // alone.
         System.setProperty("sun.net.client.defaultConnectTimeout", "2000" );
         System.setProperty("sun.net.client.defaultReadTimeout", "5000" );
         http.setDoOutput(true);
         http.setRequestMethod("POST");
         OutputStream output = http.getOutputStream();
         output.write(param.getBytes());
         output.close();
         String page = "";
         BufferedReader in = new BufferedReader(new InputStreamReader(http
               .getInputStream()));
         while ((page = in.readLine()) != null)
            resp += page;
         in.close();
         http.disconnect();
      }
      catch (Exception e)
      {
         // On any failure resp stays empty, so the check below returns false.
         System.out.println(this.getClass().getName() + ":" + e.getMessage());
      }
      if (resp.toUpperCase().indexOf("TRUE") >= 0)
         success = true;
      else
         success = false;
      return success;
   }

   /**
    * Right-aligns content in a field of exactly length characters: shorter text is padded on the
    * left with spaces, longer text keeps only its first length characters, and null counts as
    * empty. For example ("0", 6) gives five spaces then "0".
    */
   private String setStringField(String content, int length)
   {
      if (content == null)
         content = "";
      StringBuffer result = new StringBuffer();
      result.append(content);
      int len =  content.length();
      while (len++ < length)
         result.insert(0, ' ');
      return result.substring(0, length);
   }

}
