/*
 * Runs the web application under an embedded Jetty on a free local port and posts hand-built
 * multipart bodies to its FileUpload servlet, and to a test servlet that drives FileUpload itself.
 * Bodies are put together with part() and closed by postMultipart(), and the answers are decoded
 * as GB2312. The tests check saved bytes, how file names are cut and escaped, refusals for script
 * files, paths outside the upload root and non-multipart requests, the size limit, parameter
 * access, and that two uploads running together each list only their own files.
 */
package lordabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileUploadTest
{
   /**
    * Used by every body built here; it must not occur inside any part's data.
    */
   private static final String BOUNDARY = "------------------------d74496d66958873e";

   // web.xml's uploadRoot
   private static final File ROOT = new File("/tmp/uploads");

   private static Server server;

   /**
    * Set by startWebApp to the address of the port Jetty picked.
    */
   private static String base;

   // what the page below did with its own FileUpload
   private static volatile FileUpload page;

   /**
    * What the page's upload call returned; volatile because a Jetty thread writes it and the test
    * thread reads it.
    */
   private static volatile int pageCount;

   // a page's code: its own FileUpload on the container's request, read as GBK
   public static class Page extends HttpServlet
   {
      protected void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException
      {
         // The encoding is set before FileUpload reads the request, so form fields and file names
         // are decoded as GBK; max and dir come from the query string.
         request.setCharacterEncoding("GBK");
         FileUpload upload = new FileUpload();
         upload.setMaxSize(Long.parseLong(request.getParameter("max")));
         pageCount = upload.upload(request, request.getParameter("dir"));
         page = upload;
      }
   }

   @BeforeClass
   public static void startWebApp() throws Exception
   {
      // Port 0 lets the system choose a free port, read back from the connector below.
      server = new Server(new InetSocketAddress("127.0.0.1", 0));
      WebAppContext webapp = new WebAppContext(
            new File(System.getProperty("basedir", "../.."), "src/main/webapp").getPath(), "/");
      // With parent loader priority the webapp loads classes from the test classpath first, so the
      // FileUpload it runs and the one the Page servlet uses come from the same place.
      webapp.setParentLoaderPriority(true);
      webapp.addServlet(new ServletHolder(new Page()), "/page");
      server.setHandler(webapp);
      server.start();
      base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
   }

   @AfterClass
   public static void stopWebApp() throws Exception
   {
      server.stop();
   }

   /**
    * Writes one part: a boundary line, a Content-Disposition header with filename and Content-Type
    * only when fileName is given, a blank line, the data and a closing CRLF. E.g. name title with
    * no file gives the boundary line, Content-Disposition: form-data; name="title", an empty line,
    * then report.
    */
   private static void part(ByteArrayOutputStream body, String name, String fileName,
         byte[] data) throws IOException
   {
      body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
            + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\n"
                  + "Content-Type: application/octet-stream")
            + "\r\n\r\n").getBytes("UTF-8"));
      body.write(data);
      body.write("\r\n".getBytes("UTF-8"));
   }

   private static String post(String path, String contentType, ByteArrayOutputStream body)
         throws IOException
   {
      HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
      http.setDoOutput(true);
      http.setRequestProperty("Content-Type", contentType);
      OutputStream out = http.getOutputStream();
      body.writeTo(out);
      out.close();
      // The servlet's pages are read as GB2312, the charset the Chinese messages checked below
      // must match.
      return new String(readAll(http.getInputStream()), "GB2312");
   }

   private static byte[] readAll(InputStream in) throws IOException
   {
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // read returns -1 at end of stream, which stops the loop.
      for (int n; (n = in.read(buf)) > 0;)
         page.write(buf, 0, n);
      in.close();
      return page.toByteArray();
   }

   private static String postMultipart(String path, ByteArrayOutputStream body)
         throws IOException
   {
      // The closing boundary, with its two trailing dashes, ends the body, so callers must not add
      // it themselves.
      body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
      return post(path, "multipart/form-data; boundary=" + BOUNDARY, body);
   }

   private static File uploadDir() throws IOException
   {
      ROOT.mkdirs();
      // A fresh directory per call keeps files from earlier tests or runs from being found.
      return Files.createTempDirectory(ROOT.toPath(), "upload").toFile();
   }

   private static byte[] bytes(int size, long seed)
   {
      byte[] data = new byte[size];
      // A fixed seed gives the same bytes on every run.
      new Random(seed).nextBytes(data);
      return data;
   }

   @Test
   public void uploadSavesEachFileAndListsThem() throws Exception
   {
      File dir = uploadDir();
      byte[] binary = bytes(30000, 1);
      byte[] nearBuffer = new byte[10220];
      java.util.Arrays.fill(nearBuffer, (byte) 'x');
      // The small text ends in CRLF, which must be saved as data and not taken as the line before
      // the next boundary.
      byte[] small = "第二个文件\r\n".getBytes("UTF-8");
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      part(body, "title", null, "report".getBytes("UTF-8"));
      // A Windows-style path is cut to its last part, data.bin, as the checks below show.
      part(body, "f1", "C:\\docs\\data.bin", binary);
      part(body, "f2", "near.txt", nearBuffer);
      part(body, "f3", "small.txt", small);
      // The leading /../ is dropped as well; the name is HTML-escaped in the listing but saved as
      // <b>.txt.
      part(body, "f4", "/../<b>.txt", small);
      // The title field is not a file and is not counted, so four files are reported.
      String html = postMultipart("/FileUpload?path=" + dir.getPath(), body);

      assertTrue(html, html.contains("上传成功: 4个文件!<br>"));
      assertTrue(html, html.contains("data.bin<br>") && html.contains("near.txt<br>")
            && html.contains("small.txt<br>") && html.contains("&lt;b&gt;.txt<br>"));
      assertArrayEquals(small, Files.readAllBytes(new File(dir, "<b>.txt").toPath()));
      assertArrayEquals(binary, Files.readAllBytes(new File(dir, "data.bin").toPath()));
      assertArrayEquals(nearBuffer, Files.readAllBytes(new File(dir, "near.txt").toPath()));
      assertArrayEquals(small, Files.readAllBytes(new File(dir, "small.txt").toPath()));
   }

   @Test
   public void refusedUploadsAnswerFailure() throws Exception
   {
      File dir = uploadDir();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // A .jsp name, and a .jspx name below, are refused and nothing is written.
      part(body, "f1", "index.jsp", "<% %>".getBytes("UTF-8"));
      assertTrue(postMultipart("/FileUpload?path=" + dir.getPath(), body).contains("上传失败!"));
      assertFalse(new File(dir, "index.jsp").exists());

      body = new ByteArrayOutputStream();
      part(body, "f1", "page.jspx", "<jsp:root/>".getBytes("UTF-8"));
      assertTrue(postMultipart("/FileUpload?path=" + dir.getPath(), body).contains("上传失败!"));

      File outside = Files.createTempDirectory("outside").toFile();
      // An absolute path and a relative one climbing out of the upload root are both refused, and
      // nothing appears in the outside directory.
      for (String path : new String[] { outside.getPath(), "../" + outside.getName() }) {
         body = new ByteArrayOutputStream();
         part(body, "f1", "a.txt", "a".getBytes("UTF-8"));
         assertTrue(postMultipart("/FileUpload?path=" + path, body).contains("上传失败!"));
         assertFalse(new File(outside, "a.txt").exists());
      }

      body = new ByteArrayOutputStream();
      part(body, "f1", "a.txt", "a".getBytes("UTF-8"));
      // A request with no path parameter at all also fails.
      assertTrue(postMultipart("/FileUpload", body).contains("上传失败!"));

      body = new ByteArrayOutputStream();
      // A urlencoded body is not multipart and is refused.
      body.write("a=1".getBytes("UTF-8"));
      assertTrue(post("/FileUpload?path=" + dir.getPath(),
            "application/x-www-form-urlencoded", body).contains("上传失败!"));
   }

   @Test
   public void pageReadsParametersAndFilesOfAnUpload() throws Exception
   {
      File dir = uploadDir();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      part(body, "tag", null, "one".getBytes("UTF-8"));
      part(body, "tag", null, "two".getBytes("UTF-8"));
      part(body, "file", "a.txt", "text".getBytes("UTF-8"));
      // max and dir are in the query string, yet getParameter below returns them together with the
      // multipart fields.
      postMultipart("/page?max=100000&dir=" + dir.getPath(), body);

      assertEquals(1, pageCount);
      assertEquals("100000", page.getParameter("max"));
      // A field sent twice keeps both values in the order they came.
      assertArrayEquals(new String[] { "one", "two" }, page.getParameterValues("tag"));
      assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList("max", "dir", "tag")),
            new java.util.HashSet<Object>(Collections.list(page.getParameterNames())));
      assertArrayEquals(new String[] { "a.txt" }, page.getFileNames());
      assertArrayEquals(new String[] { new File(dir, "a.txt").getPath() }, page.getRealPaths());
      // renameTo takes an index into the saved files; index 1 is past the single file and gives
      // false.
      assertTrue(page.renameTo(0, "b.txt"));
      assertEquals("text", new String(Files.readAllBytes(new File(dir, "b.txt").toPath()), "UTF-8"));
      assertFalse(new File(dir, "a.txt").exists());
      assertFalse(page.renameTo(1, "c.txt"));

      body = new ByteArrayOutputStream();
      // A 2000-byte file against a limit of 1000 makes upload return -1 with the size message and
      // leaves nothing saved.
      part(body, "file", "big.txt", bytes(2000, 2));
      postMultipart("/page?max=1000&dir=" + dir.getPath(), body);
      assertEquals(-1, pageCount);
      assertEquals("数据大小无效或超出允许范围!", page.getErrorMessage());
      assertFalse(new File(dir, "big.txt").exists());

      body = new ByteArrayOutputStream();
      // A Chinese file name written as UTF-8 but read as GBK still gives a saved file at the path
      // reported.
      part(body, "file", "报告.txt", "text".getBytes("UTF-8"));
      postMultipart("/page?max=100000&dir=" + dir.getPath(), body);
      assertTrue(new File(page.getRealPaths()[0]).isFile());
   }

   @Test
   public void concurrentUploadsListOnlyTheirOwnFiles() throws Exception
   {
      File dir = uploadDir();
      ByteArrayOutputStream first = new ByteArrayOutputStream();
      part(first, "f1", "first.txt", "one".getBytes("UTF-8"));
      byte[] end = ("--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
      // A raw socket lets the first request send everything but its closing boundary and then
      // pause.
      Socket socket = new Socket("127.0.0.1", new URL(base).getPort());
      socket.setSoTimeout(10000);
      OutputStream out = socket.getOutputStream();
      // The path is the directory's name alone, relative to the upload root; Content-Length counts
      // the closing boundary not yet sent, so the server keeps waiting for it.
      out.write(("POST /FileUpload?path=" + dir.getName() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
            + "Connection: close\r\nContent-Type: multipart/form-data; boundary=" + BOUNDARY
            + "\r\nContent-Length: " + (first.size() + end.length) + "\r\n\r\n").getBytes("UTF-8"));
      first.writeTo(out);
      out.flush();
      // the first upload waits for its closing boundary while a second one is handled
      for (int i = 0; i < 500 && !new File(dir, "first.txt").exists(); i++)
         Thread.sleep(10);
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      part(body, "f1", "second.txt", "two".getBytes("UTF-8"));
      // The second upload, on its own connection, completes while the first is still open.
      assertTrue(postMultipart("/FileUpload?path=" + dir.getName(), body).contains("second.txt<br>"));
      out.write(end);
      out.flush();
      // The first answer, read once its end is sent, must count one file and must not list the
      // second's.
      String html = new String(readAll(socket.getInputStream()), "GB2312");
      socket.close();
      assertTrue(html, html.contains("上传成功: 1个文件!<br>") && !html.contains("second.txt"));
   }
}
