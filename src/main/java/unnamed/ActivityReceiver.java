/*
 * A broadcast receiver of MainActivity's; 3 is the install-result receiver. A session waiting for
 * the user gets its confirmation screen started; any other status goes to Dart as installResult.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.obdedor.hesabyar.MainActivity;

public final class ActivityReceiver extends BroadcastReceiver {

    private final int id;
    private final MainActivity activity;

    public ActivityReceiver(int id, MainActivity activity) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (id) {
            case 3:
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    activity.installerChannel.invokeMethod("installResult", MapFactory.fromPairs(
                            new KeyValuePair("status", status),
                            new KeyValuePair("message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))));
                }
                break;
        }
    }
}
