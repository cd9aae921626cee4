package net.soldavia.selfielapse.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.b_2;
import com.afollestad.materialdialogs.d;
import com.afollestad.materialdialogs.f;

import net.soldavia.selfielapse.R;

public class FeedbackBuilder {
    Context context;

    public FeedbackBuilder(Context context) {
        this.context = context;
    }

    /**
     * Builds and shows a two-button dialog: one opens the store listing, the other opens the
     * feedback link.
     */
    public void showFeedback() {
        new d(context).a(R.string.feedback).b(R.string.feedback_description).c(R.string.rate).d(R.string.feedback).a(new f.f_2() {

            @Override
            public void onClick(f dialog, b_2 which) {
                // Targets the store app through its market scheme, keyed by this app's package
                // name.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Opens the store as its own document task and keeps it out of this app's back
                // stack.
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
        }).b(new f.f_2() {
            @Override
            public void onClick(f dialog, b_2 which) {
                // The feedback_link string must be a parseable URI; no fallback handles a device
                // without a matching viewer.
                String feedbackLink = context.getString(R.string.feedback_link);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(feedbackLink));
                context.startActivity(browserIntent);

            }
        }).c();

    }
}
