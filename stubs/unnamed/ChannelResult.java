/* Stand-in for Flutter's method-call result: it keeps the reply that the Dart side would get. */
package unnamed;

public final class ChannelResult {

    public boolean replied;
    public boolean notImplemented;
    public Object value;

    public void success(Object value) {
        this.replied = true;
        this.value = value;
    }

    public void notImplemented() {
        this.replied = true;
        this.notImplemented = true;
    }
}
