/*
 * Tests WebViewController, which puts a WebView in a FrameLayout on top of MainActivity's content,
 * sizes it from setPosition, loads a URL with fixed headers, and reports page events and links to
 * "_webViewReceiver". The client's callbacks are called by hand, and the receiver's messages are
 * read back through EngineLog in the order they were sent. The controls are then checked on the
 * shadow WebView, through destroy, after which they no longer reach it.
 */
package jp.torrevia.neptune.plugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Locale;
import java.util.Map;

import jp.torrevia.neptune.EngineLog;
import jp.torrevia.neptune.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {

  private MainActivity activity;
  private final WebViewController web = new WebViewController();

  @Before
  public void launch() {
    // Set before launch so the country_code header comes out as "JP".
    Locale.setDefault(Locale.JAPAN);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * The topmost content child counts only if it is a FrameLayout whose first child is a WebView,
   * so this is null once the web view is gone.
   */
  private FrameLayout container() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    View last = content.getChildAt(content.getChildCount() - 1);
    return last instanceof FrameLayout && ((FrameLayout) last).getChildAt(0) instanceof WebView
        ? (FrameLayout) last : null;
  }

  /**
   * init supplies the guid and OS type sent as headers; the isHidden argument fills both hide
   * flags of openWebView.
   */
  private WebView open(boolean isHidden) {
    web.init("guid-1", "android", activity);
    web.setPosition(10, 20, 300, 400);
    web.openWebView("https://example.com/page", "Bearer t", "a=1", isHidden, isHidden);
    return (WebView) container().getChildAt(0);
  }

  @Test
  public void openWebViewLoadsWithHeadersAndReportsPageEvents() {
    // False until init and openWebView have run.
    assertFalse(web.isInitialized());
    WebView view = open(false);
    assertTrue(web.isInitialized());

    // setPosition(10, 20, 300, 400) becomes leftMargin 10, topMargin 20, width 300 and height 400.
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container().getLayoutParams();
    assertEquals(300, params.width);
    assertEquals(400, params.height);
    assertEquals(10, params.leftMargin);
    assertEquals(20, params.topMargin);
    assertEquals(View.VISIBLE, view.getVisibility());

    // The query is joined with "/?", so ".../page" and "a=1" give ".../page/?a=1".
    assertEquals("https://example.com/page/?a=1", shadowOf(view).getLastLoadedUrl());
    Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
    // X-AppVer, x-guid, x-ostype, country_code and Authorization all travel as extra headers on
    // the load.
    assertEquals("1.0", headers.get("X-AppVer"));
    assertEquals("guid-1", headers.get("x-guid"));
    assertEquals("android", headers.get("x-ostype"));
    assertEquals("JP", headers.get("country_code"));
    assertEquals("Bearer t", headers.get("Authorization"));

    // Not finished until onPageFinished arrives.
    assertFalse(web.getIsLoadFinished());
    WebViewClient client = shadowOf(view).getWebViewClient();
    client.onPageStarted(view, "https://example.com/page/?a=1", null);
    client.onPageFinished(view, "https://example.com/page/?a=1");
    assertTrue(web.getIsLoadFinished());
    assertEquals("success", web.getIsLoadSuccess());
    // The started and finished events differ in the case of their names, and each carries the URL.
    assertEquals("[_webViewReceiver onPageStarted https://example.com/page/?a=1, "
        + "_webViewReceiver OnPageFinished https://example.com/page/?a=1]", EngineLog.sent().toString());
  }

  @Test
  public void linksGoToTheEngineOrAnotherApp() throws Exception {
    WebView view = open(false);
    WebViewClient client = shadowOf(view).getWebViewClient();

    assertTrue(client.shouldOverrideUrlLoading(view, "neptune://open?scene=shop&id=3"));
    JSONObject query = new JSONObject(EngineLog.sent().get(0).substring("_webViewReceiver receiver ".length()));
    assertEquals("shop", query.getString("scene"));
    assertEquals("3", query.getString("id"));

    // extbrowseropen: and registered prefixes open only where an app can browse the link.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(view, "extbrowseropen:https://example.com/help"));
    NPWebView.addExternalBrowserUrl("https://store.example/");
    assertTrue(client.shouldOverrideUrlLoading(view, "https://store.example/app"));
    // Both links were consumed even though no app could take them.
    assertNull(shadowOf(activity).getNextStartedActivity());
    // A browser activity that handles https VIEW links in the BROWSABLE category.
    ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addDataScheme("https");
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    assertTrue(client.shouldOverrideUrlLoading(view, "extbrowseropen:https://example.com/help"));
    // The extbrowseropen: prefix is stripped before the link is handed over.
    assertEquals("https://example.com/help", shadowOf(activity).getNextStartedActivity().getDataString());

    assertTrue(client.shouldOverrideUrlLoading(view, "https://store.example/app"));
    // A registered prefix hands over the whole URL unchanged.
    assertEquals("https://store.example/app", shadowOf(activity).getNextStartedActivity().getDataString());

    // Any other link returns false so the WebView loads it itself, and the engine is told through
    // an OpenWebView entry.
    assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/next"));
    // Slashes arrive escaped as \/ in this JSON.
    assertEquals("_webViewReceiver receiver {\"OpenWebView\":\"https:\\/\\/example.com\\/next\"}",
        EngineLog.sent().get(1));
    // Two messages in all, so the links sent to other apps told the engine nothing.
    assertEquals(2, EngineLog.sent().size());
  }

  @Test
  public void errorsAndControls() {
    WebView view = open(true);
    // A hidden open leaves the container GONE with the WebView still inside.
    assertEquals(View.GONE, container().getVisibility());
    assertEquals(1, container().getChildCount());
    WebViewClient client = shadowOf(view).getWebViewClient();

    // An error is reported and the finish that follows it is skipped; neptune:// errors are silent.
    client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.com/page");
    // The finish after an error still marks loading as done, but with "error" and no
    // OnPageFinished message.
    client.onPageFinished(view, "https://example.com/page");
    assertTrue(web.getIsLoadFinished());
    assertEquals("error", web.getIsLoadSuccess());
    client.onReceivedError(view, -2, "x", "neptune://open");
    assertEquals("[_webViewReceiver receiver {\"Tag\":\"Error\",\"Code\":\"-2\","
        + "\"Description\":\"net::ERR_NAME_NOT_RESOLVED\"}]", EngineLog.sent().toString());

    web.isHiddenWebView(false);
    // Showing again makes both the container and the WebView visible.
    assertEquals(View.VISIBLE, container().getVisibility());
    assertEquals(View.VISIBLE, view.getVisibility());
    web.isHiddenWebView(true);
    // Hiding sets the WebView itself to GONE.
    assertEquals(View.GONE, view.getVisibility());

    web.reLoad();
    assertEquals(1, shadowOf(view).getReloadInvocations());
    web.cleanCache();
    assertTrue(shadowOf(view).wasClearCacheCalled());

    // openPrevPage returns whether the WebView can go back, and goes back when it can.
    assertFalse(web.openPrevPage());
    shadowOf(view).setCanGoBack(true);
    assertTrue(web.openPrevPage());
    assertEquals(1, shadowOf(view).getGoBackInvocations());
    // There is nothing to go forward to, so false.
    assertFalse(web.openNextPage());

    web.setBackgroundColor(255, 1, 2, 3);
    // The arguments are alpha, red, green and blue, in that order.
    assertEquals(Color.argb(255, 1, 2, 3), shadowOf(view).getBackgroundColor());
    web.setBackgroundColor(0, 0, 0, 0);
    // All zeros equals Color.TRANSPARENT.
    assertEquals(Color.TRANSPARENT, shadowOf(view).getBackgroundColor());

    web.destroy();
    // destroy removes the container from the content view.
    assertNull(container());
    web.reLoad();
    // After destroy, reLoad no longer reaches the old WebView, so its count stays at 1.
    assertEquals(1, shadowOf(view).getReloadInvocations());
  }
}
