/*
 * Gives one app id access to the shared native risk engine, and serves as both its RiskApp and its
 * RiskSituation. Each call passes the shared sdk's nativeHandle and this appId to NativeBridge,
 * after checking or converting arguments through RiskSdkImpl's static helpers. Text comes from
 * STRING_POOL through StringDecoder at fixed offsets. In handleSituationEvent, a matching event
 * stores a tag and a value natively, and schedules an update 10 seconds later only when the tag
 * changed and the value shares entries with the stored list. beginScene records the scene in
 * SituationStore, and endScene reads it back, so endScene depends on an earlier beginScene.
 */
package com.dx.mobile.risk.core;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.TextUtils;

import codec.StringDecoder;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.RiskApp;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.RiskSituation;
import com.dx.mobile.risk.RiskSituationEventHandler;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RiskAppImpl implements RiskApp, RiskSituation {

    /**
     * Read only through StringDecoder.decode with an offset, so any edit to this text changes what
     * every offset in this class yields.
     */
    private static final String STRING_POOL = "~dXBkYXRlUmlza0xpc3Q=~cmlza0FwcExpc3Q=~dGhpcmQgcGFydCBzZGsgZGF0YSBpcyBudWxs~aGFuZGxlciA9PSBudWxs~dXBkYXRlUmlza0xpc3QgbXVzdCBoYXZlIGFyZ3M=~UGFyYW1ldGVycyBzaWQgY2FuIG5vdCBiZSBudWxsLg==~c2NlbmU=~YXJncw==~ZGVmYXVsdA==~cmlza0FwcFJlc3VsdFZlcg==~dG9rZW4gY2FuIG5vdCBiZSBudWxs~Z2V0VG9rZW4gbXVzdCBiZSBjYWxsZWQgaW4gbm8tVUkgdGhyZWFkIQ==~TmF0aXZlIEV4Y2VwdGlvbg==~YWN0aW9u~LWVuZA==~";

    public final RiskSdkImpl sdk;

    public final String appId;

    /**
     * Assigned by setSituationEventHandler and not read anywhere in this class.
     */
    public RiskSituationEventHandler eventHandler;

    public RiskAppImpl(String appId, RiskSdkImpl sdk) {
        this.appId = appId;
        this.sdk = sdk;
    }

    public void handleSituationEvent(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        // A missing field falls back to the entry at offset 0, which is then compared with the
        // entry at offset 1, so an event with no such field is usually ignored.
        String flag = json.optString(StringDecoder.INSTANCE.decode(STRING_POOL, 350).toString(),
                StringDecoder.INSTANCE.decode(STRING_POOL, 0).toString());
        JSONArray jsonArray = json.optJSONArray(StringDecoder.INSTANCE.decode(STRING_POOL, 192).toString());
        if (!StringDecoder.INSTANCE.decode(STRING_POOL, 1).toString().equals(flag)) {
            return;
        }

        if (jsonArray == null) {
            throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 97).toString());
        }

        // Element 0 is the new tag and element 1 the value; getString throws JSONException when
        // the array has fewer than two elements.
        String newTag = jsonArray.getString(0);
        String value = jsonArray.getString(1);
        // The previous tag is read before either write below, so the comparison sees the old tag
        // and not the one being stored.
        String oldTag = NativeBridge.ef13fa9(
                sdk.nativeHandle, StringDecoder.INSTANCE.decode(STRING_POOL, 214).toString());

        // 保存到native端
        NativeBridge.eda9fef(sdk.nativeHandle, StringDecoder.INSTANCE.decode(STRING_POOL, 22).toString(), value);
        NativeBridge.eda9fef(sdk.nativeHandle,
                StringDecoder.INSTANCE.decode(STRING_POOL, 214).toString(), newTag);

        // 标记未变化则无需调度更新
        if (newTag.equals(oldTag)) {
            return;
        }

        // Compares the received value with the list RiskSdkImpl.updateAppList stored natively; an
        // empty stored list gives an empty set, so no update is scheduled.
        Set<String> common = sdk.intersectPrivacyList(value);
        // 没有交集则无需调度更新
        if (common.isEmpty()) {
            return;
        }

        // 10 * 1000L gives a delay of 10000 ms, with no extra params.
        sdk.scheduleUpdate(appId, null, 10 * 1000L);
    }

    @Override
    public void beginScene(String scene) {
        // A null or empty scene becomes the default entry, which endScene also falls back to.
        scene = TextUtils.isEmpty(scene) ? StringDecoder.INSTANCE.decode(STRING_POOL, 201).toString() : scene;

        RiskSdkImpl.checkNotEmpty(appId);
        try {
            NativeBridge.efa82dd(sdk.nativeHandle, appId, scene);
            // The scene is stored only after the native call succeeds, so a failed beginScene
            // leaves the earlier stored scene for endScene.
            SituationStore.put(StringDecoder.INSTANCE.decode(STRING_POOL, 183).toString(), scene);
        } catch (Throwable e) {
            // Every Throwable, including a LinkageError from the native call, is wrapped in
            // DXRiskErrorException.
            throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 325).toString(), e);
        }
    }

    @Override
    public String generateBusinessSign(String scene, Map<String, String> params) {
        // 参数校验
        if (TextUtils.isEmpty(scene)) {
            // An empty scene raises IllegalStateException here, not DXRiskErrorException as in the
            // other methods.
            throw new IllegalStateException(StringDecoder.INSTANCE.decode(STRING_POOL, 138).toString());
        }
        RiskSdkImpl.validateParams(params);

        return NativeBridge.e1fe8b6(sdk.nativeHandle, appId, RiskSdkImpl.mapToArray(params), scene);
    }

    @Override
    public void endScene() {
        RiskSdkImpl.checkNotEmpty(appId);
        try {
            String storedScene = SituationStore.get(StringDecoder.INSTANCE.decode(STRING_POOL, 183).toString());
            String defaultScene = StringDecoder.INSTANCE.decode(STRING_POOL, 201).toString();
            // A stored scene is sent with a suffix appended, and with nothing stored the default
            // scene is sent without one. The store is not cleared, so repeated calls send the same
            // value.
            String scene = TextUtils.isEmpty(storedScene) ? defaultScene : storedScene + StringDecoder.INSTANCE.decode(STRING_POOL, 359).toString();

            NativeBridge.efa82dd(sdk.nativeHandle, appId, scene);
        } catch (Throwable e) {
            throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 325).toString(), e);
        }
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getDegradeToken(Map<String, String> params) {
        // Fails on the main thread, so callers must get the token from a background thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 268).toString());
        }

        // Unlike getToken, params are not checked with validateParams before they are flattened.
        return NativeBridge.ee29318(sdk.nativeHandle, appId,
                RiskSdkImpl.mapToArray(params));
    }

    @Override
    public RiskApp getRiskApp() {
        return this;
    }

    @Override
    public RiskSdk getRiskSdk() {
        return sdk;
    }

    @Override
    public RiskSituation getRiskSituation() {
        return this;
    }

    @Override
    public String getToken() {
        // Null params become a null array in mapToArray.
        return getToken(null);
    }

    @Override
    public String getToken(Map<String, String> params) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 268).toString());
        }
        RiskSdkImpl.validateParams(params);
        return NativeBridge.e19e709(sdk.nativeHandle, appId, RiskSdkImpl.mapToArray(params));
    }

    @Override
    public void init(Map<String, String> params) {
        RiskSdkImpl.validateParams(params);
        NativeBridge.e14f7fc(sdk.nativeHandle, appId, RiskSdkImpl.mapToArray(params));
    }

    @Override
    public boolean isDegradeToken(String token) {
        // A null or empty token returns false without any native call.
        if (TextUtils.isEmpty(token)) return false;

        if (TextUtils.isEmpty(token)) {
            throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 239).toString());
        }
        RiskSdkImpl.checkNotEmpty(appId);
        return NativeBridge.e922a9b(sdk.nativeHandle, appId, token);
    }

    @Override
    public void scheduleUpdateSituation() {
        // A zero delay with no params.
        sdk.scheduleUpdate(appId, null, 0);
    }

    @Override
    public void scheduleUpdateSituation(long delayMS) {
        sdk.scheduleUpdate(appId, null, delayMS);
    }

    @Override
    public void scheduleUpdateSituation(long delayMS, Map<String, String> params) {
        sdk.scheduleUpdate(appId, params, delayMS);
    }

    @Override
    public void scheduleUpdateSituation(Map<String, String> params) {
        sdk.scheduleUpdate(appId, params, 0);
    }

    @Override
    public void setAllowPrivacyList(long durMaxMS) {
        sdk.setAllowPrivacyList(durMaxMS);
    }

    @Override
    public void setSituationEventHandler(RiskSituationEventHandler handler) {
        if (handler == null) {
            throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 76).toString());
        }
        eventHandler = handler;
        // The native side is notified only after the handler has been stored.
        NativeBridge.e9cb1c6(sdk.nativeHandle);
    }

    @Override
    public void updateAppList(Collection<PackageInfo> installedAppList) {
        sdk.updateAppList(installedAppList);
    }

    @Override
    public void updateThirdPartSDKData(String metaInfo) {
        // Null or empty text fails here, but failures inside the native call below are swallowed.
        if (TextUtils.isEmpty(metaInfo)) {
            throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 39).toString());
        }
        try {
            // This call does not pass nativeHandle or appId.
            NativeBridge.e513ceb(1000, 7, metaInfo);
        } catch (Throwable ignore) {
        }
    }
}
