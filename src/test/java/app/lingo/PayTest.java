/*
 * Robolectric tests of Cfg, Pay and the About box, run against the test cfg.properties and, inside
 * withShippedSettings, against the file built with the app. Apps are made to look installed
 * through the shadow package manager, the About box is opened through the bridge's "about" method,
 * and each click is followed by checks of the toast, the started intent and the clipboard. The pay
 * openers return 0, 1 or 2 as About.tell reads them; these tests expect 1 when the app is missing
 * and 2 when it is installed but can't be used.
 */
package app.lingo;

import static app.lingo.MainActivityTest.bridge;
import static app.lingo.MainActivityTest.launch;
import static app.lingo.MainActivityTest.lastToast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Cfg, Pay and the About box; the test resources hold a cfg.properties with every key set. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    static ShadowPackageManager pm() { return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()); }

    static void install(String pkg) {
        // A package registered this way has no activities, so it counts as installed but gives
        // nothing to launch.
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        pm().installPackage(p);
    }

    static void installLaunchable(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm().addActivityIfNotPresent(main);
        // A MAIN/LAUNCHER filter makes the package's launch intent resolve to its activity.
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm().addIntentFilterForActivity(main, f);
    }

    /** Runs r with the settings file that ships with the app, then puts the test's back. */
    static void withShippedSettings(Runnable r) throws Exception {
        // The settings live in the static VALUES field, which is loaded once, so the test swaps
        // its contents in place by reflection instead of reloading the class.
        Field f = Cfg.class.getDeclaredField("VALUES");
        f.setAccessible(true);
        Properties values = (Properties) f.get(null), saved = (Properties) values.clone();
        values.clear();
        // The shipped file is read from the build output directory, so this test needs the build
        // to have copied it there.
        try (FileInputStream in = new FileInputStream("target/classes/app/lingo/cfg.properties")) {
            values.load(in);
            r.run();
        } finally {
            // The finally block puts every saved test value back, even when r fails.
            values.putAll(saved);
        }
    }

    static AlertDialog about(MainActivity a) throws Exception {
        // The dialog is opened through the page bridge, so this also checks that the bridge passes
        // the app's details on to the About box.
        bridge(a, "about");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling the main looper runs whatever the button posted, such as toasts and started
        // activities, before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void settingsTurnTheFeaturesOn() throws Exception {
        MainActivity a = launch().get();
        assertTrue(Pay.swishAvailable());
        assertTrue(Pay.vippsAvailable());
        assertEquals("http://localhost:8790/words", bridge(a, "syncAddress"));
        withShippedSettings(() -> {
            try {
                // The shipped file leaves these keys empty, so both payments, sync and the update
                // check are off: the About box hides both pay buttons and both openers return 2.
                assertFalse(Pay.swishAvailable() || Pay.vippsAvailable());
                assertEquals("", bridge(a, "syncAddress"));
                assertEquals("", Cfg.update());
                AlertDialog d = about(a);
                assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
                assertFalse(d.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
                assertEquals(2, Pay.openSwish(a, "x"));
                assertEquals(2, Pay.openVipps(a));
            } catch (Exception e) {
                // Runnable can't throw checked exceptions, so those from bridge are wrapped in
                // AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    @Test public void numbersNormalizeToTheInternationalForm() {
        for (String ok : new String[] { "070-123 45 67", "+46 70 123 45 67", "0046701234567" }) {
            // The local, spaced and 00-prefixed forms all become the same digits without a plus
            // sign.
            assertEquals(ok, "46701234567", Pay.swishNumber(ok));
        }
        for (String bad : new String[] { null, "12345", "4512345678", "0701234567890" }) {
            // Null, too few digits, another leading shape and one digit too many all give an empty
            // string.
            assertEquals("", Pay.swishNumber(bad));
        }
        // vippsNumber turns the same local form into one that keeps a leading plus.
        assertEquals("+46701234567", Pay.vippsNumber("0701234567"));
        assertEquals("", Pay.vippsNumber("123"));
    }

    @Test public void messagesAreFilteredAndCapped() {
        // cleanMessage drops '#' and quote characters, trims the ends, cuts to 50 characters and
        // turns null into "".
        assertEquals("Tack för lektion 3!", Pay.cleanMessage("Tack för lektion #3!"));
        assertEquals("a".repeat(50), Pay.cleanMessage("a".repeat(60)));
        assertEquals("hej", Pay.cleanMessage("  \"hej\"  "));
        assertEquals("", Pay.cleanMessage(null));
    }

    @Test public void linksCarryTheEncodedMessage() {
        // The message is percent-encoded as UTF-8 with %20 for spaces; a message that cleans to
        // nothing drops msg, and an unusable number gives "".
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Tack%20f%C3%B6r%20det",
                Pay.swishUrl("0701234567", "Tack för det"));
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567", Pay.swishUrl("0701234567", "#"));
        assertEquals("", Pay.swishUrl("123", "x"));
        String data = Pay.swishDataUrl("0701234567", "Tack för det");
        assertFalse(data.contains(" "));
        // The data parameter holds JSON with payee and message both marked not editable, and the
        // URL contains no raw spaces.
        assertEquals("{\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false},"
                + "\"message\":{\"value\":\"Tack för det\",\"editable\":false}}",
                Uri.parse(data).getQueryParameter("data"));
    }

    @Test public void aboutBoxShowsTheAppAndPays() throws Exception {
        MainActivity a = launch().get();
        AlertDialog d = about(a);
        assertEquals("🗣️ Lingo", shadowOf(d).getTitle().toString());
        String message = shadowOf(d).getMessage().toString();
        for (String part : new String[] { "1.0", a.getString(R.string.about_tagline), "lingo@example.com" }) {
            assertTrue(part, message.contains(part));
        }
        assertTrue(d.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
        // Before the Swish package is installed, the first click gives the not_installed toast.
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.not_installed), lastToast());
        install(Pay.SWISH_PKG);
        click(about(a), AlertDialog.BUTTON_POSITIVE);
        Intent swish = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, swish.getAction());
        assertEquals(Pay.SWISH_PKG, swish.getPackage());
        // Once the package is installed, the click starts a VIEW intent bound to that package,
        // with the app's name as the message.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Lingo", swish.getDataString());

        ShadowToast.reset();
        click(about(a), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(a.getString(R.string.not_installed), lastToast());
        installLaunchable("dk.danskebank.mobilepay");
        // The neutral button gives not_installed until a launchable package is present; then it
        // launches that package and puts the Vipps number, with its plus sign, on the clipboard.
        click(about(a), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("dk.danskebank.mobilepay", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+46701234567", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void payReportsWhyAnAppCanNotBeUsed() throws Exception {
        MainActivity a = launch().get();
        // With no pay app installed, openVipps gives 1.
        assertEquals(1, Pay.openVipps(a));
        install("no.dnb.vipps");
        assertEquals(2, Pay.openVipps(a));                       // installed, but nothing to launch
        install(Pay.SWISH_PKG);
        // Activity checking makes both links fail to start, so the installed Swish package gives 2
        // and not 1.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(2, Pay.openSwish(a, "Lingo"));              // neither link is accepted
    }
}
