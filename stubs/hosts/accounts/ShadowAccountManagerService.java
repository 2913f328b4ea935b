/*
 * Stand-in for the system's account service behind AccountManager, which Robolectric keeps once
 * for each context and whose addAccount it records without calling the app. Not the platform
 * service: a Robolectric shadow of AccountManager that does what the device does, on top of
 * Robolectric's own account store, which every AccountManager shares (see hosts/system/OneService)
 * as all share the one service on a device. addAccount binds the service the manifest declares for
 * android.accounts.AccountAuthenticator, calls the authenticator's addAccount through its binder,
 * and starts the intent it answers with when an activity is given (or hands it back in the
 * result). src/test/resources/robolectric.properties lists it, so every test and the app's run
 * under Robolectric use it.
 */
package hosts.accounts;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import hosts.system.OneService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(AccountManager.class)
public class ShadowAccountManagerService extends ShadowAccountManager {

    public ShadowAccountManagerService() {
        OneService.share(this, ShadowAccountManager.class);
    }

    /** Runs on the main thread after the requests made before it, as the service takes them in turn. */
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
            final String[] requiredFeatures, final Bundle addAccountOptions, final Activity activity,
            final AccountManagerCallback<Bundle> callback, final Handler handler) {
        final Result result = new Result();
        new Handler(Looper.getMainLooper()).post(() -> {
            authenticate(result, accountType, authTokenType, requiredFeatures, addAccountOptions);
            Intent next = result.bundle == null ? null : (Intent) result.bundle.getParcelable(AccountManager.KEY_INTENT);
            if (activity != null && next != null) {
                activity.startActivity(next);
            }
            if (callback != null) {
                new Handler(handler == null ? Looper.getMainLooper() : handler.getLooper())
                        .post(() -> callback.run(result));
            }
        });
        return result;
    }

    private static void authenticate(final Result result, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        Context context = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(bind, 0);
        if (services.isEmpty()) {
            result.error = new AuthenticatorException("no authenticator for " + accountType);
            return;
        }
        // the system process holds this permission; the authenticator checks its caller for it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        ServiceController<? extends Service> service = Robolectric.buildService(
                serviceClass(services.get(0).serviceInfo.name), bind).create();
        try {
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.get().onBind(bind));
            authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                public void onResult(Bundle value) {
                    result.bundle = value;
                }

                public void onRequestContinued() {
                }

                public void onError(int code, String message) {
                    result.error = new AuthenticatorException(message);
                }
            }, accountType, authTokenType, requiredFeatures, options == null ? new Bundle() : options);
        } catch (Exception e) {
            result.error = new AuthenticatorException(e);
        } finally {
            service.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Done once the authenticator has answered, before the callback runs. */
    private static final class Result implements AccountManagerFuture<Bundle> {
        Bundle bundle;
        AuthenticatorException error;

        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return bundle != null || error != null;
        }

        public Bundle getResult() throws AuthenticatorException {
            if (error != null) {
                throw error;
            }
            return bundle;
        }

        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            return getResult();
        }
    }
}
