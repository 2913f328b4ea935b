/*
 * Part of the stand-ins for the system's services (see the shadows beside it and in
 * hosts/accounts): Robolectric makes a new manager with its own state for each context, where the
 * device has one service that every context talks to. share() gives a shadow the state of the
 * first shadow of its kind made for the running test's application, so all of them hold the same.
 * (Robolectric runs the resetters of its own shadows only, so a new application marks a new test.)
 */
package hosts.system;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

public final class OneService {

    private static final Map<Class<?>, Object> sFirst = new HashMap<>();
    private static Application sApplication;

    private OneService() {
    }

    /** Points the fields that kind declares on this shadow at the first shadow's. */
    public static synchronized void share(Object shadow, Class<?> kind) {
        if (sApplication != RuntimeEnvironment.getApplication()) {
            sApplication = RuntimeEnvironment.getApplication();
            sFirst.clear();
        }
        Object first = sFirst.putIfAbsent(kind, shadow);
        if (first == null) {
            return;
        }
        try {
            for (Field field : kind.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(shadow, field.get(first));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
