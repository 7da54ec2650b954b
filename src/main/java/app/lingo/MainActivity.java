/*
 * Hosts a WebView that runs the app's own page from the APK's assets under one https origin, and
 * answers that page through a JavaScript bridge. Pages sends requests for HOST to asset() and
 * hands http(s) links elsewhere to another app, so the WebView stays on its own pages. Bridge
 * methods are called off the UI thread, so any that touch views or the voice are posted with
 * runOnUiThread, while backNeeded only sets a volatile flag that onBackPressed reads. Speech is
 * created on first use and shut down in onDestroy, and WebView state is carried through recreation
 * in the saved Bundle.
 */
package app.lingo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Thin host around the whole app. The web page brings its own interface; Java shows it, keeps
 * its state across recreation, and offers the page a small bridge: the About box, the clipboard,
 * Android Back and pronouncing a word (telling the user plainly when no voice is available).
 */
public class MainActivity extends Activity {

    /** The one origin the page is served from. Requests to it are intercepted and answered from
     *  the APK's own assets. */
    static final String HOST = "appassets.androidplatform.net";
    /**
     * Loaded on a first start or when saved state cannot be restored; since it is on HOST, asset()
     * answers it from index.html.
     */
    static final String START = "https://" + HOST + "/index.html";

    private WebView web;

    private TextToSpeech voice;
    /**
     * True only after the engine reported SUCCESS; while voice exists but this is false, speak()
     * just parks the word in waiting.
     */
    private boolean voiceReady;
    /** The one thing we still want to say. Only the latest tap matters. Read and cleared on the
     *  UI thread alone. */
    private Runnable waiting;
    /** Whether the page has open panels for Android Back to shut. The page sets it. */
    private volatile boolean pageWantsBack;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#14324A")); // shown only until the page paints
        web = new WebView(this);
        root.addView(web);
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);   // where games and words are remembered
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);

        // Each @JavascriptInterface method of Bridge becomes callable from the page as
        // NativeApp.<name>, and the WebView calls them on a background thread, not the UI thread.
        web.addJavascriptInterface(new Bridge(), "NativeApp");   // JS -> Java only
        web.setWebViewClient(new Pages());
        // Keep the content clear of system bars, cutouts and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Union of system bars, cutout and keyboard; with the keyboard open the bottom inset
            // grows to the keyboard's height, so the WebView shrinks instead of sliding under it.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // CONSUMED keeps the same insets from reaching the WebView, so the padding is not
            // applied twice.
            return WindowInsetsCompat.CONSUMED;
        });

        // restoreState returns null when the bundle holds no usable WebView state; then, as on a
        // first launch, the start page is loaded.
        if (state == null || web.restoreState(state) == null) web.loadUrl(START);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        web.saveState(out); // rotation & recreation should not rewind a half-finished game
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible again, not only after creation.
        UpdateCheck.auto(this);
    }

    /** Android Back. Handed to the page only when the page says there is something of its own
     *  to shut; otherwise Android does what it always does. */
    @Override
    public void onBackPressed() {
        // The script calls window.lingoBack only if the page defined it; the flag reflects the
        // page's latest backNeeded call, and the script's result is ignored.
        if (pageWantsBack) web.evaluateJavascript("window.lingoBack && window.lingoBack()", null);
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Closing the app must not leave its voice talking.
        if (voice != null) voice.shutdown();
        // The WebView is destroyed before super.onDestroy and after the speech engine is shut.
        web.destroy();
        super.onDestroy();
    }

    /**
     * Say one word aloud, in the language being learned. Lazily creates the voice; until it is
     * up, the tap is remembered (last tap wins — see {@link #waiting}) and spoken the moment
     * initialisation succeeds. A failed start tells the user there is no voice and drops the
     * engine, so the next tap tries again.
     */
    void speak(String word, String tag) {
        Runnable say = () -> say(word, tag);
        // First call: create the engine and park this word; start-up is asynchronous, and its
        // listener posts to the UI thread so waiting is only touched there, and runs after voice
        // is set even when the engine fails inside the constructor.
        if (voice == null) {
            waiting = say;
            voice = new TextToSpeech(getApplicationContext(), st -> web.post(() -> {
                voiceReady = st == TextToSpeech.SUCCESS;
                // waiting holds the newest tap made during start-up, because later calls in the
                // last branch overwrite it.
                if (voiceReady && waiting != null) waiting.run();
                else if (!voiceReady) { noVoice(); voice.shutdown(); voice = null; }
                // Cleared in every outcome, so a parked word is never spoken later by surprise.
                waiting = null;
            }));
        } else if (voiceReady) {
            say.run();
        } else {
            waiting = say; // still coming up: remember this tap, say it when it does
        }
    }

    private void say(String word, String tag) {
        // e.g. tag "pt-BR": if the engine lacks that regional voice but has Portuguese, the second
        // check passes and want becomes plain "pt". Negative results from isLanguageAvailable mean
        // missing data or unsupported.
        Locale want = Locale.forLanguageTag(tag);
        int avail = voice.isLanguageAvailable(want);
        // Not available at this exact tag: settle for the bare language if that is available.
        if (avail < TextToSpeech.LANG_AVAILABLE) {
            if (voice.isLanguageAvailable(new Locale(want.getLanguage())) < TextToSpeech.LANG_AVAILABLE) {
                noVoice(); return;
            }
            want = new Locale(want.getLanguage());
        }
        // setLanguage reports its own result, which is checked again before speaking.
        if (voice.setLanguage(want) < TextToSpeech.LANG_AVAILABLE) { noVoice(); return; }
        voice.setSpeechRate(0.85f);
        // QUEUE_FLUSH drops anything still being said, so quick successive taps speak only the
        // newest word.
        voice.speak(word, TextToSpeech.QUEUE_FLUSH, null, "lingo");
    }

    private void noVoice() {
        Toast.makeText(this, R.string.no_voice, Toast.LENGTH_LONG).show();
    }

    // --- content & safety -------------------------------------------------

    /** Content type for an asset path, by its extension. */
    static String mimeOf(String p) {
        // Matched by suffix only and case-sensitively; "app.JS" or a ".png" falls through to
        // octet-stream.
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json") || p.endsWith(".webmanifest")) return "application/json";
        if (p.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    /** The installed version, shown in the About box. */
    private String versionName() {
        // The catch gives an empty string when the package lookup fails.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { return ""; }
    }

    /** Map a page URL onto the APK's private assets — no path escaping, no network. */
    WebResourceResponse asset(Uri u) {
        // Leading slashes are stripped because asset paths are relative: "/css/app.css" becomes
        // "css/app.css", and the bare origin maps to index.html.
        String p = u.getPath() == null ? "" : u.getPath().replaceFirst("^/+", "");
        if (p.isEmpty()) p = "index.html";
        try { // reject any attempt to climb out of the assets
            // Any "..", even inside a file name, is refused and lands in the 404 branch.
            if (p.contains("..")) throw new IOException("not served");
            // A missing asset makes open throw IOException, which also becomes the 404.
            return new WebResourceResponse(mimeOf(p), "utf-8", getAssets().open(p));
        } catch (IOException e) {
            // A real HTTP status, not a 200 claiming OK.
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not found",
                    null, new ByteArrayInputStream(new byte[0]));
        }
    }

    private class Pages extends WebViewClient {
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            // Returning null lets the WebView load anything off HOST by itself.
            return HOST.equals(r.getUrl().getHost()) ? asset(r.getUrl()) : null;
        }

        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            Uri u = r.getUrl();
            if (HOST.equals(u.getHost())) return false; // our own pages load normally
            // Outside http(s) links are handed to the browser; anything else is ignored.
            if ("https".equals(u.getScheme()) || "http".equals(u.getScheme())) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, R.string.no_browser, Toast.LENGTH_LONG).show();
                }
            }
            return true; // the WebView itself never leaves our own pages
        }
    }

    // --- bridge (page -> system) -------------------------------------------

    private class Bridge {
        @JavascriptInterface public void about() {
            runOnUiThread(() -> About.show(MainActivity.this, "🗣️", getString(R.string.app_name),
                    versionName(), getString(R.string.about_tagline)));
        }
        @JavascriptInterface public String syncAddress() { return Cfg.sync(); }
        @JavascriptInterface public void speakIn(String word, String lang) {
            // Accepts "en", "fil" or "sv-SE"; rejects "EN", "en-us" or "en_US". Words over 200
            // characters are dropped silently.
            if (word == null || word.length() > 200 || lang == null
                    || !lang.matches("[a-z]{2,3}(-[A-Z]{2})?")) return; // validate; the page is not trusted
            // Speech state belongs to the UI thread, so the call is posted there.
            runOnUiThread(() -> speak(word, lang));
        }
        @JavascriptInterface public void copy(String text) {
            // Text over 2000 characters is ignored, not truncated.
            if (text == null || text.length() > 2000) return; // bounded size
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Lingo", text));
        }
        /** The page has open overlays of its own; say whether Android Back should close one or
         *  do what Android always does. */
        @JavascriptInterface public void backNeeded(boolean open) { pageWantsBack = open; }

    }
}
