/*
 * Stand-in for the Java Communications API (javax.comm), which no package
 * registry serves: only what sms.SMSModem calls. The streams read and write
 * the device file; the line settings are kept, not applied to the device.
 */
package javax.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort
{
   public static final int DATABITS_5 = 5;
   public static final int DATABITS_6 = 6;
   public static final int DATABITS_7 = 7;
   public static final int DATABITS_8 = 8;

   public static final int STOPBITS_1 = 1;
   public static final int STOPBITS_2 = 2;
   public static final int STOPBITS_1_5 = 3;

   public static final int PARITY_NONE = 0;
   public static final int PARITY_ODD = 1;
   public static final int PARITY_EVEN = 2;
   public static final int PARITY_MARK = 3;
   public static final int PARITY_SPACE = 4;

   public static final int FLOWCONTROL_NONE = 0;
   public static final int FLOWCONTROL_RTSCTS_IN = 1;
   public static final int FLOWCONTROL_RTSCTS_OUT = 2;
   public static final int FLOWCONTROL_XONXOFF_IN = 4;
   public static final int FLOWCONTROL_XONXOFF_OUT = 8;

   private FileInputStream in;

   private FileOutputStream out;

   private int receiveTimeout = -1;

   private int baudrate, dataBits, stopBits, parity, flowControl;

   SerialPort(File device) throws IOException
   {
      out = new FileOutputStream(device);
      in = new FileInputStream(device);
   }

   /**
    * No argument is checked here, so an unsupported rate or setting never raises the
    * UnsupportedCommOperationException that javax.comm declares for this method.
    */
   public void setSerialPortParams(int baudrate, int dataBits, int stopBits,
         int parity)
   {
      this.baudrate = baudrate;
      this.dataBits = dataBits;
      this.stopBits = stopBits;
      this.parity = parity;
   }

   public void setFlowControlMode(int flowControl)
   {
      this.flowControl = flowControl;
   }

   /**
    * Unlike javax.comm, which may refuse a timeout with UnsupportedCommOperationException, any
    * value is taken; a negative one makes reads block with no timeout.
    */
   public void enableReceiveTimeout(int timeout)
   {
      receiveTimeout = timeout;
   }

   public OutputStream getOutputStream()
   {
      return out;
   }

   // a read returns -1 once nothing has arrived for the receive timeout
   public InputStream getInputStream()
   {
      return new InputStream()
      {
         public int read() throws IOException
         {
            long end = System.currentTimeMillis() + receiveTimeout;
            while (receiveTimeout >= 0 && in.available() == 0)
            {
               if (System.currentTimeMillis() >= end)
                  return -1;
               try
               {
                  Thread.sleep(10);
               }
               catch (InterruptedException e)
               {
                  return -1;
               }
            }
            return in.read();
         }
      };
   }

   public void close()
   {
      try
      {
         in.close();
         out.close();
      }
      catch (IOException e)
      {
      }
   }
}
