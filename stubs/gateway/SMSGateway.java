/*
 * SMS gateway stand-in. The SMS providers' servers cannot be had here, so this
 * program plays them on 127.0.0.1 for the drivers in sms/:
 *   SMSMonitor   GET  /monitor?type=&host=&locale=&tel=&msg=
 *   SMSDodonew   POST /dodonew  data=HEX (DES over the GBK fields)
 *   SMSMeip      POST /meip/login, then POST /meip/send with the session cookie
 *   SMSService, SMSSina  SOAP through Axis's SimpleAxisServer and server-config.wsdd
 * Each accepted message is appended to the outbox file as one line,
 * protocol TAB numbers TAB text, and printed.
 * The HTTP side reads requests itself: SMSMonitor sends its text unencoded in
 * the request line, which the JDK's HttpServer refuses.
 *
 *   java gateway.SMSGateway [OUTBOX [HTTPPORT [SOAPPORT [DESKEY [WSDD]]]]]
 *   defaults: outbox.txt 8091 8092 smskey01 stubs/gateway/server-config.wsdd
 */
package gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import braderel.Tools;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.description.ServiceDesc;
import org.apache.axis.transport.http.SimpleAxisServer;

public class SMSGateway implements Runnable
{
   static File outbox = new File("outbox.txt");

   private static String key = "smskey01";

   private static Set sessions = Collections.synchronizedSet(new HashSet());

   private Socket socket;

   private SMSGateway(Socket socket)
   {
      this.socket = socket;
   }

   public static void main(String[] args) throws Exception
   {
      if (args.length > 0)
         outbox = new File(args[0]);
      int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
      int soapPort = args.length > 2 ? Integer.parseInt(args[2]) : 8092;
      if (args.length > 3)
         key = args[3];
      String wsdd = args.length > 4 ? args[4] : "stubs/gateway/server-config.wsdd";
      InetAddress loopback = InetAddress.getByName("127.0.0.1");

      SimpleAxisServer axis = new SimpleAxisServer();
      axis.setMyConfig(new FileProvider(new FileInputStream(wsdd)));
      axis.setServerSocket(new ServerSocket(soapPort, 50, loopback));
      axis.start(true);
      Iterator services = axis.getAxisServer().getConfig().getDeployedServices();
      while (services.hasNext())
      {
         ServiceDesc desc = (ServiceDesc) services.next();
         desc.setEndpointURL("http://127.0.0.1:" + soapPort + "/axis/services/" + desc.getName());
      }

      final ServerSocket http = new ServerSocket(httpPort, 50, loopback);
      Thread accept = new Thread()
      {
         public void run()
         {
            try
            {
               while (true)
                  new Thread(new SMSGateway(http.accept())).start();
            }
            catch (IOException e)
            {
               System.err.println(e.getMessage());
            }
         }
      };
      accept.start();
      System.out.println("SMS gateway stand-in on 127.0.0.1: HTTP " + httpPort + ", SOAP "
            + soapPort + ", outbox " + outbox.getAbsolutePath());
   }

   // records one accepted message: digits-only numbers and a text
   static synchronized boolean record(String protocol, String numbers, String text)
   {
      if (numbers == null || !numbers.matches("[0-9]+(,[0-9]+)*") || text == null
            || text.length() == 0)
         return false;
      String line = protocol + "\t" + numbers + "\t" + text;
      try
      {
         FileOutputStream fos = new FileOutputStream(outbox, true);
         fos.write((line + "\n").getBytes("UTF-8"));
         fos.close();
      }
      catch (IOException e)
      {
         System.err.println(e.getMessage());
         return false;
      }
      System.out.println(line);
      return true;
   }

   public void run()
   {
      try
      {
         InputStream in = new BufferedInputStream(socket.getInputStream());
         String[] request = readLine(in).split(" ");
         String target = request.length > 1 ? request[1] : "/";
         Map headers = new HashMap();
         for (String line = readLine(in); line.length() > 0; line = readLine(in))
         {
            int colon = line.indexOf(':');
            if (colon > 0)
               headers.put(line.substring(0, colon).trim().toLowerCase(),
                     line.substring(colon + 1).trim());
         }
         byte[] body = new byte[(int) parseLong((String) headers.get("content-length"))];
         new DataInputStream(in).readFully(body);

         int query = target.indexOf('?');
         String path = query < 0 ? target : target.substring(0, query);
         Map form = parse(query < 0 ? "" : target.substring(query + 1));
         form.putAll(parse(new String(body, "UTF-8")));
         String cookie = "";
         String page;
         if (path.equals("/monitor"))
            page = record("Monitor", (String) form.get("tel"), (String) form.get("msg")) ? "OK" : "";
         else if (path.equals("/dodonew"))
            page = dodonew((String) form.get("data"));
         else if (path.equals("/meip/login"))
         {
            page = "<html><body>登录失败</body></html>";
            if (filled(form, "ent_code") && filled(form, "username") && filled(form, "password"))
            {
               String session = UUID.randomUUID().toString();
               sessions.add(session);
               cookie = "Set-Cookie: MEIPSESSION=" + session + "; Path=/\r\n";
               page = "<html><body>登录成功</body></html>";
            }
         }
         else if (path.equals("/meip/send"))
         {
            String session = String.valueOf(headers.get("cookie")).replaceFirst("^MEIPSESSION=", "");
            page = "<html><body>请先登录</body></html>";
            if (sessions.contains(session)
                  && record("Meip", (String) form.get("tel"), (String) form.get("info")))
               page = "<html><body>短信信息已提交</body></html>";
         }
         else
            page = "no such service";
         byte[] answer = page.getBytes("UTF-8");
         OutputStream out = socket.getOutputStream();
         out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n" + cookie
               + "Content-Length: " + answer.length + "\r\n\r\n").getBytes("UTF-8"));
         out.write(answer);
         socket.close();
      }
      catch (Exception e)   // a request it cannot read, such as a bad % escape, is dropped
      {
         System.err.println(e.getMessage());
         try { socket.close(); } catch (IOException x) {}
      }
   }

   // data=HEX: DES with the key's first 8 bytes over GBK text: sender (20),
   // receivers (150, padded in front), three fields of 1, 13 and 6, the message
   private static String dodonew(String data)
   {
      String fields = Tools.des(key, data, false);
      if (fields == null || fields.length() <= 190)
         return "FALSE";
      return record("Dodonew", fields.substring(20, 170).trim(), fields.substring(190))
            ? "TRUE" : "FALSE";
   }

   private static boolean filled(Map form, String name)
   {
      return form.get(name) != null && ((String) form.get(name)).length() > 0;
   }

   private static Map parse(String text) throws IOException
   {
      Map form = new HashMap();
      String[] pairs = text.split("&");
      for (int i = 0; i < pairs.length; i++)
      {
         int eq = pairs[i].indexOf('=');
         if (eq > 0)
            form.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
      }
      return form;
   }

   private static long parseLong(String s)
   {
      return s == null ? 0 : Long.parseLong(s);
   }

   // a line of the request head; its bytes are UTF-8, as the drivers send them
   private static String readLine(InputStream in) throws IOException
   {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
         if (c != '\r')
            line.write(c);
      return line.toString("UTF-8");
   }
}
