/*
 * Drives MainActivity under Robolectric and checks its contract through the WebView shadow: what
 * it loads and serves, which navigations it allows, how the DarkgoldLocal bridge guards saves,
 * consent and the clipboard, and how back, pause, load errors, renderer crashes and destroy are
 * handled. Most tests call open(), which also reports onPageStarted for the loaded URL, because
 * the bridge refuses work until a local page has started. consented() adds privacy acceptance on
 * top of that, which saves and clipboard copies need. Stored values are checked by reading the
 * same SharedPreferences file the activity writes, and these values persist across activities
 * built within one test.
 */
package com.lannevex.codex.beta;

import static com.lannevex.codex.beta.Launch.request;
import static com.lannevex.codex.beta.Launch.root;
import static com.lannevex.codex.beta.Launch.webView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The r365 in the query matches the asset revision of 365 that the first test expects to be
   * stored.
   */
  static final String START = "https://appassets.androidplatform.net/game/index.html?client=android-r365";
  /**
   * The smallest save the bridge accepts: version 1 with both a game object and a meta object.
   * saveKeysAndContentsAreChecked shows that changing any one of these is rejected.
   */
  static final String SAVE = "{\"version\":1,\"game\":{\"gold\":5},\"meta\":{}}";
  /**
   * copyPlaytest accepts this text only while build, platform and profile hold exactly these
   * values.
   */
  static final String REPORT = "{\"build\":\"journey-qa1\",\"platform\":\"android\",\"profile\":\"ember-oath-qa\"}";

  /**
   * The file name must match the one the activity uses, or every stored-value assertion reads an
   * empty file.
   */
  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("darkgold-beta-progress-v1", Context.MODE_PRIVATE);
  }
  static WebViewClient client(MainActivity activity) { return shadowOf(webView(activity)).getWebViewClient(); }
  static MainActivity.LocalProgress bridge(MainActivity activity) {
    return (MainActivity.LocalProgress) shadowOf(webView(activity)).getJavascriptInterface("DarkgoldLocal");
  }
  /** Starts the activity and lets WebView report the start of the page it loaded. */
  static MainActivity open(ActivityController<MainActivity> controller) {
    MainActivity activity = controller.setup().get();
    WebView web = webView(activity);
    // Without this call the bridge treats the page as not yet local, and acceptPrivacy and the
    // save calls would fail.
    client(activity).onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
    return activity;
  }
  static MainActivity open() { return open(Robolectric.buildActivity(MainActivity.class)); }
  /**
   * acceptPrivacy returns true only on a started local page, so the assertion also guards the
   * setup.
   */
  static MainActivity consented() { MainActivity activity = open(); assertTrue(bridge(activity).acceptPrivacy()); return activity; }
  /**
   * Passed as a non-main-frame request, so a failure here is handled as a sub-resource, not as a
   * page load.
   */
  static WebResourceResponse serve(MainActivity activity, String url) { return client(activity).shouldInterceptRequest(webView(activity), request(url, false)); }
  /** The view on top of the root: the fatal overlay once one shows. */
  static View top(Activity activity) { return root(activity).getChildAt(root(activity).getChildCount() - 1); }
  static String overlay(Activity activity) {
    View top = top(activity);
    // A null result means the top child is not a TextView, so no overlay is showing.
    return top instanceof TextView ? ((TextView) top).getText().toString() : null;
  }
  static MainActivity tapOverlayAndRecreate(ActivityController<MainActivity> controller) {
    // Tapping the overlay only posts the recreation; idling the main looper runs it, after which
    // the controller holds the new instance.
    top(controller.get()).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  @Test public void startLoadsGameWithBridgeAndClearsCacheOnNewRevision() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FrameLayout root = (FrameLayout) root(activity);
    assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
    WebView web = webView(activity);
    assertEquals(START, shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(web).getJavascriptInterface("DarkgoldLocal") instanceof MainActivity.LocalProgress);
    assertTrue(web.getSettings().getJavaScriptEnabled());
    // Because the preferences start with no stored revision, the first launch clears the cache and
    // records 365. The second build on the last line finds 365 already stored and leaves the cache
    // alone.
    assertTrue(shadowOf(web).wasClearCacheCalled());
    assertEquals(365, prefs().getInt("assetRevision", 0));
    // A display cutout 40 pixels tall at the top should become 40 pixels of top padding on the
    // root.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setDisplayCutout(new DisplayCutout(Insets.of(0, 40, 0, 0), null, null, null, null)).build());
    assertEquals(40, root.getPaddingTop());
    assertFalse(shadowOf(webView(Robolectric.buildActivity(MainActivity.class).setup().get())).wasClearCacheCalled());
  }

  @Test public void servesBundledGameFiles() throws Exception {
    WebResourceResponse page = serve(open(), START);
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
    assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("<html"));
  }

  @Test public void servingRefusesForeignAndUnsafePathsAndTypesByExtension() {
    MainActivity activity = open();
    // The refused cases are a foreign host, an explicit port, plain http, a dot-dot segment, an
    // encoded backslash and an encoded NUL byte; each must be answered with 403, not passed on.
    for (String url : new String[] {"https://example.com/game/index.html", "https://appassets.androidplatform.net:8443/game/index.html",
        "http://appassets.androidplatform.net/game/index.html", "https://appassets.androidplatform.net/game/../secret",
        "https://appassets.androidplatform.net/game/a%5Cb.js", "https://appassets.androidplatform.net/game/a%00.js"}) {
      assertEquals(url, 403, serve(activity, url).getStatusCode());
    }
    // A missing file under a valid path gets 404 with no-store, unlike the no-cache on files that
    // are served.
    WebResourceResponse missing = serve(activity, "https://appassets.androidplatform.net/game/missing.png");
    assertEquals(404, missing.getStatusCode());
    assertEquals("no-store", missing.getResponseHeaders().get("Cache-Control"));
    // A non-http scheme yields null, which leaves the request to WebView's default handling.
    assertNull(serve(activity, "data:text/plain,hi"));
    assertEquals(200, serve(activity, "https://appassets.androidplatform.net/game/").getStatusCode());
    // The MIME type and the UTF-8 encoding follow from the .js extension.
    WebResourceResponse script = serve(activity, "https://appassets.androidplatform.net/game/probe.js");
    assertEquals("application/javascript", script.getMimeType());
    assertEquals("UTF-8", script.getEncoding());
  }

  @Test public void navigationStaysOnLocalGamePages() {
    MainActivity activity = open();
    WebView web = webView(activity);
    WebViewClient client = client(activity);
    // Both overloads are checked. false lets WebView continue, and true blocks the load, even on
    // the asset host when the path is outside /game/.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/game/level.html", true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/game/", true)));
    assertFalse(client.shouldOverrideUrlLoading(web, "https://appassets.androidplatform.net/game/level.html"));
    assertTrue(client.shouldOverrideUrlLoading(web, "https://appassets.androidplatform.net/other/"));
    // Starting a foreign page revokes the local state, so acceptPrivacy now fails.
    client.onPageStarted(web, "https://example.com/game/", null);
    assertFalse(bridge(activity).acceptPrivacy());
  }

  @Test public void oldSavesAreClearedOnceAtEpoch360() {
    // Two keys use ember-oath forms and one does not, and the epoch 359 is below 360, so opening
    // runs the one-time clearing.
    prefs().edit().putString("save:ember-oath-1", "a").putString("save:darkgold-r349-rebuilt:ember-oath-2", "b")
        .putString("save:other", "c").putInt("saveEpoch", 359).commit();
    open();
    assertFalse(prefs().contains("save:ember-oath-1"));
    assertFalse(prefs().contains("save:darkgold-r349-rebuilt:ember-oath-2"));
    assertEquals("c", prefs().getString("save:other", null));
    assertEquals(360, prefs().getInt("saveEpoch", 0));
    // The epoch is now 360, so this save made afterwards must survive the next open.
    prefs().edit().putString("save:ember-oath-3", "d").commit();
    open();
    assertEquals("d", prefs().getString("save:ember-oath-3", null));
  }

  @Test public void privacyConsentIsStoredAndLeavingFinishesOnlyWithoutIt() {
    MainActivity before = open();
    assertFalse(bridge(before).privacyAccepted());
    // Before consent, leaving finishes the activity; after consent, the same call is ignored.
    bridge(before).leaveBeforePrivacy();
    assertTrue(before.isFinishing());
    MainActivity after = consented();
    assertTrue(bridge(after).privacyAccepted());
    assertTrue(prefs().getBoolean("privacy-accepted-2026-11-14-v1", false));
    bridge(after).leaveBeforePrivacy();
    assertFalse(after.isFinishing());
  }

  @Test public void savesAreWrittenAndReadBack() {
    MainActivity.LocalProgress bridge = bridge(consented());
    assertTrue(bridge.write("ember-oath-slot1", SAVE));
    assertEquals(SAVE, prefs().getString("save:ember-oath-slot1", null));
    assertEquals(SAVE, bridge.read("ember-oath-slot1"));
    // Overwriting an existing slot with the same content still succeeds.
    assertTrue(bridge.write("ember-oath-slot1", SAVE));
  }

  @Test public void bridgeRefusesOffLocalPagesAndBeforeConsent() {
    // The epoch is set to 360 so clearing does not delete the save; the empty read below is then
    // caused by the missing consent, not by a missing key.
    prefs().edit().putString("save:ember-oath-slot1", SAVE).putInt("saveEpoch", 360).commit();
    MainActivity.LocalProgress before = bridge(open());
    assertEquals("", before.read("ember-oath-slot1"));
    assertFalse(before.write("ember-oath-slot1", SAVE));
    assertFalse(before.copyPlaytest(REPORT));
    MainActivity activity = consented();
    // Moving a consented activity to a foreign page withdraws consent for that page, even though
    // acceptance was stored.
    client(activity).onPageStarted(webView(activity), "https://example.com/", null);
    assertFalse(bridge(activity).privacyAccepted());
    assertEquals("", bridge(activity).read("ember-oath-slot1"));
    assertFalse(bridge(activity).write("ember-oath-slot1", SAVE));
    assertFalse(bridge(activity).copyPlaytest(REPORT));
  }

  @Test public void saveKeysAndContentsAreChecked() {
    MainActivity.LocalProgress bridge = bridge(consented());
    // The prefix is 11 characters, so 11 + 108 = 119 characters is accepted and 120 is rejected.
    assertTrue(bridge.write("ember-oath-" + "x".repeat(108), SAVE));
    assertFalse(bridge.write("ember-oath-" + "x".repeat(109), SAVE));
    // Keys must start with the ember-oath- prefix and may not contain a colon.
    for (String key : new String[] {"slot1", "ember-oath-a:b"}) assertFalse(key, bridge.write(key, SAVE));
    // The rejected cases are version 2, a missing game object, a missing meta object and truncated
    // JSON.
    for (String json : new String[] {"{\"version\":2,\"game\":{},\"meta\":{}}", "{\"version\":1,\"meta\":{}}",
        "{\"version\":1,\"game\":{}}", "{\"version\":1,"}) assertFalse(json, bridge.write("ember-oath-slot1", json));
  }

  @Test public void playtestReportIsCopiedOnlyWhenItsFieldsMatch() {
    MainActivity activity = consented();
    assertTrue(bridge(activity).copyPlaytest(REPORT));
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // The clipboard must hold the report text exactly as it was passed in.
    assertEquals(REPORT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    for (String wrong : new String[] {REPORT.replace("journey-qa1", "journey-qa2"), REPORT.replace("android", "ios"),
        REPORT.replace("ember-oath-qa", "other")}) assertFalse(wrong, bridge(activity).copyPlaytest(wrong));
  }

  @Test public void backFinishesBeforeConsentAndAfterItAsksWithTheExitDialog() {
    MainActivity before = open();
    before.onBackPressed();
    assertTrue(before.isFinishing());
    MainActivity activity = consented();
    activity.onBackPressed();
    // After consent, back first evaluates JavaScript in the page. A result of "false" or "null"
    // leads to the exit dialog, and "true" (the privacy panel closed) shows none.
    shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The negative button only dismisses the dialog; idling runs the click so isShowing can be
    // checked.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    // The positive button finishes the activity once the looper has run the click.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test public void backClosingThePrivacyPanelShowsNoDialog() {
    MainActivity activity = consented();
    activity.onBackPressed();
    shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void pauseAndResumeDriveTheGameUntilAFatalOverlay() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    WebView web = webView(controller.get());
    controller.pause();
    // Pause and resume both call the game through evaluated script and forward the call to the
    // WebView itself.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("c.game.pause()"));
    assertTrue(shadowOf(web).wasOnPauseCalled());
    controller.resume();
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("c.game.resume()"));
    assertTrue(shadowOf(web).wasOnResumeCalled());
    // A main-frame error raises the fatal overlay, after which pausing no longer sends the game
    // pause script.
    client(controller.get()).onReceivedError(web, request(START, true), null);
    controller.pause();
    assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("c.game.pause()"));
  }

  @Test public void loadErrorShowsOneOverlayAndTapReloads() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    MainActivity activity = open(controller);
    WebView web = webView(activity);
    // Errors on sub-resources are ignored and raise no overlay.
    client(activity).onReceivedError(web, request("https://appassets.androidplatform.net/game/a.png", false), null);
    assertNull(overlay(activity));
    client(activity).onReceivedError(web, request(START, true), null);
    String text = overlay(activity);
    assertNotNull(text);
    int views = root(activity).getChildCount();
    // A repeated main-frame error keeps the same overlay: the text and the child count stay
    // unchanged.
    client(activity).onReceivedError(web, request(START, true), null);
    assertEquals(text, overlay(activity));
    assertEquals(views, root(activity).getChildCount());
    MainActivity recreated = tapOverlayAndRecreate(controller);
    assertNotSame(activity, recreated);
    assertEquals(START, shadowOf(webView(recreated)).getLastLoadedUrl());
  }

  @Test public void rendererCrashRecoversInCompatibleGraphicsMode() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    MainActivity activity = open(controller);
    WebView web = webView(activity);
    // Returning true reports the crash as handled. The WebView is destroyed and detached, so
    // webView() now finds no WebView.
    assertTrue(client(activity).onRenderProcessGone(web, detail()));
    assertTrue(shadowOf(web).wasDestroyCalled());
    assertNull(webView(activity));
    assertNotNull(overlay(activity));
    // After a crash, the reload adds a compatible graphics flag to the start URL.
    assertEquals(START + "&graphics=compatible", shadowOf(webView(tapOverlayAndRecreate(controller))).getLastLoadedUrl());
  }

  static RenderProcessGoneDetail detail() {
    // Reports a crash with renderer priority 0.
    return new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    };
  }

  @Test public void consoleErrorsAndHealthMessagesAreLogged() {
    WebView web = webView(open());
    // Three console messages are sent: an error, a log carrying the health prefix, and a plain
    // log.
    shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "game.js", 1, ConsoleMessage.MessageLevel.ERROR));
    shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("[DG-HEALTH] fps=60", "game.js", 2, ConsoleMessage.MessageLevel.LOG));
    shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("chatter", "game.js", 3, ConsoleMessage.MessageLevel.LOG));
    // Errors go to DarkgoldWeb at ERROR level. Only the message with the health prefix reaches
    // DarkgoldHealth, so the plain log leaves its count at 1.
    assertEquals("boom", ShadowLog.getLogsForTag("DarkgoldWeb").get(0).msg);
    assertEquals(Log.ERROR, ShadowLog.getLogsForTag("DarkgoldWeb").get(0).type);
    assertEquals(1, ShadowLog.getLogsForTag("DarkgoldHealth").size());
    assertEquals("[DG-HEALTH] fps=60", ShadowLog.getLogsForTag("DarkgoldHealth").get(0).msg);
  }

  @Test public void destroyRemovesBridgeAndWebView() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    WebView web = webView(controller.get());
    // Destroy must remove the bridge, destroy the WebView and detach it from its parent.
    controller.destroy();
    assertNull(shadowOf(web).getJavascriptInterface("DarkgoldLocal"));
    assertTrue(shadowOf(web).wasDestroyCalled());
    assertNull(web.getParent());
  }
}
