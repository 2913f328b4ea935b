/*
 * Stand-in for the system's rule on service intents, which Robolectric applies to every app: a
 * service started or bound by an implicit intent (an action alone) is refused. The system refuses
 * it only for apps that target Android 5.0 or later; this app targets API 19 and starts its engine
 * services by their actions, so for it they go through, and the started-service queue hands them
 * on. src/test/resources/robolectric.properties lists it.
 */
package hosts;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowImplicitServiceContext extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
