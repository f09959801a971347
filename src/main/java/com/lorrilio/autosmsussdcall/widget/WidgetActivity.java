/*
 * Serves as the widget's configuration screen. It requires a valid widget id in its launch extras
 * and lists every schedule whose schedule column is not 7, sorted by code. Picking a row returns
 * RESULT_OK with the widget id, stores the binding under "ID<widgetId>" for AutoWidget to read
 * later, and draws the widget at once through AutoWidget.buildWidget.
 */
package com.lorrilio.autosmsussdcall.widget;

import app.views.ListViews;
import app.views.ViewFinder;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RemoteViews;

import com.lorrilio.autosmsussdcall.R;
import com.lorrilio.autosmsussdcall.ScheduleUtils;

import java.util.ArrayList;

public class WidgetActivity extends Activity {
    /**
     * The same object as this, kept so the anonymous listener can use it as a Context.
     */
    private Activity activity;

    private ListViews binding;

    /**
     * Stays INVALID_APPWIDGET_ID unless the launch extras supply an id.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * An empty table or a failed query leaves the list empty, and the adapter is still attached,
     * so the screen shows an empty list.
     */
    private void loadSchedules() {
    	ScheduleUtils.init(activity);

        ArrayList<ScheduleItem> list = new ArrayList<ScheduleItem>();
        Cursor mCursor = null;

        String sql = "SELECT * FROM TSchedule WHERE schedule <> 7 ORDER BY kode_schedule";

        try {
            mCursor = ScheduleUtils.getDatabase().rawQuery(sql, null);

            if (mCursor != null && mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                // moveToFirst has already placed the cursor on row one, so the do-while visits
                // each row exactly once.
                do {
                    list.add(readScheduleItem(activity, mCursor));
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            ScheduleUtils.logError(e.getMessage());
        } finally {
            try {
                if (mCursor != null) {
                    mCursor.close();
                }
            } catch (Exception ignored) {
            }
        }

        ScheduleAdapter adapter = new ScheduleAdapter(activity, list);
        binding.listView.setAdapter(adapter);
    }

    /**
     * One schedule row as a list item: its code, and as its description the type name, the
     * number (the message too for SMS), the schedule and the run count.
     */
    public static ScheduleItem readScheduleItem(Context context, Cursor mCursor) {
        Resources res = context.getResources();
        ScheduleItem item = new ScheduleItem();

        item.setId(mCursor.getLong(mCursor
                .getColumnIndex("id_schedule")));
        item.setCode(mCursor.getString(mCursor
                .getColumnIndex("kode_schedule")));

        int scheduleType = mCursor.getInt(mCursor.getColumnIndex("type"));
        String scheduleTypeName = ScheduleUtils.getScheduleTypeName(context, scheduleType);

        String number = mCursor.getString(mCursor.getColumnIndex("number"));
        String message = mCursor.getString(mCursor.getColumnIndex("message"));
        
        int scheduleCounter = mCursor.getInt(mCursor.getColumnIndex("counter")); 
        
        int simCard = mCursor.getInt(mCursor.getColumnIndex("sim_card"));
        
        number = ScheduleUtils.stripCodeMarkup(number);
        
        // Caps the text at 50 characters; a 60-character number becomes its first 47 characters
        // plus "...".
        if (number.length() > 50) {
        	number = number.substring(0, 47) + "...";
        }
        
        String descriptionText = scheduleTypeName + " " + number;
        
        // Only SMS rows (type 0) add the message, which is trimmed the same way.
        if (scheduleType == 0) {
        	message = ScheduleUtils.stripCodeMarkup(message);
        	
        	if (message.length() > 50) {
        		message = message.substring(0, 47) + "...";
        	}
        	
        	descriptionText += " : " + message;
        }
        
        descriptionText += ScheduleUtils.describeSchedule(
        		res, 
        		mCursor.getInt(mCursor.getColumnIndex("schedule")),
        		mCursor.getString(mCursor.getColumnIndex("schedule_date")),
        		mCursor.getString(mCursor.getColumnIndex("schedule_time")),
        		mCursor.getInt(mCursor.getColumnIndex("number_of_days")),
        		mCursor.getInt(mCursor.getColumnIndex("after_call_seconds")));
        
        // Counts of 0 and 1 both use the singular label; a counter of 3 appends " (3 " plus
        // lbl_times and ")".
        if (scheduleCounter > 1) {
        	descriptionText += " (" + scheduleCounter + " " + res.getString(R.string.lbl_times) + ")";
        } else {
        	descriptionText += " (" + scheduleCounter + " " + res.getString(R.string.lbl_time) +  ")";
        }
        
        item.setDescription(descriptionText);
        item.setType(scheduleType);
        item.setSimCard(simCard);
        return item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_browse);

        activity = this;

        binding = new ListViews(new ViewFinder(this));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                if (pos != AdapterView.INVALID_POSITION) {
                    ScheduleItem data = (ScheduleItem) binding.listView.getItemAtPosition(pos);

                    long idSchedule = data.getId();
                    String codeSchedule = data.getCode();

                    int scheduleType = data.getType();
                    int simCard = data.getSimCard();

                    // Returning RESULT_OK with the widget id lets the host keep the widget.
                    // Leaving without a result, for example by pressing back, ends with
                    // RESULT_CANCELED.
                    final Intent returnIntent = new Intent();
                    returnIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    setResult(RESULT_OK, returnIntent);

                    // Remember which schedule this widget is bound to
                    SharedPreferences.Editor prefs = ScheduleUtils
                            .getPrefs(activity).edit();
                    // This is the same key that AutoWidget.onUpdate and onReceive read to find the
                    // widget's schedule.
                    prefs.putLong("ID" + widgetId, idSchedule);
                    prefs.apply();

                    AppWidgetManager mgr = AppWidgetManager.getInstance(activity);
                    RemoteViews widget = AutoWidget.buildWidget(getApplicationContext(),
                                    idSchedule, codeSchedule, scheduleType, simCard);

                    mgr.updateAppWidget(widgetId, widget);
                }
                // Runs even for an invalid position, which closes the screen without setting a
                // result.
                finish();
            }
        });

        loadSchedules();
    }
}
