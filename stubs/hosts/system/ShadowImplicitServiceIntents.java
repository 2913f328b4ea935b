/*
 * Stand-in for the platform's rule on implicit service intents, which Robolectric applies to every
 * app: the platform refuses startService and bindService without a component or package only for
 * apps that target API 21 or later, and lets older apps (this one targets 19) start them. Not the
 * platform: a Robolectric shadow of ContextImpl that keeps Robolectric's check for such apps only.
 * src/test/resources/robolectric.properties lists it.
 */
package hosts.system;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowImplicitServiceIntents extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
