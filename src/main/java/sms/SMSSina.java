/*
 * Sends SMS text through a SOAP web service described by a WSDL. initialize stores four settings
 * in static fields shared by every instance, and sendText needs it to have run first. sendText
 * parses the WSDL, takes its first service and port, and invokes the configured operation once per
 * mobile number.
 */
package sms;

import java.util.Properties;

import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;
import javax.xml.rpc.Call;

import org.apache.axis.wsdl.gen.Parser;

/**
 * 新浪短信实现类
 */
public class SMSSina implements SMS {

	private static String userId = null; // 用户Id
	private static String password = null; // 用户密码
	private static String wsdl = null; // 短信WebService地址
	private static String operationName = null; // 发送方法名

	@Override
	public boolean initialize(Properties properties) {
		userId = properties.getProperty("userId");
		password = properties.getProperty("password");
		wsdl = properties.getProperty("wsdl");
		operationName = properties.getProperty("operationName");
		// Returns true only when all four properties are present and non-empty; the fields are
		// still overwritten when it returns false.
		if (wsdl != null && wsdl.length() != 0 && userId != null
				&& userId.length() != 0 && password != null
				&& password.length() != 0 && operationName != null
				&& operationName.length() != 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean sendText(String content, String[] mobiles) {
		String result = null;
		if (content != null && content.length() != 0) {
			try {
				Parser parser = new Parser();
				parser.run(wsdl);
				// Only the first service and first port in the WSDL are used; an empty map makes
				// next() throw, which the catch turns into false.
				Service service = (Service) parser.getCurrentDefinition()
						.getServices().values().iterator().next();
				Port port = (Port) service.getPorts().values().iterator()
						.next();
				org.apache.axis.client.Service s = new org.apache.axis.client.Service(
						parser, service.getQName());
				Call call = s.createCall(QName.valueOf(port.getName()),
						QName.valueOf(operationName));
				// 只保留最后一个号码的返回结果
				for (int i=0; i<mobiles.length; i++) {
					// Arguments are positional: the fixed "Sina" tag, the credentials, one number,
					// the text, and the fixed "text" type.
					result = (String) call.invoke(new Object[] { "Sina",
							userId, password, mobiles[i], content, "text" });
				}
			} catch (Exception ex) {
				System.out.println(ex.getClass().getName() + ": "
						+ ex.getMessage());
				result = null;
			}

			// Succeeds only if the reply for the last number sent contains the success code;
			// a failure on an earlier number is not seen, and an exception on any number
			// leaves result null.
			if (result != null
					&& result.indexOf("<RetCode>0</RetCode>") >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
