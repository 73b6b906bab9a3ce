/*
 * Shared keys, request codes and app-wide values. The final fields are compile-time constants.
 * AppID, AppVersion, the path fields and the two URL lists are plain public statics that start
 * empty and can be written by any class.
 */
package com.lanrevan.urlfilter.utils;

import java.util.ArrayList;

public class Consts {

	public static final String kApp_Config = "app_config";
	public static final String kApp_Update = "app_update";
	public static final String kLanguage = "language";
	public static final String kHomeurl = "homeurl";
	public static final String kOstype = "os_type";
	public static final String kSharePreferences = "Main";
	public static final String kCode = "code";

	public static final String EMPTY_STRING = "";

	/**
	 * Request codes used to tell activity results apart; each must differ from the other request
	 * codes in the same activity.
	 */
	public static final int REQUEST_CODE_EXTENAL = 10085;
	public static final int REQUEST_CODE_INSTALL = 10086;
	public static final String URL_TIK_TOK = "";
	public static final String URL_TO_UPDATE = "/login/getappupdate";

	public static final int OS_TYPE_ANDROID = 2;
	public static final int CODE_SUCCESS = 0;

	public static String AppID = "";
	public static String AppVersion = "";
	public static String AppName = "";
	public static String SubPlatformID = "";
	public static String PlatformID = "";
	public static String BuglyAppID = "";

	public static String HomeUrlPath = "";
	public static String webNativeResDir = "";

	/**
	 * Raw ArrayLists shared statically; the declarations fix no element type, and the lists start
	 * empty.
	 */
	public static ArrayList homeUrlArray = new ArrayList();
	public static ArrayList reqUrlArray = new ArrayList();

}
