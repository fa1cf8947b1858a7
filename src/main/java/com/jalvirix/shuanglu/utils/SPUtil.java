/*
 * Reads and writes string values in one private SharedPreferences file named by SP_NAME. The other
 * constants are the keys for stored settings such as server addresses, ports and the login user
 * name.
 */
package com.jalvirix.shuanglu.utils;

import android.content.Context;

public class SPUtil {

	public static final String APP_GUID = "app_guid";	//应用程序全局id
	public static final String SP_NAME = "sp_name";	//文件名
	public static final String JAVA_KEY_IP = "java_ip_key";	//java IP地址
	public static final String JAVA_KEY_PORT = "java_ip_prot";	//java port端口
	public static final String ANYCHAT_KEY_IP = "anychat_ip_key";	//anychat IP地址
	public static final String ANYCHAT_KEY_PORT = "anychat_port_key";	//anychat port端口
    public static final String LOGIN_USER_NAME = "login_user_name";  //登录用户名

	public static void save(Context context, String key, String value){
		// commit writes to storage synchronously, and its success result is discarded.
		context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String get(Context context, String key){
		// Returns an empty string when the key is absent.
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static String get(Context context, String key, String defValue){
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, defValue);
	}
}
