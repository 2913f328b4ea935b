/*
 * Connects the Android account framework to the mail app's account type
 * "com.rentebex.sonyericsson.mail". When the options carry both a username and a password,
 * addAccount registers the account directly and sets per-authority sync flags. Otherwise it
 * returns an Intent for the wizard UI action, carrying the framework response so that activity can
 * report the result back. confirmCredentials and getAuthToken both check a name/password pair
 * against the app's default engine Account through confirmPassword. If there is no password, or
 * the check fails, they return that same wizard Intent. editProperties and updateCredentials
 * throw, and hasFeatures always reports false.
 */
package com.rentebex.sonyericsson.mail.engine.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.R;

/**
 * 账户验证的入口，实现AuthenticatorService的功能
 * 当添加一个新的账号，系统将根据这个帐号所注册的authenticator类型，调用他的addAccount()方法
 * 若返回的bundle里有AccountManager.KEY_INTENT，将启动该Intent的activity
 * 在用户输入账号信息之后，需要一个accountManagerResponse，而这个在addAccount()的bundle参数传入
 * 因此上述的intent需要提供这个accountManagerResponse到输入账号密码的Activity里
 *
 */
public class EasAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Keys read from the options Bundle given to addAccount. The account is created without UI
     * only when both the username and password keys are present.
     */
    public static final String OPTIONS_USERNAME = "username";
    public static final String OPTIONS_PASSWORD = "password";
    /**
     * The EAS version is read as a double and defaults to 2.5 when absent. The sync flag is read
     * as a boolean and counts as false when absent.
     */
    public static final String OPTIONS_EAS_VERSION = "eas_version";
    public static final String OPTIONS_SYNC_ENABLED = "enabled_sync";

    /**
     * Used for AccountManager lookups, string resources and loading the default engine account in
     * confirmPassword.
     */
    private final Context mContext;

    public EasAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        Bundle ret = new Bundle();
        // A null options Bundle, or one missing either credential key, falls to the else branch,
        // which hands off to the wizard UI.
        if (options != null && options.containsKey(OPTIONS_PASSWORD)
                && options.containsKey(OPTIONS_USERNAME)) {
            // The username becomes the account name, and it is also returned as KEY_ACCOUNT_NAME
            // below.
            Account account = new Account(options.getString(EasAuthenticator.OPTIONS_USERNAME),
                    "com.rentebex.sonyericsson.mail");

            // 把帐号信息添加系统帐号管理器中
            AccountManager.get(mContext).addAccountExplicitly(account,
                    options.getString(EasAuthenticator.OPTIONS_PASSWORD), null
            );

            // When the flag is absent, contacts, calendar, tasks and notes are not set to sync
            // automatically. Only mail is.
            boolean syncEnable = false;
            if(options.containsKey(EasAuthenticator.OPTIONS_SYNC_ENABLED)) {
                syncEnable = options.getBoolean(EasAuthenticator.OPTIONS_SYNC_ENABLED);
            }
            // 邮件始终自动同步，联系人、日历、任务按syncEnable设置
            ContentResolver.setSyncAutomatically(account, "com.rentebex.sonyericsson.mail.providers.email", true);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, syncEnable);
            ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, syncEnable);
            ContentResolver.setSyncAutomatically(account, "com.rentebex.sonyericsson.mail.providers.eas_tasks", syncEnable);

            // The notes authority is syncable only from version 14.0 up. For example, 12.1 or the
            // default 2.5 sets syncable to 0, so no notes sync runs for this account. 14.0 sets
            // syncable to 1 and auto-sync to syncEnable.
            double easVersion = options.getDouble(EasAuthenticator.OPTIONS_EAS_VERSION, 2.5);
            if (easVersion >= 14.0) {
                ContentResolver.setIsSyncable(account, "com.rentebex.sonyericsson.mail.providers.eas_notes", 1);
                ContentResolver.setSyncAutomatically(account, "com.rentebex.sonyericsson.mail.providers.eas_notes", syncEnable);
            } else {
                ContentResolver.setIsSyncable(account, "com.rentebex.sonyericsson.mail.providers.eas_notes", 0);
            }

            // On success the result holds the account name and type and no KEY_INTENT, so the
            // framework starts no activity.
            ret = new Bundle();
            ret.putString(AccountManager.KEY_ACCOUNT_NAME,
                    options.getString(EasAuthenticator.OPTIONS_USERNAME)
            );
            ret.putString(AccountManager.KEY_ACCOUNT_TYPE,
                    "com.rentebex.sonyericsson.mail"
            );
        } else {
            // 路由到ui
            Intent intent = new Intent();
            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_WIZARD_UI");
            // The wizard activity needs this response to deliver its final Bundle to the original
            // caller once the user has entered credentials.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            ret.putParcelable(AccountManager.KEY_INTENT, intent);
        }

        return ret;
    }

    /**
     * 身份确认(需要用户名/密码)
     * 
     * @param response 结果反馈响应者
     * @param account 系统帐号管理器中帐号
     * @param options 关于如何确认身份的附加信息
     * @return 一个bundle,如果没有提供密码，返回启动界面的intent
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        Bundle ret;
        if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
            final String password = options.getString(AccountManager.KEY_PASSWORD);
            // The password is checked against the default engine account's stored values, not
            // against the AccountManager password. The result is reported as KEY_BOOLEAN_RESULT
            // with no UI.
            final boolean verified = confirmPassword(account.name, password);
            ret = new Bundle();
            ret.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, verified);
        } else {
            // 启动界面
            ret = new Bundle();
            Intent intent = new Intent();
            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_WIZARD_UI");
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            ret.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return ret;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing authenticator properties is not supported; any call throws.
        throw new UnsupportedOperationException();
    }

    /**
     *
     * @param response
     * @param account 验证帐号
     * @param authTokenType  在AccountManager注册的authenticator所支持Token类型里的一个
     * @param loginOptions Bundle,包括登录所需的任何东西, 如密码
     * @return 返回Bundle
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle loginOptions) {

        // 确认请求token
        Bundle ret;
        // Only the app's own type is accepted. Any other type gets an error-message Bundle and no
        // UI Intent.
        if (!authTokenType.equals("com.rentebex.sonyericsson.mail")) {
            ret = new Bundle();
            ret.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
        } else {
            final AccountManager am = AccountManager.get(mContext);
            // This is the password stored by addAccountExplicitly in addAccount. It is null if
            // none was stored, which skips straight to the wizard Intent.
            String password = am.getPassword(account);
            // Password手机存储，并从accountmanager返回进行认证
            if (password != null) {
                // The stored password must also match the default engine account's user_id and
                // password. Without that match, the caller gets the wizard Intent instead of a
                // token.
                final boolean verified = confirmPassword(account.name, password);
                if (verified) {
                    // 验证成功将帐号名称，企业账号token放到返回bundle
                    ret = new Bundle();
                    ret.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    ret.putString(AccountManager.KEY_ACCOUNT_TYPE,
                            "com.rentebex.sonyericsson.mail"
                    );
                    // The token is a fresh random UUID on each call and is not derived from the
                    // credentials. Two calls for the same account therefore return different
                    // tokens.
                    ret.putString(AccountManager.KEY_AUTHTOKEN, java.util.UUID.randomUUID().toString());

                    return ret;
                }
            }

            // 验证失败，返回启动界面的intent
            ret = new Bundle();
            // Reached when there is no stored password or when verification failed.
            Intent intent = new Intent();
            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_WIZARD_UI");
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            ret.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return ret;
    }

    /**
     *
     * @param authTokenType 在AccountManager里注册的authTokenType之一
     * @return 返回人类可读的支持authTokenType描述
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Returns the app name label for its own token type and null for any other.
        return authTokenType.equals("com.rentebex.sonyericsson.mail") ? mContext.getString(R.string.pro_app_name) : null;
    }

    /**
     * 检查帐号是否具备给定的特性，此处始终返回false
     *
     * @param response
     * @param account 系统帐号管理器中的帐号
     * @param features An array of the features to check
     * @return Bundle.KEY_BOOLEAN_RESULT为假的Bundle
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
           String[] features) {
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle loginOptions) {
        // Updating credentials is not supported; any call throws.
        throw new UnsupportedOperationException();
    }

    /**
     * 从默认账户读取用户名和密码，与目标对比
     * @param targetUserId 需要确认的用户名
     * @param targetPassword 需要验证通过的密码
     * @return true if  targetUserId and targetPassword can be confirmed, otherwise false
     */
    private boolean confirmPassword(String targetUserId, String targetPassword) {
        try {
            // Reads the app's default engine account, whose stored "user_id" and "password"
            // strings are the reference values for the comparison.
            com.rentebex.sonyericsson.mail.engine.Account account = com.rentebex.sonyericsson.mail.engine.Account.getDefault(mContext);
            String userId = account.getString("user_id");
            String password = account.getString("password");
            // TextUtils.equals treats two nulls as equal. A null target therefore matches a
            // missing stored value, and any other pair must be character-for-character equal.
            if (TextUtils.equals(userId,targetUserId) && TextUtils.equals(password,targetPassword)) {
                return true;
            }
        } catch (Exception e) {

        }
        // Any exception thrown while loading or reading the default account is swallowed and
        // reported as false.
        return false;
    }

}
