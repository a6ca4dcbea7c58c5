/*
 * Review prompt that shows a RatingBar in an AlertDialog. OK opens the app's Play Store page only
 * when the chosen rating is at least 4, and Later dismisses the dialog. The rating lives in a
 * static field shared by all instances, so it seeds the bar each time the dialog is rebuilt within
 * the same process. setReviewShown records a flag in the default shared preferences.
 */
package com.melranex.shouter.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;

import com.melranex.shouter.R;

public class RatingDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private RatingBar ratingBar;
    /**
     * Static, so the last value the user chose outlives each dialog instance for the life of the
     * process; it starts at 2 stars.
     */
    static float rating = 2.0f;

    /**
     * Stores the flag under "review_shown_startup"; apply() writes it asynchronously.
     */
    public static void setReviewShown(Context context, boolean shown) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("review_shown_startup", shown).apply();
    }

    RatingBar.OnRatingBarChangeListener ratingListener = (ratingBar, rating1, fromUser) -> onRatingChanged(ratingBar, rating1, fromUser);

    private static void onRatingChanged(RatingBar ratingBar, float rating1, boolean fromUser) {
        // Only touches by the user are kept, so the setRating call in onCreateDialog (fromUser
        // false) never overwrites the stored value.
        if (fromUser) RatingDialogFragment.rating = rating1;
    }

    public static void openStorePage(Context context) {
        String applicationId = context.getPackageName();
        // The store URL is built from this app's own package name; FLAG_ACTIVITY_NEW_TASK lets the
        // intent start from a context that is not an activity.
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationId));
        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(storeIntent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getArguments();

        FragmentActivity context = getActivity();
        View dialogView = View.inflate(context, R.layout.dialog_review, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        builder.setTitle(R.string.review_this_app);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.sac_ok, this);
        builder.setNeutralButton(R.string.sfc_later, this);
        ratingBar = ((RatingBar)dialogView.findViewById(R.id.rating));
        // Restores the last user-chosen rating, so a reopened dialog shows the previous stars.
        ratingBar.setRating(rating);
        ratingBar.setOnRatingBarChangeListener(ratingListener);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            default:
                break;
            case Dialog.BUTTON_NEUTRAL:
                dismiss();
                break;
            case Dialog.BUTTON_NEGATIVE:
                dismiss();
                setReviewShown(getActivity(), true);
                break;
            case Dialog.BUTTON_POSITIVE:
                // Reads the static rating: 3.5 closes without opening anything, while 4.0 or 5.0
                // opens the store page.
                if (rating >= 4.0f)
                    openStorePage(getActivity());
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
