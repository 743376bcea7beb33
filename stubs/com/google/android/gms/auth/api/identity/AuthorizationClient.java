// Stand-in for Google Play services' authorization service, which these machines lack.
// Scopes that the user approves on the consent screen are kept as granted in the app's
// SharedPreferences; a granted request gets a fresh random access token.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AuthorizationClient {
  private static final String KNOWN_SCOPE = "https://www\\.googleapis\\.com/auth/\\S+|openid|email|profile";
  private static final String CONSENT_ACTION = "com.google.android.gms.auth.api.identity.CONSENT";
  private static final String SCOPES = "scopes";

  private final Context context;
  private final SharedPreferences granted;

  AuthorizationClient(Context context) {
    this.context = context;
    this.granted = context.getSharedPreferences("play_services_authorization", Context.MODE_PRIVATE);
  }

  public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
    ArrayList<String> scopes = new ArrayList<>();
    for (Scope scope : request.getRequestedScopes()) {
      String uri = scope.getScopeUri();
      if (!uri.matches(KNOWN_SCOPE)) {
        return Tasks.forException(
          new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Unknown scope: " + uri)));
      }
      scopes.add(uri);
    }
    if (grantedScopes().containsAll(scopes)) {
      return Tasks.forResult(new AuthorizationResult(UUID.randomUUID().toString(), scopes, null));
    }
    Intent consent = new Intent(CONSENT_ACTION).putStringArrayListExtra(SCOPES, scopes);
    PendingIntent pendingIntent = PendingIntent.getActivity(
      context, 0, consent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return Tasks.forResult(new AuthorizationResult(null, Collections.emptyList(), pendingIntent));
  }

  /**
   * Besides reading the result, this stub records its scopes as granted, so later authorize calls
   * for them skip consent; the Play services client only reads the result from the Intent.
   */
  public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
    ArrayList<String> scopes = data == null ? null : data.getStringArrayListExtra(SCOPES);
    if (scopes == null) {
      throw new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, "No authorization result"));
    }
    Set<String> all = grantedScopes();
    all.addAll(scopes);
    granted.edit().putStringSet(SCOPES, all).apply();
    return new AuthorizationResult(UUID.randomUUID().toString(), scopes, null);
  }

  private Set<String> grantedScopes() {
    return new HashSet<>(granted.getStringSet(SCOPES, Collections.emptySet()));
  }
}
