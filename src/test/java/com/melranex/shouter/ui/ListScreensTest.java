/*
 * Robolectric tests of the list screens: silent hours, shout history, time-slot selection, the
 * master-switch widget, app selection and the SMS blacklist. laidOut forces a measure and layout
 * pass on a screen's RecyclerView so its children can be read or clicked, and texts collects the
 * strings of one view id across those children. Most changes are written through
 * Host.runIntentService or Host.run and then checked with Host.countRows against the
 * ShouterContract tables. Host.await repeats its check until the screen has loaded.
 */
package com.melranex.shouter.ui;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melranex.shouter.Host;
import com.melranex.shouter.R;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.NumberEntry;
import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.service.IntentPasserActivity;
import com.melranex.shouter.widgets.MasterControlWidget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    @Rule
    public final Host.Device device = new Host.Device();


    private static RecyclerView laidOut(View root) {
        RecyclerView list = root.findViewById(R.id.recyclerview);
        // Both sizes are EXACTLY and 4000 px tall, so the list creates child views for every row
        // these tests need; without this pass getChildCount stays at the rows of an earlier
        // layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Children that lack the id are skipped, so an index in the result can differ from the
        // child index; the blacklist test adds 1 to map one back.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void silentHoursGridSetsResetsAndDefaults() {
        SilencerActivity activity = Robolectric.buildActivity(SilencerActivity.class).setup().get();
        Host.await(() -> laidOut(activity.getWindow().getDecorView()).getChildCount() > 3);
        RecyclerView grid = laidOut(activity.getWindow().getDecorView());
        // Child 3 is the row for hour 3, and the first checkbox in its days container writes day =
        // 2.
        View hour3 = grid.getChildAt(3);
        ((CheckBox) ((android.view.ViewGroup) hour3.findViewById(R.id.days_container)).getChildAt(0)
                .findViewById(R.id.checkbox)).setChecked(true);
        // The checkbox change reaches the table only once the intent service has run.
        Host.runIntentService();
        assertEquals(1, Host.countRows(ShouterContract.SilentHours.SILENT_HOURS_URI, "hour = 3 AND day = 2"));

        shadowOf(activity).clickMenuItem(R.id.menu_default);
        Host.runIntentService();
        // The default menu item fills the table with 63 rows; reset empties it without the intent
        // service being run.
        assertEquals(63, Host.countRows(ShouterContract.SilentHours.SILENT_HOURS_URI, null));
        shadowOf(activity).clickMenuItem(R.id.menu_reset);
        assertEquals(0, Host.countRows(ShouterContract.SilentHours.SILENT_HOURS_URI, null));
    }

    private static void log(String shout, long time) {
        ContentValues row = new ContentValues();
        row.put("shout", shout);
        row.put("status", 2);
        row.put("time", time);
        Host.app().getContentResolver().insert(ShouterContract.ShoutLogs.SHOUT_LOGS_URI, row);
    }

    @Test
    public void shoutHistoryListsNewestFirstClearsAndTrims() {
        log("older", 1000);
        log("newest", 3000);
        log("middle", 2000);
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        // The list shows four titled rows: one extra row comes first, so subList(1, 4) takes the
        // three logs. These are quoted and sorted by time, newest first, whatever order they were
        // inserted in.
        Host.await(() -> texts(laidOut(activity.getWindow().getDecorView()), R.id.title).size() == 4);
        assertEquals(Arrays.asList("\"newest\"", "\"middle\"", "\"older\""),
                texts(laidOut(activity.getWindow().getDecorView()), R.id.title).subList(1, 4));

        // Delete-all first asks for confirmation, so the positive button must be pressed before
        // any rows go.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(1);
        assertEquals(0, Host.countRows(ShouterContract.ShoutLogs.SHOUT_LOGS_URI, null));

        // Seven rows get times 1000 to 7000; clearOldLogs keeps the five newest (3000 to 7000) and
        // removes 1000 and 2000, so both counts are 5.
        for (int i = 1; i <= 7; i++) {
            log("shout " + i, i * 1000);
        }
        LogActivity.clearOldLogs(Host.app().getContentResolver());
        Host.run(1);
        assertEquals(5, Host.countRows(ShouterContract.ShoutLogs.SHOUT_LOGS_URI, "time >= 3000"));
        assertEquals(5, Host.countRows(ShouterContract.ShoutLogs.SHOUT_LOGS_URI, null));
    }

    @Test
    public void timeSlotSelectionIsHandedBackToTheTimeSettings() {
        org.robolectric.android.controller.ActivityController<TimeSelectionActivity> screen = Robolectric.buildActivity(
                TimeSelectionActivity.class, TimeSelectionActivity.createIntent(Host.app(), "180", 1)).setup();
        RecyclerView grid = laidOut(screen.get().getWindow().getDecorView());
        // The interval "180" gives eight slots, one every three hours from midnight.
        assertEquals(Arrays.asList("00:00", "03:00", "06:00", "09:00", "12:00", "15:00", "18:00", "21:00"),
                texts(grid, R.id.time));
        grid.getChildAt(0).performClick();
        grid.getChildAt(7).performClick();
        // The choice is saved when the screen is paused and stopped; the result {1..6} shows that
        // slots 0 and 7 started selected and that the clicks turned them off.
        screen.pause().stop();
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6)),
                AppSettings.from(Host.app()).getTimePrefs().getTimeSlots(180));
    }

    @Test
    public void widgetTapTogglesTheMasterSwitchAndRedraws() {
        AppWidgetManager manager = AppWidgetManager.getInstance(Host.app());
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int id = widgets.createWidget(MasterControlWidget.class, R.layout.layout_widget);
        View widget = widgets.getViewFor(id);
        assertEquals(R.drawable.ic_widget_on, shadowOf(((ImageView) widget.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        widget.findViewById(R.id.primaryaction).performClick();
        // Tapping the widget starts an activity; the test builds IntentPasserActivity with that
        // intent, and the intent service then turns the master switch off.
        Intent tap = shadowOf(Host.app()).getNextStartedActivity();
        Robolectric.buildActivity(IntentPasserActivity.class, tap).setup();
        Host.runIntentService();

        assertFalse(AppSettings.from(Host.app()).getPrefs().getBoolean(Host.app().getString(R.string.pk_master_enable), true));
        // The widget view is fetched again because the redraw replaces the view that was read
        // before the tap.
        widget = widgets.getViewFor(id);
        assertEquals(R.drawable.ic_widget_off, shadowOf(((ImageView) widget.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void appSelectionListsChoosesAndSearchesApps() {
        Host.installApp("com.example.mail", "Mail", 1);
        Host.installApp("com.example.game", "Game", 1);
        ActivityController<AppSelectionActivity> screen = Robolectric.buildActivity(AppSelectionActivity.class).setup();
        AppSelectionActivity activity = screen.get();
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.pager);
        // Page 0 of the pager lists all installed apps and page 1 the chosen ones; loading is
        // asynchronous, hence the await.
        Host.await(() -> texts(laidOut(pager.getChildAt(0)), R.id.text).contains("Mail"));
        RecyclerView all = laidOut(pager.getChildAt(0));
        List<String> labels = texts(all, R.id.text);
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("Game", "Mail")));

        // Clicking Mail stores a row with shout = 1, which then makes Mail the only entry on the
        // chosen page.
        all.getChildAt(labels.indexOf("Mail")).performClick();
        Host.runIntentService();
        Host.await(() -> texts(laidOut(pager.getChildAt(1)), R.id.text).contains("Mail"));
        assertEquals(1, Host.countRows(ShouterContract.Apps.APPS_URI, "package = 'com.example.mail' AND shout = 1"));
        assertEquals(Arrays.asList("Mail"), texts(laidOut(pager.getChildAt(1)), R.id.text));

        ((android.widget.SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView())
                .setQuery("gam", false);
        Host.await(() -> texts(laidOut(pager.getChildAt(0)), R.id.text).size() == 1);
        assertEquals(Arrays.asList("Game"), texts(laidOut(pager.getChildAt(0)), R.id.text));

        // Leaving the screen stops watching the chosen apps.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(Host.app().getContentResolver()).getContentObservers(ShouterContract.Apps.APPS_URI).isEmpty());
    }

    @Test
    public void blacklistSavesDenyAndNickname() {
        long id = Host.addContact("Ada Lovelace", "5550100");
        ActivityController<BlackListActivity> controller = Robolectric.buildActivity(BlackListActivity.class,
                BlackListActivity.createIntent(Host.app(), 2)).create();
        BlackListActivity screen = controller.get();
        NumberEntry entry = new NumberEntry(id);
        // The contacts may load before the blacklist: a contact then shows unchecked, with no nickname.
        assertFalse(screen.isChecked(entry));
        assertNull(screen.getNickname(entry));
        controller.start().postCreate(null).resume().visible();
        Host.await(() -> texts(laidOut(screen.getWindow().getDecorView()), R.id.name).contains("Ada Lovelace"));
        RecyclerView list = laidOut(screen.getWindow().getDecorView());
        // names skips the first child, which has no name view, so the row's child index is its
        // name index plus 1.
        View ada = list.getChildAt(texts(list, R.id.name).indexOf("Ada Lovelace") + 1);
        ((CheckBox) ada.findViewById(R.id.checkbox)).setChecked(true);
        Host.await(() -> screen.isChecked(entry));
        ada.findViewById(R.id.action_edit).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) ((android.view.ViewGroup) ((android.view.ViewGroup) dialog
                .findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0)).setText("Ada");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> "Ada".equals(screen.getNickname(entry)));

        // Checking the box and saving the nickname end up in one contact row, with sms_denied = 1
        // and nickname 'Ada'.
        assertEquals(1, Host.countRows(ShouterContract.Contacts.CONTACTS_URI,
                "_id = " + id + " AND sms_denied = 1 AND nickname = 'Ada'"));
        list = laidOut(screen.getWindow().getDecorView());
        ada = list.getChildAt(texts(list, R.id.name).indexOf("Ada Lovelace") + 1);
        assertEquals("Ada", ((TextView) ada.findViewById(R.id.nickname)).getText().toString());
        assertTrue(((CheckBox) ada.findViewById(R.id.checkbox)).isChecked());
    }
}
