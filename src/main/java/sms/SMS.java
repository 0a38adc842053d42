/*
 * Contract for text-message senders: configure from properties, then send.
 */
package sms;

import java.util.Properties;

public interface SMS
{

   boolean initialize(Properties param);

   boolean sendText(String text, String[] sendTo);

}
