/*
 * Drives the sign-in client under Robolectric against a bound service. Each test maps the action
 * intent, for a package marked installed, to a binder: either a real AuthService or a stub that
 * fails every call. It then checks the JSON answers and which connections were bound or unbound.
 * The client is a singleton held in a static field, so a @Before step clears it by reflection.
 * Answers come back through the main looper, which the call helper idles until the callback fires.
 */
package com.chinamobile.authclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.chinamobile.middleware.authjs.AuthService;
import com.chinamobile.middleware.authjs.aidl.IAuthService;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthClientTest {

    /**
     * Intent action the client binds with; serve registers it together with a package name, so the
     * shadow answers only intents that carry both.
     */
    private static final String ACTION = "com.chinamobile.action.AUTH_SERVICE";
    /**
     * The client may bind either of these two packages;
     * bindsTheOldPackageWhenInstalledElseTheNewOne shows the old one is chosen whenever it is
     * installed.
     */
    private static final String OLD_PACKAGE = "com.chinamobile.middleware.authjs";
    private static final String PACKAGE = "com.aspirecn.middleware.authjs";

    /** A service whose every call fails: login remotely, getToken with text that is not JSON. */
    private static final IBinder FAILING = new IAuthService.Stub() {
        // Login through this binder is expected to answer RESULT_ERROR_AIDL_EXCEPTION with an
        // empty Token.
        public void login(String userName, String password) throws RemoteException {
            throw new RemoteException("down");
        }
        // Text that JSONObject can't parse; getToken through this binder is expected to answer
        // RESULT_ERROR_DATA_EXCEPTION.
        public String getToken() {
            return "not json";
        }
        public void logout() {
        }
    };

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void forgetClient() throws Exception {
        // The client is a process-wide singleton, which outlives each test's application.
        Field client = AuthClient.class.getDeclaredField("sAuthClient");
        client.setAccessible(true);
        // The field is static, so the receiver is null; clearing it makes the next getIntance
        // build a client from this test's application, which is also why a test can call this
        // midway for a second client.
        client.set(null, null);
    }

    /** The host's part: the sign-in app installed, and its service served to the intent. */
    private void serve(String packageName, IBinder binder) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Marks the package as installed, which the client's hasInstalledApk checks before it
        // picks a package.
        shadowOf(mApp.getPackageManager()).installPackage(info);
        // Only an intent with exactly this action and package gets this binder; the component name
        // is what the connection reports.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(packageName), new ComponentName(packageName, "AuthService"), binder);
    }

    private static IBinder stubService() {
        // Creates the service through its lifecycle and returns the binder its onBind hands out,
        // here for a null intent.
        return Robolectric.setupService(AuthService.class).onBind(null);
    }

    /** Makes the call and idles the main looper, where the service connects, until it answers. */
    private static JSONObject call(Consumer<AuthClient.CallBack> call) throws Exception {
        // The callback stores its JSONObject here; a null after the loop means no answer within
        // about 1000 × 10 ms = 10 s, and the caller's getInt then throws, failing the test.
        AtomicReference<JSONObject> result = new AtomicReference<>();
        call.accept(result::set);
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            // The service connection and the client's answer are posted to the main looper, so
            // nothing arrives unless it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void loginGetTokenLogoutThroughTheService() throws Exception {
        serve(OLD_PACKAGE, stubService());
        AuthClient client = AuthClient.getIntance(mApp);
        // Once built, the same instance comes back, even for a null context.
        assertSame(client, AuthClient.getIntance(null));

        assertEquals(Constants.RESULT_OK, call(cb -> client.login("ann", "secret", cb)).getInt("ResultCode"));
        JSONObject token = call(client::getToken);
        assertEquals(Constants.RESULT_OK, token.getInt("ResultCode"));
        // The stub service's token starts with the user name and a colon.
        assertTrue(token.getString("Token").startsWith("ann:"));

        assertEquals(Constants.RESULT_OK, call(client::logout).getInt("ResultCode"));
        // After logout the token call answers not-logged-in, with an empty Token rather than a
        // missing one.
        JSONObject none = call(client::getToken);
        assertEquals(Constants.RESULT_ERROR_NOT_LOGIN, none.getInt("ResultCode"));
        assertEquals("", none.getString("Token"));
    }

    @Test
    public void noServiceAnswersNotConnectAndNoCallbackBindsNothing() throws Exception {
        // bindService fails for this action, as if no app offered the service.
        shadowOf(mApp).declareActionUnbindable(ACTION);
        AuthClient client = AuthClient.getIntance(mApp);

        // With no callback, login is expected to bind nothing at all.
        client.login("ann", "secret", null);
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());

        // A call that has a callback answers RESULT_ERROR_NOT_CONNECT, still with an empty Token.
        JSONObject result = call(client::getToken);
        assertEquals(Constants.RESULT_ERROR_NOT_CONNECT, result.getInt("ResultCode"));
        assertEquals("", result.getString("Token"));
    }

    @Test
    public void serviceFailuresAnswerAidlAndDataErrors() throws Exception {
        serve(OLD_PACKAGE, FAILING);
        AuthClient client = AuthClient.getIntance(mApp);

        JSONObject login = call(cb -> client.login("ann", "secret", cb));
        // A RemoteException from login becomes RESULT_ERROR_AIDL_EXCEPTION, with the Token field
        // present but empty.
        assertEquals(Constants.RESULT_ERROR_AIDL_EXCEPTION, login.getInt("ResultCode"));
        assertEquals("", login.getString("Token"));
        // A reply that isn't JSON becomes RESULT_ERROR_DATA_EXCEPTION.
        assertEquals(Constants.RESULT_ERROR_DATA_EXCEPTION, call(client::getToken).getInt("ResultCode"));
    }

    @Test
    public void bindsTheOldPackageWhenInstalledElseTheNewOne() throws Exception {
        // Any intent that is not served answers through the failing service.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName("any", "Failing"), FAILING);
        // Only the new package is installed and served; an OK login proves that package was bound,
        // since any other intent would reach FAILING.
        serve(PACKAGE, stubService());
        AuthClient client = AuthClient.getIntance(mApp);
        assertTrue(client.hasInstalledApk(PACKAGE));
        assertFalse(client.hasInstalledApk(OLD_PACKAGE));
        assertEquals(Constants.RESULT_OK, call(cb -> client.login("ann", "secret", cb)).getInt("ResultCode"));

        forgetClient();
        serve(OLD_PACKAGE, stubService());
        // Both packages are installed now, and the new package's intent leads to FAILING, so an OK
        // login proves the old package was chosen.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE), new ComponentName(PACKAGE, "Failing"), FAILING);
        AuthClient both = AuthClient.getIntance(mApp);
        assertEquals(Constants.RESULT_OK, call(cb -> both.login("ann", "secret", cb)).getInt("ResultCode"));

        // isSystemPackage looks at the FLAG_SYSTEM bit of the resolved application's flags.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        assertFalse(both.isSystemPackage(info));
        info.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        assertTrue(both.isSystemPackage(info));
    }

    @Test
    public void installStartOfTheNewPackageUnbindsABoundServiceOnly() throws Exception {
        serve(OLD_PACKAGE, stubService());
        AuthClient client = AuthClient.getIntance(mApp);
        // Names the new package while the client has bound nothing yet.
        Intent installStart = new Intent("com.chinamobile.sdk.INSTALL_START").putExtra("package", PACKAGE);
        // Android throws on the main thread when a connection that is not bound is unbound.
        mApp.sendBroadcast(installStart);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is unbound while nothing is bound.
        assertTrue(shadowOf(mApp).getUnboundServiceConnections().isEmpty());

        // Binds the connection to the old package.
        call(cb -> client.login("ann", "secret", cb));
        // Naming the old package, though it is the bound one, does not unbind.
        mApp.sendBroadcast(new Intent("com.chinamobile.sdk.INSTALL_START").putExtra("package", OLD_PACKAGE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(mApp).getUnboundServiceConnections().isEmpty());

        // Two broadcasts for the new package unbind only once, because the second finds nothing
        // bound.
        mApp.sendBroadcast(installStart);
        mApp.sendBroadcast(installStart);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        // The next call binds again.
        assertEquals(Constants.RESULT_OK, call(client::getToken).getInt("ResultCode"));
        // The rebind leaves exactly one bound connection.
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
    }
}
