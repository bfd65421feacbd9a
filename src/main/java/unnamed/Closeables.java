package unnamed;

import java.io.Closeable;

public final class Closeables {

    /** Closes after a failure; an exception from close is kept as suppressed by the failure. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
