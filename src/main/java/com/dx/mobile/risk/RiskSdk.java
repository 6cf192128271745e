/*
 * setupInstance only forwards to RiskSdkImpl.getInstance; the abstract methods are the per-id
 * lookup and the process-wide privacy-list and app-list calls.
 */
package com.dx.mobile.risk;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.dx.mobile.risk.core.RiskSdkImpl;

import java.util.Collection;

/**
 * Entry point of the SDK: one instance per process, set up from the application's context.
 */
public abstract class RiskSdk {

    /**
     * The tests expect a null context to throw DXRiskErrorException and a repeat call to return
     * the same object.
     */
    public static RiskSdk setupInstance(Context context) {
        return RiskSdkImpl.getInstance(context);
    }

    public abstract RiskApp getRiskApp(String appId);

    public abstract void setAllowPrivacyList(long durMaxMS);

    public abstract void updateAppList(Collection<PackageInfo> installedAppList);
}
