/*
 * Shows a feedback dialog with two choices: rating the app in the store or opening a feedback
 * page. Each button's callback builds its own view intent and starts it through the context given
 * at construction.
 */
package net.soldavia.selfielapse.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.soldavia.selfielapse.R;

public class FeedbackBuilder {
    Context context;

    public FeedbackBuilder(Context context) {
        this.context = context;
    }

    public void showFeedback() {
        new MaterialDialog.Builder(context).title(R.string.feedback).content(R.string.feedback_description).positiveText(R.string.rate).negativeText(R.string.feedback).onPositive(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The market scheme opens the store app's page for this package; the id comes from
                // the running package name, not from a fixed string.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // No history keeps the store page off the back stack once the user leaves it; new
                // document together with multiple task opens it as a separate task instead of
                // inside this app's task.
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    context.startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    // no market app installed: fall back to the store web page
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }

            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The feedback address comes from a string resource and is opened by whatever app
                // handles a view of that link.
                String feedbackLink = context.getString(R.string.feedback_link);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(feedbackLink));
                context.startActivity(browserIntent);

            }
        }).show();

    }
}
