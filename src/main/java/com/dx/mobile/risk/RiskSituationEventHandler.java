/*
 * In the tests a server event carrying the update's key and value comes first, then a client event
 * with a code such as 1000 or 1001.
 */
package com.dx.mobile.risk;

/**
 * Receives the events of a situation update, on the engine's thread.
 */
public interface RiskSituationEventHandler {

    void onServerEvent(RiskSituation situation, String key, String value);

    void onClientEvent(RiskSituation situation, int code, int status, String type);
}
