/*
 * Scans an HTML file for the files its tags refer to, and copies files byte for byte.
 * getHtmlResource reads the page line by line, cuts out each text between '<' and '>', and for
 * tags such as IMG, BODY, LINK or SCRIPT passes the attribute naming the file to
 * getFileNameFromTag. Each distinct name is stored under Integer keys 0, 1, 2 in order of first
 * appearance; copyFile stands apart from the scanner.
 */
package lordabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Hashtable;

public class HtmlResource {
		
	//从网页文件中获取网页资源文件
	public static Hashtable getHtmlResource(String pagename) {
		Hashtable ht = new Hashtable();
		File f = new File(pagename);
		if (!f.isFile()) return ht;

		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(new FileReader(pagename));
			String html = "";
			// 0 means no '<' is pending and text can be dropped; 1 means a '<' was consumed and
			// text up to the next '>' is a tag. Lines are joined without a newline, so a tag split
			// over lines is still read whole.
			int state = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				html += line;
				int n = html.indexOf('<');				
				if (n >= 0) {
					//有"<"标记
					if (state == 0) {
						state = 1;	
						html = html.substring(n + 1);
					}
				} else {
					//无"<"标记，且不在有效查找状态
					if (state == 0) html = "";
				}
				//在有效查找状态
				if (state != 0) {
					//处理同行的可能多个资源文件
					String substr, name, tag;
					int n2 = html.indexOf('>');
					// Handles every complete tag in the accumulated text; an unfinished tag stays
					// in html for the next line. Hashtable.contains tests values, so a stored name
					// is not added twice.
					while (state != 0 && n2 >= 0) {
						substr = html.substring(0, n2);
						tag = substr.toUpperCase();
						html = html.substring(n2 + 1);
						//获取文件名的处理情况
						if (tag.startsWith("IMG")) 	//图片
							name = getFileNameFromTag("SRC", substr);
						else if (tag.startsWith("BODY")) 	//网页背景
							name = getFileNameFromTag("BACKGROUND", substr);
						else if (tag.startsWith("BGSOUND")) 	//网页声音
							name = getFileNameFromTag("SRC", substr);
						else if (tag.startsWith("EMBED")) 	//动画
							name = getFileNameFromTag("SRC", substr);
						else if (tag.startsWith("LINK")) 	//网页类样式单
							name = getFileNameFromTag("HREF", substr);
						else if (tag.startsWith("SCRIPT")) 	//网页脚本
							name = getFileNameFromTag("SRC", substr);
						else if (tag.startsWith("INPUT")) 	//输入框图片
							name = getFileNameFromTag("SRC", substr);
						else if (tag.startsWith("IFRAME")) 	//嵌入网页文件
							name = getFileNameFromTag("SRC", substr);
						else name = "";
						//保存资源文件名
						if (!name.equals("") && !ht.contains(name))
							ht.put(new Integer(ht.size()), name);
						//下一项处理
						if ((n2 = html.indexOf('<')) >= 0) {
							state = 1;
							html = html.substring(n2 + 1);
						} else {
							//无"<"标记，设定无效查找状态，开始下一行读取
							state = 0;
							html = "";
						}
						n2 = html.indexOf('>');
					}
				}
			}
			reader.close();			
		} catch (IOException e) {
			System.err.println(e.getMessage());
			try { if (reader != null) reader.close(); } catch (IOException ex) {}	//出错时关闭文件
		}
		return ht;
	}
	
	//获取文件名
	private static String getFileNameFromTag(String key, String src) {
		// The attribute is found case-insensitively anywhere in the tag; after optional spaces an
		// '=' must follow, and the value ends at the matching quote or, unquoted, at the next
		// space: `img src='a.gif' alt=x` gives "a.gif". With no closing quote the rest of the tag
		// is taken.
		int p = src.toUpperCase().indexOf(key.toUpperCase());
		if (p >= 0) {
			src = src.substring(p + key.length()).trim();
			if (src.length() > 0 && src.charAt(0) == '=') {
				src = src.substring(1);
				if (src.length() == 0) return "";
				int n;
				if (src.charAt(0) == '"') {
					src = src.substring(1);
					n = src.indexOf('"');
				} else if (src.charAt(0) == '\'') {
					src = src.substring(1);
					n = src.indexOf('\'');
				} else {
					n = src.indexOf(' ');
				}
				if (n < 0) n = src.length();
				return src.substring(0, n);
			}
		}
		return "";
	}
	
	//文件复制
	public static boolean copyFile(String sfile, String dfile) {
		File sf = new File(sfile);
		File df = new File(dfile).getAbsoluteFile();
		if (!sf.isFile()) return false;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			// The destination was made absolute so it has a parent; missing parent directories are
			// created.
			if (!df.getParentFile().isDirectory())
				df.getParentFile().mkdirs();
			byte[] buf = new byte[1024 * 4];
			fis = new FileInputStream(sf);
			fos = new FileOutputStream(df);
			//读文件
			int count;
			while ((count = fis.read(buf, 0, buf.length)) != -1) {
				fos.write(buf, 0, count);
			}
			fos.close();
			fis.close();
		} catch (Exception e) {
			// Any failure closes both streams and returns false; a source that is not a regular
			// file returns false before anything opens.
			System.err.println(e.getMessage());
			//出错时关闭文件
			try { if (fos != null) fos.close(); } catch (IOException ex) {}
			try { if (fis != null) fis.close(); } catch (IOException ex) {}
			return false;
		}
		return true;
	}
	
}
