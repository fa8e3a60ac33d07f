// Stand-in for the Android device the app runs on: under Robolectric it starts the stand-in
// servers the app needs, sets the panel up for the sample project in stubs/project as a user
// would, launches the manifest's launcher activity as Android would, follows the activities it
// starts and saves a PNG of each screen under target/screens/; on the panel it presses the
// sample's "Next page" button and saves the page that opens.
// Run it with: mvn -B test -Dtest=AppHost
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alterel.android.EvroToButton;
import com.alterel.android.GlobalVariables;
import com.alterel.android.Main;
import com.example.itunesmodule.BackendService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class AppHost {

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Every source reports 500 ms here, whatever the file; a device reads the length from the
        // media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        LicenceServer licence = new LicenceServer();
        ProjectServer project = new ProjectServer(new File("stubs/project"), ProjectServer.PORT, null);
        ControlSystem system = new ControlSystem();
        system.start();
        Processor processor = new Processor();
        ITunesLibrary library = new ITunesLibrary();
        library.advertise();
        // the host binds the iTunes module's service
        BackendService service = Robolectric.setupService(BackendService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackendService.class), service.onBind(null));
        // a licensed panel: the runs here do not pass the licence check, they begin behind it
        ((GlobalVariables) RuntimeEnvironment.getApplication()).authorised = true;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("licenceServer", licence.url()).putString("projectLoc", project.url())
                .putString("projectName", "demo").commit();

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(launch);
        for (int step = 1; step < 6 && activity != null; step++) {
            save(activity, step + "-" + activity.getClass().getSimpleName());
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null && activity instanceof Main) {
                pressNextPage((Main) activity);
                save(activity, (step + 1) + "-Main-next-page");
            }
            activity = next == null ? null : start(next);
        }
        licence.stop();
        project.stop();
        system.stop();
        processor.stop();
        library.stop();
    }

    static void pressNextPage(Main main) throws Exception {
        GlobalVariables appState = (GlobalVariables) main.getApplication();
        ViewGroup page = (ViewGroup) appState.masterLayout.getChildAt(0);
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof EvroToButton && ((EvroToButton) page.getChildAt(i)).getText().toString().equals("Next page")) {
                EvroToButton button = (EvroToButton) page.getChildAt(i);
                int shown = appState.currentPage;
                // Touches go straight to the button's listener, not through the window's dispatch
                // as on a device.
                button.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
                button.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
                for (int wait = 0; wait < 100 && appState.currentPage == shown; wait++) {
                    settle(100);
                }
                // time for zeroconf to find the iTunes library
                settle(5000);
                return;
            }
        }
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("host: starting " + type.getSimpleName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(2000);
        if (activity instanceof Main) {
            GlobalVariables appState = (GlobalVariables) activity.getApplication();
            for (int wait = 0; wait < 300 && appState.currentPage == -1 && !activity.isFinishing(); wait++) {
                settle(100);
            }
            settle(500);
        }
        return activity;
    }

    /** Lets the app's threads and the main looper run for a while. */
    static void settle(long millis) throws InterruptedException {
        // The main looper runs only while this idles it; on a device it runs all the time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("host: saved " + file);
    }
}
