package ua.ixdezo.ua;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Нативная авторизация Google Drive: Play Services AuthorizationClient
 * получает access token для запрошенных scopes. Если требуется согласие
 * пользователя, результат содержит PendingIntent на консент-экран.
 * В интерактивном режиме этот PendingIntent запускается через
 * registerForActivityResult, а токен извлекается из результата
 * (getAuthorizationResultFromIntent).
 * В фоновом режиме диалог не показывается — вызов отклоняется с NEEDS_CONSENT.
 */
@CapacitorPlugin(name = "DriveAuth")
public class DriveAuthPlugin extends Plugin {

  // Запускает консент-экран и возвращает его результат в onConsentResult.
  private ActivityResultLauncher<IntentSenderRequest> consentLauncher;
  // Отложенный интерактивный вызов, ожидающий результата консент-экрана (один диалог за раз).
  private PluginCall pendingCall;

  @Override
  public void load() {
    // Registration happens in load() because the Activity Result API only allows registering
    // before the activity is started; registering at launch time would throw.
    consentLauncher = getActivity().registerForActivityResult(
      new ActivityResultContracts.StartIntentSenderForResult(),
      this::onConsentResult
    );
  }

  @PluginMethod
  public void authorize(PluginCall call) {
    List<Scope> scopes = new ArrayList<>();
    JSArray requested = call.getArray("scopes", new JSArray());
    try {
      // Any exception while building a Scope from an entry rejects the whole call with BAD_ARGS.
      for (Object s : requested.toList()) scopes.add(new Scope(String.valueOf(s)));
    } catch (Exception e) {
      call.reject("Bad scopes", "BAD_ARGS", e); return;
    }
    // An empty or missing scopes array is rejected before Play Services is contacted.
    if (scopes.isEmpty()) { call.reject("No scopes", "BAD_ARGS"); return; }
    // interactive=true: при необходимости показываем консент-экран.
    // false: согласие без пользователя получить нельзя — отдаём NEEDS_CONSENT.
    final boolean interactive = Boolean.TRUE.equals(call.getBoolean("interactive", false));

    AuthorizationRequest request = AuthorizationRequest.builder()
      .setRequestedScopes(scopes)
      .build();

    Identity.getAuthorizationClient(getContext())
      .authorize(request)
      .addOnSuccessListener(result -> {
        if (!result.hasResolution()) {
          // Токен уже выдан — отдаём сразу.
          resolve(call, result);
        } else if (!interactive) {
          // Нужно согласие, но диалог показывать нельзя.
          call.reject("User consent is required", "NEEDS_CONSENT");
        } else {
          // Нужно согласие: запускаем консент-экран, запомнив PluginCall.
          // Результат приходит в onConsentResult().
          PendingIntent pi = result.getPendingIntent();
          Activity activity = getActivity();
          if (pi != null && activity != null) {
            // Only one consent dialog is tracked, so an earlier waiting call is rejected here
            // instead of being left kept alive with no result.
            if (pendingCall != null) pendingCall.reject("Superseded", "CANCELLED");
            // Вызов остаётся живым до onConsentResult.
            call.setKeepAlive(true);
            pendingCall = call;
            consentLauncher.launch(new IntentSenderRequest.Builder(pi.getIntentSender()).build());
          } else {
            call.reject("Cannot show the consent screen", "NEEDS_CONSENT");
          }
        }
      })
      .addOnFailureListener(e ->
        call.reject(e.getMessage() != null ? e.getMessage() : "Authorization failed", "AUTH_FAILED", e));
  }

  /** Результат консент-экрана: извлекаем AuthorizationResult из Intent и отдаём токен
   * в отложенный PluginCall. */
  private void onConsentResult(ActivityResult activityResult) {
    // pendingCall is cleared before handling, so a second result cannot settle the same call
    // twice; with no waiting call the result is dropped.
    PluginCall call = pendingCall;
    pendingCall = null;
    if (call == null) return;
    // Keep-alive is released before the call is resolved or rejected so the bridge stops holding
    // it.
    call.setKeepAlive(false);
    // Any code other than RESULT_OK, including the user backing out, counts as a cancel.
    if (activityResult.getResultCode() != Activity.RESULT_OK) {
      call.reject("Consent cancelled", "CANCELLED");
      return;
    }
    Intent data = activityResult.getData();
    try {
      AuthorizationResult result =
        Identity.getAuthorizationClient(getContext()).getAuthorizationResultFromIntent(data);
      resolve(call, result);
    } catch (ApiException e) {
      call.reject(e.getMessage() != null ? e.getMessage() : "Authorization failed", "AUTH_FAILED", e);
    }
  }

  private void resolve(PluginCall call, AuthorizationResult result) {
    String token = result.getAccessToken();
    // A result without a token is a failure, never a resolve with an empty value.
    if (token == null) { call.reject("No access token", "AUTH_FAILED"); return; }
    JSObject ret = new JSObject();
    ret.put("accessToken", token);
    JSArray granted = new JSArray();
    // The scopes actually granted are returned, and they can differ from the requested ones.
    for (String s : result.getGrantedScopes()) granted.put(s);
    ret.put("scopes", granted);
    call.resolve(ret);
  }
}
