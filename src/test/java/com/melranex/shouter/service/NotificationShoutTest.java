/*
 * Robolectric tests that feed notifications straight into NLService and check the text that Host
 * records as spoken, plus one test of RuleSync storing rules read from a JSON tree file. Every
 * notification test goes through post(), which builds the notification, hands it to the listener
 * and calls Host.run(1) before anything is asserted. Preferences, the default SMS package and rows
 * in the Apps table are set before posting, and they decide whether and how a notification is
 * read. The Firebase tree property that one test sets is cleared after every test, so no other
 * test sees a tree file.
 */
package com.melranex.shouter.service;

import android.app.Notification;
import android.content.ContentValues;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.melranex.shouter.Host;
import com.melranex.shouter.R;
import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.rules.NotificationRule;
import com.melranex.shouter.rules.RuleStore;
import com.melranex.shouter.rules.RuleSync;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationShoutTest {
    @Rule
    public final Host.Device device = new Host.Device();

    private NLService listener;

    @Before
    public void setUp() {
        // The service is built through Robolectric's controller and created, so its onCreate has
        // run before any notification reaches it.
        listener = Robolectric.buildService(NLService.class).create().get();
    }

    @After
    public void tearDown() {
        // Without this, the tree path set in ruleSyncStoresTheDatabaseRulesWhereLoadFindsThem
        // would stay in the JVM's system properties for the tests that run after it.
        System.clearProperty(FirebaseDatabase.TREE_PROPERTY);
    }

    /**
     * The package name fills both the package and op-package slots, with id 1, no tag, this
     * process's uid and user, and a post time of 0; the notification uses channel "c" and sets
     * only title, text and category.
     */
    private void post(String packageName, String category, String title, String text) {
        Notification notification = new Notification.Builder(Host.app(), "c").setContentTitle(title)
                .setContentText(text).setCategory(category).build();
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 0));
        Host.run(1);
    }

    @Test
    public void defaultSmsAppNotificationIsReadAsAMessage() {
        // Making com.example.sms the default SMS app is what turns its notification into "Message
        // from …" rather than "Notification from …".
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // With read-content on, the body is appended as "It says <text>"; commit() writes
        // synchronously, so the value is stored before the post.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean(Host.app().getString(R.string.pk_enable_ms_read_content), true).commit();

        post("com.example.sms", Notification.CATEGORY_MESSAGE, "Ada Lovelace", "Dinner at eight?");

        assertEquals(Collections.singletonList("Message from Ada Lovelace. It says Dinner at eight?"),
                Host.speakStartedShouts());
    }

    @Test
    public void unknownSendersAreNamedSpelledOrSkippedAsSet() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // Preferences are never reset inside the loop, so each pass keeps the earlier settings:
        // pass one has none, pass two adds read-number, pass three also adds only-if-known.
        List<String> spoken = new ArrayList<>();
        for (int setting : new int[]{0, R.string.pk_ms_read_number_if_unk, R.string.pk_enable_ms_rc_onlyifknown}) {
            if (setting != 0) {
                PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                        .putBoolean(Host.app().getString(setting), true).commit();
            }
            post("com.example.sms", Notification.CATEGORY_MESSAGE, "5550100", "Hi");
            spoken.addAll(Host.speakStartedShouts());
        }
        // Three posts give two lines: the unknown sender is first named "Unknown number", then
        // spelled as "5 5 5 0 1 0 0 " (each digit followed by a space), and with only-if-known on
        // nothing is spoken.
        assertEquals(java.util.Arrays.asList("Message from Unknown number", "Message from 5 5 5 0 1 0 0 "), spoken);
    }

    @Test
    public void onlyChosenAppsAreReadWithTheirLabel() {
        // An app's label may be styled text.
        Host.installApp("com.example.mail", new android.text.SpannableString("Mail"), 1);
        Host.installApp("com.example.game", "Game", 1);
        // Only packages with a row whose shout is 1 are read; the game has no row, so its post is
        // dropped.
        ContentValues chosen = new ContentValues();
        chosen.put("package", "com.example.mail");
        chosen.put("shout", 1);
        Host.app().getContentResolver().insert(ShouterContract.Apps.APPS_URI, chosen);

        post("com.example.game", null, "Level up", "You reached level 3");
        post("com.example.mail", null, "Grace", "Meeting moved");

        // The installed label is used even though it was given as styled text, and the title and
        // text are joined by a newline.
        assertEquals(Collections.singletonList("Notification from Mail. It says Grace\nMeeting moved"),
                Host.speakStartedShouts());
    }

    @Test
    public void ruleSyncStoresTheDatabaseRulesWhereLoadFindsThem() throws Exception {
        File tree = File.createTempFile("rules", ".json");
        tree.deleteOnExit();
        // The tree nests prod/data/message; after Java and JSON unescaping, the "num" regex is
        // From (\d+), and the name rule's [1] picks the group that holds the digits.
        Files.write(tree.toPath(), ("{\"prod\":{\"data\":{\"message\":{\"defaultTool\":\"com.example.sms\","
                + "\"modified\":5,\"regexes\":{\"num\":\"From (\\\\d+)\"},\"models\":{\"m1\":{\"pn\":\"com.example.sms\","
                + "\"category\":\"msg\",\"ongoing\":false,\"nameOrNumber\":[\"extras@android.title<num>[1]\"],"
                + "\"message\":[\"extras@android.text<>[0]\"]}}}}}}").getBytes(StandardCharsets.UTF_8));
        List<Boolean> results = new ArrayList<>();

        // The first fetch runs before the property points at a file and reports false; the second
        // reports true, so results holds them in call order.
        RuleSync.fetchRules(Host.app(), results::add);
        System.setProperty(FirebaseDatabase.TREE_PROPERTY, tree.getPath());
        RuleSync.fetchRules(Host.app(), results::add);

        assertEquals(java.util.Arrays.asList(false, true), results);
        RuleStore store = RuleStore.load(Host.app(), "message");
        // Asking for a package the tree does not list still returns the com.example.sms model, the
        // tree's defaultTool.
        NotificationRule rule = store.getModel("com.example.other");
        assertEquals("com.example.sms", rule.packageName);
        Notification n = new Notification.Builder(Host.app(), "c").setContentTitle("From 5550100").build();
        // "From 5550100" matches the num regex, and the extracted name is the captured digits
        // alone.
        assertEquals("5550100", rule.extract(rule.nameRules, n, store));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app())
                .contains(RuleStore.prefKey("message")));
    }
}
