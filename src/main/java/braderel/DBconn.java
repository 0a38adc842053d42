/*
 * Keeps a lock-guarded pool of JDBC connections that are created with DriverManager, lent out by
 * getConnection and handed back through freeConnection. Three parallel lists record, by the same
 * index, each lent connection, the first ten frames of the stack that asked for it, and the time
 * it was lent. Each getConnection first closes lent connections older than the timeout, then
 * reuses an idle connection or opens a new one. freeConnection either puts a connection back in
 * the idle list or closes it, depending on optConnection. closeAll makes the pool invalid, and the
 * next getConnection builds it again from the saved driver and connection string.
 */
package braderel;

import talrinia.JWCConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sms.SMSManager;

public class DBconn
{
  //在用的数据库连接列表
  private List usedConnections = new ArrayList();
  //空闲的数据库连接列表
  private List freeConnections = new ArrayList();
  //在用的连接请求所在的调用堆栈元素列表，每个元素的值为StringBuffer[]
  private List usedStackElements = new ArrayList();
  //在用的连接获得时间列表
  private List usedTimeout = new ArrayList();
  //最大连接数
  private int maxConnection = 10;
  //最优连接数
  private int optConnection = 10;
  //初始连接数
  private int initConnection = 5;
  //连接超时时间（秒）
  private int timeout = 60;
  //连接池是否有效
  private boolean bValid = false;
  //数据库驱动方法
  private String dbDriver = null;
  //数据库连接字符串
  private String connStr = null;
  //连接用户名
  private String user = null;
  //连接密码
  private String password = null;
  //同步锁
  private Object lock = new Object();

  /**
   * 获取数据库连接使用时的调用堆栈列表，每个元素值为StringBuffer[]
   * @return List
   */
  public List getStackList(){
    // Returns the live list, not a copy, so it changes as connections are lent and returned.
    return usedStackElements;
  }

  /**
   * 获取数据库连接使用时间列表
   * @return List
   */
  public List getTimeoutList(){
    return usedTimeout;
  }

  /**
   * 获取数据库连接超时时间，单位秒
   * @return int
   */
  public int getTimeout(){
    return timeout;
  }

  /**
   * 设置数据库连接超时时间，单位秒，必须大于0，否则无效
   * @param timeout int
   */
  public void setTimeout(int timeout){
    if (timeout > 0)
      this.timeout = timeout;
  }

  /**
   * 获取最大数据库连接数
   * @return int
   */
  public int getMaxConnection()
  {
    return maxConnection;
  }

  /**
   * 设置最大数据库连接数，必须大于0，否则无效
   * @param maxConnection int
   */
  public void setMaxConnection(int maxConnection)
  {
    if (maxConnection > 0)
      this.maxConnection = maxConnection;
  }

  /**
   * 获取最优数据库连接数
   * @return int
   */
  public int getOptConnection()
  {
    return optConnection;
  }

  /**
   * 设置最优数据库连接数，必须大于0且不大于最大数据库连接数，否则无效
   * @param optConnection int
   */
  public void setOptConnection(int optConnection)
  {
    // The bound is the current maxConnection, so the order of setter calls matters: with max 10,
    // setOptConnection(15) is ignored until setMaxConnection(20) has run.
    if (optConnection > 0 && optConnection <= maxConnection)
      this.optConnection = optConnection;
  }

  /**
   * 获取初始数据库连接数
   * @return int
   */
  public int getInitConnection()
  {
    return initConnection;
  }

  /**
   * 获取正在使用的数据库连接数
   * @return int
   */
  public int getUsedConnection()
  {
    return usedConnections.size();
  }

  /**
   * 获取正在空闲的数据库连接数
   * @return int
   */
  public int getFreeConnection()
  {
    return freeConnections.size();
  }

  /**
   * 判断是否可以获取数据库连接
   * @return boolean
   */
  public boolean isValid()
  {
    return bValid;
  }

  /**
   * 构造函数，不使用用户名和密码
   * @param dbDriver String
   * @param connStr String
   */
  public DBconn(String dbDriver, String connStr)
  {
    // Zero for both counts means the defaults of 5 initial and 10 maximum connections are kept.
    this(dbDriver, connStr, null, null, 0, 0);
  }
  /**
   * 构造函数，参数如描述
   * @param dbDriver String
   * @param connStr String
   * @param user String
   * @param password String
   */
  public DBconn(String dbDriver, String connStr, String user, String password)
  {
    this(dbDriver, connStr, user, password, 0, 0);
  }

  /**
   * 构造函数，参数如描述，最大数据据库连接使用默认
   * @param dbDriver String
   * @param connStr String
   * @param user String
   * @param password String
   * @param initConnection int
   */
  public DBconn(String dbDriver, String connStr, String user, String password,
                int initConnection)
  {
    this(dbDriver, connStr, user, password, initConnection, 0);
  }

  /**
   * 构造函数，参数如描述，如果参数授权用户登陆数据库执行
   * @param dbDriver String 数据库驱动类
   * @param connStr String 数据库连接字符串
   * @param user String 连接用户名，不需要在连接字符串中指定，
   * 如为null或空白字符串，则不需要授权
   * @param password String 连接密码
   * @param initConnection int 初始数据库连接数，小于等于0表示使用系统默认值
   * @param maxConnection int 最大数据库连接数，小于等于0表示使用系统默认值
   */
  public DBconn(String dbDriver, String connStr, String user, String password,
                              int initConnection, int maxConnection)
  {
    synchronized(lock){
      if (bValid)
        return;

      // A blank user leaves the field null, and newConnection then calls the overload that takes
      // only the connection string.
      if (user != null && !user.trim().equals("")){
        this.user = user;
      }

      if (password != null && !password.trim().equals("")){
        this.password = password;
      }

      if (maxConnection > 0)
        this.maxConnection = maxConnection;

      // This compares against the maximum just set: initConnection 20 with maxConnection 0 keeps
      // the maximum at 10 and rejects 20, so the pool starts with 5.
      if (initConnection > 0 && initConnection <= this.maxConnection){
        this.initConnection = initConnection;
      }

      initConnections(dbDriver, connStr);  //连接池初始化
    }
  }

  /**
   * 获取一个数据库连接
   * 如连接池无效则使用已保存的驱动及连接字符串初始化连接池。
   * @return Connection 数据库连接，如无法获得则返回null.
   */
  public Connection getConnection()
  {
    Connection conn = null;

    synchronized(lock){
      // After closeAll, or a failed first start, this rebuilds the pool from the saved driver and
      // connection string; if that fails the caller gets null.
      if (!bValid && !initConnections(dbDriver, connStr))
        return null;
      // Expired loans are closed before the capacity check, so they free slots for this request.
      checkUsedTimeout();
    }

    synchronized(lock){
      if (usedConnections.size() >= maxConnection){
        connFullError++;
        outputInfo("DBconn: db pool is full!");
        return null;
      }

      //取得一空闲连接
      while(freeConnections.size() > 0) {
        conn = (Connection)freeConnections.remove(0);
        try{
          if (conn.isClosed())
            conn = null;
          else{
            // A connection that was returned with auto-commit off is switched back to on, so each
            // borrower starts in auto-commit mode.
            if (!conn.getAutoCommit())
              conn.setAutoCommit(true);  //开启自动提交
            break;
          }
        }catch(SQLException sqlEx){
          try{
            conn.close();
          }catch(Exception e){}
          conn = null;
          outputInfo("DBconn: There is an illegal db connection in free connections.\r\n" +
                     sqlEx.getMessage());
        }
      }

      if (conn == null) {
        conn = newConnection();
      }

      if (conn != null){
        //被调用者调用堆栈
        StringBuffer[] elements = null;
        // Frame 0 is getConnection itself. Up to ten frames are kept as "file,class.method:line"
        // so that checkUsedTimeout can print who held a connection too long.
        StackTraceElement[] ste = new Throwable().getStackTrace();
        if (ste != null){
          elements = new StringBuffer[(ste.length<10)?(ste.length):10];
          for (int i = 0; i < elements.length; i++){
            elements[i] = new StringBuffer();
            elements[i].append(ste[i].getFileName());
            elements[i].append(',');
            elements[i].append(ste[i].getClassName());
            elements[i].append('.');
            elements[i].append(ste[i].getMethodName());
            elements[i].append(':');
            elements[i].append(ste[i].getLineNumber());
          }
        }

        usedStackElements.add(elements);
        usedConnections.add(conn);
        usedTimeout.add(new Long(System.currentTimeMillis()));
      }
      return conn;
    }
  }

  /**
   * 释放指定的数据库连接
   * @param conn Connection 待关闭的数据库连接
   */
  public void freeConnection(Connection conn)
  {
    if(conn == null)
      return;

    synchronized(lock){
      // indexOf matches with equals. A connection that is not on loan skips the bookkeeping but
      // still goes through the keep-or-close steps below.
      int idx = usedConnections.indexOf(conn);
      if (idx >= 0){
        usedStackElements.remove(idx);
        usedConnections.remove(idx);
        usedTimeout.remove(idx);
      }
    }

    try{
      // A connection that is already closed is neither pooled nor closed again.
      if (conn.isClosed())
        return;

      // 显示并清除所有未显示的警告信息
      SQLWarning warning = conn.getWarnings();
      while (warning != null) {
        outputInfo(String.valueOf(warning.getSQLState()) +
                   warning.getMessage());
        warning = warning.getNextWarning();
      }
      conn.clearWarnings();  //清除所有警告

      synchronized(lock){
        // It is kept while the pool is busy or short of idle connections. With opt 10, 12 in use
        // and 10 idle, it is kept; with 3 in use and 10 idle, it is closed. The indexOf test stops
        // the same object from being added to the idle list twice.
        if ((usedConnections.size() > optConnection ||
             freeConnections.size() < optConnection) &&
            freeConnections.indexOf(conn) < 0) {
          // Uncommitted work is rolled back and read-only mode is cleared, so the next borrower
          // does not inherit them.
          if (!conn.getAutoCommit())
            conn.rollback();  //回滚未提交的事务
          conn.setReadOnly(false);  //置为可写模式
          freeConnections.add(conn);  //容许将连接对象加入连接池
          return; //返回
        }
      }

      // Reached when the pool already holds enough idle connections.
      conn.close();  //不加入连接池
      conn = null;
    }catch(SQLException sqlEx){
      //如果连接有错，则将此连接关闭
      try{
        conn.close();
        conn = null;
      }catch(Exception e){}
    }
  }

  /**
   * 释放连接池中所有正在使用的数据库连接
   */
  public void freeAllConnections()
  {
    Connection conn = null;

    synchronized(lock){
      // freeConnection removes index 0 each pass, so the loop ends. The lock is reentrant, which
      // lets freeConnection take it again inside this block.
      while(usedConnections.size() > 0){
        conn = (Connection)usedConnections.get(0);
        freeConnection(conn);
      }
    }
  }

  /**
   * 关闭缓存池中所有连接
   * 更改连接池为无效状态
   */
  public void closeAll()
  {
    synchronized(lock){
      freeAllConnections();
      // Runs after freeAllConnections, so connections that were just returned to the idle list are
      // closed too.
      closeConnections(freeConnections);
      bValid = false;
    }
  }

  /**
   * 建立连接池
   * @param dbDriver String 数据库驱动方法
   * @param connStr String  数据库连接字符串
   * @return boolean true 初始连接成功且空闲连接数大于0
   */
  private boolean initConnections(String dbDriver, String connStr)
  {
    if (bValid)
      return true;

    if (connStr == null || connStr.equals(""))
      return false;

    this.dbDriver = dbDriver;
    this.connStr = connStr;

    try{
      Connection conn = null;
      // Counting starts from the idle connections already present, so a rebuild only adds enough
      // to reach initConnection. It stops early if newConnection returns null.
      int size = freeConnections.size();
      Class.forName(dbDriver);
      //初始化数据库连接
      while(size < initConnection &&
            (conn = newConnection()) != null){
        freeConnections.add(conn);
        size++;
      }

      // The pool is valid if at least one idle connection exists, even if fewer than
      // initConnection could be opened.
      if (size > 0)
        bValid = true;

    }catch(ClassNotFoundException ex){
      outputInfo("DBconn: Load db driver failure.\r\n" +
                   ex.getMessage());
    }
    return bValid;
  }

  /**
   * 检查在用连接超时
   */
  private void checkUsedTimeout()
  {
    Connection conn;
    long currTime = System.currentTimeMillis();
    // Loans are appended in time order, so the head is always the oldest and the scan stops at the
    // first one that has not expired. Division truncates: with a 60 s timeout, 59,999 ms gives 59
    // and is kept, while 60,000 ms is closed.
    while (usedConnections.size() > 0 &&
      (currTime - ((Long)usedTimeout.get(0)).longValue()) / 1000 >= timeout){
      conn = (Connection)usedConnections.get(0);
      try{
        // Entries are removed before close, so the loop still moves forward when close throws.
        StringBuffer[] elements = (StringBuffer[])usedStackElements.remove(0);
        usedConnections.remove(0);
        usedTimeout.remove(0);

        conn.close();

        if (elements != null){
          for (int i = 0; i < elements.length; i++)
            outputInfo(new String(elements[i]));
        }

        outputInfo("<alert!!!>connection timeout!");
        // An asynchronous text alert with the server name and time goes out for each expired
        // connection.
        SMSManager.sendTextAsync(
           JWCConfig.serverName + "数据库连接访问超时!," + formatCurrTime());
      }catch(SQLException ex){
        outputInfo("connection timeout error:" +
                     ex.getMessage());
      }
    }
  }

  /**
   * 建立一个新的数据库连接
   * 如果授权用户则执行相关登陆操作
   * @return Connection 返回新的数据库连接
   */
  private Connection newConnection()
  {
    Connection conn = null;
    try {
      // The password is passed as stored, even if it is null.
      if (user != null)
        conn = DriverManager.getConnection(connStr, user, password);
      else
        conn = DriverManager.getConnection(connStr);

      outputInfo("DBconn: Create db connection!");

    }catch(SQLException ex) {
      connCreateError++;
      if (conn == null)
        outputInfo("DBconn: Create new db connection failure.\r\n" +
                   ex.getMessage());
    }
    return conn;
  }

  /**
   * 关闭指定连接集合所有连接
   * @param conns List 数据库连接集合
   */
  private void closeConnections(List conns)
  {
    // Each entry is removed even when its close fails, so a bad connection cannot stall the loop.
    while(conns.size() > 0){
      try {
        Connection conn = (Connection)conns.get(0);
        conn.close();
      }catch(SQLException sqlEx) {
        outputInfo("DBconn: Close db connection failure.\r\n" +
                   sqlEx.getMessage());
      }
      conns.remove(0);
    }
  }

  private void outputInfo(String info)
  {
    System.err.println("[" + formatCurrTime() + "]: " + info);
  }

  private String formatCurrTime()
  {
    // "S" adds milliseconds to the log time stamp.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    Calendar c = Calendar.getInstance();
    return sdf.format(c.getTime());
  }

  protected void finalize() throws Throwable
  {
    // Only lent connections are handled here, through freeConnection; idle ones are closed only by
    // closeAll.
    freeAllConnections();
    super.finalize();
  }

  /**
   * These counters are raised by newConnection and getConnection failures, and the setters let
   * callers reset them.
   */
  private int connCreateError;
  private int connFullError;
  public int getConnCreateError(){
    return connCreateError;
  }

  public void setConnCreateError(int connCreateError){
    this.connCreateError = connCreateError;
  }

  public int getConnFullError(){
    return connFullError;
  }

  public void setConnFullError(int connFullError){
    this.connFullError = connFullError;
  }
}
