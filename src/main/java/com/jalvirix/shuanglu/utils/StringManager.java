/*
 * Holds the server address and every HTTP endpoint URL the app calls, all built by string
 * concatenation when the class is initialized. Static fields initialize in textual order, so each
 * final api_ constant captures apiUrl as it stands at class load. changeUrl later rewrites
 * JAVA_IP, JAVA_PORT, domain and the non-final *Url fields. replaceUrl bridges the two by swapping
 * the host:port inside a stored URL for the current JAVA_IP:JAVA_PORT, so a changed server only
 * takes effect in replaceUrl after changeUrl has run.
 */
package com.jalvirix.shuanglu.utils;

import net.talravan.android.lib.basic.tool.UtilString;

public class StringManager extends UtilString {
    public static String appGuID = "00000000-0000-0000-0000-000000000000";
    public static String ANYCHAT_IP = "app-server.example";
    public static int ANYCHAT_PORT = 8912;
    public static String JAVA_IP = "app-server.example";
    public static int JAVA_PORT = 8080;
    /**
     * Host and port joined with a colon, such as the initial host plus ":8080". It is computed
     * once here, so it keeps the initial address even after changeUrl.
     */
    private static String apiDomains = JAVA_IP + ":" + JAVA_PORT;
    public static final String defaultDomains = apiDomains + "/AnyChatFaceXClient";
    public static final String defaultDomain = apiDomains + "/AnyChatFaceXClient";
    public static String domain = defaultDomain;
    public static String apiUrl = "http://" + domain + "/" + StringManager.api_version + "/";
    public static String apiUrlPic = "http://" + domain;

    // Replaces the host:port part of an http url with the configured server address
    public static final String replaceUrl(String _url) {
        // A URL that already contains the current address is returned unchanged.
        if (!_url.contains(JAVA_IP + ":" + JAVA_PORT)) {
            String url = _url.replace(apiTitle, "");
            // indexOf returns -1 when no "/" follows the address, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException.
            int end = url.indexOf("/");
            String start = url.substring(0, end);
            _url = _url.replace(start, JAVA_IP + ":" + JAVA_PORT);
        }
        return _url;
    }

    // The api_ constants keep the default host, and replaceUrl sends each request to
    // JAVA_IP:JAVA_PORT, so the new domain is set there too.
    public static final void changeUrl(String _domain) {

        // Inputs of zero or one character are ignored and leave every field as it was.
        if (_domain.length() > 1) {
            // The split is at the final colon. Without a colon the whole text becomes the host and
            // the previous port is kept. A non-numeric port makes parseInt throw
            // NumberFormatException after JAVA_IP has already been changed.
            int colon = _domain.lastIndexOf(':');
            JAVA_IP = colon < 0 ? _domain : _domain.substring(0, colon);
            JAVA_PORT = colon < 0 ? JAVA_PORT : Integer.parseInt(_domain.substring(colon + 1));
            domain = _domain + "/AnyChatFaceXClient";
            apiUrl = apiTitle + domain + "/" + api_version + "/";
            apisUrl = apisTitle + domain + "/" + api_version + "/";
            appWebUrl = appWebTitle + domain + "/" + api_version + "/";
            wwwUrl = wwwTitle + domain + "/" + api_version + "/";
            mmUrl = mmTitle + domain + "/" + api_version + "/";
            apiUrlPic = apiTitle + domain;
        }
    }

    /**
     * These are compile-time constants and are inlined, which is why code above this point can use
     * them.
     */
    public static final String apiTitle = "http://";
    public static final String apisTitle = "https://";
    public static final String appWebTitle = "http://appweb";
    public static final String wwwTitle = "http://www";
    public static final String mmTitle = "http://mm";
    public static final String api_version = "v1";
    /**
     * These four are non-final so changeUrl can rebuild them. Their initial values use the default
     * domain.
     */
    public static String apisUrl = apisTitle + defaultDomains + "/" + api_version + "/";
    public static String appWebUrl = appWebTitle + defaultDomain + "/" + api_version + "/";
    public static String wwwUrl = wwwTitle + defaultDomain + "/" + api_version + "/";
    public static String mmUrl = mmTitle + defaultDomain + "/" + api_version + "/";
    /**
     * Each endpoint from here on, except api_getSign, is apiUrl plus a path, and each is fixed
     * when the class loads.
     */
    public static final String api_phoneRegister = apiUrl + "user/register";
    public static final String api_phoneLogin = apiUrl + "client/login";
    public static final String api_versionInfo = apiUrl + "system/getVersionMessage";
    public static final String api_resetPwd = apiUrl + "user/resetPassword";
    public static final String api_sendsmscode = apiUrl + "client/sendSmsForUserLogin";
    public static final String api_getUserInfo = apiUrl + "user/getPersonalData";
    public static final String api_updateVersion = apiUrl + "client/edition";
    /**
     * Built directly from JAVA_IP and JAVA_PORT with the AnyChatSignServer context path rather
     * than from apiUrl, so it has no v1 segment.
     */
    public static final String api_getSign = "http://" + JAVA_IP + ":" + JAVA_PORT + "/AnyChatSignServer/json/getSign";
    public static final String api_getUploadFile = apiUrl + "client/trade/upload";
    public static final String api_getBannerList = apiUrl + "index/getBannerContentList";
    public static final String api_getSimpleMeetingInfo = apiUrl + "index/getSimpleMeetingInfo";
    public static final String api_getAllBusiness = apiUrl + "client/getAllBusiness";
    public static final String api_addVideo = apiUrl + "client/addVideo";
    public static final String api_getProcess = apiUrl + "client/getProcess";
    public static final String api_getProcessCtrl = apiUrl + "client/processCtrl";
    public static final String api_getAddIDCardInfo = apiUrl + "client/addIDCardInfo";
    public static final String api_getTradeByCurrLoginId = apiUrl + "client/getTradeByCurrLoginId";
    public static final String api_listProductPage = apiUrl + "client/listProductPage";
    public static final String api_download = apiUrl + "client/download";
    public static final String api_cancelTrade = apiUrl + "client/trade/cancelTrade";
    public static final String api_cancelTrades = apiUrl + "client/trade/setTradeStatusToCancel";
    public static final String api_newTrade = apiUrl + "client/trade/newTrade";
    public static final String api_updateTradeInfo = apiUrl + "client/trade/updateTradeInfo";
    public static final String api_getSystemList = apiUrl + "client/system/list";
    public static final String api_System = apiUrl + "client/system";
    public static final String api_Success = apiUrl + "client/trade/success";
    public static final String api_logout = apiUrl + "user/logout";
    public static final String POST_USER_GETPERSONALDATA = apiUrl + "user/getPersonalData";
    public static final String POST_USER_GETMODIFYPASSWORD = apiUrl + "user/updatePassword";
    public static final String POST_UPDATE_USERINFO = apiUrl + "user/updateUserInfo";
    public static final String api_getConfigureIp = apiUrl+"system/getConfigureIp";
}
