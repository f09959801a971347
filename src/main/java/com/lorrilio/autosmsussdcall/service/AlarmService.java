package com.lorrilio.autosmsussdcall.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Arms the next run alarm and the next notice alarm from the schedules in the database, then
 * stops. Started whenever the schedules change, at boot and by SMSService.
 */
public class AlarmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmReceiver receiver = new AlarmReceiver();
        receiver.scheduleNextRegular(this);
        receiver.scheduleNotificationAlarm(this);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
