/*
 * GSM modem stand-in: a GSM modem is a device that cannot be had here. This
 * program answers on standard input/output the AT commands sms.SMSModem sends
 * in PDU mode; put it behind a pseudo-terminal with socat:
 *   socat pty,raw,echo=0,link=/tmp/modem exec:"java -cp CLASSPATH gateway.GSMModem [OUTBOX]"
 * AT+CMGF=0 gets OK, AT+CMGS=<n> the "> " prompt; the PDU that follows, ended
 * by Ctrl-Z, is decoded (SMS-SUBMIT, UCS-2 text) and recorded in the outbox
 * as SMSGateway records messages; anything else gets ERROR.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class GSMModem
{
   private static PrintStream line;

   private static int reference = 0;

   public static void main(String[] args) throws IOException
   {
      if (args.length > 0)
         SMSGateway.outbox = new File(args[0]);
      line = System.out;
      System.setOut(System.err);   // what is recorded is printed beside the serial line
      InputStream in = System.in;
      ByteArrayOutputStream command = new ByteArrayOutputStream();
      int pduLength = -1;
      for (int c = in.read(); c >= 0; c = in.read())
      {
         if (pduLength >= 0 && c == 0x1a)
         {
            String pdu = command.toString("US-ASCII").trim();
            String[] message = decode(pdu, pduLength);
            if (message != null && SMSGateway.record("Modem", message[0], message[1]))
               answer("\r\n+CMGS: " + (++reference % 256) + "\r\n\r\nOK\r\n");
            else
               answer("\r\nERROR\r\n");
            pduLength = -1;
            command.reset();
         }
         else if (pduLength < 0 && (c == '\r' || c == '\n'))
         {
            String at = command.toString("US-ASCII").trim().toUpperCase();
            command.reset();
            if (at.length() == 0)
               continue;
            // Only this and AT+CMGS get anything but ERROR; a real modem also answers a bare AT
            // with OK.
            if (at.equals("AT+CMGF=0"))
               answer("\r\nOK\r\n");
            else if (at.matches("AT\\+CMGS=[0-9]+"))
            {
               pduLength = Integer.parseInt(at.substring(8));
               answer("\r\n> ");
            }
            else
               answer("\r\nERROR\r\n");
         }
         else
            command.write(c);
      }
   }

   private static void answer(String text)
   {
      line.print(text);
      line.flush();
   }

   // SMS-SUBMIT: SMSC, first octet, reference, number (nibbles swapped, F-padded),
   // PID, DCS, validity, UDL, UCS-2 text; null when it is not such a PDU
   private static String[] decode(String pdu, int length)
   {
      try
      {
         int pos = 2 + 2 * Integer.parseInt(pdu.substring(0, 2), 16);
         if ((pdu.length() - pos) / 2 != length)
            return null;
         int first = Integer.parseInt(pdu.substring(pos, pos + 2), 16);
         int digits = Integer.parseInt(pdu.substring(pos + 4, pos + 6), 16);
         pos += 8;
         StringBuffer number = new StringBuffer();
         for (int i = 0; i < (digits + 1) / 2; i++, pos += 2)
            number.append(pdu.charAt(pos + 1)).append(pdu.charAt(pos));
         number.setLength(digits);
         int dcs = Integer.parseInt(pdu.substring(pos + 2, pos + 4), 16);
         pos += 4 + ((first & 0x18) == 0x10 ? 2 : (first & 0x18) == 0 ? 0 : 14);
         int udl = Integer.parseInt(pdu.substring(pos, pos + 2), 16);
         pos += 2;
         // Only UCS-2 text (DCS 8) is accepted; a real modem also takes 7-bit text.
         if (dcs != 8 || pdu.length() != pos + 2 * udl)
            return null;
         StringBuffer text = new StringBuffer();
         for (int i = 0; i < udl / 2; i++, pos += 4)
            text.append((char) Integer.parseInt(pdu.substring(pos, pos + 4), 16));
         return new String[] { number.toString(), text.toString() };
      }
      catch (RuntimeException e)
      {
         return null;
      }
   }
}
