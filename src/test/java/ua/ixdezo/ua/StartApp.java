package ua.ixdezo.ua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its Android host, Robolectric, and sends DriveAuth.authorize calls through
 * Capacitor's bridge as the web page does, one per options object in -Dcalls. Where a call opens
 * the consent screen it approves there, or backs out with -Dconsent=cancel. Prints each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  private static final String DEFAULT_CALLS =
    "[{\"scopes\":[\"https://www.googleapis.com/auth/drive.file\"],\"interactive\":false}]";

  @Test
  public void start() throws Exception {
    MainActivity activity = startMainActivity();
    JSONArray calls = new JSONArray(System.getProperty("calls", DEFAULT_CALLS));
    int resultCode = "cancel".equals(System.getProperty("consent")) ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
    for (int i = 0; i < calls.length(); i++) {
      ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
      JSONObject reply = authorize(activity, String.valueOf(i + 1), calls.getJSONObject(i));
      if (shadowOf(activity).getLastIntentSenderRequest() != screen) {
        reply = answerConsent(activity, resultCode, true);
      }
      System.out.println(reply);
    }
  }

  /** The device gets a WebView, as Capacitor requires, and MainActivity is started. */
  static MainActivity startMainActivity() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Posts a DriveAuth.authorize bridge message as the page does; returns the bridge's latest reply. */
  static JSONObject authorize(MainActivity activity, String callbackId, JSONObject options) throws Exception {
    JSONObject message = new JSONObject()
      .put("callbackId", callbackId)
      .put("pluginId", "DriveAuth")
      .put("methodName", "authorize")
      .put("options", options)
      .put("type", "message");
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return lastReply(activity);
  }

  /** Acts as the user on the consent screen: opens it and sends its result back, with or without its Intent. */
  static JSONObject answerConsent(MainActivity activity, int resultCode, boolean withData) throws Exception {
    ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
    request.send();
    Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
    activity.getActivityResultRegistry().dispatchResult(request.requestCode, resultCode, withData ? screen : null);
    return lastReply(activity);
  }

  private static JSONObject lastReply(MainActivity activity) throws Exception {
    for (int i = 0; i < 5; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
    String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    String prefix = "window.Capacitor.fromNative(";
    return js == null || !js.startsWith(prefix) ? null : new JSONObject(js.substring(prefix.length(), js.length() - 1));
  }
}
