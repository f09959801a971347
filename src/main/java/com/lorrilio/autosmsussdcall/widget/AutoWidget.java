/*
 * Keeps each placed home-screen widget tied to one TSchedule row through the preference
 * "ID<widgetId>", which WidgetActivity writes when the user picks a schedule. onUpdate reads that
 * id, queries the row's code, type and SIM slot, and draws the widget through buildWidget. A tap
 * sends a broadcast back to this provider carrying the id and code, and onReceive turns it into
 * runSchedule, but only when AppVersionManager reports a pro or early user. Two other broadcasts
 * are handled: one redraws every widget bound to a given schedule, and the platform's delete
 * broadcast drops the binding. ScheduleUtils.init is called before any database use.
 */
package com.lorrilio.autosmsussdcall.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.lorrilio.autosmsussdcall.R;
import com.lorrilio.autosmsussdcall.ScheduleUtils;
import com.lorrilio.shared.packetreg.AppVersionManager;

/**
 * Home screen widget bound to one schedule; tapping it runs that schedule.
 */
public class AutoWidget extends AppWidgetProvider {
    /**
     * Builds a fresh RemoteViews from the values passed in, so a caller must rebuild it whenever
     * they change; WidgetActivity shares it. A scheduleType of 0 picks the SMS icon and any other
     * value picks the call icon, including the -1 that onUpdate passes when no row is found.
     */
    public static RemoteViews buildWidget(Context context, long idSchedule,
                                          String codeSchedule, int scheduleType, int simCard) {
        RemoteViews widget = new RemoteViews(context.getPackageName(),
                R.layout.layout_widget);

        widget.setTextViewText(R.id.txtWidget, codeSchedule);

        // Vertical label: SIM slot 0 or 1, anything else is automatic
        String simInfo = "a\nu\nt\no";

        if (simCard == 0) {
            simInfo = "S\nI\nM\n1";
        } else if (simCard == 1) {
            simInfo = "S\nI\nM\n2";
        }

        widget.setTextViewText(R.id.txtTypeWidget, simInfo);

        boolean isSMS = scheduleType == 0;

        widget.setImageViewResource(R.id.imgWidget,
                isSMS ? R.drawable.ic_widget_sms : R.drawable.ic_widget_call);

        // The id and code are fixed into the click intent at build time, so a tap always reports
        // the schedule the widget was last drawn with.
        widget.setOnClickPendingIntent(R.id.layoutWidget,
                createUpdateIntent(context, idSchedule, codeSchedule));

        return widget;
    }

    /**
     * Re-reads the row by id, so the run uses the current database values rather than what the
     * widget shows. Type 0 goes to scheduleMessage, and types 1 and 2 go to scheduleCall with the
     * type passed on; any other type does nothing. If no row matches, codeSchedule is formatted
     * into msg_been_deleted and shown as a toast. Exceptions are logged and not rethrown.
     */
    private static void runSchedule(Context context, long idSchedule,
                                    String codeSchedule) {
        Cursor mCursor = null;

        ScheduleUtils.init(context);

        String sql = "SELECT kode_schedule, type, number, message, save_message, sim_card FROM TSchedule WHERE id_schedule = "
                + idSchedule;
        try {
            mCursor = ScheduleUtils.getDatabase().rawQuery(sql, null);

            if (mCursor != null && mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                String kode = mCursor.getString(mCursor
                        .getColumnIndex("kode_schedule"));
                int type = mCursor.getInt(mCursor
                        .getColumnIndex("type"));
                String number = mCursor.getString(mCursor
                        .getColumnIndex("number"));
                String message = mCursor.getString(mCursor
                        .getColumnIndex("message"));
                boolean saveMessage = mCursor.getInt(mCursor
                        .getColumnIndex("save_message")) == 1;
                int simCard = mCursor.getInt(mCursor
                        .getColumnIndex("sim_card"));

                switch (type) {
                    // SMS
                    case 0:
                        ScheduleUtils.scheduleMessage(context, idSchedule, kode,
                                number, message, -1L, saveMessage);
                        break;
                    case 1:
                    case 2:
                        ScheduleUtils.scheduleCall(context, idSchedule, kode, number,
                                simCard, -1L, type);
                        break;
                }
            } else {
                String notifyMessage = String.format(context.getResources()
                        .getString(R.string.msg_been_deleted), codeSchedule);

                ScheduleUtils.showToast(context, notifyMessage);
            }
        } catch (Exception e) {
            ScheduleUtils.logError(e.getMessage());
        } finally {
            // Closing in finally releases the cursor even when a column read throws.
            try {
                if (mCursor != null) {
                    mCursor.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The explicit component sends the broadcast to this provider's onReceive under the
     * FROM.WIDGET action. For example, schedule id 5 gets request code 5, and FLAG_UPDATE_CURRENT
     * replaces the extras of any existing matching pending intent.
     */
    private static PendingIntent createUpdateIntent(Context context,
                                                    long idSchedule, String codeSchedule) {
        Intent updateIntent = new Intent(context, AutoWidget.class);
        updateIntent.putExtra("id_schedule",
                idSchedule);
        updateIntent.putExtra("kode_schedule",
                codeSchedule);
        updateIntent.setAction("ACTION.WIDGET.UPDATE.FROM.WIDGET");

        // Request code derived from the schedule id keeps one pending intent per schedule
        return PendingIntent.getBroadcast(context,
                (int) (idSchedule % Integer.MAX_VALUE), updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The deleted-schedule and not-pro paths of a tap return early, and every other path falls
     * through to super, which dispatches the standard widget actions such as an update to
     * onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("ACTION.WIDGET.UPDATE.FROM.ACTIVITY".equals(action)) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, AutoWidget.class);
            int[] all = mgr.getAppWidgetIds(cn);

            // Extras are read only when at least one instance of this widget exists; otherwise
            // there is nothing to redraw.
            if (all.length > 0) {
                long idSchedule = intent.getExtras().getLong(
                        "INTENT_EXTRA_WIDGET ID");
                String codeSchedule = intent.getExtras().getString(
                        "INTENT_EXTRA_WIDGET NAME");
                int scheduleType = intent.getExtras().getInt(
                        "INTENT_EXTRA_WIDGET TYPE");
                int simCard = intent.getExtras().getInt(
                        "INTENT_EXTRA_WIDGET SIM");

                SharedPreferences prefs = ScheduleUtils.getPrefs(context);

                // Several widgets can be bound to the same schedule, and each match is redrawn
                // from the intent's extras without a database read.
                for (int item : all) {
                    // Preference "ID<widgetId>" holds the schedule bound to that widget
                    long id = prefs.getLong("ID" + item, -1);

                    if (id == idSchedule) {
                        RemoteViews widget = buildWidget(context, idSchedule,
                                codeSchedule, scheduleType, simCard);
                        mgr.updateAppWidget(item, widget);
                    }
                }
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            // A missing extra yields INVALID_APPWIDGET_ID and leaves the preferences untouched.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                SharedPreferences.Editor prefs = ScheduleUtils.getPrefs(context)
                        .edit();
                prefs.remove("ID" + appWidgetId);
                prefs.apply();
            }
        } else if ("ACTION.WIDGET.UPDATE.FROM.WIDGET"
                .equals(action)) {
            ScheduleUtils.init(context);

            if (AppVersionManager.isPro(context)
                    || AppVersionManager.isEarlyUser(context)) {
                // A missing extra defaults to 0. A widget that onUpdate drew with no stored
                // binding carries -1, so tapping it falls into the toast branch below.
                long idSchedule = intent.getLongExtra(
                        "id_schedule", 0);
                String codeSchedule = intent.getStringExtra(
                        "kode_schedule");

                if (idSchedule > 0) {
                    runSchedule(context, idSchedule, codeSchedule);
                } else {
                    String message = String.format(context.getResources()
                            .getString(R.string.msg_been_deleted), codeSchedule);

                    ScheduleUtils.showToast(context, message);
                    return;
                }
            } else {
                // Users who are neither pro nor early get a notification instead, and the schedule
                // is not run.
                String title = context.getResources().getString(R.string.msg_pro_required);
                String message = context.getResources().getString(R.string.msg_widget_pro);

                ScheduleUtils.notifyUser(context, title, message);
                return;
            }
        }

        super.onReceive(context, intent);
    }

    /**
     * For each requested widget id, the defaults (empty code, type -1, SIM 2) stay in place when
     * no row matches or the query throws. buildWidget then shows an empty label, the call icon and
     * the automatic SIM text.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager widget,
                         int[] widgetIds) {
        super.onUpdate(context, widget, widgetIds);

        ScheduleUtils.init(context);

        SharedPreferences prefs = ScheduleUtils.getPrefs(context);

        for (int id : widgetIds) {
            long idSchedule = prefs.getLong("ID" + id, -1);
            String codeSchedule = "";
            int scheduleType = -1;
            int simCard = 2;

            Cursor mCursor = null;

            String sql = "SELECT kode_schedule, type, sim_card FROM TSchedule WHERE id_schedule = "
                    + idSchedule;
            try {
                mCursor = ScheduleUtils.getDatabase().rawQuery(sql, null);

                if (mCursor != null && mCursor.getCount() > 0) {
                    mCursor.moveToFirst();

                    codeSchedule = mCursor.getString(mCursor.getColumnIndex("kode_schedule"));
                    scheduleType = mCursor.getInt(mCursor.getColumnIndex("type"));
                    simCard = mCursor.getInt(mCursor.getColumnIndex("sim_card"));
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

            RemoteViews widgetView = buildWidget(context, idSchedule,
                    codeSchedule, scheduleType, simCard);
            widget.updateAppWidget(id, widgetView);
        }
    }
}
