/*
 * Stand-in for the Java Communications API (javax.comm), which no package
 * registry serves: only what sms.SMSModem calls. Thrown when no device file
 * has the port's name.
 */
package javax.comm;

public class NoSuchPortException extends Exception
{
   public NoSuchPortException(String portName)
   {
      super(portName);
   }
}
