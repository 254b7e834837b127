/*
 * Runs an Android service that relays traffic on a worker thread and can, on a timed start, ask a
 * registered listener to start the VPN. onStartCommand picks a path from the intent action. A
 * plain start creates and starts a ProxyRelayThread. A timed start does the same and also arms a
 * CountDownTimer whose finish sends message 1 to the handler, which calls the listener. A stop
 * cancels pending work, shuts the thread down in the background and ends the service. Bound
 * clients reach the instance through LocalBinder to set the listener, and the static running flag
 * reports the state to other code.
 */
package com.brisarix.tunnel.injector.prince.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import app.format.util.FormatterUtils;

import com.bazi.vpn.R;

public class PrinceInjector extends Service implements Handler.Callback {
    /**
     * Null until a bound client calls setListener. startVpn skips the call while it is null, so a
     * timer that finishes before binding starts nothing.
     */
    private VpnStartListener listener;

    static {
        FormatterUtils.formatLong(-609556100740L);
        FormatterUtils.formatLong(-635325904516L);
        FormatterUtils.formatLong(-656800740996L);
    }

    /**
     * Static, so it is shared across instances. startConnection sets it to true and stopVpn sets
     * it to false.
     */
    public static boolean running = false;
    private ProxyRelayThread connectionThread;
    private CountDownTimer timer;

    public PrinceInjector() {
        FormatterUtils.formatLong(-3965712004L);
    }

    public static boolean isRunning() {
        return running;
    }

    public void startConnection() {

        this.connectionThread = new ProxyRelayThread(this.getApplicationContext(), this);
        running = true;
        // The thread's own flag is set before start(), so it is already true when the thread
        // begins running.
        this.connectionThread.running = true;
        this.connectionThread.start();
    }

    private void startVpn() {
        if (this.listener != null) {
            this.listener.startOpenVPN();
        }
    }

    /**
     * onTick is empty and only onFinish matters. With millis 3000, onFinish runs about 3 s later
     * and sends message 1 through handler, so startVpn runs on the handler's thread rather than in
     * the timer callback.
     */
    private void startTimer(long millis) {
        timer = new CountDownTimer(millis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

                handler.sendEmptyMessage(1);
                timer.cancel();

            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, on the thread that runs onCreate. startTimer and stopVpn use this field,
        // so onCreate must run before either of them.
        handler = new Handler(this);

        // From API 26 the service enters the foreground with notification id 1. Below that it
        // stays a background service and no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            // Tapping the notification opens this package's launcher activity.
            Intent notificationIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle(FormatterUtils.formatLong(-381922834052L));
            builder.setContentText(FormatterUtils.formatLong(-420577539716L));
            builder.setSmallIcon(R.drawable.inject);
            builder.setContentIntent(pendingIntent);
            builder.setColor(Color.WHITE);
            Notification notification = builder.build();
            startForeground(1, notification);
        }
    }

    public void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE creates the channel with the lowest importance level.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        String action = intent.getAction();

        // The action strings are compared exactly. An unknown action does nothing and still
        // returns START_STICKY.
        if (action.equals(START)) {
            this.startConnection();

        } else if (action.equals(STOP)) {
            this.stopVpn();

        } else if (action.equals(START_WITH_TIMER)) {
            this.startConnection();
            // The relay starts at once, and the listener is asked to start the VPN once the 3000
            // ms timer finishes.
            startTimer(3000);

        }
        // START_STICKY: the system recreates the service after it is killed.
        return START_STICKY;
    }

    public class LocalBinder extends Binder {

        /**
         * Returns the live service instance, so a bound client can call setListener,
         * startConnection or stopVpn directly.
         */
        public PrinceInjector getService() {
            return PrinceInjector.this;
        }
    }

    public void setListener(VpnStartListener listener) {
        this.listener = listener;
    }

    public interface VpnStartListener {
        void startOpenVPN();
    }

    @Override
    public boolean handleMessage(Message message) {

        // Only what == 1 triggers startVpn. Every message is reported as handled.
        if (message.what == 1) {
            this.startVpn();
        }
        return true;
    }

    public void stopVpn() {
        if (timer != null) {
            timer.cancel();
        }
        // Drops a message 1 that the timer has already queued but the handler has not yet run, so
        // stopping also cancels the pending VPN start.
        handler.removeMessages(1);
        // The thread shutdown runs on a separate thread. The running flag is cleared and stopSelf
        // is called without waiting for it to finish.
        // It stops the relay taken here, not one that a later start makes.
        final ProxyRelayThread connectionThread = this.connectionThread;
        this.connectionThread = null;
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (connectionThread != null) {
                        connectionThread.shutdown();
                        connectionThread.interrupt();
                    }
                } catch (Exception ignore) {
                }
            }
        }).start();
        PrinceInjector.running = false;
        this.stopSelf();
    }

    /**
     * Action values that onStartCommand compares with the incoming intent's action.
     */
    private static final String START = FormatterUtils.formatLong(-527951722116L);
    private static final String START_WITH_TIMER = FormatterUtils.formatLong(-575196362372L);
    private static final String STOP = FormatterUtils.formatLong(-553721525892L);
    private static final String CHANNEL_ID = FormatterUtils.formatLong(-98454992516L);
    private static final String CHANNEL_NAME = FormatterUtils.formatLong(-192944273028L);
    public Handler handler;
}
