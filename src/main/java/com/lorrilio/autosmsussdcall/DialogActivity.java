package com.lorrilio.autosmsussdcall;

import app.views.ConfirmDialogViews;
import app.views.ViewFinder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Asks before a schedule with confirmation set runs: Yes runs it with the parameters that
 * dispatchSchedule put in the "schedule" extra, No closes the screen.
 */
public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);

		ConfirmDialogViews views = new ConfirmDialogViews(new ViewFinder(this));
		views.messageText.setText(getIntent().getStringExtra("message"));
		final ScheduleParams p = (ScheduleParams) getIntent().getSerializableExtra("schedule");

		views.yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScheduleUtils.init(DialogActivity.this);
				ScheduleUtils.runSchedule(DialogActivity.this, p.scheduleCode, p.simcard, p.type,
						p.appName, p.toNumber, p.message, p.saveMessage, p.idschedule,
						p.scheduleDate, p.scheduleTime, p.maxRuns, p.notifyUser, p.repeatMinutes);
				finish();
			}
		});
		views.noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
