/*
 * Holds the string names that the response parsers in this package match against: root and child
 * tag names of the XML replies, server status codes, sign-on flag values and the tags of the
 * WSResult reply element. Every field is a protected static String, so this package and subclasses
 * can read it. None is final, so an assignment anywhere changes the value for every reader.
 */
package com.teltario.service.asuscloud.client;

public class AAEConstData {
	/**
	 * Root element names: a parser finds the first element with one of these names and reads only
	 * that element's children.
	 */
	protected static String RESPONSE_ELEMENT_TAG_GETSERVICEAREA = "getservicearea";
	protected static String RESPONSE_ELEMENT_TAG_LOGIN = "login";
	protected static String RESPONSE_ELEMENT_TAG_UPDATEPROFILE = "updateprofile";
	protected static String RESPONSE_ELEMENT_TAG_LISTPROFILE = "listprofile";
	protected static String RESPONSE_ELEMENT_TAG_PROFILE = "profile";
	protected static String RESPONSE_ELEMENT_TAG_LOGOUT = "logout";
	protected static String RESPONSE_ELEMENT_TAG_UNREGISTER = "unregister";
	/**
	 * Child tag names; the parsers compare them with equalsIgnoreCase, so a tag spelled Status or
	 * STATUS also matches.
	 */
	protected static String RESPONSE_ATTRIBUTE_TAG_STATUS = "status";
	protected static String RESPONSE_ATTRIBUTE_TAG_SERVICEAREA = "servicearea";
	protected static String RESPONSE_ATTRIBUTE_TAG_TIME = "time";
	protected static String RESPONSE_ATTRIBUTE_TAG_USERSVCLEVEL = "usersvclevel";
	protected static String RESPONSE_ATTRIBUTE_TAG_UCSID = "cusid";
	protected static String RESPONSE_ATTRIBUTE_TAG_USERTICKET = "userticket";
	protected static String RESPONSE_ATTRIBUTE_TAG_DEVICEID = "deviceid";
	protected static String RESPONSE_ATTRIBUTE_TAG_DEVICETICKET = "deviceticket";
	protected static String RESPONSE_ATTRIBUTE_TAG_RELAYINFO = "relayinfo";
	protected static String RESPONSE_ATTRIBUTE_TAG_RELAYIP = "relayip";
	protected static String RESPONSE_ATTRIBUTE_TAG_STUNINFO = "stuninfo";
	protected static String RESPONSE_ATTRIBUTE_TAG_TURNINFO = "turninfo";
	protected static String RESPONSE_ATTRIBUTE_TAG_DEVICESTATUS = "devicestatus";
	protected static String RESPONSE_ATTRIBUTE_TAG_DEVICESNAME = "devicename";
	protected static String RESPONSE_ATTRIBUTE_TAG_DEVICESERVICE = "deviceservice";
	protected static String RESPONSE_ATTRIBUTE_TAG_SSOFLAG = "ssoflag";

	/**
	 * Status codes kept as the text that a status element carries; the parsers store that text
	 * unchanged, with no trimming or number conversion.
	 */
	protected static String SERVER_STATUS_SUCCESS = "0";
	protected static String SERVER_STATUS_AUTH_FAILED = "1";
	protected static String SERVER_STATUS_INVALID_SERVICE_ID = "2";
	protected static String SERVER_STATUS_NO_DEVICE_EXIT = "3";
	protected static String SERVER_STATUS_NO_RIGHT = "4";
	protected static String SERVER_STATUS_NO_USER_EXIST = "5";
	protected static String SERVER_STATUS_SERVICE_ERROR = "6";
	protected static String SERVER_STATUS_INVALID_XML = "7";
	protected static String SERVER_STATUS_UNSUPPORTED_AREA = "10";

	protected static String SSOFLAG_ASUS = "0";
	protected static String SSOFLAG_AWS = "1";

	/**
	 * Child tags of the WSResult element; ResultCode takes the place of the status tag above and
	 * goes to the same success check.
	 */
	protected static String RESPONSE_REGIST_TAG_WSRESULT = "WSResult";
	protected static String RESPONSE_REGIST_TAG_RESULTCODE = "ResultCode";
	protected static String RESPONSE_REGIST_TAG_RESULTDESC = "ResultDesc";
	protected static String RESPONSE_REGIST_TAG_RETURNDATATYPE = "ReturnDataType";
	protected static String RESPONSE_REGIST_TAG_RETURNDATA = "ReturnData";

}
