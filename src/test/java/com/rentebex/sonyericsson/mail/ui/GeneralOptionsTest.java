/*
 * Drives the general options screen through its preference list against a local EAS server account
 * whose single synced mail carries the category "Project". The setup syncs that mail in and opens
 * the options screen from the sync screen's button. The tests then change category colours,
 * category views, the widget mail filter and the viewer background. They check the results in the
 * content provider or in the default shared preferences. The static click helper taps a preference
 * by key and runs the main looper before and after, so any dialog or activity the tap starts
 * exists when the next line looks for it.
 */
package com.rentebex.sonyericsson.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.settingskey.SettingsFileListActivity;

import easserver.EasServer;
import easserver.Store;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GeneralOptionsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences, where the options screens store the toggles, the widget
     * filter and the viewer colour that these tests read.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private EasServer server;
    private GeneralOptionsPreferenceActivity options;

    @Before
    public void openGeneralOptions() throws Exception {
        server = TestAccounts.start();
        // Builds an Email:Categories element with one Category child whose text is Project, so the
        // synced mail brings exactly one category into the app; the colour list later expects a
        // count of 1.
        Element categories = new Element().createElement("Email:", "Categories");
        Element category = categories.createElement("Email:", "Category");
        category.addChild(Node.TEXT, "Project");
        categories.addChild(Node.ELEMENT, category);
        Store.Item mail = new Store.Item();
        mail.mime = "From: blake@example.test\r\nTo: alex@example.test\r\nSubject: Plan\r\n\r\nSee plan\r\n"
                .getBytes(StandardCharsets.UTF_8);
        mail.categories = categories;
        server.store.addItem(server.store.folder(2), mail);
        TestAccounts.createAccount(server);

        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // Syncing now and running the queued work puts the mail and its category into the provider
        // before the options screen is opened.
        SyncManagerTest.menu(sync, R.string.menu_sync_now_ics);
        TestAccounts.run();
        sync.findViewById(R.id.general_options).performClick();
        // The options activity is built from the intent the sync screen started on the click, so
        // it gets the same extras a real launch would.
        options = Robolectric.buildActivity(GeneralOptionsPreferenceActivity.class,
                shadowOf(sync).getNextStartedActivity()).setup().get();
    }

    @After
    public void stopServer() {
        TestAccounts.stop(server);
    }

    @Test
    public void categoryColourViewsAndWidgetFilter() {
        click(options, "change_categories_color");
        CategoryColorSettingsActivity colours = Robolectric.buildActivity(CategoryColorSettingsActivity.class,
                shadowOf(options).getNextStartedActivity()).setup().get();
        ListView list = (ListView) colours.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the only row opens the colour picker, which is then found as the latest dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.SeekBar_RED)).setProgress(200);
        ((SeekBar) picker.findViewById(R.id.SeekBar_GREEN)).setProgress(10);
        ((SeekBar) picker.findViewById(R.id.SeekBar_BLUE)).setProgress(20);
        // With red 200, green 10 and blue 20 set on the seek bars, OK must store Color.rgb(200,
        // 10, 20) in the provider row named Project.
        picker.findViewById(R.id.ColorPicker_OK).performClick();
        assertEquals(Color.rgb(200, 10, 20), categoryColour("Project"));

        click(options, "enable_category_view");
        PreferenceActivity views = Robolectric.buildActivity(CategoryEnableSettingsActivity.class,
                shadowOf(options).getNextStartedActivity()).setup().get();
        // The toggle's current value is read first, defaulting to true, so the assertion holds
        // whichever state the preference starts in and only checks that the click flips it.
        boolean tasks = prefs.getBoolean("pref_category_enable_tasks", true);
        click(views, "pref_category_enable_tasks");
        assertEquals(!tasks, prefs.getBoolean("pref_category_enable_tasks", tasks));

        click(options, "widget_mail_filter_key");
        Dialog filter = ShadowDialog.getLatestDialog();
        ((Spinner) filter.findViewById(R.id.category_spinner)).setSelection(1);
        ListView categoryList = (ListView) filter.findViewById(R.id.category_list);
        categoryList.performItemClick(null, 0, categoryList.getAdapter().getItemId(0));
        // Runs the work the selection posted before Select is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        filter.findViewById(R.id.select).performClick();
        assertEquals(1, prefs.getInt("widget_mail_filter_option", 0));
        assertTrue(prefs.getString("widget_mail_category_option", "").length() > 0);
        // The last broadcast the application sent is the one caused by pressing Select, and it
        // must carry the widget update action.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE", update.getAction());
    }

    @Test
    public void viewerColoursAreExportedAndComeBackOnImport() {
        // Only red is moved, so the stored colour is rgb(60, 255, 255): green and blue keep the
        // 255 the picker starts with.
        setViewerBackground(60);
        int chosen = prefs.getInt("webview_background_color", 0);
        assertEquals(Color.rgb(60, 255, 255), chosen);

        click(options, "export_settings_key");
        assertEquals(options.getString(R.string.settings_export_success), ShadowToast.getTextOfLatestToast());

        // Changing the colour after the export means the later equality proves the import restored
        // the exported value, and not merely that nothing changed.
        setViewerBackground(120);
        assertFalse(chosen == prefs.getInt("webview_background_color", 0));

        importTheExport();
        assertEquals(chosen, prefs.getInt("webview_background_color", 0));
    }

    @Test
    public void importRunsWithoutMailSyncSettings() {
        setViewerBackground(60);
        int chosen = prefs.getInt("webview_background_color", 0);
        click(options, "export_settings_key");
        setViewerBackground(120);
        // Removes the sync settings rows with folder_kind 2 before importing, so the import must
        // still restore the viewer colour when those rows are gone.
        context.getContentResolver().delete(EasSettings.SyncSettings.CONTENT_URI, "folder_kind=2", null);

        importTheExport();
        assertEquals(chosen, prefs.getInt("webview_background_color", 0));
    }

    /** Imports the one exported file from the settings' file list. */
    private void importTheExport() {
        click(options, "import_settings_key");
        Activity files = Robolectric.buildActivity(SettingsFileListActivity.class,
                shadowOf(options).getNextStartedActivity()).setup().get();
        ListView list = (ListView) files.findViewById(R.id.list);
        // The file list fills in after the activity opens, so work runs until it holds exactly the
        // one file exported earlier in the same test.
        TestAccounts.runUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        String imported = files.getString(R.string.settings_import_success);
        // The import completes later; waiting for its success toast makes sure the preferences are
        // written before the caller reads them.
        TestAccounts.runUntil(() -> imported.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the viewer background picker, sets only the red seek bar to the given value and
     * confirms with OK.
     */
    private void setViewerBackground(int red) {
        click(options, "webview_change_color");
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.SeekBar_RED)).setProgress(red);
        picker.findViewById(R.id.ColorPicker_OK).performClick();
    }

    /** Taps the preference with this key in the screen's list, as a user would. */
    static void click(PreferenceActivity activity, String key) {
        // Idles first so the list's adapter holds the screen's rows before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Rows that are not Preference objects are skipped, as are preferences with another
            // key; calling equals on the given key keeps a null preference key from matching.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Idles again so the dialog or activity start caused by the click is in place for
                // the caller.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key that is not shown in the list fails the test instead of silently doing nothing.
        throw new AssertionError("no preference " + key);
    }

    /**
     * Reads category_color from the category info provider for the row whose category_name
     * matches. The assertion fails the test if no row exists, and the finally block closes the
     * cursor even then.
     */
    private int categoryColour(String name) {
        Cursor c = context.getContentResolver().query(EasSettings.CategoryInfo.CONTENT_URI,
                new String[] {"category_color"}, "category_name=?", new String[] {name}, null);
        try {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        } finally {
            c.close();
        }
    }
}
