/*
 * Filters server events before the SDK sees them: only a non-null value from a RiskAppImpl
 * situation is parsed, and a value that fails to parse is dropped with nothing thrown.
 */
package app.events;

import com.dx.mobile.risk.RiskSituation;
import com.dx.mobile.risk.RiskSituationEventHandler;
import com.dx.mobile.risk.core.RiskAppImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the server's situation messages, JSON objects, on to the SDK.
 */
public final class SituationEvents {

    public static void fireSituationMessage(RiskSituationEventHandler handler, RiskSituation situation,
                                            String key, String value) {
        // The RiskSituation interface has no handleSituationEvent, so a situation from any other
        // implementation is ignored.
        if (value == null || !(situation instanceof RiskAppImpl)) {
            return;
        }
        try {
            ((RiskAppImpl) situation).handleSituationEvent(new JSONObject(value));
        } catch (JSONException e) {
            // Not a JSON object, or a risk list without its two entries: no situation message.
        }
    }
}
