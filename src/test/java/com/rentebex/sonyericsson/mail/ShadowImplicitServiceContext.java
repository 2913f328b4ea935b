package com.rentebex.sonyericsson.mail;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The app targets API 19, where a service is started by an implicit intent (an action its
 * manifest declares). Robolectric refuses those whatever the target; this lets them through, so
 * tests take them from the started-service queue and run them.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowImplicitServiceContext extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
    }
}
