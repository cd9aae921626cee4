package net.soldavia.selfielapse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the launcher's part under Robolectric, the app's host here. It resolves the
 * launcher activity from the manifest, starts it and prints what the main screen shows. Run it
 * alone: mvn -q test -Dtest=AppStart (surefire's default run does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, info.activityInfo.name);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + info.activityInfo.name);
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        System.out.println("Projects: " + grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            System.out.println("  " + ((TextView) cell.findViewById(R.id.name)).getText() + " | "
                    + ((TextView) cell.findViewById(R.id.dateCreated)).getText());
        }
    }
}
