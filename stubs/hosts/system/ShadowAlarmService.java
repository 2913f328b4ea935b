/*
 * Stand-in for the system's alarm service: a Robolectric shadow of AlarmManager whose instances
 * share one list of alarms (see OneService), as every context reaches the one service on a device.
 * src/test/resources/robolectric.properties lists it.
 */
package hosts.system;

import android.app.AlarmManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

@Implements(AlarmManager.class)
public class ShadowAlarmService extends ShadowAlarmManager {

    public ShadowAlarmService() {
        OneService.share(this, ShadowAlarmManager.class);
    }
}
