package com.chinamobile.middleware.authjs.aidl;

// The sign-in app's service, bound by AuthClient with action com.chinamobile.action.AUTH_SERVICE.
interface IAuthService {
    void login(String userName, String password);
    // JSON text with ResultCode, ResultDesc and Token.
    String getToken();
    void logout();
}
