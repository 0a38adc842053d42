/*
 * Sends a text by a GET request whose query carries the configured type, host and locale, the
 * comma-joined numbers and the message. Only the URL is required; the other settings default to
 * empty strings. Any non-empty reply body counts as success, and any exception yields false.
 */
package sms;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

public class SMSMonitor implements SMS
{
   private String type = "";

   private String host = "";

   private String locale = "";

   private String url = "";

   public boolean initialize(Properties param)
   {
      type = param.getProperty("type", "");
      host = param.getProperty("host", "");
      locale = param.getProperty("locale", "");
      url = param.getProperty("url");
      if (url == null || url.length() == 0)
         return false;
      return true;
   }

   public boolean sendText(String msg, String[] mobs)
   {
      boolean success = false;
      if (msg == null || msg.length() == 0 || mobs == null || mobs.length == 0)
         return false;

      String receiver = mobs[0];
      for (int i = 1; i < mobs.length; i++)
         receiver += "," + mobs[i];
      String resp = "";

      try
      {
         String enc = System.getProperty("file.encoding");	//参数按平台编码进行URL编码
         // Every value except the numbers is URL-encoded with the platform encoding.
         String param = "?type=" + URLEncoder.encode(type, enc) + "&host=" + URLEncoder.encode(host, enc)
               + "&locale=" + URLEncoder.encode(locale, enc) + "&tel=" + receiver
               + "&msg=" + URLEncoder.encode(msg, enc);
         HttpURLConnection http = (HttpURLConnection) new URL(url + param)
               .openConnection();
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
         System.out.println(this.getClass().getName() + ":" + e.getMessage());
      }
      if (resp.length() > 0)
         success = true;
      else
         success = false;
      return success;
   }

}
