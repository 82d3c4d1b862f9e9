/*
 * Runs each SDK call in turn and waits for it. Every call gets a listener or callback that passes
 * its result to answer, which prints it and sets mAnswered; await then idles the main looper until
 * it sees and clears that flag. serveSignInApp runs first, so the sign-in package and its binder
 * are registered before AuthClient is obtained. Because await clears the flag, each call is
 * followed by one await before the next call starts, and answers never mix.
 */
package com.chinamobile.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.chinamobile.authclient.AuthClient;
import com.chinamobile.middleware.authjs.AuthService;
import com.chinamobile.middleware.okhttps.base.BaseRequestCenter;
import com.chinamobile.middleware.okhttps.listener.DisposeDataListener;
import com.chinamobile.middleware.okhttps.listener.DisposeDownloadListener;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the SDK: signs in, reads the token and signs out through AuthClient, then
 * fetches and downloads a URL through BaseRequestCenter. Robolectric is its Android host, so it
 * runs through JUnit's runner; user, password and URL come from -Dexample.user, -Dexample.password
 * and -Dexample.url.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Used as the installed package, the intent's package and the bound component's package, so
     * all three agree.
     */
    private static final String SIGN_IN_PACKAGE = "com.chinamobile.middleware.authjs";

    /**
     * Set by answer, then read and cleared by await.
     */
    private final AtomicBoolean mAnswered = new AtomicBoolean();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        serveSignInApp(app);

        AuthClient client = AuthClient.getIntance(app);
        // An unset property gives null, which is passed to login unchanged.
        client.login(System.getProperty("example.user"), System.getProperty("example.password"), print("login"));
        await();
        client.getToken(print("getToken"));
        await();
        client.logout(print("logout"));
        await();

        String url = System.getProperty("example.url");
        // Both listener methods call answer, so the following await also returns when the request
        // fails.
        BaseRequestCenter.getRequest(app, false, url, null, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                answer("getRequest: " + responseObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                answer("getRequest failed: " + reasonObj);
            }
        }, null);
        await();

        String storageDir = Files.createTempDirectory("example").toString();
        BaseRequestCenter.downloadFile(app, url, storageDir, new DisposeDownloadListener() {
            // Progress is ignored; only success or failure ends the wait.
            @Override
            public void onProgress(Object progress) {
            }

            @Override
            public void onSuccess(Object responseObj) {
                // The result is cast to File; any other type throws ClassCastException here.
                File file = (File) responseObj;
                answer("downloadFile: " + file + ", " + file.length() + " bytes");
            }

            @Override
            public void onFailure(Object reasonObj) {
                answer("downloadFile failed: " + reasonObj);
            }
        });
        await();
    }

    /**
     * The host's part, which the sign-in app and Android do on a phone: the app installed, and the
     * stand-in's service handed to the bind of AuthClient's intent.
     */
    private static void serveSignInApp(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = SIGN_IN_PACKAGE;
        // Only the package name is set, which is enough for lookups of the sign-in package to find
        // it.
        shadowOf(app.getPackageManager()).installPackage(info);
        // Robolectric builds the service, and its onBind result is returned to binds of this
        // intent; the null intent does no harm because AuthService's onBind does not read it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.chinamobile.action.AUTH_SERVICE").setPackage(SIGN_IN_PACKAGE),
                new ComponentName(SIGN_IN_PACKAGE, AuthService.class.getName()),
                Robolectric.setupService(AuthService.class).onBind(null));
    }

    /**
     * Labels each answer with the call name, for example "login: " followed by the JSON.
     */
    private AuthClient.CallBack print(final String call) {
        return new AuthClient.CallBack() {
            @Override
            public void onResult(JSONObject jsonObject) {
                answer(call + ": " + jsonObject);
            }
        };
    }

    private void answer(String line) {
        System.out.println(line);
        mAnswered.set(true);
    }

    /** Idles the main looper, where the answers are delivered, until the call has answered. */
    private void await() throws InterruptedException {
        // getAndSet(false) reads and clears the flag in one step; if the callback already ran, the
        // loop exits without idling, and the 10 ms sleep gives work on other threads time to
        // progress.
        while (!mAnswered.getAndSet(false)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
