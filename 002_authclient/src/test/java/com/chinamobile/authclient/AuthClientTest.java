/*
 * Runs one Robolectric test of the sign-in client against the real AuthService. The package is
 * marked installed, and the action intent for that package is bound to the service's binder. Then
 * login, getToken, logout and getToken are made in that order, each answer awaited by idling the
 * main looper. Result codes are checked as literal numbers.
 */
package com.chinamobile.authclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.chinamobile.middleware.authjs.AuthService;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthClientTest {

	/** Makes the call and idles the main looper, where the service connects, until it answers. */
	private static JSONObject call(Consumer<AuthClient.CallBack> call) throws Exception {
		// Set by the callback; it stays null if no answer comes within 1000 rounds of 10 ms.
		AtomicReference<JSONObject> result = new AtomicReference<>();
		call.accept(result::set);
		for (int i = 0; i < 1000 && result.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result.get();
	}

	@Test
	public void loginGetTokenLogoutThroughTheService() throws Exception {
		// The host's part: the sign-in app installed, and its service served to the intent.
		String packageName = "com.chinamobile.middleware.authjs";
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.chinamobile.action.AUTH_SERVICE").setPackage(packageName),
				new ComponentName(packageName, "AuthService"),
				Robolectric.setupService(AuthService.class).onBind(null));
		AuthClient client = AuthClient.getIntance(app);

		assertEquals(1000, call(cb -> client.login("ann", "secret", cb)).getInt("ResultCode"));
		// The token carries the user name before a colon.
		assertTrue(call(client::getToken).getString("Token").startsWith("ann:"));
		assertEquals(1000, call(client::logout).getInt("ResultCode"));
		// After logout, getToken answers a different code with an empty Token.
		JSONObject none = call(client::getToken);
		assertEquals(1003, none.getInt("ResultCode"));
		assertEquals("", none.getString("Token"));
	}
}
