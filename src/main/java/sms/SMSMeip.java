/*
 * Sends a text by logging in to a web form and then posting the message with the session cookie.
 * initialize builds the login, referer and send URLs from a home address and stores them with the
 * credentials in static fields, so every instance shares the last configuration. sendText posts
 * the URL-encoded credentials and keeps the name=value part of the Set-Cookie reply. It then posts
 * the message and numbers with that cookie and a Referer header. Success means some reply line
 * contains a fixed confirmation phrase.
 */
package sms;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

public class SMSMeip implements SMS
{

   static private String login = "";

   static private String ent_code = "";

   static private String username = "";

   static private String password = "";

   static private String referer = "";

   static private String send = "";

   public boolean initialize(Properties param)
   {
      String home = param.getProperty("home");
      login = param.getProperty("login");
      ent_code = param.getProperty("ent_code");
      username = param.getProperty("username");
      password = param.getProperty("password");
      referer = param.getProperty("referer");
      send = param.getProperty("send");
      if (home == null || home.length() == 0 || login == null
            || login.length() == 0 || ent_code == null
            || ent_code.length() == 0 || username == null
            || username.length() == 0 || password == null
            || password.length() == 0 || referer == null
            || referer.length() == 0 || send == null || send.length() == 0)
         return false;
      if (home.indexOf(":") == -1)
         home = "http://" + home;
      login = mergeURL(home, login);
      referer = mergeURL(home, referer);
      send = mergeURL(home, send);
      return true;
   }

   /**
    * Joins two URL parts with exactly one slash: "a/" + "/b", "a/" + "b", "a" + "/b" and "a" + "b"
    * all give "a/b".
    */
   private String mergeURL(String prefix, String suffix)
   {
      if (prefix.endsWith("/"))
      {
         if (suffix.startsWith("/"))
            return prefix + suffix.substring(1);
         else
            return prefix + suffix;
      }
      else
      {
         if (suffix.startsWith("/"))
            return prefix + suffix;
         else
            return prefix + "/" + suffix;
      }
   }

   public boolean sendText(String msg, String[] mobs)
   {
      boolean success = false;
      if (msg == null || msg.length() == 0 || mobs == null || mobs.length == 0)
         return false;
      HttpURLConnection http = null;
      try
      {
         String enc = System.getProperty("file.encoding");	//表单值按平台编码进行URL编码
         String loginstr = "ent_code=" + URLEncoder.encode(ent_code, enc) + "&username="
               + URLEncoder.encode(username, enc) + "&password=" + URLEncoder.encode(password, enc);
         // Numbers are appended raw and comma-joined; only the message text is URL-encoded.
         String smsg = "info=" + URLEncoder.encode(msg, enc) + "&group_list=-2" + "&tel=" + mobs[0];
         for (int i = 1; i < mobs.length; i++)
            smsg += "," + mobs[i];

         http = (HttpURLConnection) new URL(login)
               .openConnection();
         // Redirects are turned off so the cookie is read from the login response itself rather
         // than from a redirect target.
         http.setInstanceFollowRedirects(false);
         http.setDoOutput(true);
         http.setRequestMethod("POST");
         OutputStream output = http.getOutputStream();
         output.write(loginstr.getBytes());
         output.close();
         http.connect();
         String cookie = http.getHeaderField("Set-Cookie");
         // Without a session cookie the message is never posted and the call returns false.
         if (cookie == null)
         {
            http.disconnect();
            return false;
         }

         // Attributes after the first semicolon are dropped; a cookie with no semicolon, or one
         // starting with it, is sent unchanged.
         if (cookie.indexOf(";") > 0)
            cookie = cookie.substring(0, cookie.indexOf(";"));
         http = (HttpURLConnection) new URL(send).openConnection();
         http.setRequestProperty("Referer", referer);
         http.setRequestProperty("Cookie", cookie);
         http.setDoOutput(true);
         http.setRequestMethod("POST");
         output = http.getOutputStream();
         output.write(smsg.getBytes());
         output.close();

         String myPage = "";
         BufferedReader in = new BufferedReader(new InputStreamReader(http
               .getInputStream()));
         // The whole reply is read, and success stays true once any line matches.
         while ((myPage = in.readLine()) != null)
         {
            if (myPage.indexOf("信息已提交") >= 0)
               success = true;
         }
         in.close();
         http.disconnect();
      }
      catch (Exception e)
      {
         System.out.println(this.getClass().getName() + ":" + e.getMessage());
         if (http != null)
            http.disconnect();
      }
      return success;
   }
}
