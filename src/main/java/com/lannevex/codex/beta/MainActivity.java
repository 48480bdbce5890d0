/*
 * Runs a game bundled in the app's assets inside a full-screen WebView. Requests to a virtual
 * https host under /game/ are answered from the assets folder, and other URLs are refused, except
 * data and blob URLs. onCreate deletes outdated saves, configures the WebView, installs clients
 * that route navigation and requests through local() and resource(), and loads the start page,
 * with a compatible-graphics flag after a renderer crash. Page scripts reach SharedPreferences
 * through the LocalProgress bridge. Pause and resume are forwarded to the game engine by script,
 * and unrecoverable failures cover the screen with a tap-to-recreate message.
 */
package com.lannevex.codex.beta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Must match the host checked in local() and used in START, or the start page itself would be
   * refused.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private static final String START = "https://appassets.androidplatform.net/game/index.html?client=android-r365";
  /**
   * Preference boolean recording privacy consent; consent stored under any other key name is not
   * read.
   */
  private static final String PRIVACY_KEY = "privacy-accepted-2026-11-14-v1";
  /**
   * Compared with the stored "assetRevision" in onCreate; raising it clears the WebView cache once
   * on the next launch.
   */
  private static final int ASSET_REVISION = 365;
  private static final String SAVE_EPOCH_KEY = "saveEpoch";
  /**
   * applySaveEpoch wipes game saves once while the stored epoch is below this value.
   */
  private static final int SAVE_EPOCH = 360;

  private FrameLayout root;
  private WebView web;
  private SharedPreferences progress;
  /**
   * Volatile because onPageStarted writes it on the UI thread while the bridge methods read it on
   * the WebView binder thread.
   */
  private volatile boolean localPage = false;
  /**
   * Set once by showFatal; it stops lifecycle scripts and further overlays until recreate() builds
   * a new instance.
   */
  private boolean fatal = false;
  /**
   * Carried across recreate() through the saved state so the reload asks the page for compatible
   * graphics.
   */
  private boolean graphicsRecovery = false;
  private static final String GRAPHICS_RECOVERY_KEY = "darkgoldGraphicsRecovery";

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stored so the recreate() started by tapping the fatal message restores the flag in onCreate.
    outState.putBoolean(GRAPHICS_RECOVERY_KEY, graphicsRecovery);
    super.onSaveInstanceState(outState);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    setContentView(root);
    progress = getSharedPreferences("darkgold-beta-progress-v1", MODE_PRIVATE);
    // Must succeed before the page can read saves; a failed commit shows a message, and tapping it
    // reruns onCreate and retries.
    if (!applySaveEpoch()) { showFatal("旧存档未能清理。点击重试后进入游戏。"); return; }
    boolean profile = getIntent().getBooleanExtra("performanceProbe", false);
    // Remote debugging is on only when the launching intent carries performanceProbe=true.
    WebView.setWebContentsDebuggingEnabled(profile);
    graphicsRecovery = state != null && state.getBoolean(GRAPHICS_RECOVERY_KEY, false);
    // The constructor throws when the system WebView provider cannot load, so the failure becomes
    // a message instead of a crash.
    try { web = new WebView(this); }
    catch (RuntimeException error) {
      Log.e("DarkgoldWeb", "WebView provider could not start", error);
      showFatal("系统 WebView 未能启动。请更新 Android System WebView 后重新进入；进度会保留。");
      return;
    }
    web.setBackgroundColor(Color.BLACK);
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    WebSettings s = web.getSettings();
    // File and content access stay off because every page resource arrives through
    // shouldInterceptRequest on the virtual host.
    s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setMediaPlaybackRequiresUserGesture(true); s.setSupportMultipleWindows(false);
    s.setSupportZoom(false); s.setBuiltInZoomControls(false); s.setDisplayZoomControls(false);
    s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setTextZoom(100); s.setCacheMode(WebSettings.LOAD_DEFAULT);
    // For example, a stored revision of 0 on first run or 364 after an update differs from 365, so
    // the cache is cleared and 365 is saved.
    if (progress.getInt("assetRevision", 0) != ASSET_REVISION) { web.clearCache(true); progress.edit().putInt("assetRevision", ASSET_REVISION).apply(); }
    web.addJavascriptInterface(new LocalProgress(), "DarkgoldLocal");
    web.setWebChromeClient(new WebChromeClient() {
      // Returning true suppresses default console output, so only errors and [DG-HEALTH] lines
      // reach Logcat.
      @Override public boolean onConsoleMessage(ConsoleMessage message) {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) Log.e("DarkgoldWeb", message.message());
        else if (message.message().startsWith("[DG-HEALTH]")) Log.i("DarkgoldHealth", message.message());
        return true;
      }
    });
    web.setWebViewClient(new WebViewClient() {
      // Returning true blocks the navigation, so the frame can never leave the local /game/ pages.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !local(request.getUrl()); }
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return !local(Uri.parse(url)); }
      // Recomputed at each page start; every bridge method refuses to act unless the current page
      // is local.
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) { localPage = local(Uri.parse(url)); }
      // Every request, subresources included, passes here; a null result lets the WebView load it
      // itself.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return resource(request.getUrl()); }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures are fatal; a missing image or script does not block the game.
        if (request.isForMainFrame()) showFatal("无法载入本地游戏。点击重新载入；不会清除进度。");
      }
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.w("DarkgoldWeb", "Renderer exited: " + (detail.didCrash() ? "crashed" : "reclaimed") + ", priority=" + detail.rendererPriorityAtExit() + ", assetRevision=" + ASSET_REVISION);
        // The dead view is detached, destroyed and cleared from web so that lifecycle and
        // onDestroy skip it. Returning true reports the crash as handled, so the app process keeps
        // running.
        localPage = false; graphicsRecovery = true; root.removeView(view); if (web == view) web = null; view.destroy();
        showFatal("画面进程已退出。点击重新进入兼容模式；最近已保存的进度会保留。"); return true;
      }
    });
    installInsets(); immersive();
    web.loadUrl(START + (graphicsRecovery ? "&graphics=compatible" : ""));
  }

  /**
   * Example: a stored epoch of 0 removes every key with either save prefix, then commits 360
   * synchronously and returns whether the commit succeeded. At 360 or above nothing changes.
   */
  private boolean applySaveEpoch() {
    int current = progress.getInt(SAVE_EPOCH_KEY, 0);
    if (current >= SAVE_EPOCH) return true;
    SharedPreferences.Editor editor = progress.edit();
    for (String key : progress.getAll().keySet()) {
      if (key.startsWith("save:ember-oath-") || key.startsWith("save:darkgold-r349-rebuilt:ember-oath-")) editor.remove(key);
    }
    return editor.putInt(SAVE_EPOCH_KEY, SAVE_EPOCH).commit();
  }

  private boolean local(Uri u) {
    return "https".equals(u.getScheme()) && HOST.equals(u.getHost()) && u.getPort() == -1 && u.getPath() != null && u.getPath().startsWith("/game/");
  }

  private WebResourceResponse denied(int code, String reason) {
    // Refusals carry an empty body and no-store so they are never cached.
    return new WebResourceResponse("text/plain", "UTF-8", code, reason, Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
  }

  private WebResourceResponse resource(Uri url) {
    if ("data".equals(url.getScheme()) || "blob".equals(url.getScheme())) return null;
    if (!local(url)) return denied(403, "Forbidden");
    String path = url.getPath();
    // Rejects traversal segments, backslashes and NUL characters before the path becomes an asset
    // name.
    if (path.contains("..") || path.contains("\\") || path.indexOf(0) >= 0) return denied(403, "Forbidden");
    // Example: "/game/" becomes "game/index.html", relative to the assets root once the leading
    // slash is removed.
    String relative = path.endsWith("/") ? path + "index.html" : path;
    relative = relative.substring(1);
    // Without a dot, lastIndexOf returns -1, so the whole path becomes the extension and the type
    // falls back to octet-stream.
    String ext = relative.substring(relative.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    // Only text types get a charset; binary types keep a null encoding.
    String mime = "application/octet-stream", encoding = null;
    if (ext.equals("html")) { mime = "text/html"; encoding = "UTF-8"; }
    else if (ext.equals("js")) { mime = "application/javascript"; encoding = "UTF-8"; }
    else if (ext.equals("json")) { mime = "application/json"; encoding = "UTF-8"; }
    else if (ext.equals("css")) { mime = "text/css"; encoding = "UTF-8"; }
    else if (ext.equals("webp")) mime = "image/webp";
    else if (ext.equals("png")) mime = "image/png";
    else if (ext.equals("jpg") || ext.equals("jpeg")) mime = "image/jpeg";
    else if (ext.equals("ico")) mime = "image/x-icon";
    else if (ext.equals("ogg")) mime = "audio/ogg";
    else if (ext.equals("wav")) mime = "audio/wav";
    else if (ext.equals("mp3")) mime = "audio/mpeg";
    else if (ext.equals("ttf")) mime = "font/ttf";
    else if (ext.equals("wasm")) mime = "application/wasm";
    // no-cache makes the WebView revalidate; a missing asset makes open() throw, which becomes a
    // logged 404.
    try { return new WebResourceResponse(mime, encoding, 200, "OK", Collections.singletonMap("Cache-Control", "no-cache"), getAssets().open(relative)); }
    catch (Exception missing) { Log.e("DarkgoldAsset", "Missing " + relative); return denied(404, "Not Found"); }
  }

  private void installInsets() {
    // On Android 11 and later the content is drawn behind the system bars, which immersive()
    // hides.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      int left = 0, top = 0, right = 0, bottom = 0;
      // Padding covers only display-cutout safe insets; before Android 9 it stays zero.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
        left = insets.getDisplayCutout().getSafeInsetLeft(); top = insets.getDisplayCutout().getSafeInsetTop();
        right = insets.getDisplayCutout().getSafeInsetRight(); bottom = insets.getDisplayCutout().getSafeInsetBottom();
      }
      view.setPadding(left, top, right, bottom); return insets;
    });
  }

  /**
   * Called from onCreate, onResume and on window focus gain, since the system can show the bars
   * again.
   */
  private void immersive() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) { controller.hide(WindowInsets.Type.systemBars()); controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
    } else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
  }

  private void lifecycle(boolean pause) {
    if (web == null || fatal) return;
    // Pausing emits the hide event, flushes progress when the page defines a flush function, then
    // pauses; resuming reverses that order.
    String command = pause ? "c.game.emit(c.Game.EVENT_HIDE);if(window.DarkgoldFlushProgress)window.DarkgoldFlushProgress();c.game.pause();"
      : "c.game.resume();c.game.emit(c.Game.EVENT_SHOW);";
    // The engine module is loaded through System.import when present, and any script error is
    // swallowed.
    web.evaluateJavascript("if(window.System)System.import('cc').then(function(c){" + command + "}).catch(function(){});", null);
  }

  /**
   * The pause script is sent before the WebView pauses its timers.
   */
  @Override protected void onPause() { lifecycle(true); if (web != null) { web.onPause(); web.pauseTimers(); } super.onPause(); }
  @Override protected void onResume() {
    // Timers resume before the resume script is sent, and nothing runs after a fatal error.
    super.onResume(); if (web != null && !fatal) { web.resumeTimers(); web.onResume(); lifecycle(false); immersive(); }
  }
  @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) immersive(); }
  private boolean acceptedPrivacy() { return progress.getBoolean(PRIVACY_KEY, false); }
  @Override public void onBackPressed() {
    // Before consent, back closes the activity without the exit dialog.
    if (!acceptedPrivacy()) { finish(); return; }
    if (web != null && !fatal) {
      // The page returns true when it closed its privacy panel. The callback is asynchronous, so
      // the activity is checked again before the dialog.
      web.evaluateJavascript("!!(window.DarkgoldPrivacy&&window.DarkgoldPrivacy.close())", result -> {
        if (!"true".equals(result) && !isFinishing() && !isDestroyed()) showExitDialog();
      });
      return;
    }
    showExitDialog();
  }
  private void showExitDialog() {
    new AlertDialog.Builder(this).setTitle("退出暗金秘录？").setMessage("已获得的装备与成长会自动保存在本机。关闭游戏后不产生离线收益。")
      .setNegativeButton("继续战斗", null).setPositiveButton("退出", (d, w) -> finish()).show();
  }

  /**
   * The bridge is removed and the view detached before destroy, and web is cleared so later
   * callbacks skip it.
   */
  @Override protected void onDestroy() { localPage = false; if (web != null) { web.removeJavascriptInterface("DarkgoldLocal"); root.removeView(web); web.destroy(); web = null; } super.onDestroy(); }

  private void showFatal(String text) {
    // Posted to the UI thread because WebView callbacks may arrive elsewhere; the fatal check
    // keeps only the first message.
    runOnUiThread(() -> {
      if (fatal) return; fatal = true; TextView view = new TextView(this); view.setText(text); view.setTextColor(Color.rgb(241, 211, 155)); view.setTextSize(20);
      view.setGravity(Gravity.CENTER); view.setPadding(32, 32, 32, 32); view.setBackgroundColor(Color.rgb(13, 15, 18));
      root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      view.setOnClickListener(clicked -> recreate());
    });
  }

  public final class LocalProgress {
    @JavascriptInterface public boolean privacyAccepted() { return localPage && acceptedPrivacy(); }
    /**
     * Commits synchronously, and only when consent is not already stored.
     */
    @JavascriptInterface public boolean acceptPrivacy() { return localPage && (acceptedPrivacy() || progress.edit().putBoolean(PRIVACY_KEY, true).commit()); }
    @JavascriptInterface public void leaveBeforePrivacy() { if (localPage && !acceptedPrivacy()) runOnUiThread(MainActivity.this::finish); }
    /**
     * Example: "ember-oath-slot1" passes; a key with a colon, or 120 or more characters, fails.
     */
    private boolean allowed(String key) { return key != null && key.startsWith("ember-oath-") && key.length() < 120 && key.indexOf(':') < 0; }
    /** Copies a QA JSON report supplied by the game to the clipboard after checking its build, platform and profile. */
    @JavascriptInterface public boolean copyPlaytest(String json) { // invoked from the WebView binder thread
      // The report is capped at 1,048,576 characters, and a malformed report returns false.
      if (!localPage || !acceptedPrivacy() || json == null || json.length() > 1048576) return false;
      try {
        JSONObject value = new JSONObject(json);
        if (!"journey-qa1".equals(value.optString("build")) || !"android".equals(value.optString("platform")) || !allowed(value.optString("profile"))) return false;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) return false;
        clipboard.setPrimaryClip(ClipData.newPlainText("暗金秘录试玩记录", json)); return true;
      } catch (Exception ignored) { return false; }
    }
    @JavascriptInterface public String read(String key) { // invoked from the WebView binder thread
      // A missing save, and any refused call, both return an empty string.
      return localPage && acceptedPrivacy() && allowed(key) ? progress.getString("save:" + key, "") : "";
    }
    @JavascriptInterface public boolean write(String key, String json) { // invoked from the WebView binder thread
      // The limit is 4 × 1024 × 1024 characters, and the text must be JSON with version 1 and
      // object-valued game and meta fields.
      if (!localPage || !acceptedPrivacy() || !allowed(key) || json == null || json.length() > 4 * 1024 * 1024) return false;
      try { JSONObject value = new JSONObject(json); if (value.optInt("version") != 1 || value.optJSONObject("game") == null || value.optJSONObject("meta") == null) return false;
        String current = progress.getString("save:" + key, "");
        // An identical save skips the disk write and still reports success.
        if (json.equals(current)) return true;
        // The key gets the "save:" prefix, the same one applySaveEpoch removes; commit returns
        // whether the write reached storage.
        return progress.edit().putString("save:" + key, json).commit();
      } catch (Exception error) { return false; }
    }
  }
}
