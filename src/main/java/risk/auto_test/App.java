/*
 * Sets up the risk SDK when the process starts and keeps it in a static field for activities to
 * read.
 */
package risk.auto_test;

import android.app.Application;

import com.dx.mobile.risk.RiskSdk;

public class App extends Application {
    public static RiskSdk riskSdk;

    @Override
    public void onCreate() {
        super.onCreate();
        riskSdk = RiskSdk.setupInstance(this);
    }
}
