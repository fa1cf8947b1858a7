/*
 * Builds the video service error text around the raw SDK error code.
 */
package com.jalvirix.shuanglu.utils;

/**
 * SDK错误码的提示文字
 */
public class ErrorMsg {

    public static String getErrorMsg(int errorCode) {
        return "视频服务错误（错误码：" + errorCode + "）";
    }
}
