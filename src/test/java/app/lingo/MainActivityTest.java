/*
 * Robolectric tests that start MainActivity through the launcher intent and check its WebView:
 * where the page loads from, how asset requests are served, how outside links leave the app, and
 * what the NativeApp bridge does for speech, copying and the back key. The static helpers launch,
 * web, bridge and lastToast are imported by PayTest and UpdateCheckTest, so changing them affects
 * those tests too. Each test starts its own activity, makes one call, then reads what the shadows
 * recorded: the last loaded URL, the last toast, the next started intent, the clipboard and the
 * spoken text.
 */
package app.lingo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the activity that the manifest's launcher intent names, as Android does. */
    static ActivityController<MainActivity> launch() {
        // Asserting the launcher intent's component fails the tests if the manifest launches
        // another activity; setup() then takes the activity through create, start and resume
        // before any test touches it.
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.lingo");
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static WebView web(MainActivity a) {
        // The WebView is taken two levels below android.R.id.content: the content view's first
        // child is a root FrameLayout, and that layout's first child is the WebView, which
        // startsFromLauncher also relies on through getParent().
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Calls a method of the NativeApp object that the activity gave its WebView, as the page does. */
    static Object bridge(MainActivity a, String name, Object... args) throws Exception {
        // The object is looked up under the name "NativeApp", which is the name the page uses, and
        // its method is matched by name only, so the first method with that name runs with args as
        // given; boxed values such as true must fit its parameter types.
        Object b = shadowOf(web(a)).getJavascriptInterface("NativeApp");
        for (Method m : b.getClass().getMethods()) {
            // setAccessible lets the call go through even when the object's class is not public.
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(b, args); }
        }
        throw new NoSuchMethodException(name);
    }

    static WebResourceRequest request(String url) {
        // The proxy answers every WebResourceRequest method with the parsed Uri, so these tests
        // hold only while the client reads nothing but getUrl().
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (p, m, args) -> Uri.parse(url));
    }

    /**
     * String.valueOf turns a missing toast into the text "null", so a comparison then fails on the
     * message rather than on a null.
     */
    static String lastToast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    @Test public void startsFromLauncher() {
        MainActivity a = launch().get();
        WebView web = web(a);
        FrameLayout root = (FrameLayout) web.getParent();
        // System bar insets of 40 at the top and 60 at the bottom are sent to the root; the
        // asserts below expect them to come back as its padding.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), android.graphics.Insets.of(0, 40, 0, 60)).build());
        System.out.println("shows " + shadowOf(web).getLastLoadedUrl() + " on #"
                + Integer.toHexString(((ColorDrawable) root.getBackground()).getColor()) + ", padding "
                + root.getPaddingTop() + "/" + root.getPaddingBottom());
        assertEquals(MainActivity.START, shadowOf(web).getLastLoadedUrl());
        // Reading the background as a ColorDrawable also checks that the root has a plain colour
        // and no other kind of drawable.
        assertEquals(0xFF14324A, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(40, root.getPaddingTop());
        assertEquals(60, root.getPaddingBottom());
    }

    @Test public void servesThePageFromAssets() throws Exception {
        WebViewClient pages = shadowOf(web(launch().get())).getWebViewClient();
        // A null view is passed, so the client must serve pages without using the WebView; the
        // start URL is answered from assets as text/html whose UTF-8 body mentions app.js.
        WebResourceResponse page = pages.shouldInterceptRequest(null, request(MainActivity.START));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("app.js"));
        assertEquals("text/javascript", pages.shouldInterceptRequest(null,
                request("https://" + MainActivity.HOST + "/app.js")).getMimeType());
        // Each path must give 404: a file that is not there, and paths containing "..", including
        // one that would resolve to the existing index.html.
        for (String bad : new String[] { "/missing.html", "/a/../index.html", "/..index.html" }) {
            assertEquals(bad, 404, pages.shouldInterceptRequest(null,
                    request("https://" + MainActivity.HOST + bad)).getStatusCode());
        }
        // Another host gives null, which leaves loading to the WebView itself.
        assertNull(pages.shouldInterceptRequest(null, request("https://example.com/index.html")));
    }

    @Test public void mimeOfMatchesSuffixesOnly() {
        assertEquals("text/css", MainActivity.mimeOf("css/app.css"));
        assertEquals("application/json", MainActivity.mimeOf("site.webmanifest"));
        assertEquals("image/svg+xml", MainActivity.mimeOf("a.svg"));
        // "app.JS" falls through to octet-stream, so suffix matching is case-sensitive; only the
        // last suffix counts, whatever directories come before it.
        assertEquals("application/octet-stream", MainActivity.mimeOf("app.JS"));
    }

    @Test public void opensOutsideLinksElsewhere() {
        MainActivity a = launch().get();
        WebViewClient pages = shadowOf(web(a)).getWebViewClient();
        // Returning true means the client took the link over and started a VIEW intent with the
        // same URL.
        assertTrue(pages.shouldOverrideUrlLoading(web(a), request("https://example.com/x")));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/x", view.getDataString());
        assertFalse(pages.shouldOverrideUrlLoading(web(a), request(MainActivity.START)));
        // A mailto link is also reported as handled, yet no activity is started for it.
        assertTrue(pages.shouldOverrideUrlLoading(web(a), request("mailto:a@example.com")));
        assertNull(shadowOf(a).getNextStartedActivity());
        // With activity checking on, a start that no activity matches fails, so the http link ends
        // in the no_browser toast instead of a recorded intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(pages.shouldOverrideUrlLoading(web(a), request("http://example.com/")));
        assertEquals(a.getString(R.string.no_browser), lastToast());
    }

    static ShadowTextToSpeech startVoice(int status) {
        // The last TextToSpeech created is the activity's; calling its init listener with status
        // reports the engine as ready or failed, and idling the main looper runs what the activity
        // posted in reply.
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voice.getOnInitListener().onInit(status);
        shadowOf(Looper.getMainLooper()).idle();
        return voice;
    }

    @Test public void speaksTheLatestWordOnceTheVoiceIsUp() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("sv"));
        ActivityController<MainActivity> c = launch();
        // Two words sent before the voice is up: only the later one, "hallå", is spoken once init
        // succeeds, and words sent after init are spoken directly.
        bridge(c.get(), "speakIn", "hej", "sv");
        bridge(c.get(), "speakIn", "hallå", "sv");
        ShadowTextToSpeech voice = startVoice(TextToSpeech.SUCCESS);
        bridge(c.get(), "speakIn", "tack", "sv");
        assertEquals(List.of("hallå", "tack"), voice.getSpokenTextList());
        // Destroying the activity must shut the engine down.
        c.destroy();
        assertTrue(voice.isShutdown());
    }

    @Test public void speechFallsBackOrTellsThereIsNoVoice() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt"));
        MainActivity a = launch().get();
        // Only "pt" is marked available, yet the tag "pt-BR" is still spoken.
        bridge(a, "speakIn", "olá", "pt-BR");
        ShadowTextToSpeech voice = startVoice(TextToSpeech.SUCCESS);
        assertEquals("olá", voice.getLastSpokenText());
        // Swedish is not available in this test, so "hej" is not spoken and the no_voice toast
        // appears.
        bridge(a, "speakIn", "hej", "sv");
        assertEquals("olá", voice.getLastSpokenText());
        assertEquals(a.getString(R.string.no_voice), lastToast());

        MainActivity b = launch().get();
        // Toasts are reset so the earlier no_voice toast cannot satisfy the assert for the second
        // activity, whose engine fails at init.
        ShadowToast.reset();
        bridge(b, "speakIn", "olá", "pt");
        startVoice(TextToSpeech.ERROR);
        assertEquals(a.getString(R.string.no_voice), lastToast());
    }

    @Test public void ignoresInvalidSpeechRequests() throws Exception {
        MainActivity a = launch().get();
        // An upper-case tag, an underscore tag and 201 characters of text are each dropped before
        // any TextToSpeech is created.
        bridge(a, "speakIn", "hello", "EN");
        bridge(a, "speakIn", "hello", "en_US");
        bridge(a, "speakIn", "a".repeat(201), "en");
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test public void copiesBoundedText() throws Exception {
        MainActivity a = launch().get();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        bridge(a, "copy", "hej – hello");
        // The 2001-character copy leaves the earlier text on the clipboard, so text over the limit
        // is ignored rather than cut.
        bridge(a, "copy", "a".repeat(2001));
        assertEquals("hej – hello", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void backClosesThePagesPanelFirst() throws Exception {
        MainActivity a = launch().get();
        // While the page reports that it needs back, the key calls the page's lingoBack hook and
        // the activity stays; once the page reports false, back finishes the activity.
        bridge(a, "backNeeded", true);
        a.onBackPressed();
        assertEquals("window.lingoBack && window.lingoBack()", shadowOf(web(a)).getLastEvaluatedJavascript());
        assertFalse(a.isFinishing());
        bridge(a, "backNeeded", false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void recreationKeepsTheWebViewsState() {
        ActivityController<MainActivity> c = launch();
        // The pushed history entry must come back in a new activity set up from the saved bundle,
        // while an empty bundle loads the start URL.
        shadowOf(web(c.get())).pushEntryToHistory(MainActivity.START + "#game");
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        WebView back = web(Robolectric.buildActivity(MainActivity.class).setup(saved).get());
        assertEquals(MainActivity.START + "#game", shadowOf(back).getLastLoadedUrl());

        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        assertEquals(MainActivity.START, shadowOf(web(fresh)).getLastLoadedUrl());
    }
}
