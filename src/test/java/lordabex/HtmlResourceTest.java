/*
 * Checks HtmlResource's two static helpers: listing the resources a page refers to and copying a
 * file. The listing is a Hashtable keyed by Integer positions from 0, one entry per distinct
 * resource in order of first appearance; a missing page gives an empty table. The copy creates
 * missing parent directories and answers false when the source is missing.
 */
package lordabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

public class HtmlResourceTest
{
   @Test
   public void listsEachResourceOfAPageOnce() throws Exception
   {
      File page = File.createTempFile("page", ".html");
      // The page mixes double, single and no quotes, an img tag broken across lines, an input of
      // type image and a repeated logo, so each form has to be found and the logo kept once.
      Files.write(page.toPath(), ("<html><head><link rel=\"stylesheet\" href=\"css/site.css\">\n"
            + "<script src='js/app.js'></script></head>\n"
            + "<body background=\"img/bg.jpg\"><bgsound src=sound/bell.wav>\n"
            + "<p>text</p><img\n"
            + " src=\"img/logo.gif\"><embed src=\"swf/intro.swf\">\n"
            + "<input type=\"image\" src=\"img/go.gif\"><iframe src=\"frame.html\"></iframe>\n"
            + "<img src=\"img/logo.gif\"></body></html>\n").getBytes("UTF-8"));
      Hashtable found = HtmlResource.getHtmlResource(page.getPath());
      String[] expected = { "css/site.css", "js/app.js", "img/bg.jpg", "sound/bell.wav",
            "img/logo.gif", "swf/intro.swf", "img/go.gif", "frame.html" };
      String[] names = new String[found.size()];
      // Keys 0 to size-1 are read in order, so a gap shows up as null and a duplicate or wrong
      // order as a mismatch.
      for (int i = 0; i < names.length; i++)
         names[i] = (String) found.get(new Integer(i));
      assertArrayEquals(expected, names);
      assertEquals(0, HtmlResource.getHtmlResource(page.getPath() + ".missing").size());
   }

   @Test
   public void copiesAFile() throws Exception
   {
      File source = File.createTempFile("source", ".gif");
      Files.write(source.toPath(), new byte[] { 1, 2, 3 });
      File dir = Files.createTempDirectory("copy").toFile();
      File nested = new File(dir, "img/sub/logo.gif");
      // The img/sub directories do not exist yet; the copy has to create them.
      assertTrue(HtmlResource.copyFile(source.getPath(), nested.getPath()));
      assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(nested.toPath()));

      File bare = new File("copied-" + System.nanoTime() + ".gif");
      // A bare name with no parent directory is copied into the working directory.
      assertTrue(HtmlResource.copyFile(source.getPath(), bare.getName()));
      assertTrue(bare.delete());

      assertFalse(HtmlResource.copyFile(source.getPath() + ".missing", nested.getPath()));
   }
}
