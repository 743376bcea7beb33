/*
 * Drives DriveAuth under Robolectric. Each test gets a fresh MainActivity from StartApp, posts
 * authorize calls through the bridge with numbered callback ids, and checks the JSON that the
 * bridge last handed to the page. StartApp.answerConsent answers the latest IntentSender request,
 * so a call that opens the consent screen gets its reply only after that answer.
 */
package ua.ixdezo.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.ixdezo.ua.StartApp.answerConsent;
import static ua.ixdezo.ua.StartApp.startMainActivity;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** DriveAuth through MainActivity's bridge, sent and read as the web page does. */
@RunWith(RobolectricTestRunner.class)
public class DriveAuthTest {

  private static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";
  /**
   * Asks for drive.file with the consent screen allowed; the silent calls below leave interactive
   * out or set it to false.
   */
  private static final String INTERACTIVE = "{\"scopes\":[\"" + DRIVE_FILE + "\"],\"interactive\":true}";

  private MainActivity activity;

  @Before
  public void startApp() {
    activity = startMainActivity();
  }

  private JSONObject authorize(String id, String options) throws Exception {
    return StartApp.authorize(activity, id, new JSONObject(options));
  }

  private static void assertRejected(JSONObject reply, String id, String code, String message) throws Exception {
    assertEquals(id, reply.getString("callbackId"));
    assertFalse(reply.getBoolean("success"));
    assertEquals(code, reply.getJSONObject("error").getString("code"));
    // Only a fragment of the message is checked, so an empty fragment accepts any message.
    assertTrue(reply.getJSONObject("error").getString("message").contains(message));
  }

  private static void assertToken(JSONObject reply, String id) throws Exception {
    assertEquals(id, reply.getString("callbackId"));
    JSONObject data = reply.getJSONObject("data");
    assertFalse(data.getString("accessToken").isEmpty());
    assertEquals("[\"" + DRIVE_FILE.replace("/", "\\/") + "\"]", data.getJSONArray("scopes").toString());
  }

  @Test
  public void startRegistersDriveAuthOnTheBridge() {
    assertTrue(activity.getBridge().getPlugin("DriveAuth").getInstance() instanceof DriveAuthPlugin);
  }

  @Test
  public void silentCallNeedsConsentUntilTheScopesAreGranted() throws Exception {
    assertRejected(authorize("1", "{\"scopes\":[\"" + DRIVE_FILE + "\"]}"), "1", "NEEDS_CONSENT", "consent");
    // A silent call must fail without starting the consent screen, so no IntentSender request
    // exists yet.
    assertNull(shadowOf(activity).getLastIntentSenderRequest());

    authorize("2", INTERACTIVE);
    ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
    assertNotNull(screen);
    assertToken(answerConsent(activity, Activity.RESULT_OK, true), "2");

    assertToken(authorize("3", "{\"scopes\":[\"" + DRIVE_FILE + "\"],\"interactive\":false}"), "3");
    // The same request object shows that the granted scope let call 3 through without a new
    // consent screen.
    assertSame(screen, shadowOf(activity).getLastIntentSenderRequest());
  }

  @Test
  public void consentBackedOutOrWithoutItsResultFails() throws Exception {
    authorize("1", INTERACTIVE);
    assertRejected(answerConsent(activity, Activity.RESULT_CANCELED, true), "1", "CANCELLED", "cancelled");

    authorize("2", INTERACTIVE);
    // Approving without handing back the screen's Intent leaves no result to read, and the call
    // must then fail.
    assertRejected(answerConsent(activity, Activity.RESULT_OK, false), "2", "AUTH_FAILED", "");
  }

  @Test
  public void secondInteractiveCallSupersedesTheWaitingOne() throws Exception {
    authorize("1", INTERACTIVE);
    // Call 2 now waits on the consent screen, so the newest reply is the rejection of call 1, and
    // the answer that follows goes to call 2.
    assertRejected(authorize("2", INTERACTIVE), "1", "CANCELLED", "Superseded");
    assertToken(answerConsent(activity, Activity.RESULT_OK, true), "2");
  }

  @Test
  public void badScopesAreRejected() throws Exception {
    assertRejected(authorize("1", "{}"), "1", "BAD_ARGS", "No scopes");
    assertRejected(authorize("2", "{\"scopes\":[]}"), "2", "BAD_ARGS", "No scopes");
    assertRejected(authorize("3", "{\"scopes\":[\"\"]}"), "3", "BAD_ARGS", "Bad scopes");
    // A non-empty but unknown scope passes the argument checks and fails later in authorization,
    // with the scope named in the message.
    assertRejected(authorize("4", "{\"scopes\":[\"nonsense\"]}"), "4", "AUTH_FAILED", "nonsense");
  }
}
