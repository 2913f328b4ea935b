/*
 * Home screen that sends the user to mail, contacts, calendar, tasks or sync. Both onCreate and
 * onResume redirect to Welcome and close when no account exists. Otherwise onCreate inflates the
 * launcher layout and registers this activity as the click listener for all five tiles. onClick
 * then maps the clicked view to its target activity.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.calendar.LaunchActivity;
import com.rentebex.sonyericsson.mail.ui.common.LockTimeActivity;
import com.rentebex.sonyericsson.mail.ui.contacts.ContactsListActivity;
import com.rentebex.sonyericsson.mail.ui.mail.MainView;
import com.rentebex.sonyericsson.mail.ui.tasks.TasksListActivity;

public class LauncherActivity extends LockTimeActivity  implements View.OnClickListener {
    
	private View mail;
	private View contacts;
	private View calendar;
	private View tasks;
	private View sync;
	
	@Override
    public void onResume () {
        super.onResume();
        // Checked again on every resume, so the launcher closes if no account exists by the time
        // it comes back to the foreground.
        if (!EasSettings.Accounts.exists(this.getContentResolver())) {
            Intent intent = new Intent(this, Welcome.class);
            startActivity(intent);
            finish();
        }
    }
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Views and listeners are set up only when an account exists, so onClick never runs with
		// null tile fields.
		if (!EasSettings.Accounts.exists(this.getContentResolver())) {
			Intent intent = new Intent(this, Welcome.class);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.launcher);
	
			// Find each of the views in the launcher.
			mail = findViewById(R.id.mail);
			contacts = findViewById(R.id.contacts);
			calendar  = findViewById(R.id.calendar);
			tasks = findViewById(R.id.tasks);
			sync = findViewById(R.id.sync);
		
			// Register listener.
			mail.setOnClickListener(this);
			contacts.setOnClickListener(this);
			calendar.setOnClickListener(this);
			tasks.setOnClickListener(this);
			sync.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		if (v.equals(mail)) {
			intent.setClass(this, MainView.class);
		} else if (v.equals(contacts)) {
			intent.setClass(this, ContactsListActivity.class);
		} else if (v.equals(calendar)) {
			intent.setClass(this, LaunchActivity.class);
		} else if (v.equals(tasks)) {
			intent.setClass(this, TasksListActivity.class);
		} else {
			// Only the five tiles have this listener, so the remaining case here is the sync tile.
			intent.setClass(this, SyncActivity.class);
		}
        intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);
	}
}
