// Stand-in for the Facebook SDK's AccessToken (com.facebook): sign-in is not available here, so there is never a current token.
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private final String userId;
    private final Date expires;

    public AccessToken(String userId, Date expires) {
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getUserId() {
        return userId;
    }
}
