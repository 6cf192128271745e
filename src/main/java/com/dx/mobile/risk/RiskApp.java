/*
 * Each id gets one instance from RiskSdk.getRiskApp, and its calls act for that id only, as the
 * tests show for degrade tokens and business signs.
 */
package com.dx.mobile.risk;

import android.content.pm.PackageInfo;

import java.util.Collection;
import java.util.Map;

/**
 * One application id of the SDK: its init, tokens and reports.
 */
public interface RiskApp {

    String getAppId();

    RiskSdk getRiskSdk();

    RiskSituation getRiskSituation();

    void init(Map<String, String> params);

    /**
     * The tests expect both getToken forms to throw DXRiskErrorException when called on the main
     * thread.
     */
    String getToken();

    String getToken(Map<String, String> params);

    String getDegradeToken(Map<String, String> params);

    boolean isDegradeToken(String token);

    void setAllowPrivacyList(long durMaxMS);

    void updateAppList(Collection<PackageInfo> installedAppList);

    void updateThirdPartSDKData(String metaInfo);
}
