/*
 * Gives callers asynchronous access to a remote authentication service reached over AIDL,
 * reporting results as JSON objects through a callback. One shared instance, created by
 * getIntance, holds the application context and the bound interface, and registers a broadcast
 * receiver when it is created. Each login, getToken or logout call runs on a new thread. If no
 * interface is held, the thread binds and polls until the connection callback stores one, then
 * invokes the remote method and maps success, a remote failure or a parse failure to result codes.
 * The death recipient, the disconnect callback and the install-start broadcast clear the
 * interface, so the next call binds again.
 */
package com.chinamobile.authclient;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.chinamobile.middleware.authjs.aidl.IAuthService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClient {

    private final String TAG = "AuthClient";
    private final String ACTION = "com.chinamobile.action.AUTH_SERVICE";
    private final String PACKAGE = "com.aspirecn.middleware.authjs";
    private final String OLD_PACKAGE = "com.chinamobile.middleware.authjs";
    //install start 对应 action 节点
    private final String INSTALL_START = "com.chinamobile.sdk.INSTALL_START";
    //install end 对应 action 节点
    private final String INSTALL_END = "com.chinamobile.sdk.INSTALL_END";
    private Context mContext;
    /**
     * Volatile because the connection and death callbacks write it while worker threads read it.
     */
    private volatile IAuthService mIAuthService;
    private static AuthClient sAuthClient;
    /**
     * Starts true; it is false only between bindService and onServiceConnected, which makes the
     * poll loop wait for the connection.
     */
    private volatile boolean isBinderEnd = true;

    private final int CALL_TYPE_LOGIN = 1;
    private final int CALL_TYPE_GETTOKEN = 2;
    private final int CALL_TYPE_LOGOUT = 3;
    // How many 500 ms polls a call waits for onServiceConnected.
    private final int BIND_WAIT_POLLS = 40;

    public interface CallBack {
        void onResult(JSONObject jsonObject);
    }

    private AuthClient() {
    }

    /**
     * Locking the class makes two racing first calls create one instance and register the receiver
     * once; only the first caller's context is kept, and later arguments are ignored.
     */
    public final static AuthClient getIntance(Context context) {
        synchronized (AuthClient.class) {
            if (sAuthClient == null) {
                sAuthClient = new AuthClient();
                sAuthClient.mContext = context;
                sAuthClient.register();
            }
        }
        return sAuthClient;
    }

    public final void getToken(CallBack callBack) {
        callService(CALL_TYPE_GETTOKEN, callBack);
    }

    public final void logout(CallBack callBack) {
        callService(CALL_TYPE_LOGOUT, callBack);
    }

    public final void login(String userName, String password, CallBack callBack) {
        callService(CALL_TYPE_LOGIN, callBack, userName, password);
    }

    /**
     * The params are read only for login, where params[0] is the user name and params[1] the
     * password; with a null callback no thread is started and nothing is reported.
     */
    private final void callService(final int type, final CallBack callBack, final String... params) {
        if (callBack == null) {
            Log.d(TAG, "Not found callback.");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If bindService returns false, polling is skipped and the call falls through to
                // the not-connected result.
                if (mIAuthService == null && bindService()) {
                    // Polls every 500 ms until onServiceConnected has set the interface and
                    // isBinderEnd back to true, at most BIND_WAIT_POLLS times; a service that has
                    // not connected by then answers RESULT_ERROR_NOT_CONNECT.
                    int polls = 0;
                    // At 40 polls of 500 ms each, a call waits about 20 seconds at most before
                    // giving up.
                    while ((mIAuthService == null || isBinderEnd == false) && polls++ < BIND_WAIT_POLLS) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                JSONObject jsonObject = null;
                // Reached when binding was refused, timed out, or the interface was cleared again
                // before this check.
                if (mIAuthService == null) {
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put(Constants.VALUNE_KEY_RESULT_CODE, Constants.RESULT_ERROR_NOT_CONNECT);
                        jsonObject.put(Constants.VALUNE_KEY_RESULT_DESC, "Aidl not connected");
                        jsonObject.put(Constants.VALUNE_KEY_TOKEN, "");
                    } catch (JSONException e) {
                        Log.d(TAG, e.getMessage());
                    }
                    callBack.onResult(jsonObject);
                } else {
                    try {
                        switch (type) {
                            case CALL_TYPE_LOGIN:
                                // The service returns nothing here, so RESULT_OK means only that
                                // the remote call completed without a RemoteException.
                                mIAuthService.login(params[0], params[1]);
                                jsonObject = new JSONObject();
                                jsonObject.put(Constants.VALUNE_KEY_RESULT_CODE, Constants.RESULT_OK);
                                jsonObject.put(Constants.VALUNE_KEY_RESULT_DESC, "");
                                break;
                            case CALL_TYPE_GETTOKEN:
                                // The service's string is parsed as is; text that is not a JSON
                                // object raises JSONException and yields
                                // RESULT_ERROR_DATA_EXCEPTION.
                                String result = mIAuthService.getToken();
                                jsonObject = new JSONObject(result);
                                break;
                            case CALL_TYPE_LOGOUT:
                                mIAuthService.logout();
                                jsonObject = new JSONObject();
                                jsonObject.put(Constants.VALUNE_KEY_RESULT_CODE, Constants.RESULT_OK);
                                jsonObject.put(Constants.VALUNE_KEY_RESULT_DESC, "");
                                break;
                        }
                        callBack.onResult(jsonObject);
                    } catch (RemoteException e) {
                        try {
                            jsonObject = new JSONObject();
                            jsonObject.put(Constants.VALUNE_KEY_RESULT_CODE, Constants.RESULT_ERROR_AIDL_EXCEPTION);
                            jsonObject.put(Constants.VALUNE_KEY_RESULT_DESC, "Aidl call exception.");
                            jsonObject.put(Constants.VALUNE_KEY_TOKEN, "");
                        } catch (JSONException e1) {
                            Log.d(TAG, e1.getMessage());
                        }
                        callBack.onResult(jsonObject);
                    } catch (JSONException e) {
                        try {
                            jsonObject = new JSONObject();
                            jsonObject.put(Constants.VALUNE_KEY_RESULT_CODE, Constants.RESULT_ERROR_DATA_EXCEPTION);
                            jsonObject.put(Constants.VALUNE_KEY_RESULT_DESC, "Data parsing exception.");
                            jsonObject.put(Constants.VALUNE_KEY_TOKEN, "");
                        } catch (JSONException e1) {
                            Log.d(TAG, e1.getMessage());
                        }
                        callBack.onResult(jsonObject);
                    }
                }
            }
        }).start();
    }

    /**
     * Returns whether the system accepted the bind request, not whether the service has connected
     * yet.
     */
    private final boolean bindService() {
        if (mContext == null) {
            Log.d(TAG, "Not found context.");
            return false;
        }
        // The flag is cleared before binding, so the true that onServiceConnected sets later is
        // never overwritten by this method.
        isBinderEnd = false;
        Intent intent = new Intent(ACTION);
        // The old package is checked first and wins if both are installed; if neither is found,
        // the intent still targets PACKAGE.
        if (hasInstalledApk(OLD_PACKAGE)) {
            Log.i(TAG, "安装的非全网通登录");
            intent.setPackage(OLD_PACKAGE);
        } else if( hasInstalledApk(PACKAGE)) {
            Log.i(TAG, "安装的全网通登录");
            intent.setPackage(PACKAGE);
        } else {
            Log.i(TAG, "未找到登录安装信息");
            intent.setPackage(PACKAGE);
        }
        return mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Scans the full installed-package list on each call, so one bind can query the package
     * manager twice.
     */
    public boolean hasInstalledApk(String packageName) {
        PackageManager pManager = mContext.getPackageManager();
        List<PackageInfo> packs = pManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packs) {
            if (packageInfo.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    /**
     * True when the FLAG_SYSTEM bit is set in the flags of the resolved activity's application.
     */
    public boolean isSystemPackage(ResolveInfo info) {
        return (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private final void unbindService() {
        if (mContext == null) {
            Log.d(TAG, "Not found context.");
            return;
        }
        mContext.unbindService(mServiceConn);
    }

    /**
     * The null check covers an interface already cleared by a disconnect or an install broadcast;
     * otherwise the recipient is unlinked and the interface dropped so the next call rebinds.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            if (mIAuthService == null)
                return;
            mIAuthService.asBinder().unlinkToDeath(mDeathRecipient, 0);
            mIAuthService = null;
        }
    };

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "service disconnected,retry");
            // The binding itself is kept, and isBinderEnd is left unchanged, so callers see only a
            // missing interface.
            mIAuthService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The interface is stored before the flag is set; the poll loop needs both, so it ends
            // only after this callback has run.
            mIAuthService = IAuthService.Stub.asInterface(service);
            isBinderEnd = true;
            try {
                // If linking fails, the error is only printed and the interface stays set, so
                // later remote calls would report the AIDL exception code.
                mIAuthService.asBinder().linkToDeath(mDeathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs only if the instance is collected, which the static reference in sAuthClient keeps from
     * happening.
     */
    protected void finalize() throws Throwable {
        unbindService();
        unregister();
    }

    //注册安装监听
    private void register() {
        // Without a context, nothing is registered, and unregister skips unregistering for the
        // same reason.
        if (mContext != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(INSTALL_START);
            filter.addAction(INSTALL_END);
            mContext.registerReceiver(mBroadcastReceiver, filter);
        }
    }

    //解注册安装监听
    private void unregister() {
        if (mContext != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The "package" extra names the package being installed, and only PACKAGE is matched
            // below, not OLD_PACKAGE.
            String packageName = intent.getStringExtra("package");
            if (INSTALL_START.equals(action)) {
                //安装开始
                // Only a connected service is unbound; the next call binds again.
                if (PACKAGE.equals(packageName) && mIAuthService != null) {
                    unbindService();
                    // Cleared by hand because unbindService does not call onServiceDisconnected,
                    // and a stale interface would skip rebinding.
                    mIAuthService = null;
                }
            } else if (INSTALL_END.equals(action)) {
                //安装结束
            }
        }
    };
}
