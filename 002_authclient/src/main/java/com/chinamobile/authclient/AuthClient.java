/*
 * Lets app code log in, log out and fetch a token from a remote auth service reached over a bound
 * AIDL interface, and reports each result to a CallBack as a JSON object. One shared instance
 * holds the context, the service interface and a connection flag. Each public call goes to
 * callService, which starts a new thread. If no interface is stored yet, that thread binds and
 * polls until the connection callback stores one, then makes the remote call. ResultCode 1000
 * marks success and 1001, 1004 or 1005 mark failures, while getToken passes the service's own JSON
 * through.
 */
package com.chinamobile.authclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.chinamobile.middleware.authjs.aidl.IAuthService;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClient {
	private final String TAG = "AuthClient";
	private final String ACTION = "com.chinamobile.action.AUTH_SERVICE";
	
	private Context mContext;
	/**
	 * Set by the connection callbacks and read by worker threads, hence volatile. Null means not
	 * connected, and the next call will try to bind again.
	 */
	private volatile IAuthService mIAuthService;
	/**
	 * bindService clears this flag and onServiceConnected sets it again; the worker loop keeps
	 * waiting while it is false.
	 */
	private volatile boolean isBinderEnd = true;

	private static AuthClient sAuthClient;	
	
	private AuthClient(){}
	
	/**
	 * 获取该类的实例
	 * @return authClient
	 */
	public static final AuthClient getIntance(Context context) {
		synchronized (AuthClient.class) {
			if(sAuthClient == null) {
				sAuthClient = new AuthClient();
				// Only the context from the first call is kept; contexts passed on later calls are
				// ignored.
				sAuthClient.mContext = context;
			}
		}
		
		return sAuthClient;
	}
	
	private final int CALL_TYPE_LOGIN = 1;
	private final int CALL_TYPE_GETTOKEN = 2;
	private final int CALL_TYPE_LOGOUT = 3;
	// How many 500 ms polls a call waits for onServiceConnected.
	private final int BIND_WAIT_POLLS = 40;

	public final void getToken(CallBack callBack) {
		callService(CALL_TYPE_GETTOKEN, callBack);
	}
	
	public final void logout(CallBack callBack) {
		callService(CALL_TYPE_LOGOUT, callBack);
	}
	
	public final void login(String username, String pwd, CallBack callBack) {
		callService(CALL_TYPE_LOGIN, callBack, username, pwd);
	}
	
	/*
	 * callType	
	 * 1-login
	 * 2-getToken
	 * 3-logout
	 */
	private final void callService(final int callType, final CallBack callBack, final String... args) {
		if(callBack == null) {
			Log.d(TAG, "Not found callback.");
			return ;
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(mIAuthService == null)
					if(bindService()) {
						// Polls every 500 ms, at most BIND_WAIT_POLLS times, until onServiceConnected
						// has stored the interface and set isBinderEnd back to true, which bindService
						// cleared.
						int polls = 0;
						// With 40 polls of 500 ms the wait lasts at most about 20 seconds. An
						// interrupt is only printed and polling goes on, and the poll still
						// counts.
						while((mIAuthService == null || !isBinderEnd) && polls++ < BIND_WAIT_POLLS) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				
				JSONObject resJsonObj = null;
				
				// Reached when bindService returned false, including when no context was given,
				// or when the service did not connect in time; reported as code 1001.
				if(mIAuthService == null) {
					try {
						resJsonObj = new JSONObject();
						resJsonObj.put("ResultCode", 1001);
						resJsonObj.put("ResultDesc", "Aidl not connected");
						resJsonObj.put("Token", "");					
					} catch (JSONException e) {
						Log.d(TAG, e.getMessage());
					}
					callBack.onResult(resJsonObj);
					
				} else {
					try {
						switch(callType) {
						case CALL_TYPE_LOGIN:
							// Relies on args holding the username and then the password, the order
							// in which login passes them.
							mIAuthService.login(args[0], args[1]);
							resJsonObj = new JSONObject();
							resJsonObj.put("ResultCode", 1000);
							resJsonObj.put("ResultDesc", "");	
							break;
						case CALL_TYPE_GETTOKEN:
							String sResult = mIAuthService.getToken();
							// The service's text is parsed as it is, so ResultCode and Token come
							// from the service. Text that is not a JSON object ends in the 1004
							// branch.
							resJsonObj = new JSONObject(sResult);
							break;
						case CALL_TYPE_LOGOUT:
							mIAuthService.logout();
							resJsonObj = new JSONObject();
							resJsonObj.put("ResultCode", 1000);
							resJsonObj.put("ResultDesc", "");	
							break;	
						}
						// Login and logout report 1000 once the remote call returns without
						// throwing; no reply from the service is read for them.
						callBack.onResult(resJsonObj);
					} catch (RemoteException e) {
						try {
							resJsonObj = new JSONObject();
							resJsonObj.put("ResultCode", 1005);
							resJsonObj.put("ResultDesc", "Aidl call exception.");
							resJsonObj.put("Token", "");					
						} catch (JSONException e1) {
							Log.d(TAG, e1.getMessage());
						}
						callBack.onResult(resJsonObj);
					} catch (JSONException e) {
						try {
							resJsonObj = new JSONObject();
							resJsonObj.put("ResultCode", 1004);
							resJsonObj.put("ResultDesc", "Data parsing exception.");
							resJsonObj.put("Token", "");					
						} catch (JSONException e1) {
							Log.d(TAG, e1.getMessage());
						}
						callBack.onResult(resJsonObj);
					}					
				}
				
			}
		}).start();
		
	}
	
	private final boolean bindService(){
		if(mContext == null) {
			Log.d(TAG, "Not found context.");
			return false;
		}
		
		isBinderEnd = false;
		
		Intent serviceIntent = new Intent(ACTION);
		// Setting the package makes the intent explicit, so the action resolves only within that
		// package.
		serviceIntent.setPackage("com.chinamobile.middleware.authjs");
		// Returns whether binding started. The interface arrives later in onServiceConnected,
		// which is why the worker thread polls.
		return mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	private final void unbindService(){
		if(mContext == null) {
			Log.d(TAG, "Not found context.");
			return ;
		}
		mContext.unbindService(mServiceConn);
	}
	
	private ServiceConnection mServiceConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "service disconnected,retry");
			// Clearing the interface makes the next call bind again instead of using a dead
			// binder.
			mIAuthService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIAuthService = IAuthService.Stub.asInterface(service);	
			isBinderEnd = true;
		}
	};
	
	public interface CallBack {
		public void onResult(JSONObject result);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the binding made through mServiceConn when this object is finalized.
		unbindService();
	}

}
