// Stand-in for an Android device: starts risk.auto_test under Robolectric as Android would, prints
// what it shows, and stands in for the situation server. A host, not a test: it asserts nothing.
package risk.auto_test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dx.mobile.risk.core.RiskAppImpl;
import com.dx.mobile.risk.core.RiskSdkImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.manifest.ActivityData;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.IntentFilterData;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static final String MANIFEST = "src/main/AndroidManifest.xml";

    /** Runs the app for the given number of seconds (5 by default). */
    public static void main(String[] args) {
        System.setProperty("host.seconds", args.length > 0 ? args[0] : "5");
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The launcher activity of the manifest, read with Robolectric's own manifest parser.
        String launcher = null;
        for (ActivityData activity : new AndroidManifest(Paths.get(MANIFEST), null, null).getActivityDatas().values()) {
            for (IntentFilterData filter : activity.getIntentFilters()) {
                if (filter.getActions().contains(Intent.ACTION_MAIN)
                        && filter.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                    launcher = activity.getName();
                }
            }
        }
        // The text as onCreate leaves it, before the main looper runs what the app posts.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                System.out.println("text: " + texts(activity.findViewById(android.R.id.content)));
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();

        // Each line key=value asks the app's situation for an update carrying that pair, which the
        // situation server answers with that server event.
        Thread server = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        for (RiskAppImpl riskApp : RiskSdkImpl.instance.riskApps.values()) {
                            riskApp.getRiskSituation().scheduleUpdateSituation(
                                    Collections.singletonMap(line.substring(0, eq), line.substring(eq + 1)));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();

        long end = System.currentTimeMillis() + Long.parseLong(System.getProperty("host.seconds")) * 1000;
        String shown = null;
        int toasts = 0;
        while (System.currentTimeMillis() < end) {
            String text = texts(activity.findViewById(android.R.id.content));
            if (!text.equals(shown)) {
                System.out.println("text: " + text);
                shown = text;
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Unlike Android, whose main looper runs posted work as it arrives, work posted here
            // waits until this loop idles the looper, up to about 50 ms later.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
