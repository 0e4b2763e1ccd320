/*
 * Shows one ongoing, low-importance notification for engine work and keeps the service in the
 * foreground while it is shown. Each start sends a new intent, and onStartCommand rebuilds the
 * notification from that intent's title, text and percent. It always uses notification id 1, so
 * each update replaces the previous one.
 */
package com.beldebex.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Keeps the app alive while the engine downloads or loads a model, with a progress notification. */
public class EngineForegroundService extends Service {

    static final String CHANNEL_ID = "beldebex_engine";

    /** Starts the service, or updates its notification while it runs; percent -1 is indeterminate. */
    public static void start(Context context, String title, String text, int percent) {
        // startForegroundService requires the service to call startForeground soon after;
        // onStartCommand does that for every intent, including updates.
        context.startForegroundService(new Intent(context, EngineForegroundService.class)
            .putExtra("title", title).putExtra("text", text).putExtra("percent", percent));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, EngineForegroundService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating a channel that already exists again is allowed, so this can run on every
        // command.
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL_ID, "Language engine", NotificationManager.IMPORTANCE_LOW));
        int percent = intent.getIntExtra("percent", -1);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("text"))
            .setProgress(100, Math.max(percent, 0), percent < 0)
            .setOngoing(true)
            .build();
        // From Android Q on, the typed overload declares the service as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
