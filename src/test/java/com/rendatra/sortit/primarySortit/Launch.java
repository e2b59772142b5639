package com.rendatra.sortit.primarySortit;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of starting the app under Robolectric, as a device would; not part of the default test run.
 * mvn -B -q test -Dtest=Launch -Dserver=BASE_URL -Dinput=ITEM,ITEM,...
 * Each item is the operator's next action: a code typed into the scan field, or a tap on the server image.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    static ActivityController<? extends Activity> current;
    static int toastsShown;

    @Test
    public void run() throws Exception {
        // the device's external storage, kept between runs
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/sdcard").toAbsolutePath());
        Activity screen = start(System.getProperty("server"));
        for (String item : System.getProperty("input", "").split(",")) {
            if (item.isEmpty()) continue;
            System.out.println("> " + (screen instanceof ScanActivity ? "scan " + item : "tap the server image"));
            screen = act(screen, item);
        }
    }

    /** Places BagSortITURL.txt as an operator does, then starts the launcher and follows it to the next screen. */
    static Activity start(String serverUrl) throws Exception {
        File folder = new File(SplashScreenActivity.filePath);
        folder.mkdirs();
        Files.write(new File(folder, "BagSortITURL.txt").toPath(), serverUrl.getBytes());
        // the app's server checks run as soon as they are started, their answers handled when the main looper runs
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        toastsShown = ShadowToast.shownToastCount();
        current = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        show(current.get());
        return settle(current.get());
    }

    /** The operator's action: on the scan screen the item is typed into the scan field, elsewhere the server image is tapped. */
    static Activity act(Activity screen, String item) throws Exception {
        if (screen instanceof ScanActivity) ((EditText) screen.findViewById(R.id.editTextBarcodeScan)).setText(item);
        else screen.findViewById(R.id.imageViewServerConnection).performClick();
        return settle(screen);
    }

    /** Lets answers and delays run, then opens the activity that the screen started, if any, and shows what shows. */
    static Activity settle(Activity screen) throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started != null) {
            current.pause().stop();
            if (screen.isFinishing()) current.destroy();
            current = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
            screen = current.get();
        }
        show(screen);
        return screen;
    }

    static void show(Activity screen) {
        System.out.println("[" + screen.getClass().getSimpleName() + "]");
        show(screen.getWindow().getDecorView().findViewById(android.R.id.content));
        if (ShadowToast.shownToastCount() > toastsShown) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toastsShown = ShadowToast.shownToastCount();
    }

    static void show(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String background = text.getBackground() instanceof ColorDrawable
                    ? String.format(" on #%06X", 0xFFFFFF & ((ColorDrawable) text.getBackground()).getColor()) : "";
            System.out.printf("  %s: \"%s\" #%06X%s%n", name(view), text.getText(), 0xFFFFFF & text.getCurrentTextColor(), background);
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("  " + name(view) + ": image " + (image == 0 ? "?" : view.getResources().getResourceEntryName(image)));
        }
    }

    static String name(View view) {
        return view.getResources().getResourceEntryName(view.getId());
    }
}
