/*
 * Receives a multipart/form-data request, splits the body at its boundary, keeps ordinary fields
 * in a parameter map next to the request's own parameters, and writes each file part into a target
 * directory under the name the client sent. doGet resolves the target against the uploadRoot init
 * parameter, runs upload on a fresh instance and prints an HTML page listing the saved files.
 * upload drives getContentNames, readLine, readParam and saveDataToFile over one shared input
 * stream, so each helper starts where the previous one stopped. The results stay in instance
 * fields that getFileNames, getRealPaths, the parameter getters and renameTo read afterwards.
 */
package lordabex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class FileUpload extends HttpServlet {
    private static final long serialVersionUID = 1L;
    //禁止上传的文件类型
    private final String[] forbiddenFiles = {".jsp", ".jspx", ".jspf", ".class", ".jar", ".js"};
    
    //参数集合
    protected HashMap paramMap = new HashMap();
    //集合（保存上传文件名）
    private ArrayList fileNames = new ArrayList();
    private String err = "";	//异常信息
    /**
     * Target directory without its trailing separator; getRealPaths and renameTo join it with a
     * separator and a stored file name.
     */
    private String realPath = "";	//上传文件目录
    /**
     * Zero or less means no upper limit; only a positive value is compared with the content
     * length.
     */
    private long maxSize = 0;	//允许上传数据大小
    /**
     * Request encoding, or null when it is absent or equals the platform default, in which case no
     * text is re-decoded.
     */
    private String charEncoding;	//数据编码
    
    //上传标志
    private static final String MULTIPARTFLAG = "multipart/form-data; boundary=";
    /**
     * Header prefixes used by getContentNames; the leading space in NAMEFLAG keeps it from
     * matching the "name=" inside " filename=".
     */
    private static final String CONTENTFLAG = "Content-Disposition: form-data;";
    private static final String NAMEFLAG = " name=\"";
    private static final String FILENAMEFLAG = " filename=\"";
    
    //实现doGet方法
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    		throws IOException, ServletException {
    	//目标路径（限于上传根目录之内：相对路径在根目录下，绝对路径须在根目录中）
    	String path = request.getParameter("path");
    	File root = new File(getInitParameter("uploadRoot")).getCanonicalFile();
    	// A relative path is placed under the root and an absolute one replaces it; either way the
    	// canonical form decides below whether it lies inside the root. With root /srv/up, "../x"
    	// becomes /srv/x and path turns into null.
    	File dir = new File(root, path == null ? "" : path);
    	if (path != null && new File(path).isAbsolute()) dir = new File(path);
    	dir = dir.getCanonicalFile();
    	// Only a non-empty path is checked; null or "" passes unchanged and upload rejects it as
    	// an invalid target.
    	if (path != null && !path.equals(""))
    		path = dir.toPath().startsWith(root.toPath()) ? dir.getPath() : null;
    	//获取文件（每个请求使用各自的对象）
    	FileUpload upload = new FileUpload();
    	// A new instance per request keeps paramMap, fileNames and err apart from other requests
    	// sharing this servlet; its maxSize stays 0, so no size limit applies. n is -1 on
    	// rejection, otherwise the number of files saved.
    	int n = upload.upload(request, path);
    	
    	//写网页
        response.setContentType("text/html;charset=gb2312");	//显示中文
        PrintWriter out = response.getWriter();
        out.println("<html><head><title>FileUpload</title></head>");
        out.println("<body>");
        // Zero saved files, as when every file input was left empty, also prints the failure line.
        if (n > 0) {
        	out.println("上传成功: " + n + "个文件!<br>");
        	// Client-supplied names are HTML-escaped, with & first so the entities added after it
        	// are not escaped again.
        	for (int i = 0; i < n; i++) out.println(((String)upload.fileNames.get(i)).replace("&", "&amp;")
        			.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "<br>");
        } else {
        	out.print("上传失败!<br>");
        }
        out.println("</body>");
        out.println("</html>");
    }
    
    //实现doPost方法
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    		throws IOException, ServletException {
    	doGet(request, response);
    }

    public int upload(HttpServletRequest request, String savePath) 
    		throws IOException {	
    	//初始化
    	paramMap.clear();
    	// Query-string parameters go in first, so a multipart field with the same name is appended
    	// after them in the same array.
    	paramMap.putAll(request.getParameterMap());	//保存参数原始数据类型
    	fileNames.clear();	//清空上传文件名
    	charEncoding = request.getCharacterEncoding();
		if (charEncoding != null && 
				charEncoding.equalsIgnoreCase(System.getProperty("file.encoding")))
			charEncoding = null;	//不转换

		//获取上传数据
    	String contentType = (request.getContentType() != null) ? 
    			request.getContentType() : "";
    	int index = contentType.indexOf(MULTIPARTFLAG);
    	if (index == -1) {
    		err = "request对象内容无效!";
    		return -1;    		
    	}
    	// Parts are separated by two hyphens plus the header's boundary value: "boundary=XyZ"
    	// gives "--XyZ", which the closing "--XyZ--" also starts with.
    	String boundary = "--" + contentType.substring(index + MULTIPARTFLAG.length());
    	//判断上传数据大小
    	if ((maxSize > 0L && request.getContentLength() > maxSize) || 
    			request.getContentLength() <= 0) {
    		err = "数据大小无效或超出允许范围!";
    		return -1;
    	}
    	//目标路径
    	if (savePath == null || savePath.equals("")) {
    		err = "无效目标路径!";
    		return -1;
    	}

    	//转换分隔符
    	String path = (File.separatorChar == '/') ? 
    			savePath.replace('\\', File.separatorChar) :
    				savePath.replace('/', File.separatorChar);
    	if (!path.endsWith(File.separator))
    		path += File.separator;
    	realPath = path.substring(0, path.length() - 1);
    	
    	//请求输入流
    	ServletInputStream sin = request.getInputStream();
    	// Each pass handles one part: find its Content-Disposition line, skip header lines up to
    	// the blank line, then consume the body. A part with an empty file name is not read; its
    	// body lines are skipped by the next getContentNames search.
    	while (true) {
    		//获取数据名称
    		String[] contentNames = getContentNames(sin);
    		if (contentNames == null) break;
    		String line = readLine(sin);
    		while (line != null && !line.equals(""))
    			line = readLine(sin);
    		if (line == null) break;
    		//判断是普通参数还是附件
    		if (contentNames[1] == null) {
    			// Text from the stream was decoded with the platform default; turning it back into
    			// those bytes and decoding with the request encoding restores the characters as
    			// sent.
    			if (charEncoding != null)	//转换编码
    				contentNames[0] = new String(contentNames[0].getBytes(), charEncoding);
    			//将普通参数送入集合
    			String value = readParam(sin, boundary);
    			if (charEncoding != null)	//转换编码
    				value = new String(value.getBytes(), charEncoding);
    			// A repeated field grows its array by one, keeping earlier values first: two "tag"
    			// fields a and b give {"a","b"}.
    			String[] ary = (String[])paramMap.get(contentNames[0]);
    			if (ary == null) {
    				paramMap.put(contentNames[0], new String[] {value});
    			} else {
    				String[] tmp = new String[ary.length + 1];
    				System.arraycopy(ary, 0, tmp, 0, ary.length);
    				tmp[ary.length] = value;
    				paramMap.put(contentNames[0], tmp);    				
    			}
    		} else {
    			//保存上传文件
    			if (contentNames[1].length() > 0) {
    				//判断上传文件类型
        			for (int i = 0; i < forbiddenFiles.length; i++) {
        				// Returning here leaves files saved by earlier parts on disk and listed in
        				// fileNames.
        				if (contentNames[1].toLowerCase().endsWith(forbiddenFiles[i])) {
        		    		err = "无效文件类型";
        		    		return -1;
        				}
        			}
    				//上传目录（目标路径中不存在）
        			File f = new File(path);
        			// Directories are created only when a non-empty file part arrives.
        			if (!f.exists()) f.mkdirs();
    				//上传文件到目标路径（以转换后的文件名），并记录文件名
        			if (charEncoding != null)	//转换编码
        				contentNames[1] = new String(contentNames[1].getBytes(), charEncoding);
        			// A failed write leaves err set and the file uncounted; the loop goes on with
        			// the next part.
        			if (saveDataToFile(sin, path + contentNames[1], boundary)) {
        				fileNames.add(contentNames[1]);
        			}
        		}
    		}
    	}
		return fileNames.size();
    }

    //读取参数数据（直到结束标记）
    private String readParam(ServletInputStream sin, String boundary) {
		StringBuffer sb = new StringBuffer();
		try {
			// Whole lines are read until one begins with the boundary marker; lines longer than
			// the buffer arrive in pieces and are simply appended.
			byte[] buf = new byte[3000];	//读缓冲区
        	int len = sin.readLine(buf, 0, buf.length);	//一次读一行
        	//读出数据写入buffer
        	while (len != -1 && 					//文件结束
        			(len < boundary.length() || 	//单行数据小于结束标记
        			!boundary.equals(new String(buf, 0, boundary.length())))) {	//非结束标记
        		sb.append(new String(buf, 0, len));	//写入StringBuffer
            	len = sin.readLine(buf, 0, buf.length);	//继续读下一行            	
            }
        	// The CRLF before the boundary belongs to the delimiter, not the value: "abc\r\n"
        	// comes out as "abc".
        	if (sb.length() >= 2) sb.delete(sb.length() - 2, sb.length());	//删除'\r'和'\n'
		} catch (IOException e) {
    		err = e.getMessage();
		}
    	return sb.toString();
	}

    //保存上传文件数据（直到结束标记）
    private boolean saveDataToFile(ServletInputStream sin, 
    		String filename, String boundary) {
        //缓冲区
    	byte[] buf = new byte[10240];	//10K字节
        File f = new File(filename);	//目标文件
        FileOutputStream fos = null;
        try {
        	//打开输出流
            fos = new FileOutputStream(f);
            // Lines are appended into buf at pos with bufLen bytes free; the last two bytes read
            // are held back because the CRLF before the boundary is not file content.
            int pos = 0;
            int bufLen = buf.length;
	        int len = sin.readLine(buf, pos, bufLen);	//一次读一行
	        //写缓冲区，保存多余字符并作标记
        	while (len != -1 && 					//文件结束
        			(len < boundary.length() || 	//单行数据小于结束标记
        			!boundary.equals(new String(buf, pos, boundary.length())))) {	//非结束标记
            	pos += len;
            	bufLen -= len;
            	// When free space drops below the marker length, all but the last two bytes are
            	// written and those two move to the front, so the next read still fits a full
            	// marker and a possible final CRLF waits until the next line shows whether the
            	// boundary follows.
            	if (bufLen < boundary.length()){	//缓冲区剩余空间小于结束标记长度
            		//写缓冲区入磁盘文件
                    fos.write(buf, 0, pos -2);            		
                    //保存最后两字节'\r'和'\n'并作为下次开始标记
                    buf[0] = buf[pos-2];
                    buf[1] = buf[pos-1];
                    pos = 2;
                    bufLen = buf.length - 2;
            	}
	        	len = sin.readLine(buf, pos, bufLen);	//继续读下一行
            }
            // Drops the trailing CRLF: a part "ab" read as "ab\r\n" gives pos 4 and writes 2
            // bytes, while an empty part leaves an empty file.
            if (pos > 2) fos.write(buf, 0, pos -2);
            fos.close();
            return true;
        } catch (Exception ex) {
    		err = ex.getMessage();
    		try { if (fos != null) fos.close(); } catch (IOException e) {}	//出错时关闭文件
        }
        return false;  
    }    

    public String[] getFileNames() {
    	String[] ary = new String[fileNames.size()];
    	fileNames.toArray(ary);
    	return ary;
    }
    
    public String[] getRealPaths() {
    	String[] ary = new String[fileNames.size()];
    	for (int i = 0; i < ary.length; i++) {
    		// Names follow fileNames order, so index i matches getFileNames()[i].
    		ary[i] = realPath + File.separator + fileNames.get(i);
    	}
    	return ary;
    }
       
    //读一行数据（去掉行尾的回车换行）
    private String readLine(ServletInputStream sin) {
    	byte[] buf = new byte[1024];
    	try {
			int len = sin.readLine(buf, 0, buf.length);
			// The last two bytes are dropped as CRLF; end of stream or a one-byte read gives null,
			// which callers treat as the end of the body, and "" marks a blank line.
			if (len < 2) return null;
			return new String(buf, 0, len - 2);
		} catch (IOException e) {
    		err = e.getMessage();
			return null;
		}
    }
    
    //如：Content-Disposition: form-data; name="filename"; filename="test1.txt"
    //（name）获取参数名称，（filename）文件名称
    private String[] getContentNames(ServletInputStream sin) {
    	String line = readLine(sin);
    	int index;
    	int start = CONTENTFLAG.length();
    	// Lines are skipped until one starts with the Content-Disposition prefix; null means the
    	// stream ended first.
    	while (line != null) {
    		if (line.startsWith(CONTENTFLAG)) {
    			String[] names = new String[2];
    			// The name runs from after ` name="` to the next quote: for `name="doc";
    			// filename="a.txt"` it is "doc".
    			start = line.indexOf(NAMEFLAG, start) + NAMEFLAG.length();
    			names[0] = line.substring(start, line.indexOf('"', start));
    			index = line.indexOf(FILENAMEFLAG);
    			// names[1] stays null without a filename attribute, which upload reads as an
    			// ordinary field.
    			if (index > 0) {
    				start = index + FILENAMEFLAG.length();
    				// Takes text up to the last quote, then keeps only what follows the last slash
    				// or backslash: "C:\docs\a.txt" becomes "a.txt".
    				names[1] = line.substring(start, line.lastIndexOf('"'));
    				if (names[1].indexOf('/') >= 0) {	//删除路径
    					names[1] = names[1].substring(names[1].lastIndexOf('/') + 1);
    				}
    				if (names[1].indexOf('\\') >= 0) {	//删除路径
    					names[1] = names[1].substring(names[1].lastIndexOf('\\') + 1);
    				}
    			}
    			return names;
    		}
    		line = readLine(sin);
    	}
    	return null;
    }

    public String getErrorMessage() {
    	return err;
    }
    public long getMaxSize() {
    	return this.maxSize;
    }
    public void setMaxSize(long maxSize) {
    	this.maxSize = maxSize;
    }
    
    //获取单个参数（功能同HttpServletRequest）
    public String getParameter(String key) {
    	String[] ary = (String[])paramMap.get(key);
    	if (ary != null && ary.length > 0)
    		return ary[0];
    	return null;
    }
    
    //获取所有参数（功能同HttpServletRequest）
    public Map getParameterMap() {
    	return paramMap;
    }

    //获取key对应的值（功能同HttpServletRequest）
    public String[] getParameterValues(String key) {
    	return (String[])paramMap.get(key);
    }
    
    //获取所有key（功能同HttpServletRequest）
    public Enumeration getParameterNames() {
    	return new Enumeration() {
    		Iterator iter = paramMap.keySet().iterator();
    		public boolean hasMoreElements() {
    			return iter.hasNext();
    		}
    		public Object nextElement() {
    			return iter.next();
    		}
    	};
    }
    
    //文件重命名（删除已存在的同名目标文件）
    public boolean renameTo(int index, String newName) {
    	if (index >= 0 && index < fileNames.size()) {
    		String oldName = (String)fileNames.get(index);
    		// Equal names need no rename; they are compared exactly on '/' systems and ignoring
    		// case on '\' systems.
    		if (File.separatorChar == '/' && oldName.equals(newName) || 
    			File.separatorChar == '\\' && oldName.equalsIgnoreCase(newName))
    			return true;	//不需要命名
    		File oldFile = new File(realPath + File.separator + oldName);
    		File newFile = new File(realPath + File.separator + newName);
    		// An existing regular file at the new name is deleted first so File.renameTo can take
    		// its place.
    		if (newFile.isFile())	//删除同名文件
    			newFile.delete();
    		return oldFile.renameTo(newFile);
    	}
    	return false;
    }
}
