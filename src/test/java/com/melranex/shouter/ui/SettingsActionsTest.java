/*
 * Robolectric tests that drive ShouterActivity's preference screens and check what each action
 * stores or triggers. setUp builds the activity, runs Host once and resets ShadowDialog, so
 * getLatestDialog only sees dialogs a test opened. section opens a section by its key string and
 * finds its fragment by that same string as tag; click and press each end with Host.run(1) so the
 * work they start completes before assertions.
 */
package com.melranex.shouter.ui;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melranex.shouter.Host;
import com.melranex.shouter.R;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.widgets.MasterControlWidget;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActionsTest {
    @Rule
    public final Host.Device device = new Host.Device();

    private ShouterActivity activity;
    private AppSettings settings;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ShouterActivity.class).setup().get();
        Host.run(1);
        settings = AppSettings.from(activity);
        // Without the reset, a dialog shown during setup could be returned as the latest dialog.
        ShadowDialog.reset();
    }

    private PreferenceFragmentCompat fragment(String tag) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private PreferenceFragmentCompat section(int key) {
        activity.showSection(activity.getString(key));
        Host.run(1);
        return fragment(activity.getString(key));
    }

    private AlertDialog click(PreferenceFragmentCompat fragment, int key) {
        fragment.findPreference(activity.getString(key)).performClick();
        Host.run(1);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.run(1);
    }

    @Test
    public void masterSwitchIsStoredAndRedrawsTheWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int widget = widgets.createWidget(MasterControlWidget.class, R.layout.layout_widget);

        // The master switch defaults to true, so one click stores false, and the widget is redrawn
        // with its off image.
        click(fragment("main"), R.string.pk_master_enable);

        assertFalse(settings.getPrefs().getBoolean(activity.getString(R.string.pk_master_enable), true));
        ImageView image = widgets.getViewFor(widget).findViewById(R.id.image);
        assertEquals(R.drawable.ic_widget_off, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void languageChoiceIsStoredAndApplied() {
        AlertDialog dialog = click(fragment("main"), R.string.pk_setting_app_lang);
        ListView languages = dialog.getListView();
        // Choosing item 2 stores language 2 and switches the app's locale to German.
        languages.performItemClick(languages.getChildAt(2), 2, 2);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(2, settings.getAppLanguage());
        assertEquals("de", Host.app().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void messageBuilderPreviewsAndSavesPrefixAndSuffix() {
        PreferenceFragmentCompat messages = section(R.string.pk_message);
        AlertDialog dialog = click(messages, R.string.pk_message_vn_customise);
        ((EditText) dialog.findViewById(R.id.prefix)).setText("Text from");
        ((EditText) dialog.findViewById(R.id.suffix)).setText("writes");
        // The preview puts "ex-" and a newline before the sample; the saved summary at the end
        // uses a space in its place.
        assertEquals("ex-\nText from Jack writes \"Hello, How are you?\"",
                ((TextView) dialog.findViewById(R.id.text_example)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Text from", settings.getMessageSource().getPrefix());
        assertEquals("writes", settings.getMessageSource().getSuffix());
        assertEquals("ex- Text from Jack writes \"Hello, How are you?\"", messages.findPreference(
                activity.getString(R.string.pk_message_vn_customise)).getSummary().toString());
    }

    @Test
    public void voiceTestSpeaksTheTypedTextAtTheChosenPitch() {
        AlertDialog dialog = click(section(R.string.pk_voice_settings), R.string.pk_settings_voice_test);
        ((EditText) dialog.findViewById(R.id.edittext)).setText("Testing one two");
        ((SeekBar) dialog.findViewById(R.id.pitch)).setProgress(150);
        // Services started before the press are cleared, so only the test phrase remains to be
        // read back.
        shadowOf(Host.app()).clearStartedServices();
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(1.5f, settings.getTtsPitch(), 0f);
        assertEquals(Collections.singletonList("Testing one two"), Host.speakStartedShouts());
    }

    @Test
    public void exactTimesRescheduleTheTimeAlarmExactly() {
        PreferenceFragmentCompat time = section(R.string.pk_time);
        // Before exact times are on, the time alarm has a 30-second window; turning them on sets
        // the window to 0.
        assertEquals(30 * 1000, Host.alarm("time", null).getWindowLengthMs());
        click(time, R.string.pk_enable_ts_exact);
        assertEquals(0, Host.alarm("time", null).getWindowLengthMs());
    }

    @Test
    public void sectionSummariesLoadWhenTheSectionOpens() {
        PreferenceFragmentCompat notifications = section(R.string.pk_notification);
        // The apps summary is filled in when the section opens, and with no app chosen it reads
        // "No apps selected for shout".
        assertEquals("No apps selected for shout", notifications.findPreference(
                activity.getString(R.string.pk_shout_apps)).getSummary().toString());
    }
}
