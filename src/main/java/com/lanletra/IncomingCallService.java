/*
 * Rings an incoming call from a foreground service. A start intent with a uuid posts a call
 * notification, may take a wake lock, plays the looping default ringtone and arms a 30-second
 * self-stop. The decline button restarts this service with STOP_SERVICE, which sends a decline to
 * the server on a background thread and then stops. ANSWER_ACTION stops the service and opens the
 * launcher activity with the call's uuid and url. The static activeUuid marks the call that is
 * ringing so a repeat delivery is not restarted, and onDestroy clears it along with the player,
 * wake lock and timer.
 */
package com.lanletra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncomingCallService extends Service {

    private static final String TAG = "IncomingCallService";
    private static final String CHANNEL_ID = "nechat_call_channel_v6";
    private static final String FOREGROUND_CHANNEL_ID = "nechat_visible_call_v1";
    /**
     * Main-looper handler used only for the auto-stop timer; every new post is preceded by
     * removing all callbacks, so at most one pending stop exists.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;
    /**
     * Url from the latest ringing intent that carried one; the answer path falls back to it when
     * its own intent has no url extra.
     */
    private String currentUrl = null;
    /**
     * Uuid of the call now ringing, or null; public static volatile so it is readable outside this
     * instance, and reset in onDestroy.
     */
    public static volatile String activeUuid;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        String uuid = (intent != null) ? intent.getStringExtra("uuid") : null;
        Log.d(TAG, "onStartCommand action: " + action + " uuid: " + uuid);

        // Decline path: the server is told only when a uuid came with the intent, and the service
        // stops at once while the request runs on its own thread.
        if ("STOP_SERVICE".equals(action)) {
            if (uuid != null) {
                sendDeclineToServer(uuid);
            }
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Answer path stops ringing first, then launches the launcher activity with uuid and
        // action "answer"; SINGLE_TOP lets an instance already on top receive the intent instead
        // of a new one.
        if ("ANSWER_ACTION".equals(action)) {
            stopForeground(true);
            stopSelf();

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launchIntent.putExtra("uuid", uuid);
                launchIntent.putExtra("action", "answer");

                String intentUrl = intent.getStringExtra("url");
                if (intentUrl == null) {
                    intentUrl = currentUrl;
                }

                // The url also becomes the intent data, prefixed with the app's custom scheme, so
                // it reaches the activity both as an extra and as a deep-link uri.
                if (intentUrl != null) {
                    launchIntent.putExtra("url", intentUrl);
                    Uri answerUri = Uri.parse("nechat://" + intentUrl);
                    launchIntent.setData(answerUri);
                }
                startActivity(launchIntent);
            }
            return START_NOT_STICKY;
        }

        // A plain start needs both an intent and a uuid; without them there is no call to ring, so
        // the service stops.
        if (intent == null || uuid == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Same uuid as the ringing call: only a foregroundCall redelivery refreshes the
        // notification under id 12345, and ringtone, wake lock and timer are left running as they
        // are.
        if (uuid.equals(activeUuid)) {
            if (intent.getBooleanExtra("foregroundCall", false)) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(12345, createNotification(intent));
            }
            // Повторная доставка того же события не должна сбрасывать уже показанный UI.
            return START_NOT_STICKY;
        }
        activeUuid = uuid;

        if (intent != null && intent.hasExtra("url")) {
            currentUrl = intent.getStringExtra("url");
        }

        Notification notification = createNotification(intent);

        // From Q on, the foreground start declares the phone-call type; a failure is only logged,
        // so the ringtone and timer still start.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(12345, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(12345, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting foreground", e);
        }

        // The screen wake lock is taken only when foregroundCall is false; it is acquired for
        // 30000 ms, so it lapses on its own if onDestroy does not release it first.
        try {
            if (!intent.getBooleanExtra("foregroundCall", false)) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                        "Nechat:CallLock"
                );
                wakeLock.acquire(30000);
            }
        } catch (Exception ignored) {}

        startRingtone();

        // Any earlier timer is cancelled before the new one is armed, so the service stops 30
        // seconds after the latest new call.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(() -> {
            stopForeground(true);
            stopSelf();
        }, 30000);

        return START_NOT_STICKY;
    }

    /**
     * Builds the call notification. foregroundCall true selects a low-importance channel with no
     * vibration and no full-screen intent; false selects a high-importance channel with vibration
     * and a full-screen intent. Both channels have sound off, leaving audio to startRingtone.
     */
    private Notification createNotification(Intent intent) {
        String uuid = (intent != null) ? intent.getStringExtra("uuid") : "";
        String name = (intent != null) ? intent.getStringExtra("name") : "Входящий звонок";
        boolean visibleCall = intent.getBooleanExtra("foregroundCall", false);
        String channelId = visibleCall ? FOREGROUND_CHANNEL_ID : CHANNEL_ID;

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    channelId, visibleCall ? "Calls shown in app" : "Calls", visibleCall
                            ? NotificationManager.IMPORTANCE_LOW
                            : NotificationManager.IMPORTANCE_HIGH);
            ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            ch.enableVibration(!visibleCall);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }

        // Tap and full-screen both open IncomingCallActivity with all original extras copied, and
        // accept reuses that intent with action ANSWER_CALL. Request codes 1, 2 and 3 keep the
        // three PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes their extras for each
        // call.
        Intent ui = new Intent(this, IncomingCallActivity.class);
        if (intent != null && intent.getExtras() != null) {
            ui.putExtras(intent.getExtras());
        }
        ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ui.setAction("SHOW_CALL");
        PendingIntent piUi = PendingIntent.getActivity(this, 3, ui, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent acceptIntent = new Intent(ui).setAction("ANSWER_CALL");
        PendingIntent piAccept = PendingIntent.getActivity(this, 1, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Decline targets this service with STOP_SERVICE and the uuid, which onStartCommand turns
        // into the server decline.
        Intent stopIntent = new Intent(this, IncomingCallService.class);
        stopIntent.setAction("STOP_SERVICE");
        stopIntent.putExtra("uuid", uuid);
        PendingIntent piDecline = PendingIntent.getService(this, 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setTimeoutAfter(30000) drops the notification after the same 30 seconds as the service
        // timer; the small icon is looked up by resource name at runtime.
        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle(name)
                .setContentText("Входящий звонок в Nechat")
                .setSmallIcon(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()))
                .setPriority(visibleCall
                        ? NotificationCompat.PRIORITY_LOW
                        : NotificationCompat.PRIORITY_MAX)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(false)
                .setTimeoutAfter(30000)
                .setOngoing(true)
                .setFullScreenIntent(visibleCall ? null : piUi, !visibleCall)
                .setContentIntent(piUi)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, "ОТКЛОНИТЬ", piDecline)
                .addAction(0, "ОТВЕТИТЬ", piAccept)
                .build();
    }

    /**
     * Plays the user's default ringtone, looping on the ring stream, only when the ringer mode is
     * normal, so silent and vibrate modes stay quiet; an existing player is left as is. On any
     * error the partly built player is released and cleared so a later call can try again.
     */
    private void startRingtone() {
        try {
            if (mediaPlayer == null) {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
                    if (uri != null) {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(this, uri);
                        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setLegacyStreamType(AudioManager.STREAM_RING)
                                .build());
                        mediaPlayer.setLooping(true);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Ringtone error", e);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Sends the decline on a new thread to each stored origin, then the built-in default, in
     * insertion order with no duplicates, for up to three rounds. It stops at the first 200
     * response whose JSON has success true and no "Call not found" message, or at once when no
     * session cookie is found.
     */
    private void sendDeclineToServer(String uuid) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            LinkedHashSet<String> origins = new LinkedHashSet<>();
            try {
                SharedPreferences preferences = getSharedPreferences(
                        "nechat_call_handoff",
                        Context.MODE_PRIVATE);
                JSONArray storedOrigins = new JSONArray(
                        preferences.getString("origins", "[]"));
                for (int index = 0; index < storedOrigins.length(); index++) {
                    origins.add(storedOrigins.getString(index));
                }
            } catch (Exception ignored) {}
            // Сохранённые origin дополняются адресом сервера по умолчанию.
            origins.add("https://server.example");

            for (int attempt = 0; attempt < 3; attempt++) {
                for (String rawOrigin : origins) {
                    try {
                        // Trailing slashes are trimmed before the path is appended, so an origin
                        // ending in "/" or "//" yields a single slash; origins that are not https
                        // or that carry user info are skipped.
                        URL url = new URL(rawOrigin.replaceAll("/+$", "") + "/api/mobile/voip/call-action");
                        if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getUserInfo() != null) {
                            continue;
                        }
                        String cookie;
                        // The session cookie comes from a credentials class found by reflection
                        // and is read again for each origin; if the class or call fails, cookie is
                        // null and the whole decline is abandoned.
                        try {
                            Class<?> credentialsClass = Class.forName(
                                    "expo.modules.voippushtoken.CallSessionCredentials");
                            Method read = credentialsClass.getMethod("read", Context.class);
                            cookie = (String) read.invoke(null, this);
                        } catch (Exception ignored) {
                            cookie = null;
                            Log.w(TAG, "Native call session unavailable");
                        }
                        if (cookie == null || cookie.isEmpty()) {
                            Log.w(TAG, "Call decline has no authenticated session");
                            return;
                        }

                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("Cookie", cookie);
                        // Redirects are not followed, so the cookie goes only to the chosen
                        // origin; connect and read timeouts are 4 seconds each.
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setDoOutput(true);
                        connection.setConnectTimeout(4000);
                        connection.setReadTimeout(4000);

                        String requestBody = new JSONObject()
                                .put("call_id", uuid)
                                .put("action", "decline")
                                .toString();
                        try (OutputStream outputStream = connection.getOutputStream()) {
                            outputStream.write(requestBody.getBytes(StandardCharsets.UTF_8));
                        }
                        if (connection.getResponseCode() == 200) {
                            ByteArrayOutputStream response = new ByteArrayOutputStream();
                            try (InputStream inputStream = connection.getInputStream()) {
                                byte[] buffer = new byte[1024];
                                int read;
                                // The size check runs before each write, so reading stops once
                                // 16384 bytes are held, and the body can end up to 1023 bytes over
                                // that limit.
                                while ((read = inputStream.read(buffer)) != -1 && response.size() < 16 * 1024) {
                                    response.write(buffer, 0, read);
                                }
                            }
                            JSONObject body = new JSONObject(response.toString("UTF-8"));
                            // Any other outcome, including a non-200 code, an exception or a "Call
                            // not found" message, moves on to the next origin.
                            if (body.optBoolean("success")
                                    && !body.optString("message").contains("Call not found")) {
                                return;
                            }
                        }
                    } catch (Exception ignored) {
                        Log.w(TAG, "Call decline delivery failed; retrying another server");
                    } finally {
                        // The connection is disconnected and reset after every attempt, so each
                        // origin gets a fresh connection.
                        if (connection != null) connection.disconnect();
                        connection = null;
                    }
                }
            }
            Log.e(TAG, "Call decline could not be confirmed");
        }).start();
    }

    /**
     * Clears activeUuid so the next uuid rings afresh, cancels the timer and finishes the call
     * activity if an instance exists. It then stops and releases the player and releases a held
     * wake lock.
     */
    @Override
    public void onDestroy() {
        activeUuid = null;
        timeoutHandler.removeCallbacksAndMessages(null);
        IncomingCallActivity activity = IncomingCallActivity.getInstance();
        if (activity != null) {
            activity.finish();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        super.onDestroy();
    }
}
