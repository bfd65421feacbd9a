/*
 * The handler of one of MainActivity's method channels: 0 is hesabyar/installer, 1 is
 * hesabyar/network, which defines no method, and 2 is hesabyar/whatsapp.
 */
package unnamed;

import com.obdedor.hesabyar.MainActivity;

public final class ChannelCallHandler implements ChannelHandle.CallHandler {

    private final MainActivity activity;
    private final int id;

    public ChannelCallHandler(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) {
        switch (id) {
            case 0:
                MainActivity.handleInstallerCall(activity, call, result);
                break;
            case 2:
                MainActivity.handleWhatsAppCall(activity, call, result);
                break;
            default:
                result.notImplemented();
        }
    }
}
