package app.lingo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the activity that the manifest's launcher intent names, as Android does. */
    static ActivityController<MainActivity> launch() {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.lingo");
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test public void startsFromLauncher() {
        MainActivity a = launch().get();
        WebView web = web(a);
        FrameLayout root = (FrameLayout) web.getParent();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), android.graphics.Insets.of(0, 40, 0, 60)).build());
        System.out.println("shows " + shadowOf(web).getLastLoadedUrl() + " on #"
                + Integer.toHexString(((ColorDrawable) root.getBackground()).getColor()) + ", padding "
                + root.getPaddingTop() + "/" + root.getPaddingBottom());
        assertEquals(MainActivity.START, shadowOf(web).getLastLoadedUrl());
        assertEquals(0xFF14324A, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(40, root.getPaddingTop());
        assertEquals(60, root.getPaddingBottom());
    }
}
