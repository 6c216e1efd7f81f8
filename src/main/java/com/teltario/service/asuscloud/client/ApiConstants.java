/*
 * Holds the tag and method names used in AAE-style XML messages, plus small numbers as strings and
 * the result-envelope tag names. The fields are protected static and not final: the static block
 * and field initializers set them when the class loads, and subclasses or package code can still
 * reassign them.
 */
package com.teltario.service.asuscloud.client;

public class ApiConstants {
    protected static String userSvcLevelTag;
    protected static String cusIdTag;
    protected static String userTicketTag;
    protected static String deviceIdTag;
    protected static String deviceTicketTag;
    protected static String relayInfoTag;
    protected static String relayIpTag;
    protected static String stunInfoTag;
    protected static String turnInfoTag;
    protected static String deviceStatusTag;
    protected static String deviceNameTag;
    protected static String deviceServiceTag;
    protected static String statusTag;
    protected static String serviceAreaTag;
    protected static String timeTag;
    protected static String ssoFlagTag;

    /**
     * Request method names such as login and getservicearea, given their values in the static
     * block below.
     */
    protected static String loginMethod;
    protected static String updateProfileMethod;
    protected static String listProfileMethod;
    protected static String logoutMethod;
    protected static String unregisterMethod;
    protected static String profileTag;
    protected static String getServiceAreaMethod;

    static {
        getServiceAreaMethod = "getservicearea";

        loginMethod = "login";
        updateProfileMethod = "updateprofile";
        listProfileMethod = "listprofile";
        profileTag = "profile";
        logoutMethod = "logout";
        unregisterMethod = "unregister";
        statusTag = "status";
        serviceAreaTag = "servicearea";
        timeTag = "time";

        userSvcLevelTag = "usersvclevel";
        cusIdTag = "cusid";
        userTicketTag = "userticket";
        deviceIdTag = "deviceid";
        deviceTicketTag = "deviceticket";
        relayInfoTag = "relayinfo";
        relayIpTag = "relayip";
        stunInfoTag = "stuninfo";
        turnInfoTag = "turninfo";
        deviceStatusTag = "devicestatus";
        deviceNameTag = "devicename";
        deviceServiceTag = "deviceservice";
        ssoFlagTag = "ssoflag";

    }

    /**
     * Small integers kept as strings; valueTen holds "10", the only two-digit value.
     */
    protected static String valueZero = "0";
    protected static String valueOne = "1";
    protected static String valueTwo = "2";
    protected static String valueThree = "3";
    protected static String valueFour = "4";
    protected static String valueFive = "5";
    protected static String valueSix = "6";
    protected static String valueSeven = "7";
    protected static String valueTen = "10";

    /**
     * Second names holding the same text as valueZero and valueOne.
     */
    protected static String valueZeroAlt = "0";
    protected static String valueOneAlt = "1";

    /**
     * Element names of a result envelope, spelled with capitals, unlike the lowercase tags above.
     */
    protected static String wsResultTag = "WSResult";
    protected static String resultCodeTag = "ResultCode";
    protected static String resultDescTag = "ResultDesc";
    protected static String returnDataTypeTag = "ReturnDataType";
    protected static String returnDataTag = "ReturnData";
}
