/*
 * Launches the app's launcher activity on Robolectric with native graphics, prints the main
 * settings screen's preference tree and writes a screenshot. It asserts nothing. It also does not
 * use Host.Device, so only telephony is set up: there are no grants, counted AsyncTasks or
 * database closing.
 */
package com.melranex.shouter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.view.View;

import com.melranex.shouter.ui.ShouterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the launcher activity the manifest names, on Robolectric.
 * Prints the main settings screen's entries and saves a screenshot to target/shouter.png.
 * Run with: mvn -q test -Dtest=StartShouter -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartShouter {

    @Test
    public void start() throws Exception {
        // A phone: the host has telephony.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), ShouterActivity.class);
        // setup runs create, start and resume, and visible attaches the window so the decor view
        // gets a size. Idling the looper then drains the work those steps posted.
        ShouterActivity activity = Robolectric.buildActivity(ShouterActivity.class, launch).setup().visible().get();
        shadowOf(activity.getMainLooper()).idle();
        // The fragment is found by the tag "main"; the cast fails if that tag holds anything else.
        PreferenceFragmentCompat main = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentByTag("main");
        print(main.getPreferenceScreen(), "");

        View root = activity.getWindow().getDecorView();
        // createBitmap needs a non-zero width and height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist.
        File png = new File("target/shouter.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, adding four spaces of indent per level, and adds " - " and the
     * summary only when a summary is set.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            System.out.println(indent + p.getTitle() + (p.getSummary() == null ? "" : " - " + p.getSummary()));
            if (p instanceof PreferenceGroup) {
                print((PreferenceGroup) p, indent + "    ");
            }
        }
    }
}
