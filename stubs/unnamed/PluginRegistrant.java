/* Stand-in for Flutter's generated plugin registrant: no Flutter plugins are built here. */
package unnamed;

public final class PluginRegistrant {

    public static void registerAll(EngineHandle engine) {
    }
}
