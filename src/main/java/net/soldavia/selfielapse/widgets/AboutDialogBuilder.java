/*
 * Builds, without showing, the about dialog: it inflates the about layout, fills its text with the
 * app's version name and returns a dialog builder that the caller shows or adjusts further.
 */
package net.soldavia.selfielapse.widgets;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import net.soldavia.selfielapse.R;

public class AboutDialogBuilder {
    private Context context;

    public AboutDialogBuilder(Context context) {
        this.context = context;
    }

    public MaterialDialog.Builder build() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_about, null);
        TextView textView = (TextView) view.findViewById(R.id.aboutText);
        // Fallback shown when the package manager can't find this app's own package.
        String version = "unknown";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The about text resource is used as a format string, and the version name fills its
        // placeholder.
        textView.setText(String.format(context.getResources().getString(R.string.about_text), version));
        return new MaterialDialog.Builder(context).title(R.string.app_name).customView(view, false).positiveText(R.string.ok).icon(context.getResources().getDrawable(R.drawable.appicon)).autoDismiss(true);
    }
}
