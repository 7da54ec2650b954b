/*
 * The About box: the app's name, version, tagline and contact, with a button for each payment
 * app that has a usable number in Cfg. A payment app that can't be opened is told in a toast.
 */
package app.lingo;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

final class About {
    private About() {}

    static void show(Activity a, String emoji, String name, String version, String tagline) {
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(emoji + " " + name)
                .setMessage(version + "\n\n" + tagline + "\n\n" + a.getString(R.string.contact_email))
                .setNegativeButton(R.string.close, null);
        if (Pay.swishAvailable()) b.setPositiveButton("Swish", (d, w) -> tell(a, Pay.openSwish(a, name)));
        if (Pay.vippsAvailable()) b.setNeutralButton("Vipps", (d, w) -> tell(a, Pay.openVipps(a)));
        b.show();
    }

    /** Pay's result: 0 opened, 1 not installed, 2 can't be used. */
    private static void tell(Activity a, int result) {
        if (result == 0) return;
        Toast.makeText(a, result == 1 ? R.string.not_installed : R.string.cannot_pay, Toast.LENGTH_LONG).show();
    }
}
