/*
 * Loads system-wide settings from an XML file into static fields and builds the database
 * connection pool they describe. The static block finds the directory holding the configuration,
 * cut at WEB-INF when the class sits in a web application, and runs the constructor, which calls
 * initConfig. initConfig reads the elements, resolves paths starting with ".." against that
 * directory, builds the connection URL and the DBconn, and marks the system usable only when
 * dbconn.isValid() is true. reset closes the pool and clears that flag so the file is read again.
 */
package talrinia;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import braderel.DBconn;
import braderel.Tools;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sms.SMSParameter;

public class JWCConfig
{
	//服务器名 
    public static String serverName = "";

    //应用程序系统主目录 
    public static String systemHome = "";

    //系统关联目录（相对于系统主目录）
    public static String baseDir = "";
    
    //信息数据目录（相对于系统关联目录）
    public static String infoDir = "";
    
    //信息数据实际存放目录（绝对路径） 
    public static String infoRealPath = "";
    
    //访问首页名称（如：index.asp、index.jsp等） 
    public static String homePageName = "";
    
    //系统建设单位网页名称 
    public static String constructPage = "";

    //系统状态监视程序
    public static String termMonitor = "";

    //服务器配置数据库连接
    public static DBconn dbconn = null;	
    
    //显示分辨率：宽度、高度
    public static int screenWidth = 800;
    public static int screenHeight = 600;
    
    //数据库驱动程序类
    public static String dbDriverName = "";
    
    //短信服务参数
    public static final SMSParameter smsParams = new SMSParameter();

    //数据库连接串
    public static String dbConnectionURL = "";

    //连接数据库用户名，口令，复制标记
    private static String dbUser = null;
    private static String dbPassword = null;
    private static String demoCopy = null;

    //连接池最大、可选数量
    private static int maxConnection;
    private static int optConnection;

    //连接超时（单位：秒，配置文件缺省值为：5分钟）
    private static int timeout = 60;

    //系统是否可用
    private static int access = 0;
    
    //配置文件名（包括路径）
    private static String defaultConfig = "root.xml";
    /**
     * Directory that relative paths in the configuration are resolved against.
     */
    private static String configPath = "";

    //静态初始化
    static
    {
    	// Resource path of this class's own .class file, used to find where the classes were
    	// loaded from.
    	String classFile = "/" + JWCConfig.class.getName().replace('.', '/') + ".class";
    	configPath = JWCConfig.class.getResource(classFile).getPath();
    	// .../app/WEB-INF/classes/talrinia/JWCConfig.class gives .../app/WEB-INF, the 8 adding the
    	// length of "/WEB-INF"; otherwise the class path root is kept.
    	if (configPath.indexOf("/WEB-INF/") > 0)
    		configPath = configPath.substring(0, configPath.indexOf("/WEB-INF/") + 8);
    	else
    		configPath = configPath.substring(0, configPath.indexOf(classFile));
    	try {
    		// The URL path may be percent-encoded, such as %20 for a space; a decoding failure
    		// keeps the raw path.
    		configPath = URLDecoder.decode(configPath, System.getProperty("file.encoding"));
    	} catch (Exception e) {}
    	if (configPath.startsWith("file:"))
    		configPath = configPath.substring(5);
    	File configFile = new File(configPath, defaultConfig);
    	// Without a readable root.xml there, defaultConfig stays the bare name and is resolved
    	// against the working directory.
    	if (configFile.isFile() && configFile.canRead())
    		defaultConfig = configFile.getAbsolutePath();
    	System.out.println("defaultConfig: " + defaultConfig);
    	//调用构造器，初始化配置
    	new JWCConfig();
    }
    
    //初始化配置
    public JWCConfig() {
    	initConfig(defaultConfig);
    }
    public JWCConfig(String fileName) {
    	// A null or empty name falls back to defaultConfig.
    	if (fileName == null || fileName.equals("")) fileName = defaultConfig;
    	initConfig(fileName);
    }
    //重置配置
    public void reset() {
    	reset(defaultConfig);
    }
    public void reset(String fileName) {
    	if (fileName == null || fileName.equals("")) fileName = defaultConfig;
    	// The flag must be cleared before reading, or initConfig would return without doing
    	// anything.
    	if (dbconn != null && dbconn.isValid()) dbconn.closeAll();
		access = 0;
    	initConfig(fileName);
    }
    
    //读取设置文件，建立配置
    private synchronized static void initConfig(String fileName)
    {
    	// The static lock makes concurrent loads run one at a time, and after a success later
    	// calls are skipped.
    	if (access == 1) return;
    	try {
    		//获取配置文件
    		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
    		DocumentBuilder builder = fact.newDocumentBuilder();
    		// A parse error or an exception from a later step ends in the catch with access 0;
    		// fields set before it keep their new values.
    		org.w3c.dom.Document doc = builder.parse(new File(fileName));
    		Element xmlRoot = doc.getDocumentElement();
    		
    		serverName = getXMLNodeValue(xmlRoot, "serverName", 0);	//服务器名
    		systemHome = getXMLNodeValue(xmlRoot, "systemHome", 0);	//系统主目录
    		baseDir = getXMLNodeValue(xmlRoot, "baseDir", 0);		//关联目录
    		infoDir = getXMLNodeValue(xmlRoot, "infoDir", 0);		//信息数据目录
    		infoRealPath = getXMLNodeValue(xmlRoot, "infoRealPath", 0);	//信息数据目录实际存放目录（绝对路径）
    		// Resolved against configPath and made canonical: "../data" under .../app/WEB-INF
    		// gives .../app/data.
    		if (infoRealPath.startsWith("..")) {
    			File file = new File(configPath, infoRealPath);
    			infoRealPath = file.getCanonicalPath();
    			System.out.println("infoRealPath: " + infoRealPath);
    		}
    		homePageName = getXMLNodeValue(xmlRoot, "homePageName", 0);	//服务器访问首页
    		constructPage = getXMLNodeValue(xmlRoot, "constructPage", 0);	//网页建设提示
    		//系统状态监视程序
    		termMonitor = getXMLNodeValue(xmlRoot, "termMonitor", 0);
    		//系统分辨率：宽度、高度
    		screenWidth = Tools.stringToInt(getXMLNodeValue(xmlRoot, "screenWidth", 0), 800);
    		screenHeight = Tools.stringToInt(getXMLNodeValue(xmlRoot, "screenHeight", 0), 600);
    		    		
    		//短信服务参数
    		NodeList list = xmlRoot.getElementsByTagName("sms");
    		if (list != null && list.getLength() > 0) {
    			Element xmlParam = (Element)list.item(0);
    			smsParams.setClassName(getXMLNodeValue(xmlParam, "className", 0));
    			smsParams.setDefaultReceiver(getXMLNodeValue(xmlParam, "defaultReceiver", 0));
    			smsParams.setInterval(Tools.stringToInt(getXMLNodeValue(xmlParam, "interval", 0), 60));
    			//类初始化参数
    			Properties params = new Properties();
    			int count = xmlParam.getElementsByTagName("initParam").getLength();
    			for (int i = 0; i < count; i++) {
    				String param = getXMLNodeValue(xmlParam, "initParam", i);
    				// Each initParam is split at its first '=': "port=25=x" gives key port and
    				// value "25=x"; entries with no key or no '=' are skipped.
    				int index = param.indexOf('=');
    				if (index > 0)
    					params.setProperty(param.substring(0, index), param.substring(index + 1));
    			}
    			smsParams.setParams(params);
    		}

    		//与数据库连接的对象
    		Element db = (Element)xmlRoot.getElementsByTagName("db").item(0);
    		//数据库连接
    		dbDriverName = getXMLNodeValue(db, "driverName", 0);
    		String param = "";
    		// A missing db element leaves db null, so this call throws and loading ends in the
    		// catch.
    		int count = db.getElementsByTagName("connectionParam").getLength();
    		for (int i = 0; i < count; i++) {
    			String s = getXMLNodeValue(db, "connectionParam", i);
    			if (s.equals("")) continue;
    			param += "&" + s;
    		}
    		// Non-empty values are joined with '&' and the first gets '?': "a=1" and "b=2" add
    		// "?a=1&b=2".
    		if (param.length() > 0)
    			param = "?" + param.substring(1);
    		dbConnectionURL = getXMLNodeValue(db, "connectionURL", 0) + param;
    		//修正连接串的文件名（dbq关键字）
    		String key = "dbq=..";
    		int index = dbConnectionURL.toLowerCase().indexOf(key);
    		if (index > 0) {
    			// index moves just past "dbq=", so the relative file path from ".." to the end is
    			// resolved against configPath and replaced by its canonical form; a match at
    			// position 0 is not rewritten.
    			index += key.length() - 2;
    			File file = new File(configPath, dbConnectionURL.substring(index));
    			dbConnectionURL = dbConnectionURL.substring(0, index) + file.getCanonicalPath();
    			System.out.println("connectionURL: " + dbConnectionURL);
    		}
    		//数据库复制标记，用户名，口令，连接池管理参数
    		demoCopy = getXMLNodeValue(db, "demoCopy", 0);
    		// demoCopy "1" replaces the configured user and password with fixed ones.
    		if (demoCopy.equals("1")) {
    			dbUser = "Admin";
    			dbPassword = "<DEMO_DB_PASSWORD>";
    		} else {
    			dbUser = getXMLNodeValue(db, "user", 0);
    			dbPassword = getXMLNodeValue(db, "password", 0);
    		}
    		maxConnection = Tools.stringToInt(getXMLNodeValue(db, "maxConnection", 0), 10);
    		optConnection = Tools.stringToInt(getXMLNodeValue(db, "optConnection", 0), 10);
    		// The element is in minutes, with 5 passed as fallback, and stored in seconds: 1.5
    		// becomes 90.
    		timeout = (int)(Tools.stringToDouble(getXMLNodeValue(xmlRoot, "timeout", 0), 5) * 60.0);

    		// The stored password goes through Tools.des with a fixed key before reaching the
    		// pool.
    		dbconn = new DBconn(dbDriverName, dbConnectionURL, dbUser, 
    				Tools.des("<DESKEY>", dbPassword, false));
    		if (dbconn.isValid()) {
    			dbconn.setMaxConnection(maxConnection);
    			dbconn.setOptConnection(optConnection);
    			// A positive timeout is pushed to the pool; otherwise the pool's own value is read
    			// back into the field.
    			if (timeout > 0)
    				dbconn.setTimeout(timeout);
    			else
    				timeout = dbconn.getTimeout();
    			access = 1;	//系统可用
    			System.out.println("Initialize database connection pool complete!" + formatCurrTime());
    		}
    	}
    	catch (Exception e) {
    		access = 0;	//系统不可用
    		System.err.println("Exception at JWCConfig: " + e.getMessage());
    	}
    }
    
    //获取XML数据
    private static String getXMLNodeValue(Element element, String tag, int index) {
    	try {
    		// A missing element, a missing text child or a null element all end in the catch and
    		// give "".
    		return element.getElementsByTagName(tag).item(index).getFirstChild().
    				getNodeValue().trim();
    	}
    	catch (Exception e) {
    		return "";
    	}    	
    }
    
    //格式化当前时间
    private static String formatCurrTime()
    {
        // Date and time with milliseconds, used for the startup log line.
        SimpleDateFormat sdf = 
        	new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        Calendar c = Calendar.getInstance();
        return sdf.format(c.getTime());
    }
}
