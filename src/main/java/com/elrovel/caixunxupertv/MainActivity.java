package com.elrovel.caixunxupertv;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public final class MainActivity extends Activity {
    /**
     * Serves as both the load base and the navigation prefix check, so its port must match the
     * 18875 given to LocalServer.
     */
    private static final String ORIGIN = "http://127.0.0.1:18875";
    private LocalServer server;
    private WebView web;
    private FrameLayout layout;
    /**
     * Starts true so the first insets pass gives zero padding. It is read by the insets listener,
     * applyFullscreenBars and onWindowFocusChanged.
     */
    private boolean fullscreen = true;
    /**
     * Non-null while a page element's custom view covers the layout. Back handling and key
     * forwarding both check it.
     */
    private View customVideo;
    private WebChromeClient.CustomViewCallback customCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setStatusBarColor(Color.rgb(8, 11, 17));
        getWindow().setNavigationBarColor(Color.rgb(8, 11, 17));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.rgb(8, 11, 17));
        setContentView(layout);
        // In fullscreen the padding is cleared so content sits under the hidden bars. Otherwise
        // the layout is padded by the system bar insets, e.g. a 24 px status bar and a 48 px
        // navigation bar give top 24 and bottom 48. Insets are returned unconsumed either way.
        layout.setOnApplyWindowInsetsListener((view, insets) -> {
            if (fullscreen) {
                view.setPadding(0, 0, 0, 0);
                return insets;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
                );
            }
            return insets;
        });
        // Any exception while starting the server or building the WebView lands in the catch and
        // shows a message instead. If the failure comes before the WebView is built, web stays
        // null, which is why later methods check it.
        try {
            // Per-launch token shared with the local server through an HttpOnly cookie
            String token = UUID.randomUUID().toString();
            // Started before any page load so the index.html request has something to answer it.
            server = new LocalServer(getAssets(), 18875, token);
            server.start();
            web = new WebView(this);
            web.setBackgroundColor(Color.rgb(8, 11, 17));
            layout.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // With file and content access off and mixed content never allowed, pages reach data
            // only through the http origin.
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setSupportMultipleWindows(false);
            settings.setBuiltInZoomControls(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            // Set before loadUrl so the first request already carries the token. HttpOnly keeps it
            // out of page script.
            CookieManager.getInstance().setCookie(ORIGIN, "xuper_local=" + token + "; Path=/; HttpOnly; SameSite=Strict");
            // Visible to pages as window.AndroidUi. Each bridge method posts its work with
            // runOnUiThread because bridge calls do not arrive on the UI thread.
            web.addJavascriptInterface(new MobileUi(), "AndroidUi");
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String target = request.getUrl().toString();
                    if (target.startsWith(ORIGIN + "/")) return false;
                    if (request.isForMainFrame()) openExternal(target);
                    return true;
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any TLS error cancels the load instead of proceeding.
                    handler.cancel();
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                // Every page request for device permissions is denied.
                @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
                @Override public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                    // Only one custom view is shown at a time. A second request is dismissed at
                    // once through its own callback.
                    if (customVideo != null) { callback.onCustomViewHidden(); return; }
                    customVideo = view;
                    customCallback = callback;
                    web.setVisibility(View.GONE);
                    layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    setFullscreen(true);
                }
                @Override public void onHideCustomView() { hideCustomVideo(); }
            });
            // restoreState returns null when nothing could be restored, so that case also falls
            // back to a fresh load of index.html.
            if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
                web.loadUrl(ORIGIN + "/index.html");
            }
            web.setFocusable(true);
            web.setFocusableInTouchMode(true);
            web.requestFocus();
            // Runs after web exists so the page receives the fullscreen event.
            setFullscreen(true);
        } catch (Exception error) {
            TextView text = new TextView(this);
            text.setText("No se pudo iniciar CAIXUN XUPER TV. Cierra la aplicación y vuelve a abrirla.");
            text.setTextColor(Color.WHITE);
            text.setPadding(28, 40, 28, 40);
            layout.addView(text);
        }
    }

    private void openExternal(String target) {
        try {
            Uri uri = Uri.parse(target);
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || host == null) return;
            if (!host.equals("t.me") && !host.equals("telegram.me") && !host.equals("github.com") && !host.equals("app-updates.example")) return;
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception ignored) {}
    }

    private void setFullscreen(boolean enabled) {
        fullscreen = enabled;
        // Whatever the flag, this re-locks landscape and keeps the screen on. FLAG_FULLSCREEN is
        // set or cleared through the mask argument.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(enabled ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applyFullscreenBars();
        if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('xuper-fullscreen',{detail:" + (enabled ? "true" : "false") + "}))", null);
    }

    /**
     * Reads the fullscreen field rather than taking an argument, so onWindowFocusChanged can
     * reapply the current state.
     */
    private void applyFullscreenBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Fullscreen uses cutout mode ALWAYS on API 30+ and SHORT_EDGES on 28–29. The default
            // mode is restored when leaving fullscreen.
            attrs.layoutInDisplayCutoutMode = fullscreen
                ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            getWindow().setAttributes(attrs);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(!fullscreen);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // Swiping shows the bars only temporarily, and they hide again without this code
                // running.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                if (fullscreen) controller.hide(WindowInsets.Type.systemBars());
                else controller.show(WindowInsets.Type.systemBars());
            }
        } else {
            // Before API 30, the legacy visibility flags hide both bars with sticky immersive
            // mode.
            getWindow().getDecorView().setSystemUiVisibility(fullscreen
                ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                : View.SYSTEM_UI_FLAG_VISIBLE);
        }
        if (layout != null) {
            if (fullscreen) layout.setPadding(0, 0, 0, 0);
            // Makes the insets listener run again so the padding matches the new state.
            layout.requestApplyInsets();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the hidden-bar state whenever the window regains focus while fullscreen.
        if (hasFocus && fullscreen) applyFullscreenBars();
    }

    /**
     * Notifying the callback lets the WebView know its player left the custom view. Fullscreen is
     * switched off even when no view was showing, as when onHideCustomView arrives without one.
     */
    private void hideCustomVideo() {
        if (customVideo != null) {
            layout.removeView(customVideo);
            customVideo = null;
            if (customCallback != null) customCallback.onCustomViewHidden();
            customCallback = null;
            web.setVisibility(View.VISIBLE);
        }
        setFullscreen(false);
    }

    @Override
    public void onBackPressed() {
        if (customVideo != null) { hideCustomVideo(); return; }
        // Only the serialized value "true" keeps the activity. A missing handler, or a return such
        // as false or 1, calls finish().
        if (web != null) web.evaluateJavascript("window.XuperCaixunBack&&window.XuperCaixunBack()", value -> { if (!"true".equals(value)) finish(); });
        else finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While a custom video is shown, keys go through normal dispatch to the player.
        if (web == null || customVideo != null) return super.dispatchKeyEvent(event);
        String key = null;
        int fallback = 0;
        // Unlisted keys, including Back and volume, fall through to default dispatch. Back
        // therefore still reaches onBackPressed.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: key = "ArrowLeft"; fallback = 37; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: key = "ArrowRight"; fallback = 39; break;
            case KeyEvent.KEYCODE_DPAD_UP: key = "ArrowUp"; fallback = 38; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: key = "ArrowDown"; fallback = 40; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: key = "Enter"; fallback = 13; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY: key = "MediaPlay"; fallback = 415; break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: key = "MediaPause"; fallback = 19; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: key = "MediaPlayPause"; fallback = 10252; break;
            case KeyEvent.KEYCODE_MEDIA_REWIND: key = "MediaRewind"; fallback = 412; break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: key = "MediaFastForward"; fallback = 417; break;
        }
        if (key == null) return super.dispatchKeyEvent(event);
        // Actions other than down and up are consumed without being forwarded.
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) return true;
        String phase = event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup";
        // For example, holding DPAD_RIGHT sends XuperCaixunKey('ArrowRight',39,'keydown',true).
        // Returning true keeps the WebView from also handling the key natively.
        web.evaluateJavascript("window.XuperCaixunKey&&window.XuperCaixunKey('" + key + "'," + fallback + ",'" + phase + "'," + (event.getRepeatCount() > 0 ? "true" : "false") + ")", null);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved state is what restoreState reads in onCreate.
        if (web != null) web.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (web != null) {
            // Videos are paused through script before the WebView itself pauses. The screen-on
            // flag comes back only when setFullscreen or keepScreenOn(true) runs again.
            web.evaluateJavascript("document.querySelectorAll('video').forEach(v=>v.pause())", null);
            web.onPause();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override
    protected void onDestroy() {
        // The bridge is removed and the view detached before destroy. The server is closed after
        // the WebView.
        if (web != null) {
            web.removeJavascriptInterface("AndroidUi");
            layout.removeView(web);
            web.destroy();
        }
        if (server != null) server.close();
        super.onDestroy();
    }

    public final class MobileUi {
        @JavascriptInterface public void fullscreen(boolean enabled) { runOnUiThread(() -> setFullscreen(enabled)); }
        @JavascriptInterface public void external(String url) { runOnUiThread(() -> openExternal(url)); }
        @JavascriptInterface public void login(String code) {
            // The code must be 4–24 letters, digits or hyphens, so AB12-CD34 passes while null or
            // ab_12 is ignored. A valid code is copied, a toast is shown, and the Telegram link
            // goes through openExternal's host check.
            if (code == null || !code.matches("[A-Za-z0-9-]{4,24}")) return;
            runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Código CAIXUN XUPER TV", code));
                Toast.makeText(MainActivity.this, "Código copiado. Pégalo y envíalo al bot en Telegram.", Toast.LENGTH_LONG).show();
                openExternal("https://t.me/ExampleSupportBot");
            });
        }
        /**
         * Lets the page turn the screen-on flag on or off on its own, apart from setFullscreen,
         * which always adds it.
         */
        @JavascriptInterface public void keepScreenOn(boolean enabled) {
            runOnUiThread(() -> {
                if (enabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
    }
}
