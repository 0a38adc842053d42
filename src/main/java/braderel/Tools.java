package braderel;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers. The date methods use Calendar.getInstance, which follows the default time zone
 * and locale.
 */
public class Tools{
  public Tools(){}

  /**
   * DES加密或解密，第一个参数的前8字节用作密钥，第二个参数为待处理数据
   */
  public static String des(String key, String info, boolean bEncrypt)
  {
    if (key == null || info == null)
      return null;

    // The key is cut to 8 bytes using the platform charset. A shorter key leaves the remaining
    // bytes 0, e.g. "abc" fills three bytes.
    byte[] buf = new byte[8];
    byte[] keyBuf = key.getBytes();
    System.arraycopy(keyBuf, 0, buf,
                     0, (keyBuf.length<8)?keyBuf.length:8);

    try{
      // Encryption takes GBK text and returns uppercase hex. Decryption takes hex and returns GBK
      // text. Any failure returns null.
      byte[] infoBuf = bEncrypt?info.getBytes("GBK"):hex2Byte(info);

      String algorithm = "DES";
      // "DES" alone uses the provider's default mode and padding, so both sides must use this same
      // call.
      Cipher cipher = Cipher.getInstance(algorithm);
      cipher.init(bEncrypt?Cipher.ENCRYPT_MODE:
                  Cipher.DECRYPT_MODE,
                  new SecretKeySpec(buf, algorithm));

      byte[] result = cipher.doFinal(infoBuf);
      return bEncrypt?(byte2Hex(result)):(new String(result, "GBK"));

    }catch(Exception ex){
      return null;
    }
  }

  public static byte[] hex2Byte(String hexStr)
  {
    if (hexStr == null || hexStr.length() == 0)
      return null;

    // An odd trailing character is dropped, e.g. "ABC" gives one byte 0xAB. A pair that fails to
    // parse leaves 0 in its slot.
    int size = hexStr.length()/2;
    byte[] output = new byte[size];
    for (int i = 0; i < size; i++){
      try{
        output[i] =
            (byte)(Integer.parseInt(hexStr.substring(2*i, 2*i + 2), 16) & 0xFF);
      }catch(Exception ex){}
    }
    return output;
  }

  public static String byte2Hex(byte[] src)
  {
    if (src == null)
      return "";

    StringBuffer stringBuffer = new StringBuffer();
    for (byte b : src) {
      // Each byte becomes two digits, e.g. 0x0A gives "a", padded to "0a", then "0A" after
      // upper-casing.
      String result = Integer.toHexString(b & 0xFF);
      if ( result.length() < 2)
        stringBuffer.append('0');
      stringBuffer.append(result);
    }
    return stringBuffer.toString().toUpperCase();
  }

  public static String formatDate(long milliseconds)
  {
    return formatDateTime(milliseconds, 0);
  }

  public static String formatDate(java.util.Date d)
  {
    return d == null? "":formatDateTime(d.getTime(), 0);
  }

  public static String formatTime(long milliseconds)
  {
    return formatDateTime(milliseconds, 1);
  }

  public static String formatTime(java.util.Date d)
  {
    return d == null? "":formatDateTime(d.getTime(), 1);
  }

  public static String formatTimestamp(long milliseconds)
  {
    return formatDateTime(milliseconds, 2);
  }

  public static String formatTimestamp(java.util.Date d)
  {
    return d == null? "":formatDateTime(d.getTime(), 2);
  }

  /**
   * 返回格式化后的当前java.sql.Date串
   * @return String yyyy-MM-dd
   */
  public static String formatDate()
  {
    return formatDateTime(System.currentTimeMillis(), 0);
  }

  /**
   * 返回格式化后的当前java.sql.Time串
   * @return String HH:mm:ss
   */
  public static String formatTime()
  {
    return formatDateTime(System.currentTimeMillis(), 1);
  }

  /**
   * 返回格式化后的当前java.sql.Timestamp串
   * @return String yyyy-MM-dd HH:mm:ss
   */
  public static String formatTimestamp()
  {
    return formatDateTime(System.currentTimeMillis(), 2);
  }

  /**
   * 返回格式化后的当前周的第一天
   * @return String yyyy-MM-dd
   */
  public static String formatWeekBegin()
  {
    Calendar c = Calendar.getInstance();
    // With Monday as first day, a Sunday maps back to the preceding Monday, not the next one.
    c.setFirstDayOfWeek(Calendar.MONDAY);  //周一为一周的第一天
    c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    return formatDateTime(c.getTimeInMillis(), 0);
  }

  /**
   * 返回格式化后的当前周的最后一天
   * @return String yyyy-MM-dd
   */
  public static String formatWeekEnd()
  {
    Calendar c = Calendar.getInstance();
    c.setFirstDayOfWeek(Calendar.MONDAY);  //周一为一周的第一天
    c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    c.add(Calendar.DAY_OF_MONTH, 6);
    return formatDateTime(c.getTimeInMillis(), 0);
  }

  /**
   * 返回格式化后的当前旬的第一天
   * @return String yyyy-MM-dd
   */
  public static String formatTendaysBegin()
  {
    Calendar c = Calendar.getInstance();
    //注意时间增1
    int day = (c.get(Calendar.DAY_OF_MONTH) - 1)/10 * 10 + 1;
    if (day > 21)
      day = 21;

    c.set(Calendar.DAY_OF_MONTH, day);
    return formatDateTime(c.getTimeInMillis(), 0);
  }

  /**
   * 返回格式化后的当前旬的最后一天
   * @return String yyyy-MM-dd
   */
  public static String formatTendaysEnd()
  {
    Calendar c = Calendar.getInstance();
    //注意时间增1
    int tendays = (c.get(Calendar.DAY_OF_MONTH) - 1)/10;
    if (tendays < 2)
      c.set(Calendar.DAY_OF_MONTH, (tendays + 1)*10);
    else{
      c.set(Calendar.DAY_OF_MONTH, 1);
      c.add(Calendar.MONTH, 1);
      c.add(Calendar.DAY_OF_MONTH, -1);
    }
    return formatDateTime(c.getTimeInMillis(), 0);
  }

  /**
   * 返回格式化后的当前月的第一天
   * @return String yyyy-MM-dd
   */
  public static String formatMonthBegin()
  {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.DAY_OF_MONTH, 1);
    return formatDateTime(c.getTimeInMillis(), 0);
  }

  /**
   * 返回格式化后的当前月的最后一天
   * @return String yyyy-MM-dd
   */
  public static String formatMonthEnd()
  {
    Calendar c = Calendar.getInstance();
    // Moving to day 1 before adding a month prevents clamping, so January 31 becomes February 1,
    // then January 31.
    c.set(Calendar.DAY_OF_MONTH, 1);
    c.add(Calendar.MONTH, 1);
    c.add(Calendar.DAY_OF_MONTH, -1);
    return formatDateTime(c.getTimeInMillis(), 0);
  }

  /**
   * 返回格式化后的当前年度的第一天
   * @return String yyyy-MM-dd
   */
  public static String formatYearBegin()
  {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.MONTH, 0);
    c.set(Calendar.DAY_OF_MONTH, 1);
    return formatDateTime(c.getTimeInMillis(), 0);
  }

  /**
   * 返回格式化后的当前年度的最后一天
   * @return String yyyy-MM-dd
   */
  public static String formatYearEnd()
  {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.MONTH, 0);
    // Day 0 of January resolves leniently to December 31 of the prior year. Adding a year gives
    // December 31 of the current year.
    c.set(Calendar.DAY_OF_MONTH, 0);
    c.add(Calendar.YEAR, 1);
    return formatDateTime(c.getTimeInMillis(), 0);
  }

  /**
   * 格式化时间，返回表示日期或时间或日期和时间的串
   * @param milliseconds long 以毫秒为单位的时间，相对于基准时间１９７０年１月１日，时间０点
   * @param datetime int 0－java.sql.Date;1-java.sql.Time;其他-java.sql.Timestamp
   * @return String
   */
  private static String formatDateTime(long milliseconds, int datetime)
  {
    SimpleDateFormat sdf;
    // 0 formats a date, 1 a time, and any other value a timestamp.
    switch (datetime) {
      case 0:
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        break;
      case 1:
        sdf = new SimpleDateFormat("HH:mm:ss");
        break;
      default:
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(milliseconds);
    return sdf.format(c.getTime());
  }

  public static long dateDiff(long date1, long date2)
  {
    Calendar c = Calendar.getInstance();
    // One day is epoch plus one calendar day in the local zone. Division truncates toward zero: 36
    // hours gives 1 and -36 hours gives -1. The result is negative when date2 is earlier.
    c.setTimeInMillis(0);
    c.add(Calendar.DAY_OF_YEAR, 1);  //增加一天
    return (date2 - date1) / c.getTimeInMillis();
  }

  /**
   *  <p>计算日期差值，精确到天</p>
   *  @param date1 java.util.Date
   *  @param date2 java.util.Date
   */
  public static long dateDiff(java.util.Date date1, java.util.Date date2)
  {
    // A null date counts as epoch 0.
    return dateDiff((date1 == null?0:date1.getTime()),
                    (date2 == null?0:date2.getTime()));
  }

  /**
   *  <p>计算日期差值，精确到天</p>
   *  @param date1 String 格式必须为yyyy-MM-dd
   *  @param date2 String 格式必须为yyyy-MM-dd
   */
  public static long dateDiff(String date1, String date2)
  {
    long time1, time2;
    time1 = time2 = 0;
    try{
      // If date1 fails to parse, date2 is skipped and the result is 0. If only date2 fails, it
      // counts as epoch 0.
      time1 = java.sql.Date.valueOf(date1).getTime();
      time2 = java.sql.Date.valueOf(date2).getTime();
    }catch(Exception ex){}
    return dateDiff(time1, time2);
  }

  public static String nullToString(String s){
    return s == null ? "" : s;
  }

  /*
    返回格式化后的货币数值
   */
  public static String formatCurrency(double value){
    // 1234.5 gives "1234.50". DecimalFormat rounds half-even by default.
    DecimalFormat df = new DecimalFormat("0.00");
    return df.format(value);
  }

  public static String formatCurrency2(double value){
    // Has no leading zero: 1234.5 gives "1,234.50" and 0.5 gives ".50".
    DecimalFormat df = new DecimalFormat("#,###.00");
    return df.format(value);
  }

  /**
   * 获取以毫秒为时间单位的一天数值
   * @return long
   */
  public static long getValueOfDay()
  {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(0);
    c.add(Calendar.DAY_OF_YEAR, 1);  //增加一天
    return c.getTimeInMillis(); //一天的毫秒数
  }

  /**
   * 在指定时间上添加amount数量field时间大小
   * 注意增加的为负数则将减小时间 如：
   * <br> addTime(time, java.util.Calendar.DAY_OF_MONTH, -1)
   * 所有执行结果将返回指定时间减少了一天的时间
   * @param milliseconds long 以毫秒为单位的时间，相对于基准时间１９７０年１月１日，时间０点
   * @param calendarField int 时间单位，参考Calendar的静态类型定义
   * @param amount int 添加的amount数量field时间大小
   * @return long 返回执行时间增加指定时间后的mills
   */
  public static long addTime(long milliseconds, int calendarField, int amount)
  {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(milliseconds);
    c.add(calendarField, amount);
    return c.getTimeInMillis();
  }

  /**
   * 获取当前时间是否在星期六或星期日
   * @return boolean true表示如果当前在星期六或日则返回真，否则返回false
   */
  public static boolean isWeekend()
  {
    return isWeekend(System.currentTimeMillis());
  }

  /**
   * 指定日期的时间是否在星期六或星期日
   * @param milliseconds long 以毫秒为单位的时间，相对于基准时间１９７０年１月１日，时间０点
   * @return boolean true表示如果当前在星期六或日则返回真，否则返回false
   */
  public static boolean isWeekend(long milliseconds)
  {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(milliseconds);
    int week = c.get(Calendar.DAY_OF_WEEK);
    return week == Calendar.SUNDAY || week == Calendar.SATURDAY;
  }

  /**
   * 指定日期的时间是否在星期六或星期日
   * @param date java.util.Date
   * @return boolean true表示如果当前在星期六或日则返回真，否则返回false
   */
  public static boolean isWeekend(java.util.Date date)
  {
    // A null date checks the epoch instant.
    return isWeekend(date == null?0:date.getTime());
  }

  /**
   * 将字符串转换成long长整型
   * @param s String
   * @return long
   */
  public static long stringToLong(String s){
    return stringToLong(s, 0);
  }

  /**
   * 将字符串转换成long长整型
   * 转换失败则使用第二参数值
   * @param s String
   * @param def long
   * @return long
   */
  public static long stringToLong(String s, long def){
    // Null, non-numeric or out-of-range input returns def, e.g. "1.5" or "9223372036854775808".
    long l = def;
    try{
      l = Long.parseLong(s);
    }catch(Exception ex){}

    return l;
  }

  /**
   * 将字符串转换成int整型
   * @param s String
   * @return int
   */
  public static int stringToInt(String s){
    return stringToInt(s, 0);
  }

  /**
   * 将字符串转换成int整型
   * 转换失败则使用第二参数值
   * @param s String
   * @param def int
   * @return int
   */
  public static int stringToInt(String s, int def){
    // Input beyond int range, such as "2147483648", returns def.
    int l = def;
    try{
      l = Integer.parseInt(s);
    }catch(Exception ex){}

    return l;
  }

  /**
   * 将字符串转换成short短整型
   * @param s String
   * @return short
   */
  public static short stringToShort(String s){
    return stringToShort(s, (short)0);
  }

  /**
   * 将字符串转换成short短整型
   * 转换失败则使用第二参数值
   * @param s String
   * @param def short
   * @return short
   */
  public static short stringToShort(String s, short def){
    short l = def;
    try{
      l = Short.parseShort(s);
    }catch(Exception ex){}

    return l;
  }

  /**
   * 将字符串转换成double双精度浮点
   * @param s String
   * @return double
   */
  public static double stringToDouble(String s){
    return stringToDouble(s, 0.0);
  }

  /**
   * 将字符串转换成double双精度浮点
   * 转换失败则使用第二参数值
   * @param s String
   * @param def double
   * @return double
   */
  public static double stringToDouble(String s, double def){
    double l = def;
    try{
      l = Double.parseDouble(s);
    }catch(Exception ex){}

    return l;
  }

  /**
   * 将字符串java.sql.Date类型转换成java.util.Date对象
   * @param s String
   * @return Date
   */
  public static Date stringToDate(String s){
    return stringToDate(s, new Date(0));
  }

  /**
   * 将字符串java.sql.Date类型转换成java.util.Date对象
   * 转换失败则使用第二参数值
   * @param s String
   * @param def Date
   * @return Date
   */
  public static Date stringToDate(String s, Date def){
    Date l = def;
    try{
      // Expects yyyy-mm-dd. Anything else, including null, returns def.
      l = java.sql.Date.valueOf(s);
    }catch(Exception ex){}

    return l;
  }

  /**
   * 将字符串java.sql.Date类型转换成java.sql.Date对象
   * @param s String
   * @return java.sql.Date
   */
  public static java.sql.Date stringToSqlDate(String s){
    return stringToSqlDate(s, new java.sql.Date(0));
  }

  /**
   * 将字符串java.sql.Date类型转换成java.sql.Date对象
   * 转换失败则使用第二参数值
   * @param s String
   * @param def java.sql.Date
   * @return java.sql.Date
   */
  public static java.sql.Date stringToSqlDate(String s, java.sql.Date def){
    java.sql.Date l = def;
    try{
      l = java.sql.Date.valueOf(s);
    }catch(Exception ex){}

    return l;
  }

  /**
   * 将字符串java.sql.Time类型转换成java.sql.Time对象
   * @param s String
   * @return Time
   */
  public static Time stringToSqlTime(String s){
    return stringToSqlTime(s, new Time(0));
  }

  /**
   * 将字符串java.sql.Time类型转换成java.sql.Time对象
   * 转换失败则使用第二参数值
   * @param s String
   * @param def Time
   * @return Time
   */
  public static Time stringToSqlTime(String s, Time def){
    Time l = def;
    try{
      l = Time.valueOf(s);
    }catch(Exception ex){}

    return l;
  }

  /**
   * 将字符串java.sql.Timestamp类型转换成java.sql.Timestamp
   * @param s String
   * @return Timestamp
   */
  public static Timestamp stringToTimestamp(String s){
    return stringToTimestamp(s, new Timestamp(0));
  }

  /**
   * 将字符串java.sql.Timestamp类型转换成java.sql.Timestamp
   * 转换失败则使用第二参数值
   * @param s String
   * @param def Timestamp
   * @return Timestamp
   */
  public static Timestamp stringToTimestamp(String s, Timestamp def){
    Timestamp l = def;
    try{
      // Expects yyyy-mm-dd hh:mm:ss with optional fraction. Otherwise returns def.
      l = Timestamp.valueOf(s);
    }catch(Exception ex){}

    return l;
  }

  public static void main(String[] args){
    // With three arguments, the third encrypts only when it reads "true" in any case; any other
    // value decrypts.
    if (args.length == 3){
      System.out.println(Tools.des(args[0], args[1], "true".equalsIgnoreCase(args[2])));
    }else if (args.length == 1){
      System.out.println(Tools.des("<DESKEY>", args[0], true));
    }
  }
}
