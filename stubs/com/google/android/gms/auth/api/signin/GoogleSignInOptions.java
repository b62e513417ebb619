/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Play services
 * auth), which no registry serves: the scopes a sign-in asks for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps only the requested scopes; the library's builder also has email, ID-token and account
 * options, which this stub lacks.
 */
public final class GoogleSignInOptions implements Api.ApiOptions.Optional {
    private final List<Scope> scopes;

    private GoogleSignInOptions(List<Scope> scopes) {
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
    }

    @Override
    public String toString() {
        return "GoogleSignInOptions" + scopes;
    }

    public static final class Builder {
        private final List<Scope> scopes = new ArrayList<>();

        public Builder() {
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
