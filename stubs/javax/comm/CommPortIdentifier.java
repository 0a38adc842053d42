/*
 * Stand-in for the Java Communications API (javax.comm), which no package
 * registry serves: only what sms.SMSModem calls. A port name is the path of
 * a serial device file (e.g. /dev/ttyUSB0, or a pseudo-terminal made by socat).
 */
package javax.comm;

import java.io.File;
import java.io.IOException;

public class CommPortIdentifier
{
   private File device;

   private CommPortIdentifier(File device)
   {
      this.device = device;
   }

   /**
    * Any existing file counts here; javax.comm accepts only ports its driver lists.
    */
   public static CommPortIdentifier getPortIdentifier(String portName)
         throws NoSuchPortException
   {
      File device = new File(portName);
      if (!device.exists())
         throw new NoSuchPortException(portName);
      return new CommPortIdentifier(device);
   }

   // owner and timeout are kept by the real API for port sharing; one owner here
   public SerialPort open(String owner, int timeout) throws IOException
   {
      return new SerialPort(device);
   }
}
