/*
 * Stand-in for the Flutter engine's host activity (the engine cannot be had here). Its start builds
 * an engine handle and calls configureEngine with it, as Flutter does; it hosts no fragments.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public abstract class FlutterHostActivity extends Activity {

    public EmbeddedFlutterFragment hostFragment;

    public EngineHandle engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new EngineHandle();
        configureEngine(engine);
    }

    public abstract void configureEngine(EngineHandle flutterEngine);

    public Fragments fragments() {
        return new Fragments();
    }

    /** The fragments this activity hosts by tag: none in this stand-in. */
    public static final class Fragments {
        public Object findByTag(String tag) {
            return null;
        }
    }
}
