package com.chinamobile.authclient;

/**
 * Codes placed under ResultCode in callback results: 1000 for success, 1001 to 1005 for specific
 * errors, 99 for unknown. This client itself sets only 1000, 1001, 1004 and 1005.
 */
public class Constants {
    //返回结果
    public final static int RESULT_OK = 1000;
    //无法连接
    public final static int RESULT_ERROR_NOT_CONNECT = 1001;
    //无权限调用
    public final static int RESULT_ERROR_NOT_ALLOW = 1002;
    //未登录
    public final static int RESULT_ERROR_NOT_LOGIN = 1003;
    //数据解析异常
    public final static int RESULT_ERROR_DATA_EXCEPTION = 1004;
    //AIDL调用异常
    public final static int RESULT_ERROR_AIDL_EXCEPTION = 1005;
    //未知错误
    public final static int RESULT_ERROR_UNKOWN = 99;

    //解析 JSON 数据--------------------------------------------
    //返回码 Key
    public final static String VALUNE_KEY_RESULT_CODE = "ResultCode";
    //返回描述 Key
    public final static String VALUNE_KEY_RESULT_DESC = "ResultDesc";
    //令牌数据 Key
    public final static String VALUNE_KEY_TOKEN = "Token";

}
