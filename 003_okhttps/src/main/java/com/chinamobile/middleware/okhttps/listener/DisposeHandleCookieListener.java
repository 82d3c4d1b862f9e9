/*
 * A data listener that receives the reply's Set-Cookie header values from
 * CommonCallback.handleCookie.
 */
package com.chinamobile.middleware.okhttps.listener;

import java.util.ArrayList;

public interface DisposeHandleCookieListener extends DisposeDataListener {
     void onCookie(ArrayList<String> cookieList);
}
