/*
 * After this app is updated, sets UpdateCheck.SMALL_ICON to ic_note and then calls
 * UpdateCheck.afterReplaced.
 */
package app.lingo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Handles only the package-replaced broadcast, sent after this app has been updated.
public class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            UpdateCheck.SMALL_ICON = R.drawable.ic_note;
            UpdateCheck.afterReplaced(ctx);
        }
    }
}
