/* Stand-in for the Flutter engine: it holds the Dart executor. */
package unnamed;

public final class EngineHandle {
    public final DartExecutorHandle dartExecutor = new DartExecutorHandle();
}
