/*
 * Configures a risk app from the shared SDK, handles its situation events, and shows a token that
 * a background thread refreshes. onCreate needs App.onCreate to have filled App.riskSdk first. It
 * sets the options, initialises the app and registers the event handler, then builds a layout
 * holding an invisible GL surface and a text view. The background thread shares only that text
 * view with the UI and updates it through runOnUiThread, and onDestroy stops the thread by
 * interrupting it.
 */
package risk.auto_test;

import app.events.SituationEvents;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dx.mobile.risk.RiskApp;
import com.dx.mobile.risk.RiskSituation;
import com.dx.mobile.risk.RiskSituationEventHandler;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends Activity {

    private Thread tokenThread;

    /**
     * Builds a one-pixel, fully transparent GLSurfaceView whose renderer draws nothing.
     * setRenderer is called here, before the view is attached to a window, as GLSurfaceView
     * requires, and that call starts the view's render thread.
     */
    private GLSurfaceView createHiddenGlView(MainActivity main) {
        GLSurfaceView gl = new GLSurfaceView(main);
        gl.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        gl.setAlpha(0);
        gl.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {

            }

            @Override
            public void onDrawFrame(GL10 gl) {

            }
        });
        return gl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RiskApp riskApp = App.riskSdk.getRiskApp("YOUR_APP_KEY");
        riskApp.setAllowPrivacyList(-1L);
        Map<String, String> params = new HashMap<>();
        params.put("KEY_URL", "https://risk-test.example:8887/udid/m1");
        params.put("KEY_SITUATION_URL", "https://risk-test.example:8887/udid/sa-m");
        params.put("PRIVATE_CLEAR_TOKEN", "true");
        params.put("KEY_MANAGER_ALGORITHM", "legacy");

        // The map is filled before init is called, and the later getRiskSituation and getToken
        // calls all come after init.
        riskApp.init(params);
        Log.d("S2", riskApp.getRiskSituation().generateBusinessSign("1234", new HashMap<>()));
        riskApp.getRiskSituation().setSituationEventHandler(new RiskSituationEventHandler() {
            @Override
            public void onServerEvent(RiskSituation situation, String key, String value) {
                if ("hi".equals(key)) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), value + "", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Every event, including the "hi" one, is forwarded, with the handler itself
                // passed as the first argument.
                SituationEvents.fireSituationMessage(this, situation, key, value);
            }

            @Override
            public void onClientEvent(RiskSituation situation, int code, int status, String type) {
                // Code 1000 ends handling at once; any other code asks the situation to update
                // again after a delay of 10000.
                if (code == 1000) {
                    return;
                }
                situation.scheduleUpdateSituation(10000L);
            }
        });

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.addView(createHiddenGlView(this));
        final TextView textView = new TextView(this);
        rootLayout.addView(textView);
        setContentView(rootLayout);
        textView.setText("获取中 ...");

        // This loop repeats every 30 seconds until onDestroy interrupts it. getToken runs here, off
        // the UI thread, and only setText is posted back.
        tokenThread = new Thread() {
            private static void updateText(TextView textView, String s) {
                textView.setText(s);
            }

            @Override
            public void run() {
                while (true) {
                    String s = riskApp.getToken();
                    riskApp.getRiskSituation().scheduleUpdateSituation();
                    MainActivity.this.runOnUiThread(() -> updateText(textView, s));
                    try {
                        sleep(30000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        tokenThread.start();
    }

    @Override
    protected void onDestroy() {
        // If the interrupt arrives during getToken rather than during sleep, the interrupt flag
        // stays set and the next sleep throws at once. The loop then still exits, after one more
        // text update.
        tokenThread.interrupt();
        super.onDestroy();
    }

}
