/*
 * Stand-in for the system's account service behind AccountManager.addAccount, which Robolectric
 * records without calling the app. Not the platform service: a Robolectric shadow of AccountManager
 * that does what the device does, on top of Robolectric's own account store. It binds the service
 * the manifest declares for android.accounts.AccountAuthenticator, calls the authenticator's
 * addAccount through its binder, and starts the intent it answers with when an activity is given
 * (or hands it back in the result). src/test/resources/robolectric.properties lists it, so every
 * test and the app's run under Robolectric use it.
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

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        final Result result = new Result();
        Context context = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(bind, 0);
        if (services.isEmpty()) {
            result.error = new AuthenticatorException("no authenticator for " + accountType);
        } else {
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
                }, accountType, authTokenType, requiredFeatures,
                        addAccountOptions == null ? new Bundle() : addAccountOptions);
            } catch (Exception e) {
                result.error = new AuthenticatorException(e);
            } finally {
                service.destroy();
            }
        }
        Intent next = result.bundle == null ? null : (Intent) result.bundle.getParcelable(AccountManager.KEY_INTENT);
        if (activity != null && next != null) {
            activity.startActivity(next);
        }
        if (callback != null) {
            new Handler(handler == null ? Looper.getMainLooper() : handler.getLooper())
                    .post(() -> callback.run(result));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The authenticator answers before addAccount returns, so the future is done at once. */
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
            return true;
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
