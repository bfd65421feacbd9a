/* Stand-in for Flutter's hosting fragment: its delegate tells whether it took the host's engine. */
package unnamed;

public final class EmbeddedFlutterFragment {

    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        public boolean engineFromHost;
    }
}
