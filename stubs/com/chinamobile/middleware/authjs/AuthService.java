/*
 * Holds one token per instance: login builds it from the user name and a random UUID and ignores
 * the password, logout clears it, and getToken reports it as JSON.
 */
package com.chinamobile.middleware.authjs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.chinamobile.middleware.authjs.aidl.IAuthService;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the sign-in app's service, which is another app and is not rebuilt here: any user
 * name and password sign in, with a token of this service's own making. Tests and the example
 * hand its binder to the bind of AuthClient's intent.
 */
public class AuthService extends Service {

    private String mToken;

    private final IAuthService.Stub mBinder = new IAuthService.Stub() {
        @Override
        public void login(String userName, String password) {
            mToken = userName + ":" + UUID.randomUUID();
        }

        /**
         * ResultCode 1000 with the token when signed in, 1003 (not signed in) with "" when not.
         */
        @Override
        public String getToken() {
            JSONObject result = new JSONObject();
            try {
                result.put("ResultCode", mToken == null ? 1003 : 1000);
                result.put("ResultDesc", mToken == null ? "Not logged in" : "");
                result.put("Token", mToken == null ? "" : mToken);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return result.toString();
        }

        @Override
        public void logout() {
            mToken = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
