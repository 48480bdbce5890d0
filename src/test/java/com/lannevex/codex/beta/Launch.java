/*
 * Starts the app's main activity under Robolectric and prints what its WebView was told to load,
 * the object registered under the DarkgoldLocal name, and the status, type and body that the
 * WebView's own client returns for that URL. The WebView is found by position: it is the first
 * child of the activity's root layout. MainActivityTest reuses the static helpers root, webView
 * and request, so a change to how the root layout orders its children affects both classes.
 */
package com.lannevex.codex.beta;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the app's Android host. This starts MainActivity as the launcher would
 * and, playing the WebView, prints the URL it loaded, its bridge and the response its own client
 * serves for that URL. Run it with {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() throws Exception {
    // setup() drives create, start and resume, so the page load has already been requested when
    // the shadow is queried.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = webView(activity);
    String url = shadowOf(web).getLastLoadedUrl();
    System.out.println("loaded: " + url);
    System.out.println("bridge DarkgoldLocal: " + shadowOf(web).getJavascriptInterface("DarkgoldLocal"));
    // The loaded URL goes back through the client's own interception as a main-frame request, as
    // WebView would send it; a null response here would fail on the next line.
    WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true));
    System.out.println("response: " + response.getStatusCode() + " " + response.getMimeType());
    System.out.println(new String(response.getData().readAllBytes(), UTF_8));
  }

  /** The activity's own root view: the black FrameLayout that holds the WebView and any overlay. */
  static ViewGroup root(Activity activity) { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

  static WebView webView(MainActivity activity) {
    // The WebView must be child 0 of the root, with overlays added after it. When the first child
    // is anything else, the result is null; the renderer-crash test relies on this once the
    // WebView has been removed.
    View first = root(activity).getChildAt(0);
    return first instanceof WebView ? (WebView) first : null;
  }

  /** A request as WebView hands it to the client. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    // Every request is a plain GET with no headers, no redirect and no user gesture; only the URL
    // and the main-frame flag vary.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
