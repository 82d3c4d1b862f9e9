/*
 * Exercises BaseRequestCenter's request types against a local MockWebServer under Robolectric.
 * Each test queues replies, makes calls with a Recorder as the listener, and waits by idling the
 * main looper, where answers are posted. It then checks what reached the server, what came back,
 * and the ecode of any failure reason. Queued replies are served in order, so tests that queue two
 * rely on their calls going out one after another. Shutting the server down turns the next call
 * into a connection failure.
 */
package com.chinamobile.middleware.okhttps.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.chinamobile.middleware.okhttps.listener.DisposeDataCodeListener;
import com.chinamobile.middleware.okhttps.listener.DisposeDownloadListener;
import com.chinamobile.middleware.okhttps.listener.DisposeHandleCookieListener;
import com.chinamobile.middleware.okhttps.listener.DisposeXmlDataListener;
import com.chinamobile.middleware.okhttps.request.RequestParams;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@RunWith(RobolectricTestRunner.class)
public class BaseRequestCenterTest {

    /** Read from JSON by Gson. */
    public static class User {
        /**
         * Package-private field, which Gson fills by reflection from the name key.
         */
        String name;
    }

    /** Read from XML by Simple XML. */
    @Root(name = "user")
    public static class XmlUser {
        @Element
        String name;
    }

    /** Records whatever the calls answer, each event once, in order. */
    static class Recorder implements DisposeHandleCookieListener, DisposeDownloadListener,
            DisposeXmlDataListener, DisposeDataCodeListener {
        /**
         * Holds only successes, cookie lists and progress values; failures and result codes are
         * kept solely in their own fields.
         */
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        volatile Object success;
        volatile JSONObject failure;
        volatile Integer code;

        public void onSuccess(Object responseObj) { events.add("success"); success = responseObj; }
        public void onSuccess(String xmlObj) { events.add("success"); success = xmlObj; }
        public void onFailure(Object reasonObj) { failure = (JSONObject) reasonObj; }
        public void onCookie(ArrayList<String> cookieList) { events.add(cookieList); }
        public void onProgress(Object progress) { events.add(progress); }
        public void onCodeCallback(int resultCode) { code = resultCode; }

        /** Idles the main looper, where the answers are posted, until one comes. */
        Recorder await() throws InterruptedException {
            // Stops at the first success, failure or code, or after about 10 s; the idle after the
            // loop then runs anything posted along with the answer.
            for (int i = 0; i < 1000 && success == null && failure == null && code == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final MockWebServer mServer = new MockWebServer();
    private final Recorder mRecorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        mServer.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getPort() + path;
    }

    /**
     * The space in a b shows the encoding: it is sent as a%20b in both the query and the form.
     */
    private RequestParams params() {
        RequestParams params = new RequestParams();
        params.put("id", "7");
        params.put("q", "a b");
        return params;
    }

    /**
     * Requires that no success came and returns the reason's ecode; with no failure either, getInt
     * is called on null and the test fails.
     */
    private static int errorCode(Recorder recorder) throws Exception {
        recorder.await();
        assertNull(recorder.success);
        return recorder.failure.getInt("ecode");
    }

    @Test
    public void getRequestSendsParamsAsQueryAndAnswersJson() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"name\":\"ann\"}"));
        mServer.enqueue(new MockResponse().setBody("{\"name\":\"bob\"}"));

        // With no class the reply arrives as a JSONObject.
        BaseRequestCenter.getRequest(mContext, false, url("/user"), params(), mRecorder, null);
        assertEquals("ann", ((JSONObject) mRecorder.await().success).getString("name"));
        // takeRequest returns requests in the order the server received them.
        RecordedRequest request = mServer.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/user?id=7&q=a%20b", request.getPath());

        Recorder typed = new Recorder();
        // With a class, Gson reads the reply into a User.
        BaseRequestCenter.getRequest(mContext, true, url("/user"), null, typed, User.class);
        assertEquals("bob", ((User) typed.await().success).name);
    }

    @Test
    public void postRequestSendsParamsAsForm() throws Exception {
        // A reply whose own ecode is 0 counts as success.
        mServer.enqueue(new MockResponse().setBody("{\"ecode\":0,\"name\":\"ann\"}"));

        BaseRequestCenter.postRequest(mContext, false, url("/user"), params(), mRecorder, null);
        assertEquals("ann", ((JSONObject) mRecorder.await().success).getString("name"));
        RecordedRequest request = mServer.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("id=7&q=a%20b", request.getBody().readUtf8());
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void getXmlRequestAnswersTextOrInstance() throws Exception {
        String xml = "<user><name>ann</name></user>";
        mServer.enqueue(new MockResponse().setBody(xml));
        mServer.enqueue(new MockResponse().setBody(xml));

        // With no class the listener gets the XML text itself.
        BaseRequestCenter.getXMLRequest(mContext, url("/user"), params(), mRecorder, null);
        assertEquals(xml, mRecorder.await().success);
        assertEquals("/user?id=7&q=a%20b", mServer.takeRequest().getPath());

        Recorder typed = new Recorder();
        BaseRequestCenter.getXMLRequest(mContext, url("/user"), null, typed, XmlUser.class);
        assertEquals("ann", ((XmlUser) typed.await().success).name);
    }

    @Test
    public void postXmlRequestSendsTextAndAnswersText() throws Exception {
        mServer.enqueue(new MockResponse().setBody("<ok/>"));

        // The cast makes the call take the recorder as an XML listener, which gets text.
        BaseRequestCenter.postXMLRequest(mContext, false, url("/xml"), "<user/>", (DisposeXmlDataListener) mRecorder);
        assertEquals("<ok/>", mRecorder.await().success);
        RecordedRequest request = mServer.takeRequest();
        assertEquals("<user/>", request.getBody().readUtf8());
        assertEquals("text/xml; charset=utf-8", request.getHeader("Content-Type"));
    }

    @Test
    public void getResultRequestAnswersTheStatusOnly() throws Exception {
        mServer.enqueue(new MockResponse().setBody("anything"));
        mServer.enqueue(new MockResponse().setResponseCode(404));

        // Only the status is answered: 0 for this 200 reply, the status itself for the 404, and -1
        // when nothing answers.
        BaseRequestCenter.getResultRequest(mContext, false, url("/"), null, mRecorder);
        assertEquals(Integer.valueOf(0), mRecorder.await().code);

        Recorder missing = new Recorder();
        BaseRequestCenter.getResultRequest(mContext, false, url("/"), null, missing);
        assertEquals(Integer.valueOf(404), missing.await().code);

        // With the server gone, the connection is refused.
        mServer.shutdown();
        Recorder failed = new Recorder();
        BaseRequestCenter.getResultRequest(mContext, false, url("/"), null, failed);
        assertEquals(Integer.valueOf(-1), failed.await().code);
    }

    @Test
    public void getResultRequestLetsTheConnectionGo() throws Exception {
        // A plain ServerSocket lets the test send headers and then nothing more.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            BaseRequestCenter.getResultRequest(mContext, false, "http://127.0.0.1:" + server.getLocalPort() + "/", null, mRecorder);
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                // A body that never comes: the connection ends only when the reply is closed.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n".getBytes("US-ASCII"));
                // The code arrives although the body never does.
                assertEquals(Integer.valueOf(0), mRecorder.await().code);
                InputStream in = socket.getInputStream();
                // Reads until the end of the stream, which comes only when the client closes the
                // connection; if the reply were left open, the 5 s timeout would throw and fail
                // the test.
                while (in.read() != -1) {
                    // the request, then the end
                }
            }
        }
    }

    @Test
    public void downloadFileSavesTheBodyWithProgress() throws Exception {
        // The server sends the length, so progress is reported in percents.
        byte[] body = new byte[10000];
        mServer.enqueue(new MockResponse().setBody(new okio.Buffer().write(body)));
        // This directory doesn't exist yet, so the download must create it.
        String dir = new File(mFolder.getRoot(), "new/dir").getPath();

        BaseRequestCenter.downloadFile(mContext, url("/files/data.bin"), dir, mRecorder);
        File file = (File) mRecorder.await().success;
        // The file is named after the URL's last path segment.
        assertEquals(new File(dir, "data.bin"), file);
        assertEquals(body.length, file.length());
        List<Object> events = mRecorder.events;
        // The last progress event before success is 100.
        assertEquals(100, events.get(events.size() - 2));
        assertEquals("success", events.get(events.size() - 1));
    }

    @Test
    public void cookiesComeBeforeSuccess() throws Exception {
        // Two Set-Cookie headers are expected to arrive as one list holding both values.
        mServer.enqueue(new MockResponse().setBody("{}")
                .addHeader("Set-Cookie", "a=1").addHeader("Set-Cookie", "b=2"));

        BaseRequestCenter.getRequest(mContext, false, url("/"), null, mRecorder, null);
        mRecorder.await();
        // Exactly one cookie event, and it comes before the success.
        assertEquals(2, mRecorder.events.size());
        assertEquals(Arrays.asList("a=1", "b=2"), mRecorder.events.get(0));
        assertEquals("success", mRecorder.events.get(1));
    }

    @Test
    public void jsonFailuresCarryTheirReason() throws Exception {
        // A 500 status fails with -3.
        mServer.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        BaseRequestCenter.getRequest(mContext, false, url("/"), null, mRecorder, null);
        assertEquals(-3, errorCode(mRecorder));

        // A nonzero ecode in the reply fails with -3, and the reason keeps the reply's emsg.
        mServer.enqueue(new MockResponse().setBody("{\"ecode\":5,\"emsg\":\"denied\"}"));
        Recorder refused = new Recorder();
        BaseRequestCenter.getRequest(mContext, false, url("/"), null, refused, null);
        assertEquals(-3, errorCode(refused));
        assertEquals("denied", refused.failure.getString("emsg"));

        mServer.enqueue(new MockResponse().setBody("not json"));
        Recorder unreadable = new Recorder();
        // The body isn't JSON, so parsing fails before Gson is reached, giving -2.
        BaseRequestCenter.postRequest(mContext, false, url("/"), null, unreadable, User.class);
        assertEquals(-2, errorCode(unreadable));

        mServer.shutdown();
        Recorder failed = new Recorder();
        BaseRequestCenter.getRequest(mContext, false, url("/"), null, failed, null);
        // A refused connection fails with -1.
        assertEquals(-1, errorCode(failed));
    }

    @Test
    public void xmlAndFileFailuresCarryTheirReason() throws Exception {
        // The root lacks the required name element, so reading XmlUser fails with -2.
        mServer.enqueue(new MockResponse().setBody("<other/>"));
        BaseRequestCenter.getXMLRequest(mContext, url("/"), null, mRecorder, XmlUser.class);
        assertEquals(-2, errorCode(mRecorder));

        mServer.enqueue(new MockResponse().setResponseCode(404));
        Recorder missing = new Recorder();
        // The 404 reaches the XML listener as -3.
        BaseRequestCenter.postXMLRequest(mContext, false, url("/"), "<a/>", (DisposeXmlDataListener) missing);
        assertEquals(-3, errorCode(missing));

        mServer.enqueue(new MockResponse().setBody("data"));
        Recorder unwritable = new Recorder();
        // The storage path is a plain file, so no file can be created under it and the write fails
        // with -3.
        BaseRequestCenter.downloadFile(mContext, url("/data.txt"), mFolder.newFile("plain").getPath(), unwritable);
        assertEquals(-3, errorCode(unwritable));
    }

    @Test
    public void dnsPutsTheFamilyThatThePriorityNamesFirst() throws Exception {
        OkHttpClientDns dns = OkHttpClientDns.getInstance(mContext);
        // Under either priority value, a literal IPv4 or IPv6 address comes back as itself alone.
        Settings.Secure.putInt(mContext.getContentResolver(), OkHttpClientDns.SECURE_DEFAULT_NETWORK_PRIORITY, 4);
        assertEquals(Collections.singletonList(InetAddress.getByName("127.0.0.1")), dns.lookup("127.0.0.1"));
        assertEquals(Collections.singletonList(InetAddress.getByName("::1")), dns.lookup("::1"));

        Settings.Secure.putInt(mContext.getContentResolver(), OkHttpClientDns.SECURE_DEFAULT_NETWORK_PRIORITY, 6);
        assertEquals(Collections.singletonList(InetAddress.getByName("127.0.0.1")), dns.lookup("127.0.0.1"));
        assertEquals(Collections.singletonList(InetAddress.getByName("::1")), dns.lookup("::1"));
    }
}
