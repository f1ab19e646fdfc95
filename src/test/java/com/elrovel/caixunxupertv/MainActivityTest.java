/*
 * Robolectric tests that drive MainActivity through its lifecycle and check the loopback asset
 * server, the navigation rules of the WebViewClient, the "AndroidUi" JavaScript bridge, custom
 * video views, back handling, remote-key forwarding and state saving. Every launch binds the same
 * fixed port 18875, so each test's activity must be destroyed before the next one starts, which
 * the @After method does. get() talks to the running server over a raw socket, while the other
 * helpers reach the activity's views and the Robolectric shadows that record scripts and started
 * intents.
 */
package com.elrovel.caixunxupertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must match the port the activity's server binds, since get() and the port checks use 18875
     * directly.
     */
    private static final String ORIGIN = "http://127.0.0.1:18875";
    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        // setup() runs create, start and resume, so the server is listening and the page is loaded
        // when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Every activity is destroyed at the end, so its server frees the fixed port for the next test. */
    @After
    public void destroy() {
        // The lifecycle test destroys its own activity, so the isDestroyed() check keeps it from
        // being destroyed a second time.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private static FrameLayout layoutOf(MainActivity activity) {
        // The content view's first child is the activity's root FrameLayout, which holds the
        // WebView or, when the server fails, the error text.
        return (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webOf(MainActivity activity) {
        return (WebView) layoutOf(activity).getChildAt(0);
    }

    private static String lastScript(MainActivity activity) {
        // The shadow records the last string passed to evaluateJavascript, so tests compare exact
        // script text.
        return shadowOf(webOf(activity)).getLastEvaluatedJavascript();
    }

    private static Intent nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Sends a GET for path with the given Cookie header (none when null); returns status line, body and head. */
    private static String[] get(String path, String cookie) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 18875)) {
            // A 5000 ms read timeout makes a hung server fail the test instead of blocking it.
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            // The request ends with an empty line, which ends the server's header loop; a null
            // cookie sends no Cookie header at all.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            // Reads until end of stream, which the server's close after each response provides.
            for (int read; (read = in.read()) != -1; ) bytes.write(read);
            String response = bytes.toString("UTF-8");
            int split = response.indexOf("\r\n\r\n");
            // For "HTTP/1.1 200 OK\r\nContent-Type: x\r\n\r\n<p>" this gives {"HTTP/1.1 200 OK",
            // "<p>", "HTTP/1.1 200 OK\r\nContent-Type: x"}.
            return new String[] {response.substring(0, response.indexOf("\r\n")), response.substring(split + 4), response.substring(0, split)};
        }
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the other answers are fixed so they cannot
        // change the client's decision.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launchServesThePageOnlyWithTheLaunchToken() throws Exception {
        MainActivity activity = launch();
        assertEquals(ORIGIN + "/index.html", shadowOf(webOf(activity)).getLastLoadedUrl());
        // The activity stores its launch cookie for the origin, and get() sends that string back
        // as the raw Cookie header.
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        // A connection that sends nothing holds up no other request.
        Socket idle = new Socket("127.0.0.1", 18875);
        String[] page = get("/index.html", cookie);
        assertEquals("HTTP/1.1 200 OK", page[0]);
        assertTrue(page[2].contains("Content-Type: text/html; charset=utf-8"));
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), StandardCharsets.UTF_8), page[1]);
        // Both a missing cookie and a wrong token are refused before the path is looked up.
        assertEquals("HTTP/1.1 403 Forbidden", get("/index.html", null)[0]);
        assertEquals("HTTP/1.1 403 Forbidden", get("/index.html", "xuper_local=another-token")[0]);
        // A valid token with an unknown asset still gets 404, not 403.
        assertEquals("HTTP/1.1 404 Not Found", get("/missing.html", cookie)[0]);
        idle.close();
    }

    @Test
    public void takenPortShowsTheErrorText() throws Exception {
        // Holding the port before launch makes the server's start fail, so child 0 of the layout
        // is a TextView instead of the WebView; the port is released when the try block ends.
        try (ServerSocket taken = new ServerSocket(18875, 50, InetAddress.getByName("127.0.0.1"))) {
            MainActivity activity = launch();
            View shown = layoutOf(activity).getChildAt(0);
            assertTrue(shown instanceof TextView);
            assertTrue(((TextView) shown).getText().toString().startsWith("No se pudo iniciar"));
        }
    }

    @Test
    public void onlyLocalUrlsStayAndOnlyListedHttpsHostsLeave() {
        MainActivity activity = launch();
        WebView web = webOf(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A URL on the local origin returns false, so the WebView loads it itself and no intent
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(web, request(ORIGIN + "/other.html", true)));
        assertNull(nextStarted(activity));
        for (String host : Arrays.asList("t.me", "telegram.me", "github.com", "app-updates.example")) {
            // Each listed https host is taken out of the WebView and opened with ACTION_VIEW for
            // the exact URL.
            assertTrue(client.shouldOverrideUrlLoading(web, request("https://" + host + "/page", true)));
            Intent intent = nextStarted(activity);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse("https://" + host + "/page"), intent.getData());
        }
        for (String url : Arrays.asList("http://t.me/page", "https://example.com/", "http://127.0.0.1:188751/index.html")) {
            // Plain http, an unlisted host and an origin whose text differs from ORIGIN are all
            // blocked.
            assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
        }
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://t.me/page", false)));
        // getNextStartedActivity() takes intents off a queue, so null here shows that neither the
        // blocked URLs above nor the subframe request to a listed host started anything.
        assertNull(nextStarted(activity));

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // Any SSL error is cancelled rather than allowed to proceed.
        client.onReceivedSslError(web, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        AtomicInteger denied = new AtomicInteger();
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) {}
            @Override public void deny() { denied.incrementAndGet(); }
        });
        // A camera request even from the local origin is denied, exactly once.
        assertEquals(1, denied.get());
    }

    @Test
    public void bridgeCopiesLoginOpensLinksAndSetsScreenFlags() {
        MainActivity activity = launch();
        MainActivity.MobileUi ui = (MainActivity.MobileUi) shadowOf(webOf(activity)).getJavascriptInterface("AndroidUi");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each of these codes is rejected, leaving the clipboard empty and starting no activity.
        for (String bad : Arrays.asList(null, "", "abc", "bad code!", "A234567890123456789012345")) ui.login(bad);
        assertFalse(clipboard.hasPrimaryClip());
        assertNull(nextStarted(activity));
        // An accepted code is copied to the clipboard, announced by a toast and followed by a view
        // intent for the bot link.
        ui.login("AB-12");
        assertEquals("AB-12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Código copiado. Pégalo y envíalo al bot en Telegram.", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("https://t.me/ExampleSupportBot"), nextStarted(activity).getData());

        // external() opens only https URLs; the http one starts nothing.
        ui.external("http://github.com/");
        assertNull(nextStarted(activity));
        ui.external("https://github.com/");
        assertEquals(Uri.parse("https://github.com/"), nextStarted(activity).getData());

        ui.keepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ui.keepScreenOn(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void bridgeFullscreenPadsTheLayoutOnlyOutsideFullscreen() {
        MainActivity activity = launch();
        MainActivity.MobileUi ui = (MainActivity.MobileUi) shadowOf(webOf(activity)).getJavascriptInterface("AndroidUi");
        FrameLayout layout = layoutOf(activity);
        // Top and bottom bars of 24 and 48 pixels, so padding shows whether the insets were
        // applied.
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build();
        // Leaving fullscreen tells the page through a 'xuper-fullscreen' event with detail false,
        // clears FLAG_FULLSCREEN and pads the layout by the bar insets.
        ui.fullscreen(false);
        assertEquals("window.dispatchEvent(new CustomEvent('xuper-fullscreen',{detail:false}))", lastScript(activity));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layout.dispatchApplyWindowInsets(insets);
        assertEquals(Arrays.asList(0, 24, 0, 48), Arrays.asList(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom()));
        // In fullscreen the same insets give no vertical padding, the page gets detail true and
        // the flag is set.
        ui.fullscreen(true);
        layout.dispatchApplyWindowInsets(insets);
        assertEquals("window.dispatchEvent(new CustomEvent('xuper-fullscreen',{detail:true}))", lastScript(activity));
        assertEquals(0, layout.getPaddingTop() + layout.getPaddingBottom());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void customVideoViewReplacesTheWebViewUntilHidden() {
        MainActivity activity = launch();
        WebView web = webOf(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        FrameLayout layout = layoutOf(activity);
        View video = new View(activity);
        AtomicInteger hidden = new AtomicInteger();
        // Showing a custom view hides the WebView and places the video in the same layout.
        chrome.onShowCustomView(video, hidden::incrementAndGet);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(layout, video.getParent());
        View second = new View(activity);
        AtomicInteger secondHidden = new AtomicInteger();
        // A second custom view while one is shown is refused: its callback runs once and it is
        // never attached.
        chrome.onShowCustomView(second, secondHidden::incrementAndGet);
        assertEquals(1, secondHidden.get());
        assertNull(second.getParent());

        // Back while a custom view is shown only hides it, runs its callback and keeps the
        // activity open.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(1, hidden.get());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(activity.isFinishing());

        // onHideCustomView takes the same hiding path, so the callback count reaches 2 and the
        // WebView is visible again.
        chrome.onShowCustomView(video, hidden::incrementAndGet);
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(2, hidden.get());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void backAsksThePageAndFinishesUnlessItAnswersTrue() {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(webOf(activity));
        // Back first asks the page's hook; the activity finishes only once the callback reports
        // something other than "true", such as "null".
        activity.onBackPressed();
        assertEquals("window.XuperCaixunBack&&window.XuperCaixunBack()", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteKeysReachThePageHookAndOtherKeysDoNot() {
        MainActivity activity = launch();
        // Forwarded keys are consumed and passed to the page hook with a key name, a numeric code,
        // the phase and a repeat flag; a repeat count of 2 gives true.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertEquals("window.XuperCaixunKey&&window.XuperCaixunKey('ArrowLeft',37,'keydown',false)", lastScript(activity));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_ENTER, 2)));
        assertEquals("window.XuperCaixunKey&&window.XuperCaixunKey('Enter',13,'keydown',true)", lastScript(activity));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertEquals("window.XuperCaixunKey&&window.XuperCaixunKey('MediaPlayPause',10252,'keyup',false)", lastScript(activity));
        String before = lastScript(activity);
        // ACTION_MULTIPLE is consumed but not forwarded, and KEYCODE_A is not forwarded, so the
        // last script stays the play-pause one.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_DPAD_UP, 3)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(before, lastScript(activity));
    }

    @Test
    public void lifecyclePausesSavesRestoresAndFreesThePort() throws Exception {
        MainActivity activity = launch();
        ShadowWebView web = shadowOf(webOf(activity));
        // Pausing stops every video element, pauses the WebView and clears FLAG_KEEP_SCREEN_ON.
        controller.pause();
        assertEquals("document.querySelectorAll('video').forEach(v=>v.pause())", web.getLastEvaluatedJavascript());
        assertTrue(web.wasOnPauseCalled());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.resume();

        web.pushEntryToHistory(ORIGIN + "/index.html#saved");
        // recreate() saves and restores instance state, so the new WebView's history still points
        // at the pushed entry.
        controller.recreate();
        WebView restored = webOf(controller.get());
        assertEquals(ORIGIN + "/index.html#saved", restored.copyBackForwardList().getCurrentItem().getUrl());

        // Destroying removes the bridge and destroys the WebView; binding port 18875 afterwards
        // throws if the server still holds it.
        controller.pause().stop().destroy();
        assertNull(shadowOf(restored).getJavascriptInterface("AndroidUi"));
        assertTrue(shadowOf(restored).wasDestroyCalled());
        new ServerSocket(18875, 50, InetAddress.getByName("127.0.0.1")).close();
    }
}
