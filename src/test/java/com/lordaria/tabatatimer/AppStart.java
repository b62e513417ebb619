/*
 * Builds one launch Intent from system properties, resolves it to an activity class, drives that
 * activity through Robolectric to the resumed state, then draws its decor view at 1080 by 1920
 * into a PNG. Action, data and type are set before resolution, so each can change which activity
 * answers.
 */
package com.lordaria.tabatatimer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app as Android starts it, the application class and the activity that
 * the manifest names for the intent (the launcher's, unless -Dstart.action, -Dstart.data, -Dstart.type,
 * -Dstart.extras=name=value;name:long=1;name:int=2;name:bool=true or -Dstart.activity say otherwise), lets the
 * activity reach the resumed state, and saves a picture of the screen to target/start.png.
 * Not a test: surefire runs it only when asked with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
        // Only the main action gets the launcher category, so a custom action resolves against its
        // own filters.
        if (intent.getAction().equals(Intent.ACTION_MAIN)) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String data = System.getProperty("start.data");
        String type = System.getProperty("start.type");
        if (data != null) {
            // A value with no colon is taken as a path, so "in/a.txt" becomes a file: URI of its
            // absolute path.
            Uri uri = data.contains(":") ? Uri.parse(data) : Uri.fromFile(new File(data).getAbsoluteFile());
            intent.setDataAndType(uri, type);
        } else if (type != null) {
            // With no data only setType is used, since Intent.setType clears any data and
            // setDataAndType keeps both.
            intent.setType(type);
        }
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            if (extra.isEmpty()) continue;
            // Splits at the first '=': "count:int=2" gives name "count:int" and value "2", and the
            // suffix is then cut off to give the extra "count".
            String name = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            if (name.endsWith(":long")) intent.putExtra(name.substring(0, name.length() - 5), Long.parseLong(value));
            else if (name.endsWith(":int")) intent.putExtra(name.substring(0, name.length() - 4), Integer.parseInt(value));
            else if (name.endsWith(":bool")) intent.putExtra(name.substring(0, name.length() - 5), Boolean.parseBoolean(value));
            else intent.putExtra(name, value);
        }
        String activity = System.getProperty("start.activity");
        if (activity == null) {
            // Restricting resolution to this package keeps it off other apps' activities.
            intent.setPackage(packageName);
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("no activity in the manifest answers " + intent, info);
            activity = info.activityInfo.name;
        }
        // A leading dot is short for the package, so ".Main" becomes the package name followed by
        // ".Main".
        intent.setClassName(packageName, activity.startsWith(".") ? packageName + activity : activity);

        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup();
        // Runs tasks the activity posted to the main looper while starting, before the picture is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = controller.get().getWindow().getDecorView();
        // Exact 1080 by 1920 measure specs give the same picture size however the window was set
        // up.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The start.picture property can name another output file; PNG output ignores the quality
        // value of 100.
        File file = new File(System.getProperty("start.picture", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + controller.get().getClass().getName() + " resumed; picture in " + file.getAbsolutePath());
    }
}
