/*
 * Drives the public SDK through App.riskSdk under Robolectric: setup, app ids, tokens, business
 * signs, scenes, situation events, the risk list and the app list. The SDK is one instance shared
 * by every test in the process, so tests use distinct app ids and fresh tags to keep their stored
 * state apart. Events arrive on another thread, so they are collected in blocking queues and
 * polled with timeouts.
 */
package com.dx.mobile.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import app.events.SituationEvents;

import com.dx.mobile.risk.core.NativeBridge;
import com.dx.mobile.risk.core.NetworkInfoUtil;
import com.dx.mobile.risk.core.RiskSdkImpl;
import com.dx.mobile.risk.core.SituationStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import risk.auto_test.App;

@RunWith(RobolectricTestRunner.class)
public class RiskSdkTest {

    /**
     * Map keys spelled exactly as the SDK reads them; SEPARATOR joins the entries of stored lists.
     */
    private static final String DELAY_KEY = "S0VZX0RFTEFZX01TX1RJTUU=";
    private static final String TAG_KEY = "cmlza0FwcFJlc3VsdFZlcg==";
    private static final String APP_LIST_KEY = "Y2xpZW50Umlza0FwcExpc3Q=";
    private static final String SEPARATOR = "LA==";

    private final RiskSdk sdk = App.riskSdk;

    /**
     * getToken refuses the main thread, which under Robolectric is the test thread, so the call
     * runs on a fresh thread with a 5 s wait; its failure comes back wrapped in
     * ExecutionException, a hang as TimeoutException.
     */
    private static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get(5, TimeUnit.SECONDS);
    }

    /**
     * Only packageName is set; every other field keeps PackageInfo's default.
     */
    private static PackageInfo pkg(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }

    /** Records each event of a situation as "server key=value" or "client code". */
    private static BlockingQueue<String> recordEvents(RiskSituation situation) {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        situation.setSituationEventHandler(new RiskSituationEventHandler() {
            @Override
            public void onServerEvent(RiskSituation s, String key, String value) {
                events.add("server " + key + "=" + value);
                // Forwarding lets risk-list messages reach the SDK, as the activity's own handler
                // does in MainActivityTest.
                SituationEvents.fireSituationMessage(this, s, key, value);
            }

            @Override
            public void onClientEvent(RiskSituation s, int code, int status, String type) {
                events.add("client " + code);
            }
        });
        return events;
    }

    @Test
    public void setupInitialisesOnceAndRefusesANullContext() {
        // App.riskSdk came from an earlier setup, so this second call must return that same
        // object.
        assertSame(sdk, RiskSdk.setupInstance(RuntimeEnvironment.getApplication()));
        assertNotNull(RiskSdkImpl.instance.context);
        assertNotNull(NetworkInfoUtil.telephonyManager);

        // Clearing the flag sends the next call through the full setup path.
        RiskSdkImpl.instanceCreated = false;
        assertThrows(DXRiskErrorException.class, () -> RiskSdk.setupInstance(null));
        // The failed call leaves setup to the next one.
        RiskSdkImpl.instance.context = null;
        // The context was cleared just before, so the assert below proves this call set it.
        RiskSdk.setupInstance(RuntimeEnvironment.getApplication());
        assertNotNull(RiskSdkImpl.instance.context);
    }

    @Test
    public void oneRiskAppPerId() {
        assertSame(sdk.getRiskApp("a"), sdk.getRiskApp("a"));
        assertNotEquals(sdk.getRiskApp("a"), sdk.getRiskApp("b"));
        assertEquals("a", sdk.getRiskApp("a").getAppId());
        // An empty id is refused rather than cached.
        assertThrows(DXRiskErrorException.class, () -> sdk.getRiskApp(""));
    }

    @Test
    public void initRefusesANonIntegerDelay() {
        RiskApp app = sdk.getRiskApp("init");
        // A whole-number delay is accepted; a decimal one is refused.
        app.init(Collections.singletonMap(DELAY_KEY, "500"));
        assertThrows(DXRiskErrorException.class, () -> app.init(Collections.singletonMap(DELAY_KEY, "5.0")));
    }

    @Test
    public void tokensComeOffTheMainThreadOnly() throws Exception {
        RiskApp app = sdk.getRiskApp("token");
        String first = offMain(app::getToken);
        // Different parameters give a different token.
        String second = offMain(() -> app.getToken(Collections.singletonMap("k", "v")));
        assertFalse(first.isEmpty());
        assertNotEquals(first, second);
        // Called directly, getToken runs on the main thread and must throw.
        assertThrows(DXRiskErrorException.class, app::getToken);
    }

    @Test
    public void degradeTokensBelongToTheirApp() throws Exception {
        RiskApp app = sdk.getRiskApp("degrade");
        String token = offMain(() -> app.getDegradeToken(null));
        assertTrue(app.isDegradeToken(token));
        // A degrade token belongs to its own app id and is never taken for a normal token.
        assertFalse(sdk.getRiskApp("other").isDegradeToken(token));
        assertFalse(app.isDegradeToken(offMain(app::getToken)));
        assertFalse(app.isDegradeToken(""));
    }

    @Test
    public void businessSignDependsOnAppSceneAndParams() {
        RiskSituation situation = sdk.getRiskApp("sign").getRiskSituation();
        Map<String, String> params = Collections.singletonMap("k", "v");
        String sign = situation.generateBusinessSign("pay", params);
        // An equal map in another instance gives the same sign, so only the map's contents count.
        assertEquals(sign, situation.generateBusinessSign("pay", new HashMap<>(params)));
        // Changing the scene, the params or the app id each changes the sign.
        assertNotEquals(sign, situation.generateBusinessSign("login", params));
        assertNotEquals(sign, situation.generateBusinessSign("pay", new HashMap<>()));
        assertNotEquals(sign, sdk.getRiskApp("sign2").getRiskSituation().generateBusinessSign("pay", params));
        assertThrows(IllegalStateException.class, () -> situation.generateBusinessSign("", params));
    }

    @Test
    public void scenesAreStoredAndEndedWithTheDefaultName() {
        RiskSituation situation = sdk.getRiskApp("scene").getRiskSituation();
        situation.beginScene("pay");
        // The scene is stored process-wide in SituationStore under a fixed key.
        assertEquals("pay", SituationStore.get("c2NlbmU="));
        situation.endScene();
        // After endScene, a null scene stores the default name.
        situation.beginScene(null);
        assertEquals("ZGVmYXVsdA==", SituationStore.get("c2NlbmU="));
    }

    @Test
    public void situationUpdatesReachTheHandler() throws Exception {
        RiskApp app = sdk.getRiskApp("update");
        app.init(new HashMap<>());
        RiskSituation situation = app.getRiskSituation();
        BlockingQueue<String> events = recordEvents(situation);
        // The update, delayed 50 ms, answers with its parameter as a server event and then client
        // event 1000.
        situation.scheduleUpdateSituation(50, Collections.singletonMap("k", "v"));
        assertEquals("server k=v", events.poll(5, TimeUnit.SECONDS));
        assertEquals("client 1000", events.poll(5, TimeUnit.SECONDS));
        assertThrows(DXRiskErrorException.class, () -> situation.setSituationEventHandler(null));
    }

    /** Sends a risk-list message with the given tag and list through the situation server. */
    private static void riskList(RiskSituation situation, String tag, String list) {
        // tag and list go into the JSON unescaped, so they must hold no quote or backslash.
        situation.scheduleUpdateSituation(Collections.singletonMap("risk",
                "{\"YWN0aW9u\":\"dXBkYXRlUmlza0xpc3Q=\",\"YXJncw==\":[\"" + tag + "\",\"" + list + "\"]}"));
    }

    @Test
    public void riskListSchedulesAnUpdateOnlyForANewTagMeetingTheAppList() throws Exception {
        // Installed apps a and b; a risk list meets them only if it names one of them.
        sdk.updateAppList(Arrays.asList(pkg("a"), pkg("b")));
        // A fresh tag, so no tag stored by earlier tests counts as the same.
        String tag = "tag-" + System.nanoTime();
        BlockingQueue<String> changed = recordEvents(sdk.getRiskApp("changed").getRiskSituation());
        BlockingQueue<String> sameTag = recordEvents(sdk.getRiskApp("same").getRiskSituation());
        BlockingQueue<String> apart = recordEvents(sdk.getRiskApp("apart").getRiskSituation());

        // New tag and a list sharing b: the message is handled, tag and list are stored, and an
        // update is scheduled.
        riskList(sdk.getRiskApp("changed").getRiskSituation(), tag, "b" + SEPARATOR + "c");
        assertTrue(changed.poll(5, TimeUnit.SECONDS).startsWith("server risk="));
        assertEquals("client 1001", changed.poll(5, TimeUnit.SECONDS));
        assertEquals(tag, NativeBridge.ef13fa9(0, TAG_KEY));
        assertEquals("b" + SEPARATOR + "c", NativeBridge.ef13fa9(0, "cmlza0FwcExpc3Q="));
        // Same tag again: handled and answered, but nothing is scheduled.
        riskList(sdk.getRiskApp("same").getRiskSituation(), tag, "b");
        // Handled in full before the next message changes the tag.
        assertTrue(sameTag.poll(5, TimeUnit.SECONDS).startsWith("server risk="));
        assertEquals("client 1001", sameTag.poll(5, TimeUnit.SECONDS));
        // New tag, but c meets none of the installed apps, so no update either.
        riskList(sdk.getRiskApp("apart").getRiskSituation(), tag + "-new", "c");

        // The update that the first message scheduled comes after 10 s; the others schedule none.
        assertEquals("client 1001", changed.poll(12, TimeUnit.SECONDS));
        assertNull(sameTag.poll(1, TimeUnit.SECONDS));
        // Only this message's server event and its client event ever arrived.
        assertEquals(2, apart.size());
    }

    @Test
    public void appListIsStoredForTheRiskList() {
        // Given out of order and with a duplicate, the list is stored as a then b, once each.
        List<PackageInfo> packages = new ArrayList<>(Arrays.asList(pkg("b"), pkg("a"), pkg("b")));
        sdk.updateAppList(packages);
        assertEquals("a" + SEPARATOR + "b", NativeBridge.ef13fa9(0, APP_LIST_KEY));
        // An empty list leaves the stored list unchanged.
        sdk.updateAppList(Collections.emptyList());
        assertEquals("a" + SEPARATOR + "b", NativeBridge.ef13fa9(0, APP_LIST_KEY));
        // Intersects the given list with the stored one: only b is in both.
        assertEquals(Collections.singleton("b"), RiskSdkImpl.instance.intersectPrivacyList("b" + SEPARATOR + "c"));
    }

    @Test
    public void thirdPartyDataAndPrivacyListReachTheEngine() {
        RiskApp app = sdk.getRiskApp("meta");
        // Non-empty data and a 1000 ms window are accepted; empty data is refused.
        app.updateThirdPartSDKData("meta");
        app.setAllowPrivacyList(1000);
        assertThrows(DXRiskErrorException.class, () -> app.updateThirdPartSDKData(""));
    }
}
