/*
 * Sends a text by calling a web service operation named sendSMS through Apache Axis, using a WSDL
 * location from configuration. initialize stores the user ID, password and WSDL in static fields
 * and requires all three. Each send parses the WSDL again and takes the first service and first
 * port it finds. It then invokes sendSMS with the user ID, password, numbers and text.
 */
package sms;

import java.util.Properties;

import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;
import javax.xml.rpc.Call;

import org.apache.axis.wsdl.gen.Parser;

public class SMSService implements SMS
{



   static private String userId = null;

   static private String password = null;

   static private String wsdl = null;

   public boolean initialize(Properties params)
   {
      userId = params.getProperty("userId");
      password = params.getProperty("password");
      wsdl = params.getProperty("wsdl");
      if (wsdl == null || wsdl.length() == 0 || userId == null
            || userId.length() == 0 || password == null
            || password.length() == 0)
         return false;
      return true;
   }

   public boolean sendText(String text, String[] to)
   {
      if (text == null || text.length() == 0)
         return false;

      boolean result = false;
      try
      {
         Parser parser = new Parser();
         parser.run(wsdl);
         Service wsService = (Service) parser.getCurrentDefinition()
               .getServices().values().iterator().next();
         Port wsPort = (Port) wsService.getPorts().values().iterator()
               .next();
         org.apache.axis.client.Service service = new org.apache.axis.client.Service(
               parser, wsService.getQName());
         Call call = service.createCall(QName.valueOf(wsPort.getName()),
               QName.valueOf("sendSMS"));
         // A null reply counts as failure; a non-Boolean reply throws and is caught, which also
         // gives false.
         Object object = call.invoke(new Object[] { userId, password, to, text });
         if (object != null)
            result = ((Boolean) object).booleanValue();
      }
      catch (Exception e)
      {
         System.out.println(e.getClass().getName() + ": " + e.getMessage());
      }
      return result;
   }

}
