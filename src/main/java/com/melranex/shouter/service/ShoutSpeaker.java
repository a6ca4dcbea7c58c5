/*
 * Turns one incoming event (a call, SMS, missed call, app notification, reminder or time
 * announcement) into a spoken phrase, plays it through the TextToSpeech engine and repeats it as
 * configured. start reads the event from a Bundle and builds the text on a background thread.
 * Meanwhile the engine's onInit and a main-thread Handler drive speakRunnable, which waits for the
 * text, checks the phone's call state and calls speak. Utterance callbacks feed speakNext, which
 * either reposts speakRunnable after a pause or reports the end through the ResultCallback;
 * shakes, screen and volume broadcasts and skipped cases report the end too. Audio focus is
 * requested for each utterance, the focus listener saves and restores stream volume, and cleanUp
 * releases the engine, receiver, shake detector and focus.
 */
package com.melranex.shouter.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melranex.shouter.ProNotifications;
import com.melranex.shouter.R;
import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.CallShoutSource;
import com.melranex.shouter.database.MessageShoutSource;
import com.melranex.shouter.database.NotificationShoutSource;
import com.melranex.shouter.database.ReminderShoutSource;
import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.database.TimePrefs;
import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.ui.LogActivity;
import com.melranex.shouter.util.Detachable;
import com.melranex.shouter.util.MessageCache;
import com.melranex.shouter.util.MessageCache.CacheEntry;
import com.melranex.shouter.util.ResultCallback;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ShoutSpeaker implements TextToSpeech.OnInitListener, Detachable, ShakeDetector.OnShakeListener {

    public static int notificationId = 22001;
    public TextToSpeech tts;
    /**
     * Set as a side effect of isDenied from the matched contact row and read by displayName, so
     * isDenied must run before a name is chosen.
     */
    String nickname = null;
    private ResultCallback callback;
    private ScreenReceiver screenReceiver;
    private Context context;
    private AudioManager audioManager;
    private Handler handler;
    /**
     * Extra plays left after the current one: start seeds it from the Bundle, buildMessage may
     * overwrite it from the source settings, and speakNext counts it down.
     */
    private int repeatCount = 0;
    /**
     * False until 4 seconds after a successful engine init; while false, volume-change broadcasts
     * do not end the run.
     */
    private boolean volumeAllowed = false;
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Volume saved on a transient focus loss, shared by mute and restore; -1 means nothing is
        // saved.
        int previousVolume = -1;

        // Sets the stream volume without showing UI. From Android N on this happens only when
        // notification policy access is granted; otherwise the volume is left as it is.
        private void restoreVolume(int streamType, int streamVolume) {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                    (nm != null && nm.isNotificationPolicyAccessGranted())) {
                audioManager.setStreamVolume(streamType, streamVolume, 0); // no UI
            }
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // On a transient loss the current volume is saved and the stream is muted. On gain it
            // is restored once. -1 means no volume was saved, so there is nothing to restore.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                //action pause
                previousVolume = audioManager.getStreamVolume(audioStream);
                restoreVolume(audioStream, 0);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                //action gain
                if (previousVolume == -1) {
                    return;
                }
                restoreVolume(audioStream, previousVolume);
                previousVolume = -1;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss gives up focus and stops speech at once; any saved volume stays
                // saved until a later gain or cleanUp.
                audioManager.abandonAudioFocus(focusListener);
                tts.stop();
            }
        }
    };
    /**
     * Log row of the current run's shout; null until the first successful speak, after which
     * repeats update this row instead of inserting new ones.
     */
    private Uri logUri;
    /**
     * Raised by logShout at counter milestones and consumed once by cleanUp.
     */
    private boolean showLog = false;
    private String phoneNumber = null;
    private String action = null;
    private String content = null;
    private String address = null;
    /**
     * -1 when absent. Missed calls compare it with 5000; reminders cast it to int and use it as
     * the notification id.
     */
    private long duration = -1;
    /**
     * True when buildMessage posts speakRunnable itself; when false, the post made by onInit
     * starts speech.
     */
    private boolean shouldSpeak = false;
    private ShakeDetector shakeDetector;
    private AppSettings database;
    private MessageCache contactCache;
    private String shout;
    /**
     * Chosen anew in each speak call; the focus listener also reads it to save and restore volume
     * on the same stream.
     */
    private int audioStream = AudioManager.STREAM_MUSIC;
    /**
     * Stream from the extras or settings; -1 lets speak pick one by action. start defaults it to
     * STREAM_MUSIC when the Bundle has no value.
     */
    private int extraStream = -1;
    private boolean spoken;
    /**
     * Limits the usage counter in logShout to one increment per ShoutSpeaker, however many repeats
     * follow.
     */
    private boolean counted;

    /**
     * The engine reports readiness later through onInit, but the receiver is registered right
     * away; cleanUp is the counterpart that unregisters it and shuts the engine down.
     */
    public ShoutSpeaker(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
        // Main-looper handler, so speakRunnable and every delayed step run on the UI thread even
        // when posted from the background builder.
        handler = new Handler(Looper.getMainLooper());

        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        contactCache = MessageCache.getInstance(this.context.getApplicationContext(), handler);

        tts = new TextToSpeech(this.context, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                // Counts failures over the whole life of this speaker; it is never reset.
                int errorCount;

                @Override
                public void onError(String utteranceId) {
                    audioManager.abandonAudioFocus(focusListener);

                    // retry a few times before giving up
                    errorCount++;
                    // The first three errors retry: repeatCount is raised first, so speakNext's
                    // decrement leaves the configured repeats untouched and replays after 4
                    // seconds. The fourth error ends the run.
                    if (errorCount <= 3) {
                        repeatCount++;
                        speakNext();

                    } else {
                        notifyResult();
                    }
                }

                @Override
                public void onDone(String utteranceId) {
                    audioManager.abandonAudioFocus(focusListener);
                    speakNext();
                }

                @Override
                public void onStart(String utteranceId) {
                    // The call state is checked again as playback begins; if it no longer fits the
                    // action, the run is reported as finished.
                    shouldSkipForCall();
                }
            });

        } else {
            //noinspection deprecation
            tts.setOnUtteranceCompletedListener(ShoutSpeaker.this::onUtteranceCompleted);
        }

        // Intent for screen states
        screenReceiver = new ScreenReceiver();

        // Register Intent receiver
        this.context.registerReceiver(screenReceiver, screenReceiver.createFilter());
    }

    /**
     * Picks the output stream, asks for transient ducking focus, speaks at full engine volume on
     * that stream, replacing anything queued, and records the result code. Focus is given back in
     * the utterance callbacks and in cleanUp.
     */
    private int speak(String message) {

        // A call shout with no stream set follows the ringer: music when silent and the call
        // settings allow speaking on silent, the voice-call stream with a headset, otherwise the
        // ring stream. Example: not silent, headset plugged in gives STREAM_VOICE_CALL.
        if (extraStream == -1) {
            if ("call".equals(action)) {

                if (ShouterUtils.isSilentMode(context)
                        && database.getCallSource().isAllowedOnSilent()) {
                    audioStream = AudioManager.STREAM_MUSIC;

                } else if (ShouterUtils.isHeadsetConnected(context)) {
                    audioStream = AudioManager.STREAM_VOICE_CALL;

                } else {
                    audioStream = AudioManager.STREAM_RING;
                }

            } else {

                if (extraStream == -1) {
                    audioStream = AudioManager.STREAM_MUSIC;

                } else {
                    audioStream = extraStream;

                }
            }
        } else {
            audioStream = extraStream;
        }

        audioManager.requestAudioFocus(focusListener, audioStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        int res;
        // Before Lollipop the engine takes string parameters, so volume and stream are passed as
        // text; both forms use the same fixed utterance id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            HashMap<String, String> params = new HashMap<>(3);
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "kiran");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");
            }
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioStream));

            res = tts.speak(message, TextToSpeech.QUEUE_FLUSH, params);

        } else {
            Bundle params = new Bundle();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            }
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, audioStream);
            res = tts.speak(message, TextToSpeech.QUEUE_FLUSH, params, "kiran");
        }

        // spoken lets the screen on/off broadcasts mute only after something was actually spoken.
        if (res == TextToSpeech.SUCCESS) {
            spoken = true;
        }
        // Failure is passed as -11 and success as 2; only 2 reaches the history table.
        logShout(res != TextToSpeech.SUCCESS ? -11 : 2);
        return res;
    }

    /**
     * Builds the minimal extras for start; content, duration, address, repeat count and stream
     * then take their defaults there.
     */
    public static Bundle createBundle(String action, String number) {
        Bundle b = new Bundle();
        b.putString("action", action);
        b.putString("number", number);
        return b;
    }

    private String getStringRes(int res) {
        return context.getString(res);
    }

    /**
     * Posts a reminder notification that opens the app's launch screen on the reminder section.
     * Reusing an id replaces the earlier notification, and FLAG_CANCEL_CURRENT drops any older
     * pending intent for request code 0.
     */
    private void showNotification(String text, int reminderId) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("section", getStringRes(R.string.pk_reminder));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(text).setDefaults(NotificationCompat.DEFAULT_LIGHTS).setSmallIcon(R.drawable.ic_action_edit).setContentIntent(pendingIntent).build();
        Bundle extras = new Bundle();
        extras.putBoolean("shtrdnrdflg", true);
        builder.addExtras(extras);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(reminderId, builder.build());
    }

    /**
     * Joins a suffix after the name: a plain space when appName (the caller's single flag) is
     * true, else a sentence break, then the body or a default phrase if it is empty, then a
     * trailing space for the content. Example: "Home" with single false and suffix "wrote" gives
     * "Home. wrote ".
     */
    private void appendSpokenText(StringBuilder builder, boolean appName, String body) {
        String space, info;
        if (appName) {
            space = " ";

            if (TextUtils.isEmpty(body)) {
                info = getStringRes(R.string.sfc_says);

            } else {
                info = body;
            }

        } else {
            space = ". ";

            if (TextUtils.isEmpty(body)) {
                info = getStringRes(R.string.sgfc_it_says);

            } else {
                info = body;
            }
        }
        builder.append(space);
        builder.append(info);
        builder.append(" ");
    }

    /**
     * Looks up the cached contact by row id, using -1 when there is no entry. With the always
     * setting either flag blocks; otherwise action 1 checks the call flag, 2 the SMS flag, and any
     * other code blocks nothing. A null cursor or no row counts as allowed. nickname is cleared
     * first and reloaded from the row.
     */
    private boolean isDenied(CacheEntry entry, int action) {
        long id = entry == null ? -1 : entry.id;
        Cursor c = context.getContentResolver().query(ShouterContract.Contacts.CONTACTS_URI,
                null, "_id = ?", new String[]{String.valueOf(id)}, null);

        nickname = null;
        if (c == null) return false;

        boolean denied;
        if (c.moveToFirst()) {
            nickname = c.getString(c.getColumnIndex("nickname"));

            boolean always = database.isAlwaysTrue();
            boolean voiceDenied = c.getInt(c.getColumnIndex("call_denied")) > 0;
            boolean smsDenied = c.getInt(c.getColumnIndex("sms_denied")) > 0;
            if (always) {
                denied = voiceDenied || smsDenied;

            } else if (action == 1) {
                denied = voiceDenied;

            } else if (action == 2) {
                denied = smsDenied;

            } else {
                denied = false;
            }

        } else {
            denied = false;
        }
        c.close();
        return denied;
    }

    /**
     * Puts a space after each character so the engine reads digits one by one: "4512" becomes "4 5
     * 1 2 ". Any exception, such as on null input, returns the word unchanged.
     */
    private String spellOut(String word) {
        try {
            StringBuilder builder = new StringBuilder(word.length() * 2);
            for (int i = 0; i < word.length(); i++) {
                builder.append(word.charAt(i)).append(" ");
            }
            return builder.toString();

        } catch (Exception e) {
            return word;
        }
    }

    /**
     * Only status 2, a successful speak, is processed; any other value returns at once. With
     * history on, the first success of a run inserts a row with repeated 1 and keeps its Uri, and
     * each later success reads that row and adds one. Exceptions are swallowed so logging never
     * interrupts speech.
     */
    private void logShout(int result) {
        if (result != 2) return;

        try {
            if (result != 2 || database.isHistoryEnabled()) {
                ContentResolver cr = context.getContentResolver();
                if (logUri != null && result == 2) {
                    int repeats = 1;
                    Cursor c = cr.query(logUri, new String[]{"repeated"}, null, null, null);
                    if (c != null) {
                        repeats = c.moveToFirst() ? c.getInt(0) : 1;
                        c.close();
                    }

                    ContentValues values = new ContentValues();
                    values.put("repeated", repeats + 1);
                    cr.update(logUri, values, null, null);

                } else {
                    ContentValues values = new ContentValues();
                    values.put("shout", shout);
                    values.put("action", action);
                    values.put("time", System.currentTimeMillis());
                    values.put("status", result);
                    values.put("repeated", 1);
                    logUri = context.getContentResolver().insert(ShouterContract.ShoutLogs.SHOUT_LOGS_URI, values);
                    if (result != 2) {
                        logUri = null;
                    }
                }
            }

            // The shared counter advances at most once per speaker. When its value before the
            // increment is above 175 and a multiple of 200 (200, 400, ...), cleanUp shows the pro
            // notice and prunes old logs.
            if (result == 2 && !counted) {
                counted = true;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                int times = preferences.getInt("ttsshtcnt", 0);
                if (times > 175 && times % 200 == 0) {
                    showLog = true;
                }
                preferences.edit().putInt("ttsshtcnt", times + 1).apply();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Prefers the nickname loaded by the last isDenied call; a null or empty nickname falls back
     * to the given name.
     */
    private String displayName(String name) {
        return !TextUtils.isEmpty(nickname) ? nickname : name;
    }

    /**
     * True only for a non-blank string whose trimmed characters are all dialable per
     * PhoneNumberUtils; a sender such as "BANK", or one with inner spaces, returns false and is
     * read as written.
     */
    private boolean isDialable(String number) {
        if ((number == null) || (number.trim().length() == 0)) {
            return false;
        }
        number = number.trim();
        for (int i = 0; i < number.length(); i++) {
            if (!PhoneNumberUtils.isDialable(number.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports the end of the run through the callback with a null result. Several paths can reach
     * it during one run, so the callback may see it more than once.
     */
    private void notifyResult() {
        if (callback != null) {
            callback.onResult(null);
        }
    }

    private void onUtteranceCompleted(String utteranceId) {
        audioManager.abandonAudioFocus(focusListener);
        speakNext();
    }

    /**
     * Runs after each utterance. If repeats are left, it takes one off and schedules the next play
     * 4 seconds later, replacing any pending one; otherwise the run ends. Example: repeatCount 2
     * gives three plays in all.
     */
    private void speakNext() {
        if (repeatCount > 0) {
            repeatCount--;
            handler.removeCallbacks(speakRunnable);
            handler.postDelayed(speakRunnable, 4000);

        } else {
            notifyResult();
        }
    }

    /**
     * Waits for buildMessage by polling every 1.5 seconds while shout is null. Once text exists,
     * it either ends the run because the call state forbids speaking, or speaks, with a second
     * call-state check queued one second later.
     */
    private Runnable speakRunnable = new Runnable() {
        @Override
        public void run() {
            if (shout != null) {
                if (shouldSkipForCall()) {
                    notifyResult();
                    logShout(-10);

                } else {
                    handler.postDelayed(retryRunnable, 1000);
                    speak(shout);
                }
            } else {
                handler.postDelayed(speakRunnable, 1500);
            }
        }
    };

    /**
     * Ends the run if the call state changed during the first second of speech.
     */
    private Runnable retryRunnable = () -> recheckCallState();

    /**
     * Decides from the telephony state whether speaking is allowed. In-call audio mode always
     * skips; a call shout needs the phone ringing; SMS, missed-call, notification and announcement
     * shouts need it idle; any other action skips. A skip also reports the end of the run.
     */
    private boolean shouldSkipForCall() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int state = tm.getCallState();

        boolean skip = true;
        if (!isInCallMode()) {
            if ("call".equals(action)) {
                skip = state != TelephonyManager.CALL_STATE_RINGING;

            } else if ("sms".equals(action)) {
                skip = state != TelephonyManager.CALL_STATE_IDLE;

            } else if ("miscall".equals(action) || "notiftion".equals(action)
                    || "announcement".equals(action)) {
                skip = state != TelephonyManager.CALL_STATE_IDLE;
            }
        }
        if (skip) {
            notifyResult();
        }
        return skip;
    }

    private void recheckCallState() {
        shouldSkipForCall();
    }

    private void allowVolumeCheck() {
        volumeAllowed = true;
    }

    /**
     * Tears down a run: clears repeats and every pending Handler post, then stops and shuts down
     * the engine, which leaves this instance unable to speak again. An exception from
     * unregistering the receiver is only printed. Focus is released, and a synthetic focus gain
     * brings back any volume muted on a transient loss.
     */
    @Override
    public void cleanUp() {
        repeatCount = 0;
        handler.removeCallbacks(speakRunnable);
        handler.removeCallbacksAndMessages(null);

        ((ShouterApplication)(context.getApplicationContext())).runDailyChecksAsync(true);
        if (shakeDetector != null) {
            shakeDetector.stop();
        }

        tts.stop();
        tts.shutdown();
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        audioManager.abandonAudioFocus(focusListener);
        // restore volume
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        if (showLog) {
            ProNotifications.showProNotification(context);
            LogActivity.clearOldLogs(context.getContentResolver());
            showLog = false;
        }
    }

    /**
     * Resets per-run state and copies the event from the extras; missing keys give null strings,
     * duration -1, no repeats and the music stream. Message building runs on the thread pool
     * because it queries contacts and the package manager. Any exception while starting ends the
     * run.
     */
    public void start(Bundle extras) {
        volumeAllowed = false;
        try {
            logUri = null;
            action = extras.getString("action");
            phoneNumber = extras.getString("number");
            content = extras.getString("content");
            duration = extras.getLong("duration", -1);
            address = extras.getString("address");
            repeatCount = extras.getInt("repeatCnt", 0);
            extraStream = extras.getInt("extStrm", AudioManager.STREAM_MUSIC);

            database = AppSettings.from(context);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    buildMessage();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Shake muting is armed only when the setting is on and the device has an
            // accelerometer; onShake then ends the run.
            if (database.isMuteShake() && ShakeDetector.hasAccelerometer(context)) {
                shakeDetector = new ShakeDetector(this, context);
                shakeDetector.start();
            }
        } catch (Exception t) {
            notifyResult();
        }
    }

    @Override
    public void onShake() {
        notifyResult();
    }

    public boolean isInCallMode() {
        return audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Builds the text for the current action on a background thread, sets repeatCount and
     * extraStream from the matching settings, and either ends the run or stores the text in shout
     * for speakRunnable. Events with a number go through the contact cache and the deny check;
     * notifications and announcements do not.
     */
    public void buildMessage() {

        StringBuilder builder = new StringBuilder();
        boolean skip = false;

        CacheEntry entry = null;
        if (phoneNumber != null) {

            entry = contactCache.getEntry(phoneNumber, true);
            if (entry == null) {
                entry = contactCache.getEntry(phoneNumber);
            }

            // isDenied runs inside each condition, so only the branch for the actual action
            // queries the contact and sets nickname; a denied contact falls through to the final
            // else and is skipped.
            if ("call".equals(action) && !isDenied(entry, 1)) {

                CallShoutSource source = database.getCallSource();
                // Known contact: nickname or cached name. Unknown: the spelled-out number when
                // reading is enabled, else the unsaved-number phrase.
                String name = entry != null ? displayName(entry.name) : (source.shouldReadContactName()
                        ? spellOut(phoneNumber) : displayName(getStringRes(R.string.unsaved_number)));
                source.appendTo(true, source.getPrefix(), name, source.getSuffix(), "", builder);
                repeatCount = source.getRepeatCount();
                extraStream = source.getStream();

            } else if ("sms".equals(action) && !isDenied(entry, 2)) {

                MessageShoutSource source = database.getMessageSource();
                String prefix = source.getPrefix();
                String suffix = source.getSuffix();
                builder.append(prefix).append(" ");
                // A blank prefix means no leading text. The lone space is cleared, and the suffix is
                // then joined with " " instead of ". ".
                boolean single = builder.toString().trim().length() <= 0;

                if (single) {
                    builder.setLength(0);
                }

                String name;
                if (entry != null) {
                    name = displayName(entry.name);

                } else { //unknown sender

                    // With this setting on, a sender with no contact entry ends the run without a
                    // shout.
                    if (source.shouldReadContentIfKnown()) {
                        notifyResult();
                        return;
                    }

                    if (!isDialable(phoneNumber)) {
                        name = phoneNumber;
                    } else {
                        name = source.shouldReadNumberIfUnknown() ? spellOut(phoneNumber)
                                : displayName(getStringRes(R.string.unsaved_number));
                    }
                }

                builder.append(name);
                // Without content only the prefix and name are spoken; the suffix is joined only
                // when both content and suffix are present.
                if (content != null) {
                    if (!TextUtils.isEmpty(suffix)) {
                        appendSpokenText(builder, single, suffix);
                    }
                    builder.append(content);
                }
                repeatCount = source.getRepeatCount();
                extraStream = source.getStream();
                shouldSpeak = true;

            } else if ("miscall".equals(action) && !isDenied(entry, 1)) {

                String name;
                if (entry != null) {
                    name = displayName(entry.name);

                } else {
                    name = database.getCallSource().shouldReadContactName() ? spellOut(phoneNumber) : displayName(getStringRes(R.string.unsaved_number));
                }

                String toSpeak;
                // Missed calls pick one of two phrases by whether duration is under 5000. They set
                // no repeats and leave speech to the post made by onInit.
                if (duration < 5000) {
                    toSpeak = context.getString(R.string.st_you_got_a_missed_from_T, name);
                } else {
                    toSpeak = context.getString(R.string.st_you_missed_call_from_T, name);
                }
                builder.append(toSpeak);
                repeatCount = 0;
                shouldSpeak = false;

            } else {
                skip = true;
            }

        } else if ("notiftion".equals(action)) {

            NotificationShoutSource source = database.getNotificationSource();
            String prefix = source.getPrefix();
            String suffix = source.getSuffix();

            boolean single = false;
            // single can only become true here, when the app name is read and the prefix is empty;
            // the app name then leads and the suffix follows a plain space. An unknown package
            // leaves the name empty.
            if (source.shouldReadAppName()) {

                if (!TextUtils.isEmpty(prefix)) {
                    builder.append(prefix).append(" ");
                }
                single = builder.toString().trim().length() <= 0;

                if (single) {
                    builder.setLength(0);
                }

                String appName = "";
                try {
                    appName = context.getPackageManager().getApplicationInfo(address, 0)
                            .loadLabel(context.getPackageManager()).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                builder.append(appName);
            }

            if (content != null) {

                if (!TextUtils.isEmpty(suffix)) {
                    appendSpokenText(builder, single, suffix);
                }
                // Text is cut to its first 150 characters: a 200-character text keeps characters 0
                // to 149, while one of exactly 150 is kept whole.
                builder.append(content.length() >= 151 ? content.substring(0, 150) : content);
            }
            repeatCount = source.getRepeatCount();
            extraStream = source.getStream();
            shouldSpeak = true;

        } else if ("announcement".equals(action)) {

            // Reminders speak the content as given and may also post a notification whose id is
            // the duration extra.
            if ("vrem".equals(address)) {
                ReminderShoutSource source = database.getReminderSource();
                if (source.canShout()) {
                    builder.append(content);
                    repeatCount = source.getRepeatCount();
                    extraStream = source.getStream();
                    if (source.shouldShowNotification()) {
                        showNotification(content, (int) duration);
                    }

                } else {
                    skip = true;
                }

            } else if ("time".equals(address)) {

                TimePrefs source = database.getTimePrefs();
                int interval = source.getInterval();

                boolean canShout;
                if (!source.canShout()) {
                    canShout = false;
                } else {
                    Set<Integer> timeSlots = source.getTimeSlots(interval);
                    // A null or empty slot set allows every time; otherwise only listed slots may
                    // speak.
                    if (timeSlots != null && timeSlots.size() != 0) {
                        Calendar todayS = Calendar.getInstance();
                        //in miliseconds
                        long now = todayS.getTimeInMillis() + 1;
                        todayS.set(Calendar.HOUR_OF_DAY, 0);
                        todayS.set(Calendar.MINUTE, 0);
                        todayS.set(Calendar.SECOND, 0);
                        todayS.set(Calendar.MILLISECOND, 0);
                        long todayStart = todayS.getTimeInMillis();
                        long diffMillis = now - todayStart;

                        // Index of the interval-minute block since local midnight. Example:
                        // interval 30 at 09:15 gives 33,300,001 ms / 1,800,000 = slot 18. interval
                        // must be above zero, as it is the divisor.
                        int slot = (int) (diffMillis / (interval * 60 * 1000));
                        canShout = timeSlots.contains(slot);
                    } else {
                        canShout = true;
                    }
                }

                if (canShout) {
                    Calendar calendar = Calendar.getInstance();
                    source.formatTime(calendar, source.getPrefix(), source.getFormatId(), builder);
                    repeatCount = source.getRepeatCount();
                    extraStream = source.getStream();
                    shouldSpeak = true;

                } else {
                    skip = true;
                }

            } else if (content != null) {
                // Other announcements with content are spoken as given, keeping the repeat count
                // and stream from the extras.
                builder.append(content);
                shouldSpeak = true;

            } else {
                skip = true;
            }
        } else {
            skip = true;
        }

        // Skipped cases end the run here and leave shout null, so nothing is spoken.
        if (skip) {
            notifyResult();
            return;
        }

        shout = builder.toString();
        logShout(1);

        if (shouldSpeak) {
            handler.removeCallbacks(speakRunnable);
            handler.post(speakRunnable);
        }
    }

    /**
     * On success it sets the saved locale, falling back to English when none is saved or its data
     * is missing or unsupported, and applies any pitch other than 1. It then lets volume
     * broadcasts end the run after 4 seconds. Failure to start the engine ends the run.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                Locale locale = database.getTtsLocale();
                int res = locale == null ? TextToSpeech.LANG_MISSING_DATA : tts.isLanguageAvailable(locale);
                boolean missing = (res == TextToSpeech.LANG_MISSING_DATA) || (res == TextToSpeech.LANG_NOT_SUPPORTED);
                locale = missing ? Locale.ENGLISH : locale;
                tts.setLanguage(locale);
            } catch (Exception ignored) {
            }

            try {
                float pitch = database.getTtsPitch();
                if (pitch != 1) {
                    tts.setPitch(pitch);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            handler.postDelayed(() -> allowVolumeCheck(), 4000);

            handler.removeCallbacks(speakRunnable);
            // When buildMessage already posted, this post after 100 ms replaces it, so text queued
            // before the engine was ready is still spoken; otherwise the 1.5-second post starts
            // the polling.
            handler.postDelayed(speakRunnable, shouldSpeak ? 100 : 1500);

        } else {
            notifyResult();
        }
    }

    /**
     * Ends the run on user signals. Screen off and screen on each have their own setting and count
     * only after something was spoken; any volume change counts once volumeAllowed is set.
     */
    class ScreenReceiver extends BroadcastReceiver {

        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.SCREEN_ON");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // This local holds the broadcast action and hides the outer event action field.
            String action = intent.getAction();

            boolean notify = false;
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                notify = spoken && database.isMuteScreenOff();

            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                notify = spoken && database.isMuteScreenOn();

            } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                notify = volumeAllowed;
            }

            if (notify) {
                notifyResult();
            }
        }
    }
}
