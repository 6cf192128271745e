/*
 * Drives MainActivity under Robolectric: its startup token and log line, the end of its token
 * thread on destroy, and how its situation handler reacts to server and client events. Work posted
 * to the main looper runs only while a test idles it, which await does in a loop.
 */
package risk.auto_test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dx.mobile.risk.RiskSituation;
import com.dx.mobile.risk.RiskSituationEventHandler;
import com.dx.mobile.risk.core.NativeBridge;
import com.dx.mobile.risk.core.RiskAppImpl;
import com.dx.mobile.risk.core.RiskSdkImpl;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private TextView textView;
    private RiskAppImpl riskApp;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The layout's root is the first child of the content frame and the token text its second
        // child, so a layout change breaks this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        textView = (TextView) root.getChildAt(1);
        // Apps are one per id, so this is the same app object the activity gets for this id.
        riskApp = RiskSdkImpl.instance.getRiskApp("YOUR_APP_KEY");
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    private static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Sleeps 20 ms between idles so other threads can post work meanwhile.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more so a condition met at the deadline still counts.
        return condition.getAsBoolean();
    }

    @Test
    public void startShowsATokenAndLogsTheBusinessSign() throws Exception {
        // The token shows as 32 lowercase hex digits once the token work finishes.
        assertTrue(await(() -> textView.getText().toString().matches("[0-9a-f]{32}"), 5));
        // The business sign is logged under tag S2 in the same form.
        assertTrue(ShadowLog.getLogsForTag("S2").get(0).msg.matches("[0-9a-f]{32}"));
    }

    /** Counts the live token threads of all main activities. */
    private static long tokenThreads() {
        // Counts over every activity built in this process, so the destroy test compares with the
        // count just before.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getEnclosingClass() == MainActivity.class).count();
    }

    @Test
    public void destroyEndsTheTokenThread() throws Exception {
        long running = tokenThreads();
        controller.pause().stop().destroy();
        // Destroying this activity must end exactly one of those threads.
        assertTrue(await(() -> tokenThreads() == running - 1, 5));
    }

    @Test
    public void serverEventHiShowsAToast() throws Exception {
        // A server event with key hi shows its value as a toast.
        riskApp.scheduleUpdateSituation(Collections.singletonMap("hi", "hello"));
        assertTrue(await(() -> "hello".equals(ShadowToast.getTextOfLatestToast()), 5));
    }

    @Test
    public void serverEventsGoOnToSituationEvents() throws Exception {
        String tag = "tag-" + System.nanoTime();
        // Any key works: the activity's handler passes the value to SituationEvents, which stores
        // the tag.
        riskApp.scheduleUpdateSituation(Collections.singletonMap("list",
                "{\"YWN0aW9u\":\"dXBkYXRlUmlza0xpc3Q=\",\"YXJncw==\":[\"" + tag + "\",\"a\"]}"));
        assertTrue(await(() -> tag.equals(NativeBridge.ef13fa9(0, "cmlza0FwcFJlc3VsdFZlcg==")), 5));
    }

    @Test
    public void clientEventOtherThan1000SchedulesAnUpdateAfterTenSeconds() throws Exception {
        // The activity's own handler, wrapped below so timing is recorded while events still reach
        // it.
        RiskSituationEventHandler app = riskApp.eventHandler;
        // Client events that come more than 9 s after the calls below, in ms after them; the
        // start's own update comes long before.
        List<Long> late = new CopyOnWriteArrayList<>();
        long start = System.currentTimeMillis();
        riskApp.setSituationEventHandler(new RiskSituationEventHandler() {
            @Override
            public void onServerEvent(RiskSituation situation, String key, String value) {
                app.onServerEvent(situation, key, value);
            }

            @Override
            public void onClientEvent(RiskSituation situation, int code, int status, String type) {
                long after = System.currentTimeMillis() - start;
                if (after > 9000) {
                    late.add(after);
                }
                app.onClientEvent(situation, code, status, type);
            }
        });
        // Called on the old handler directly: 1000 should schedule nothing and 1001 one update,
        // which reports through the wrapper.
        app.onClientEvent(riskApp, 1000, 0, "situation");
        app.onClientEvent(riskApp, 1001, 0, "situation");
        assertTrue(await(() -> !late.isEmpty(), 13));
        // Exactly one late event: none follows within another second.
        assertFalse(await(() -> late.size() > 1, 1));
        // It came at least the full 10 s after the calls.
        assertTrue(late.get(0) >= 10000);
    }
}
