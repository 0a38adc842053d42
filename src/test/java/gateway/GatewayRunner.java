package gateway;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

// starts the gateway stand-in once, on the ports the tests' root.xml names, and reads its outbox
public class GatewayRunner
{
   private static File outbox;

   /**
    * Synchronized with the outbox check, so the gateway starts only once however many test classes
    * call this.
    */
   public static synchronized void start() throws Exception
   {
      if (outbox != null)
         return;
      outbox = File.createTempFile("outbox", ".txt");
      // The wsdd path comes from basedir when it is set, otherwise from ../..
      SMSGateway.main(new String[] { outbox.getPath(), "18091", "18092", "testkey1",
            System.getProperty("basedir", "../..") + "/stubs/gateway/server-config.wsdd" });
   }

   public static List<String> lines() throws Exception
   {
      return Files.readAllLines(outbox.toPath(), java.nio.charset.StandardCharsets.UTF_8);
   }

   // waits up to 10 seconds for an outbox line holding all the parts
   public static boolean received(String... parts) throws Exception
   {
      // Every try re-reads the whole outbox, 100 tries of 100 ms. All the parts must be on the
      // same line.
      for (int i = 0; i < 100; i++)
      {
         for (String line : lines())
         {
            boolean all = true;
            for (String part : parts)
               all &= line.contains(part);
            if (all)
               return true;
         }
         Thread.sleep(100);
      }
      return false;
   }
}
