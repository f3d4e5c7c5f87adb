package com.example.myapplication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against a fresh replacement API server (stubs/) on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestBase {
    protected static final String DEMO_EMAIL = "demo@veterinaria.test";
    protected static final String DEMO_PASSWORD = "demo1234";

    private static final int PORT = port();

    protected ApiServer server;

    private static int port() {
        // ApiClient reads api.base.url once, so every server of this run takes the same port.
        Integer port = Integer.getInteger("stubs.test.port");
        if (port == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("stubs.test.port", String.valueOf(port));
            System.setProperty("api.base.url", "http://127.0.0.1:" + port + "/api/");
        }
        return port;
    }

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(PORT);
        ConexionHTTP.HttpClient.getCookieManager().getCookieStore().removeAll();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in through the app's own HTTP client, as LoginActivity does. */
    protected void login(String email, String password) throws Exception {
        JSONObject json = new JSONObject().put("email", email).put("contrasena", password);
        new ConexionHTTP.HttpClient().post(ApiClient.ENDPOINT_LOGIN, json.toString());
    }

    /** Runs the main looper and lets background requests end until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks a view inside a card or a row, and runs what the click posted. */
    protected static void clickIn(View parent, int id) {
        parent.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForToast(String text) {
        waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The texts of a view and all it holds, one a line. */
    protected static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** A GET through the app's own HTTP client, with the session it holds. */
    protected static JSONObject get(String url) throws Exception {
        return new JSONObject(new ConexionHTTP.HttpClient().get(url).getBody());
    }
}
