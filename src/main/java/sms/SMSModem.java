/*
 * Sends text messages through a GSM modem on a serial port, using AT commands in PDU mode.
 * initialize reads the port name and line settings into static fields and looks up the port, and
 * sendText depends on it. Each sendText call opens the port, switches the modem to PDU mode, sends
 * one PDU per number and closes the port. Each PDU carries the number with its digits swapped in
 * pairs and the text as two hex bytes per UTF-16 character. Every attempt is also appended to a
 * local log file.
 */
package sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.SerialPort;

import braderel.Tools;

public class SMSModem implements SMS
{
   private static CommPortIdentifier portId = null;

   private static SerialPort serialPort = null;

   private static int baudrate = 9600;

   private static int dataBits = SerialPort.DATABITS_8;

   private static int stopBits = SerialPort.STOPBITS_1;

   private static int parity = SerialPort.PARITY_NONE;

   private static int flowControl = SerialPort.FLOWCONTROL_NONE;

   public boolean initialize(Properties param)
   {
      String portName = param.getProperty("portName");

      if (portName == null || portName.length() == 0)
      {
         return false;
      }

      // Values of zero or below keep the current baud rate, 9600 unless set earlier.
      int baudArg = Tools.stringToInt(param.getProperty("baudrate"));
      if (baudArg > 0)
         baudrate = baudArg;

      // Only 5, 6 and 7 change the data bits; any other value, including a missing one, selects 8.
      switch (Tools.stringToInt(param.getProperty("dataBits")))
      {
         case 7:
            dataBits = SerialPort.DATABITS_7;
            break;
         case 6:
            dataBits = SerialPort.DATABITS_6;
            break;
         case 5:
            dataBits = SerialPort.DATABITS_5;
            break;
         default:
            dataBits = SerialPort.DATABITS_8;
            break;
      }
      String stopBitArg = param.getProperty("stopBits");
      if ("2".equals(stopBitArg))
         stopBits = SerialPort.STOPBITS_2;
      else if ("1.5".equals(stopBitArg))
         stopBits = SerialPort.STOPBITS_1_5;
      else
         stopBits = SerialPort.STOPBITS_1;

      String parityArg = param.getProperty("parity");
      if ("ODD".equalsIgnoreCase(parityArg))
         parity = SerialPort.PARITY_ODD;
      else if ("EVEN".equalsIgnoreCase(parityArg))
         parity = SerialPort.PARITY_EVEN;
      else if ("MARK".equalsIgnoreCase(parityArg))
         parity = SerialPort.PARITY_MARK;
      else if ("SPACE".equalsIgnoreCase(parityArg))
         parity = SerialPort.PARITY_SPACE;
      else
         parity = SerialPort.PARITY_NONE;

      String flowArg = param.getProperty("flowControl");
      if ("RTS/CTS".equalsIgnoreCase(flowArg))
         flowControl = SerialPort.FLOWCONTROL_RTSCTS_IN
               | SerialPort.FLOWCONTROL_RTSCTS_OUT;
      else if ("XON/XOFF".equalsIgnoreCase(flowArg))
         flowControl = SerialPort.FLOWCONTROL_XONXOFF_IN
               | SerialPort.FLOWCONTROL_XONXOFF_OUT;
      else
         flowControl = SerialPort.FLOWCONTROL_NONE;

      try
      {
         portId = CommPortIdentifier.getPortIdentifier(portName);
         return true;
      }
      catch (NoSuchPortException e)
      {
         System.err.println(SMSModem.class.getName() + ": " + portName
               + " is does not exist!");
      }
      return false;
   }

   /**
    * Returns true if at least one number got an OK reply, so a partial failure still reports
    * success.
    */
   synchronized public boolean sendText(String msg, String[] mobs)
   {
      // Logging runs before the checks, so attempts are recorded even when no port was found.
      writeLog(msg, mobs);

      boolean success = false;
      if (msg == null || portId == null)
         return false;
      OutputStream out = null;
      InputStream in = null;
      try
      {
         serialPort = (SerialPort) portId.open("sendSMS", 2000);
         serialPort.setSerialPortParams(baudrate, dataBits, stopBits, parity);
         if (flowControl != SerialPort.FLOWCONTROL_NONE)
            serialPort.setFlowControlMode(flowControl);

         out = serialPort.getOutputStream();
         in = serialPort.getInputStream();
         // AT+CMGF=0 selects PDU mode; without an OK reply nothing is sent, and the finally block
         // still closes the port.
         writeCommand(out, "AT+CMGF=0\r");
         String result = readResult(in, 2000);
         if (result.indexOf("OK\r") < 0 && result.indexOf("OK\n") < 0)
            return false;

         for (int i = 0; i < mobs.length; i++)
         {
            String send = getPDU(mobs[i], msg);
            // The length given is the PDU's octet count minus its first octet, e.g. a 40-character
            // hex string gives (40 - 2) / 2 = 19; the reply wait below grows by 200 ms per hex
            // character.
            writeCommand(out, "AT+CMGS=" + ((send.length() - 2) / 2) + "\r");
            readResult(in, 2000);
            // PDU terminated by Ctrl-Z
            writeCommand(out, send + '\u001a');
            result = readResult(in, send.length() * 200);
            if (result.indexOf("OK\r") >= 0 || result.indexOf("OK\n") >= 0)
            {
               success = true;
            }
         }

      }
      catch (Exception e)
      {
         System.err.println(SMSModem.class.getName() + ": "
               + e.getMessage());
      }
      finally
      {
         try
         {
            if (in != null)
               in.close();
         }
         catch (Exception e)
         {
         }
         try
         {
            if (out != null)
               out.close();
         }
         catch (Exception e)
         {
         }
         if (serialPort != null)
            serialPort.close();
      }
      return success;
   }

   /**
    * Appends one "timestamp,number,text" line per number to smsmodem.txt in the working directory;
    * empty input writes nothing, and write errors are only printed.
    */
   private void writeLog(String msg, String[] mobs)
   {
      if (msg == null || msg.length() == 0 || mobs == null || mobs.length == 0)
         return;

      try
      {
         FileOutputStream fostream = new FileOutputStream("smsmodem.txt", true);
         PrintStream print = new PrintStream(fostream);
         for (int i = 0; i < mobs.length; i++)
         {
            print.println(Tools.formatTimestamp() + "," + mobs[i] + "," + msg);
         }
         print.close();
         fostream.close();
      }
      catch (IOException e)
      {
         System.out.println(getClass().getName() + ": " + e.getMessage());
      }

   }

   /**
    * Type 0 returns only the swapped digits, while types 1 and 2 put a two-digit hex length and
    * "91" in front. For "12345", adding "86" gives "8612345", the odd count is padded to
    * "8612345F", and swapping pairs gives "682143F5". Type 2 counts digits without the pad and
    * returns "0791682143F5"; type 1 counts bytes and gives "04" as its length.
    */
   private String convertPhoneNumber(String number, int type)
   {
      String result = "";
      String s = "";
      int n = 0;
      if (!number.startsWith("86"))
         number = "86" + number;
      if (number.length() % 2 == 1)
         number += "F";
      n = number.length() / 2;
      for (int i = 0; i < n; i++)
      {
         s += number.charAt(2 * i + 1);
         s += number.charAt(2 * i);
      }
      if (type == 1)
      {
         result = Integer.toHexString(n);
      }
      else if (type == 2)
      {
         if (number.endsWith("F"))
         {
            result = Integer.toHexString(n * 2 - 1);
         }
         else
         {
            result = Integer.toHexString(n * 2);
         }
      }
      if (type != 0)
      {
         result = result.toUpperCase();
         if (result.length() < 2)
            result = "0" + result;
      }
      return type == 0 ? s : result + "91" + s;
   }

   /**
    * The fixed hex fields around the number are placed as they stand. The length byte is twice the
    * character count, e.g. 70 characters gives "8C", and each character follows as high byte then
    * low byte.
    */
   private String getPDU(String receiver, String text)
   {
      String pdu = "003100" + convertPhoneNumber(receiver, 2) + "0008A7";
      pdu += byteToHex(text.length() * 2);
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         pdu += byteToHex(c >>> 8);
         pdu += byteToHex(c & 0x00FF);
      }
      return pdu;
   }

   /**
    * Formats only the low eight bits as two uppercase hex digits, e.g. 300 masks to 44 and gives
    * "2C".
    */
   private String byteToHex(int i)
   {
      int mod = i & 0x00FF;
      return (Integer.toHexString(mod / 16) + Integer.toHexString(mod % 16))
            .toUpperCase();
   }

   /**
    * OutputStream.write keeps only the low eight bits of each char, so commands must be ASCII.
    */
   private void writeCommand(OutputStream out, String command)
         throws IOException
   {
      if (command == null)
         return;
      for (int i = 0; i < command.length(); i++)
         out.write(command.charAt(i));
   }

   /**
    * Reads until read returns zero or less, so the reply ends at end of stream, at a timeout of
    * the given milliseconds, or at a zero byte.
    */
   private String readResult(InputStream in, int timeout) throws Exception
   {
      serialPort.enableReceiveTimeout(timeout);
      String result = "";
      for (int i = in.read(); i > 0; i = in.read())
      {
         result += (char) i;
      }
      return result;
   }

}
