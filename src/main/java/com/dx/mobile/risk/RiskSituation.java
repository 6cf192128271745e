/*
 * Reached through RiskApp.getRiskSituation; the tests read the results of scheduled updates
 * through the handler set here.
 */
package com.dx.mobile.risk;

import java.util.Map;

/**
 * The situation side of an application id: scenes, business signs and situation updates.
 */
public interface RiskSituation {

    RiskApp getRiskApp();

    void beginScene(String scene);

    void endScene();

    /**
     * The tests expect an empty scene to throw IllegalStateException, not DXRiskErrorException.
     */
    String generateBusinessSign(String scene, Map<String, String> params);

    void scheduleUpdateSituation();

    void scheduleUpdateSituation(long delayMS);

    void scheduleUpdateSituation(long delayMS, Map<String, String> params);

    void scheduleUpdateSituation(Map<String, String> params);

    void setSituationEventHandler(RiskSituationEventHandler handler);
}
