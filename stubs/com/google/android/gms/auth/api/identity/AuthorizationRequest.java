// Stand-in for Google Play services' authorization service, which these machines lack.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.List;

public class AuthorizationRequest {
  private final List<Scope> requestedScopes;

  private AuthorizationRequest(List<Scope> requestedScopes) {
    this.requestedScopes = requestedScopes;
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<Scope> getRequestedScopes() {
    return requestedScopes;
  }

  public static class Builder {
    private List<Scope> requestedScopes = Collections.emptyList();

    /**
     * This stub accepts a null or empty list; the Play services builder rejects one.
     */
    public Builder setRequestedScopes(List<Scope> requestedScopes) {
      this.requestedScopes = requestedScopes;
      return this;
    }

    public AuthorizationRequest build() {
      return new AuthorizationRequest(requestedScopes);
    }
  }
}
