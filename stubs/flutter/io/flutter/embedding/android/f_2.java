// Stand-in for the Flutter embedding's activity, under the obfuscated name MainActivity uses. The
// Flutter engine and its Dart UI are a host that can't be had here; this only lets the app run.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.a_2;

public class f_2 extends Activity {

    private a_2 flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new a_2();
        D(flutterEngine);
    }

    /** The configure-engine hook; nothing to do here. */
    public void D(a_2 flutterEngine) {
    }

    public a_2 getFlutterEngine() {
        return flutterEngine;
    }
}
