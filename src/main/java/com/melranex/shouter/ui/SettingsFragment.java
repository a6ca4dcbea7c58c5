/*
 * Drives the app's main settings screen: it builds the preference tree from XML, wires the entries
 * that open sub-screens or actions, and reports each feature's state in the entry titles and
 * summaries. onCreatePreferences sets up the entries, then runs checkStartupDialogs, which shows
 * at most one of the migration, language, permission or notification-access prompts. Closing the
 * language dialog leads on to the permission request. On each resume, after a permission result,
 * and on some toggles, onSettingsReady reads settings on a background thread and hands results
 * back through runOnUi. Static fields keep the scroll position and the pending locale change
 * across the activity recreation.
 */
package com.melranex.shouter.ui;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melranex.shouter.ProNotifications;
import com.melranex.shouter.R;
import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.ShouterUtils;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.util.PermissionsManager;
import com.melranex.shouter.widgets.MasterControlWidget;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Static so a fragment rebuilt after recreate() can restore the list position; -1 means
     * nothing has been recorded yet. It is only written when scrolling comes to rest.
     */
    public static int scrollPosition = -1;
    /**
     * Reset by ShouterActivity each time it is created.
     */
    public static int launchCount;
    /**
     * Static because onLanguageConfirmed recreates the activity. The new instance then sees true
     * in shouldShowLanguageDialog and reopens the dialog. The flag is cleared when that dialog is
     * cancelled, or confirmed with no effective locale change.
     */
    private static boolean localeChanged = false;
    protected boolean migrationNeeded;
    /**
     * Opens the sub-section named by the preference key in the hosting ShouterActivity. Returning
     * false leaves any further click handling to the framework.
     */
    private Preference.OnPreferenceClickListener clickListener = preference -> onSubPreferenceClick(preference);
    private PermissionsManager permissionsManager;
    private RecyclerView listView;
    /**
     * Reads the position only when the list is idle and laid out linearly, so mid-fling positions
     * are never stored.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE && listView != null && listView.getLayoutManager() instanceof LinearLayoutManager) {
                scrollPosition = ((LinearLayoutManager) listView.getLayoutManager()).findFirstVisibleItemPosition();
            }
        }
    };
    /**
     * Runs off the UI thread inside onSettingsReady's AsyncTask.
     */
    private Runnable refreshTask = () -> loadSettingsState();
    private AlertDialog dialog;
    Preference.OnPreferenceChangeListener summaryListener = (preference, newValue) -> updateSummary(preference, newValue);
    protected Preference.OnPreferenceChangeListener masterListener  = (preference, newValue) -> onMasterToggled(preference, newValue);
    /**
     * Index of the language picked in the dialog, or -1 if none was picked since it opened.
     */
    private int pendingLanguage = -1;

    /**
     * Pressing OK without choosing leaves -1, so nothing is saved. commit() writes synchronously,
     * so the choice is stored before applyLocale and recreate run. On a locale change this returns
     * early and the permission request is left to the recreated fragment's startup checks.
     */
    private void onLanguageConfirmed(DialogInterface dialog, int which) {
        if (pendingLanguage != -1) {
            FragmentActivity activity = getActivity();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            prefs.edit().putInt(getString(R.string.pk_setting_app_lang), pendingLanguage).commit();
            ShouterApplication app = ShouterApplication.from(activity);
            if(app.applyLocale()) {
                localeChanged = true;
                getActivity().recreate();
                return;
            }
        }
        localeChanged=false;
        requestPermissionsIfNeeded();
    }

    private void runOnUi(Runnable task) {
        // The activity kept from onCreate, as the refresh may end after the fragment is detached.
        ((FragmentActivity) context).runOnUiThread(task);
    }

    /**
     * Each status icon comes from two flags. Not manageable gives a warning icon and a permissions
     * message, whatever the enabled flag says. Manageable and enabled gives a tick with
     * "customize". Manageable and disabled gives the disabled icon with "enable".
     */
    private void updateStatusSummaries(String silentHrs,
                                       boolean ruleManageable, boolean callEnabled,
                                       boolean groupManageable, boolean messageEnabled) {
        findPreferenceAt(R.string.pk_master_silent_hrs).setSummary(silentHrs);
        findPreferenceAt(R.string.pk_call).setTitle(getLabel(R.string.sfc_call,
                (ruleManageable)?((callEnabled)?R.drawable.ic_tick:R.drawable.ic_disabled):R.drawable.ic_warning));
        findPreferenceAt(R.string.pk_call).setSummary( ruleManageable ?
                (callEnabled ?  R.string.desc_click_to_customize :R.string.desc_click_to_enable):
                R.string.sgfc_permissions_required);
        findPreferenceAt(R.string.pk_message).setTitle(getLabel(R.string.sfc_message,
                (groupManageable) ? ((messageEnabled) ? R.drawable.ic_tick :R.drawable.ic_disabled) : R.drawable.ic_warning));
        findPreferenceAt(R.string.pk_message).setSummary(groupManageable?
                (messageEnabled ? R.string.desc_click_to_customize : R.string.desc_click_to_enable) :
                R.string.sgfc_permissions_required);
    }

    /**
     * summaries[0] becomes the title and summaries[1] the summary, so the array must hold at least
     * two entries.
     */
    private void showBatterySummary(CharSequence[] summaries) {
        findPreferenceAt(R.string.pk_battery).setTitle(summaries[0]);
        findPreferenceAt(R.string.pk_battery).setSummary(summaries[1]);
    }

    /**
     * status[0] is the feature's enabled flag and status[1] whether places are set. When the
     * feature is disabled, the disabled icon is shown whatever status[1] says. When it is enabled
     * with no places, it shows a warning asking for the placebook.
     */
    private void showLocationSummary(boolean[] status) {
        Preference preference = findPreferenceAt(R.string.pk_location);
        boolean enabled = status[0];
        boolean placesSet = status[1];
        preference.setTitle(getLabel(R.string.title_location,
                (enabled) ? ((placesSet) ? R.drawable.ic_tick:R.drawable.ic_warning):R.drawable.ic_disabled));
        preference.setSummary(enabled ? ((placesSet) ? R.string.desc_click_to_customize : R.string.placebook_required) : R.string.desc_click_to_enable);
    }

    /**
     * newValue must be a Boolean, or the cast throws. For the master-enable key the home-screen
     * widgets are updated. Any other key re-runs the full summary refresh. Returning true lets the
     * preference store the new value, even when the preference is null.
     */
    private boolean onMasterToggled(Preference p, Object newValue) {
        String k=(p!=null)?p.getKey():null;
        boolean enabled=(boolean)newValue;
        if(k!=null) {
            if (getString(R.string.pk_master_enable).equals(k)) {
                MasterControlWidget.updateWidgets(context, enabled);
            } else {
                onSettingsReady();
            }
        }
        return true;
    }

    private void showCredits() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Credits");
        TextView tv = (TextView) View.inflate(context, R.layout.dialog_credits,null);
        tv.setText(R.string.credits);
        builder.setView(tv);
        builder.show();
    }


    private void openSilentHours() {
        startActivity(SilencerActivity.createIntent(context));
    }

    /**
     * The branches are checked in priority order, so a single launch shows at most one prompt.
     * Later prompts surface on later launches, or through the language handlers, which call
     * requestPermissionsIfNeeded.
     */
    private void checkStartupDialogs() {
        if(migrationNeeded && MigrationDialogFragment.isFirstRun(context)) {
            ((ShouterActivity)getActivity()).showSettingsDialog();
            MigrationDialogFragment.setStartupShown(context, true);
        } else if (shouldShowLanguageDialog()) {
            showLanguageDialog(false);
        } else if(shouldAskPermission()) {
            requestPermissionsIfNeeded();
        } else if (!ShouterUtils.isNotificationListenerEnabled(context) ){
            new PermissionsManager(getActivity(),null, Collections.singletonList("permission.notification.access"), -1)
                    .showNotificationAccessDialog();
        }
    }

    /**
     * AlarmManager.INTERVAL_HOUR is 3,600,000 ms. An install 30 minutes old gives 1,800,000, which
     * is below that, so the dialog is due unless "lngdlgshn" was already set by
     * showLanguageDialog.
     */
    private boolean shouldShowLanguageDialog() {
        long installTime= ShouterApplication.from(context).getInstallTime();
        return localeChanged ||
                (System.currentTimeMillis()-installTime <AlarmManager.INTERVAL_HOUR &&
                        !database.getPrefs().getBoolean("lngdlgshn",false) );
    }

    /**
     * "permaskck" is set at the start of requestPermissionsIfNeeded, so this prompts only until
     * that method has run once.
     */
    private boolean shouldAskPermission() {
        final SharedPreferences p=database.getPrefs();
        return !p.getBoolean("permaskck",false);
    }

    //Perform all updates that needs a lookup from database off the UI thread
    private void loadSettingsState() {
        // The master switch defaults to on. The UI is touched only when the stored value differs
        // from the checkbox, which avoids a needless update.
        AppSettings settings=database;
        SharedPreferences p=  settings.getPrefs();
        boolean enabled = p.getBoolean(context.getString(R.string.pk_master_enable),true);

        if(enabled!=((CheckBoxPreference) findPreferenceAt(R.string.pk_master_enable)).isChecked()) {
            runOnUi(()->setMasterEnabled(enabled));
        }
        // Call and message entries are disabled on devices without telephony, so their status is
        // not computed there.
        if(hasTelephony()) {
            String silentHrs = silentHoursSummary(settings.isInQuietHours());
            boolean ruleManageable = settings.getCallSource().isAllowedFor(permissionsManager);
            boolean ruleEnabled = p.getBoolean(context.getString(R.string.pk_enable_call), true);

            boolean groupManageable = settings.getMessageSource().isAllowedFor(permissionsManager);
            boolean groupEnabled = p.getBoolean(context.getString(R.string.pk_enable_message), true);

            // The values are computed on this worker thread and captured as effectively final
            // locals, so the UI lambda only applies them.
            runOnUi(()->updateStatusSummaries(silentHrs, ruleManageable,ruleEnabled, groupManageable,groupEnabled));
        }
        // Posted last, so it is queued after the summary updates above.
        runOnUi(this::notifyContentChanged);
    }

    private void notifyContentChanged() {
        ((FragmentActivity) context).onContentChanged();
    }

    /**
     * Discards pendingLanguage and still moves on to the permission step.
     */
    private void onLanguageCancelled(DialogInterface dialog, int which) {
        requestPermissionsIfNeeded();
        localeChanged=false;
    }

    private void showTimeSummary(CharSequence[] summary) {
        findPreferenceAt(R.string.pk_time).setTitle(summary[0]);
        findPreferenceAt(R.string.pk_time).setSummary(summary[1]);
    }

    /**
     * Returning true accepts the new value after showing it, trimmed or replaced by the empty
     * prefix text.
     */
    private boolean updateSummary(Preference preference, Object newValue) {
        preference.setSummary(formatSummary(newValue.toString()));
        return true;
    }

    /**
     * Only records the choice; it is saved when OK is pressed.
     */
    private void onLanguageSelected(DialogInterface dialog, int which) {
        pendingLanguage =which;
    }

    private void showReminderSummary(CharSequence[] reminders) {
        findPreferenceAt(R.string.pk_reminder).setTitle(reminders[0]);
        findPreferenceAt(R.string.pk_reminder).setSummary(reminders[1]);
    }

    /**
     * Returning false leaves any further click handling to the framework.
     */
    private boolean onSubPreferenceClick(Preference preference) {
        ShouterActivity activity = (ShouterActivity) getActivity();
        activity.showSection(preference.getKey());
        return false;
    }

    /**
     * Opens the text-to-speech engine's voice data installer.
     */
    private void onInstallTtsData(DialogInterface dialog, int which) {
        Intent installData = new Intent();
        installData.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        startActivity(installData);
    }

    private void showNotificationSummary(CharSequence[] notifications) {
        findPreferenceAt(R.string.pk_notification).setTitle(notifications[0]);
        findPreferenceAt(R.string.pk_notification).setSummary(notifications[1]);
    }

    /**
     * Marks the dialog as shown, so the first-hour check will not show it again. The array is
     * sized from AppSettings.LANGUAGES but indices 0 to 4 are filled here, so it needs at least
     * five entries. Index 0 names the current default locale's language as the system default.
     */
    private void showLanguageDialog(boolean startedByUser) {
        if(startedByUser||shouldShowLanguageDialog()) {
            pendingLanguage=-1;
            database.getPrefs().edit().putBoolean("lngdlgshn", true).putBoolean("pk_whtnews"+ShouterUtils.getVersionCode(context,context.getPackageName()),false).apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
            builder.setTitle(getString(R.string.sfc_change) + " " + getString(R.string.sfc_language));

            String[] languages = new String[AppSettings.LANGUAGES.length];
            languages[0] = Locale.getDefault().getDisplayLanguage() + " - " + getString(R.string.sgfc_system_default);
            languages[1] = "English";
            languages[2] = "Deutsche - German";
            languages[3] = "русский - Russian";
            languages[4] = "Español - Spanish";

            // The checked row starts at the stored app language index.
            builder.setSingleChoiceItems(languages, database.getAppLanguage(), (dom,which)->onLanguageSelected(dom,which));
            builder.setNeutralButton(R.string.sfc_cancel, (di, which) -> onLanguageCancelled(di, which));
            builder.setPositiveButton(R.string.sac_ok, (di, which) -> onLanguageConfirmed(di, which));

            // Not cancelable, so the dialog closes only through Cancel or OK, and one of their
            // handlers always runs. The reference is kept so onDestroyView can dismiss it.
            dialog = builder.setCancelable(false).show();
        }
    }

    private void setMasterEnabled(boolean enabled) {
        ((CheckBoxPreference)findPreferenceAt(R.string.pk_master_enable)).setChecked(enabled);
    }

    /**
     * Request code 0 is the text-to-speech data check started in onCreatePreferences. Any result
     * other than CHECK_VOICE_DATA_PASS brings up an install prompt that can't be dismissed without
     * pressing Install.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==0) {
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // missing data, install it
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
                builder.setTitle("Install TTS (text to speech)");
                builder.setMessage("This app requires a tts engine to function");
                builder.setCancelable(false).setPositiveButton(getString(R.string.sfc_install),((dialog, which) -> onInstallTtsData(dialog, which))).create().show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The manager only exists once requestPermissionsIfNeeded has created one, so results that
     * arrive before that are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(permissionsManager==null) return;
        permissionsManager.onPermissionsResult(requestCode,permissions,grantResults);
        // 9109 is the request code passed in requestPermissionsIfNeeded. A denied toast follows
        // whenever not every permission was granted.
        if(requestCode==9109) {
            permissionsManager.allGranted(grantResults);
            if(!permissionsManager.allGranted(grantResults)) {
                permissionsManager.showDeniedToast();
            }
        }
        // The status summaries are refreshed after every permission result, since manageability
        // may have changed.
        onSettingsReady();
    }

    /**
     * The TTS check's exceptions are swallowed, so a device with no handler for the intent just
     * skips the check. checkStartupDialogs runs last, once every preference it may depend on is
     * configured.
     */
    @Override
    public void onCreatePreferences(Bundle savedState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_main, rootKey);

        migrationNeeded = MigrationDialogFragment.needsMigration(context);

        try {
            Intent checkTTSIntent = new Intent();
            checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

            startActivityForResult(checkTTSIntent, 0);
        } catch (Exception e){}

        findPreferenceAt(R.string.pk_voice_settings).setTitle(getString(R.string.sg_T_settings,getString(R.string.sfc_voice)));

        findPreferenceAt(R.string.pk_credits).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_setting_app_lang).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_master_silent_hrs).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_master_history).setOnPreferenceClickListener(this);
        findPreferenceAt(R.string.pk_master_add_widget).setOnPreferenceClickListener(this);
        // The add-widget entry is hidden where pinning widgets is not supported.
        findPreferenceAt(R.string.pk_master_add_widget).setVisible(MasterControlWidget.isPinSupported(context));
        findPreferenceAt(R.string.pk_master_mute_options).setOnPreferenceClickListener(clickListener);
        findPreferenceAt(R.string.pk_call).setOnPreferenceClickListener(clickListener);
        findPreferenceAt(R.string.pk_message).setOnPreferenceClickListener(clickListener);
        findPreferenceAt(R.string.pk_time).setOnPreferenceClickListener(clickListener);
        findPreferenceAt(R.string.pk_battery).setOnPreferenceClickListener(clickListener);
        findPreferenceAt(R.string.pk_location).setOnPreferenceClickListener(clickListener);
        findPreferenceAt(R.string.pk_reminder).setOnPreferenceClickListener(clickListener);
        findPreferenceAt(R.string.pk_notification).setOnPreferenceClickListener(clickListener);
        findPreferenceAt(R.string.pk_haf).setOnPreferenceClickListener(clickListener);
        findPreferenceAt(R.string.pk_voice_settings).setOnPreferenceClickListener(clickListener);
        findPreferenceAt(R.string.pk_master_enable).setOnPreferenceChangeListener(masterListener);

        // Below Android 4.3 the notification section is disabled, with a message naming the needed
        // version.
        if(!NotificationSettingsFragment.isJellyBeanMr2) {
            findPreferenceAt(R.string.pk_notification).setEnabled(false);
            findPreferenceAt(R.string.pk_notification).setSummary(getString(R.string.desc_feature_works_T_or_above,"Android 4.3 (Jellybean MR2)"));
        }

        // The migration entry exists only when migration is needed; its clicks reach
        // onPreferenceClick through its key.
        if(migrationNeeded) {
            Preference migrationPreference = new Preference(context);
            migrationPreference.setKey(getString(R.string.pk_setting_migrate));
            migrationPreference.setOnPreferenceClickListener(this);
            migrationPreference.setTitle(R.string.title_settings_migration);
            migrationPreference.setSummary(R.string.desc_settings_migration);
            ((PreferenceCategory)findPreferenceAt(R.string.pk_settings)).addPreference(migrationPreference);
        }

        // Without telephony, call and message stay disabled and keep this summary, because
        // loadSettingsState skips them.
        boolean hasTelephony = hasTelephony();
        findPreferenceAt(R.string.pk_call).setEnabled(hasTelephony);
        findPreferenceAt(R.string.pk_message).setEnabled(hasTelephony);
        if(!hasTelephony) {
            findPreferenceAt(R.string.pk_call).setSummary(R.string.desc_feature_requires_telephony);
            findPreferenceAt(R.string.pk_message).setSummary(R.string.desc_feature_requires_telephony);
        }

        // The titles get 0 as the second argument for now; updateStatusSummaries later replaces
        // the call and message titles with a status drawable.
        findPreferenceAt(R.string.pk_notification).setTitle(getLabel(R.string.feature_app_notification,0));
        findPreferenceAt(R.string.pk_call).setTitle(getLabel(R.string.sfc_call,0));
        findPreferenceAt(R.string.pk_message).setTitle(getLabel(R.string.sfc_message,0));
        checkStartupDialogs();
    }

    @Override
    public  void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().setTitle(R.string.app_name);
        inflater.inflate(R.menu.main, menu);
        ProNotifications.addProMenuItem(menu, getFragmentManager());
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Share and rate are handled here, but every item still reaches the superclass, whose result
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        switch (id) {
            case(R.id.menu_share): {
                shareApp();
                break;
            }
            case(R.id.menu_rate_us): {
                showFeedback();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the last idle scroll position recorded by any earlier instance of this fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView= getListView();
        if(scrollPosition!=-1) {
            listView.scrollToPosition(scrollPosition);
        }
        listView.addOnScrollListener(scrollListener);
    }

    /**
     * The background refresh uses the thread-pool executor, so it can run alongside other
     * AsyncTasks instead of queueing behind them. The other sections' summaries come from their
     * fragments' static loaders, each passing its result to a show method here. The notification
     * loader is skipped below Android 4.3.
     */
    @Override
    public void onSettingsReady() {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                refreshTask.run();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if(NotificationSettingsFragment.isJellyBeanMr2) {
            NotificationSettingsFragment.loadNotificationStatus(context, null,(summary)->showNotificationSummary(summary));
        }
        ReminderSettingsFragment.loadSummaries(context, summary->showReminderSummary(summary));
        LocationSettingsFragment.loadLocationState(context, (status)->showLocationSummary(status));
        TimeSettingsFragment.loadSummary(context,(summary)->showTimeSummary(summary));
        BatteryPreferenceFragment.loadBatteryStatus(context, null, (summary)->showBatterySummary(summary));
    }

    /**
     * Drives both the call/message entries' enabled state and whether loadSettingsState computes
     * their status.
     */
    protected boolean hasTelephony() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * The flag is written first, so the startup check stops prompting even when runtime
     * permissions are unsupported or nothing is requested. A null or empty permission list leaves
     * any earlier manager in place.
     */
    public void requestPermissionsIfNeeded() {
        database.getPrefs().edit().putBoolean("permaskck",true).apply();
        if(PermissionsManager.runtimePermissionsSupported) {
            List<String> packages = ShouterApplication.from(context).getDatabase().collectPermissions();
            if(packages!=null&&packages.size()>0) {
                permissionsManager=new PermissionsManager(getActivity(), this, packages, 9109);
                if(!permissionsManager.isEmpty()) {
                    permissionsManager.requestPermissions();
                }
            }
        }
    }

    /**
     * A value made only of whitespace shows the empty-prefix text. "  abc " shows as "abc".
     */
    protected String formatSummary(String value) {
        String summary;
        if(value.trim().length()==0) {
            summary = getString(R.string.summary_empty_prefix);
        } else {
            summary=value.trim();
        }
        return summary;
    }

    /**
     * Picks the "active now" wording while quiet hours are in effect.
     */
    protected String silentHoursSummary(boolean activated) {
        return context.getString((activated)? R.string.desc_silent_hours_now:R.string.desc_silent_hour);
    }

    /**
     * Refreshing on every resume picks up changes made in sub-sections or system settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        onSettingsReady();
    }

    /**
     * Dispatches on the key; a key that matches nothing is ignored. Returning false leaves any
     * further click handling to the framework.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String k = preference.getKey();
        if(k.equals(getString(R.string.pk_master_history))) {
            startActivity(LogActivity.createIntent(context));
        } else if(k.equals(getString(R.string.pk_setting_migrate))) {
            ((ShouterActivity) getActivity()).showSettingsDialog();
        } else if(k.equals(getString(R.string.pk_setting_app_lang))) {
            showLanguageDialog(true);
        } else if(k.equals(getString(R.string.pk_master_silent_hrs))) {
            openSilentHours();
        } else if(k.equals(getString(R.string.pk_credits))) {
            showCredits();
        } else if(k.equals(getString(R.string.pk_master_add_widget))) {
            // Pinning a widget from the app needs Android 8.0 or later; older versions get a hint
            // to use the launcher instead.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                MasterControlWidget.requestPin(context);
            else
                Toast.makeText(context,"Go to your launchers Widget page to find the shouter widget", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Dismissing the dialog here keeps it from outliving the fragment's view.
     */
    @Override
    public void onDestroyView() {
        listView.removeOnScrollListener(scrollListener);
        if(dialog!=null) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }
}
