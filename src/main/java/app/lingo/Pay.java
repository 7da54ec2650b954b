/*
 * Builds payment links and opens installed payment apps for numbers read from Cfg. swishNumber
 * normalizes phone numbers, vippsNumber reuses it, and cleanMessage filters notes before they
 * enter a link. openSwish tries the https link and then the JSON deep-link, both pinned to
 * SWISH_PKG; openVipps launches the first installed package in VIPPS_PKGS and puts the number on
 * the clipboard, because its launch intent carries none. Both report 0, 1 or 2 as noted above
 * them.
 */
package app.lingo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/** Opening a payment app the user already has: deep-link construction and app detection.
 *  Static methods throughout — it holds no state of its own. */
final class Pay {
    static final String SWISH_PKG = "se.bankgirot.swish";
    /**
     * Checked in this order; openVipps takes the first one installed.
     */
    static final String[] VIPPS_PKGS = { "no.dnb.vipps", "dk.danskebank.mobilepay" };

    private Pay() {}

    // --- numbers & messages ------------------------------------------------------

    /** Normalize a number ("072…", "+46…", "0046…") to the international "46…" form, or "" if
     *  the digits don't fit that form. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        // Every non-digit is dropped first, so "+46 70-123 45 67" becomes "46701234567" and needs
        // no further change.
        for (int i = 0; i < raw.length(); i++) if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        String n = d.toString();
        if (n.startsWith("0046")) n = n.substring(2);                   // 0046 7x → 46 7x
        else if (n.startsWith("0")) n = "46" + n.substring(1);           // 072 → 4672
        // Only 46 followed by 8 to 10 digits passes: "0721234567" becomes "46721234567" (46 plus 9
        // digits) and is kept, while "12345" is left as is and returns "".
        return n.matches("46\\d{8,10}") ? n : "";
    }

    /** The same number in "+<digits>" form, or "" if it doesn't normalize. */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw);
        return n.isEmpty() ? "" : "+" + n;
    }

    /** A clean, bounded note for the payment message: letters, digits and a little punctuation
     *  only, at most 50 characters, trimmed. */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder out = new StringBuilder();
        // The cap counts kept characters and trimming comes after, so the result can be shorter
        // than 50; "Tack för lektion #3!" loses only the '#'.
        for (int i = 0; i < m.length() && out.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) out.append(c);
        }
        return out.toString().trim();
    }

    // --- Swish links ---------------------------------------------------------------

    /** The https Swish link with the payee and, if any, the message. Empty unless the number
     *  normalizes. */
    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String m = cleanMessage(message);
        // Only the message needs Uri.encode; the number is digits alone.
        return "https://app.swish.nu/1/p/sw/?sw=" + n
                + (m.isEmpty() ? "" : "&msg=" + Uri.encode(m));
    }

    /** The app deep-link (swish://payment?data=…) carrying a JSON payload with the payee and,
     *  if any, the message, both not editable. Empty unless the number normalizes. */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String m = cleanMessage(message);
        StringBuilder d = new StringBuilder("{\"version\":1,\"payee\":{\"value\":\"").append(n)
                .append("\",\"editable\":false}");
        if (!m.isEmpty()) d.append(",\"message\":{\"value\":\"")
                .append(m.replace("\\", "").replace("\"", ""))
                .append("\",\"editable\":false}");
        d.append("}");
        // The whole JSON is percent-encoded into the single data parameter.
        return "swish://payment?data=" + Uri.encode(d.toString());
    }

    // --- availability ------------------------------------------------------------------

    /** Is this app installed? Any failure to look it up counts as not installed. */
    static boolean installed(Context c, String pkg) {
        // A package that cannot be found throws NameNotFoundException; any RuntimeException from
        // the lookup also counts as not installed.
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (PackageManager.NameNotFoundException | RuntimeException e) { return false; }
    }

    /** A flow is offered only when a usable number has been configured for it. */
    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }
    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    // --- opening the apps ----------------------------------------------------------------
    // Both return 0 when the app was opened, 1 when it isn't installed, 2 when it can't be used.

    /** Open Swish with the payee and message: the https link first, then the app deep-link. */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        // Checked before installation, so an unusable configured number reports 2 even when the
        // app is missing.
        if (url.isEmpty()) return 2;
        if (!installed(a, SWISH_PKG)) return 1;
        // setPackage keeps either link from opening in any other app, such as a browser.
        String[] tries = { url, swishDataUrl(Cfg.swishRaw(), message) };
        for (String u : tries) {
            try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG)); return 0; }
            catch (ActivityNotFoundException | SecurityException e) {
                // try the next link
            }
        }
        // Neither link was accepted by the installed app.
        return 2;
    }

    /** Launch the first installed Vipps/MobilePay app, with the number on the clipboard. */
    static int openVipps(Activity a) {
        String n = vippsNumber(Cfg.vippsRaw());
        if (n.isEmpty()) return 2;
        String pkg = null;
        for (String p : VIPPS_PKGS) if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;                              // no Vipps/MobilePay app on this phone
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;                           // detected, but it can't be launched here
        // Copied before launching, so the number stays on the clipboard even if the launch then
        // fails.
        copySensitive(a, n);                                    // the launch carries no number, so hand it over
        try { a.startActivity(launch); return 0; }
        catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    /** Put text on the clipboard, marked sensitive from Android 13 on. */
    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // EXTRA_IS_SENSITIVE exists only from API 33; earlier versions get a plain clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle b = new PersistableBundle();
            b.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(b);
        }
        cm.setPrimaryClip(clip);
    }
}
