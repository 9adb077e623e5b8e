/*
 * Hosts a local web app in a full-screen WebView and lets its pages use device features through a
 * JavaScript bridge named "NH": key-value storage, Japanese text-to-speech, sharing, external
 * links and a JSON report upload. onCreate builds the view tree, applies system-bar insets,
 * registers Back handling, starts TTS detection, then loads the asset page or restores saved
 * WebView state. TTS detection tries candidate engines one at a time and keeps the first one that
 * accepts Japanese. A generation counter (ttsGen) cancels older detection chains. Native results
 * reach the page only by calling optional window callbacks through js().
 */
package com.sydalio.dojo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 道場 — native APK shell.
 *
 * Memuat aplikasi PWA dari aset lokal (file:///android_asset/index.html) agar
 * berjalan sebagai app native tanpa bar alamat, dengan integrasi perangkat
 * (Back, Bagikan, Pengaturan TTS).
 */
public class MainActivity extends Activity {

  private static final String HOME = "file:///android_asset/index.html";
  private static final String SARAN_HOST = "https://app.dojo-sample.example/";
  /**
   * Colour applied to both the root layout and the WebView, so any area the page does not paint,
   * including the padded system-bar strips, shows the same colour.
   */
  private static final int BG = 0xFFFDE8EF;

  private WebView web;
  private FrameLayout root;
  private TextToSpeech tts;
  /**
   * Written on the UI thread and read by bridge calls on the JavaScript thread, hence volatile.
   * The states "missing" and "none" are final results that onResume and recheckTts may retry;
   * "init" and "ok" block a retry.
   */
  private volatile String ttsState = "init";     // init | ok | missing | none
  /**
   * Candidate engine packages in the order they are tried; a null entry means the system default
   * engine. engineIdx points at the next one to try.
   */
  private java.util.List<String> engines = new java.util.ArrayList<String>();
  private int engineIdx = 0;
  private int ttsGen = 0;                        // bump to cancel stale init chains
  private boolean anyEngine = false;             // any engine initialized at all
  /**
   * Holds the reflective back-gesture proxy so onDestroy can unregister that same object; null
   * when registration failed or the API level is below 33.
   */
  private Object backCallback;

  @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    web = new WebView(this);
    root = new FrameLayout(this);
    root.setBackgroundColor(BG);
    web.setBackgroundColor(BG);
    root.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    web.setVerticalScrollBarEnabled(false);
    setContentView(root);
    // Runs after setContentView so the window and root exist for the insets listener.
    setupEdgeToEdge();
    registerBackCallback();

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setSupportZoom(false);
    s.setTextZoom(100);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    // The bridge object is exposed to every page under the name "NH"; all of its annotated methods
    // are callable from script.
    web.addJavascriptInterface(new Bridge(), "NH");
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
        // Asset URLs stay in the WebView. Any other navigation is handed to an external app and
        // cancelled here by returning true.
        if (url.startsWith("file:///android_asset/")) return false; // app sendiri
        openExternal(url);                                          // tautan luar -> browser
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient());

    initTts();

    // A non-null bundle means the activity is being recreated, so the WebView's saved history
    // replaces a fresh load of HOME.
    if (b != null) web.restoreState(b); else web.loadUrl(HOME);
  }

  /* ===================== TTS — prioritized + language-checked ===================== */

  private void initTts() {
    engines.clear();
    // Order sets priority: system default first, then a fixed package, then every other service
    // answering the TTS intent, each added only once.
    engines.add(null); // default system engine first
    engines.add("com.google.android.tts");
    try {
      Intent probe = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
      java.util.List<android.content.pm.ResolveInfo> list =
          getPackageManager().queryIntentServices(probe, 0);
      for (android.content.pm.ResolveInfo ri : list) {
        String pkg = (ri.serviceInfo != null) ? ri.serviceInfo.packageName : null;
        if (pkg != null && !engines.contains(pkg)) engines.add(pkg);
      }
    } catch (Throwable ignored) {}

    engineIdx = 0; anyEngine = false; ttsState = "init";
    // Bumping the generation makes any chain still waiting on an onInit from a previous call
    // discard its engine when that callback arrives.
    final int gen = ++ttsGen;
    tryEngine(gen);
  }

  private void tryEngine(final int gen) {
    if (gen != ttsGen) return;
    // All candidates used up. anyEngine tells apart "an engine started but none had Japanese"
    // ("missing") and "no engine started at all" ("none"). For example, with three candidates
    // where the first initialised without Japanese and the other two failed, engineIdx reaches 3
    // and the state becomes "missing".
    if (engineIdx >= engines.size()) {
      ttsState = anyEngine ? "missing" : "none";
      js("window.dojoTtsState&&dojoTtsState('" + ttsState + "')");
      return;
    }
    final String pkg = engines.get(engineIdx++);
    // Single-element arrays let the listener, which is created before the engine, see the engine
    // once the constructor returns. They also record whether init was already handled.
    final TextToSpeech[] holder = new TextToSpeech[1];
    final boolean[] done = new boolean[1];
    TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
      @Override public void onInit(final int status) {
        // onInit is hopped onto the UI thread so all chain state (engineIdx, tts, anyEngine) is
        // only touched there.
        runOnUiThread(new Runnable() { @Override public void run() {
          onEngineInit(gen, holder, done, status);
        }});
      }
    };
    try {
      holder[0] = (pkg == null)
          ? new TextToSpeech(getApplicationContext(), listener)
          : new TextToSpeech(getApplicationContext(), listener, pkg);
    } catch (Throwable t) {
      // A constructor failure never produces an onInit, so the chain advances here instead.
      tryEngine(gen); // constructor threw — next engine
    }
  }

  private void onEngineInit(int gen, TextToSpeech[] holder, boolean[] done, int status) {
    // Guards against handling more than one onInit for the same engine instance.
    if (done[0]) return;
    done[0] = true;
    TextToSpeech engine = holder[0];
    if (gen != ttsGen) { if (engine != null) try { engine.shutdown(); } catch (Throwable ig){} return; } // stale
    if (status == TextToSpeech.SUCCESS && engine != null) {
      anyEngine = true;
      int res = TextToSpeech.LANG_NOT_SUPPORTED;
      // If setLanguage throws, res stays LANG_NOT_SUPPORTED, so that engine is rejected.
      try { res = engine.setLanguage(java.util.Locale.JAPANESE); } catch (Throwable ig){}
      boolean langOk = !(res == TextToSpeech.LANG_MISSING_DATA
                         || res == TextToSpeech.LANG_NOT_SUPPORTED);
      if (langOk) {
        // accept the first engine that has Japanese voice data
        if (tts != null && tts != engine) { try { tts.shutdown(); } catch (Throwable ig){} }
        tts = engine;
        try {
          tts.setAudioAttributes(new android.media.AudioAttributes.Builder()
              .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
              .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build());
        } catch (Throwable ig){}
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          @Override public void onStart(String id) {}
          @Override public void onDone(String id) {
            // speakSeq tags only its final utterance with a "last" prefix, so the page hears done
            // once per sequence and not for each item or silent gap.
            if (id != null && id.startsWith("last")) js("window.dojoTtsDone&&dojoTtsDone()");
          }
          // Any error ends the sequence from the page's point of view, whichever utterance failed.
          @Override public void onError(String id) { js("window.dojoTtsDone&&dojoTtsDone()"); }
        });
        ttsState = "ok";
        js("window.dojoTtsState&&dojoTtsState('ok')");
      } else {
        try { engine.shutdown(); } catch (Throwable ig){}
        tryEngine(gen); // engine lacks Japanese — try next
      }
    } else {
      if (engine != null) try { engine.shutdown(); } catch (Throwable ig){}
      tryEngine(gen); // init failed — next engine
    }
  }

  /** Run JS in the WebView on the UI thread. */
  private void js(final String code) {
    runOnUiThread(new Runnable() { @Override public void run() {
      if (web != null) web.evaluateJavascript(code, null);
    }});
  }

  /** Edge-to-edge membuat WebView lari ke bawah status bar / dipakai gesture area.
   *  Solusinya DUAL: (1) penuh layar (status bar & nav bar transparan),
   *  (2) WebView dipadding sesuai insets sistem (dihitung via refleksi → aman semua versi). */
  @SuppressWarnings("deprecation")
  private void setupEdgeToEdge() {
    Window w = getWindow();
    if (Build.VERSION.SDK_INT >= 30) {
      // Looked up by reflection so the class still loads where the method is absent; a failure
      // here leaves the default system-bar fitting.
      try { Window.class.getMethod("setDecorFitsSystemWindows", boolean.class).invoke(w, false); } catch (Throwable ig){}
      try {
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS; // ikon gelap
        Object ctrl = Window.class.getMethod("getInsetsController").invoke(w);
        ctrl.getClass().getMethod("setSystemBarsAppearance", int.class, int.class)
            .invoke(ctrl, light, light);
      } catch (Throwable ig){}
    } else {
      // Pre-30 path: lays content out behind the status and navigation bars. The light-icon flags
      // are added only on the API levels that define them.
      int f = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
      if (Build.VERSION.SDK_INT >= 23) f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      if (Build.VERSION.SDK_INT >= 26) f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      w.getDecorView().setSystemUiVisibility(f);
    }
    w.setStatusBarColor(Color.TRANSPARENT);
    // Below 26 the light navigation-icon flag is not set, so a black bar keeps the default light
    // icons readable.
    w.setNavigationBarColor(Build.VERSION.SDK_INT >= 26 ? Color.TRANSPARENT : Color.BLACK);
    if (Build.VERSION.SDK_INT >= 29) {
      try { Window.class.getMethod("setNavigationBarContrastEnforced", boolean.class).invoke(w, false); } catch (Throwable ig){}
    }
    // Because content draws behind the bars, the root is padded by the current insets so the
    // WebView sits inside the visible area. The padding is recomputed whenever the insets change,
    // for example when the keyboard opens.
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets in) {
        int[] p = insetsOf(in);
        v.setPadding(p[0], p[1], p[2], p[3]);
        return in;
      }
    });
    // Asks for an inset pass so the listener runs now that it is installed.
    root.requestApplyInsets();
  }

  /** Baca insets sistem + IME lewat refleksi (aman di semua versi). */
  private static int[] insetsOf(WindowInsets in) {
    if (Build.VERSION.SDK_INT >= 30) {
      try {
        Class<?> t = Class.forName("android.view.WindowInsets$Type");
        // Combines system bars, keyboard and display cutout, so the bottom padding grows to the
        // keyboard height while it is shown.
        int mask = ((Integer) t.getMethod("systemBars").invoke(null))
                 | ((Integer) t.getMethod("ime").invoke(null))
                 | ((Integer) t.getMethod("displayCutout").invoke(null));
        Object ins = WindowInsets.class.getMethod("getInsets", int.class).invoke(in, mask);
        Class<?> c = ins.getClass();
        // Fields of the returned Insets object are read reflectively in left, top, right, bottom
        // order, the order setPadding expects.
        return new int[]{
          c.getField("left").getInt(ins), c.getField("top").getInt(ins),
          c.getField("right").getInt(ins), c.getField("bottom").getInt(ins)};
      } catch (Throwable ig){}
    }
    // Fallback for older levels or a reflection failure; the legacy getters report system-window
    // insets only.
    return new int[]{ in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(),
      in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom()};
  }

  /** Back: tangani dulu di halaman, bertahan di dalam app (moveTaskToBack). */
  private void registerBackCallback() {
    if (Build.VERSION.SDK_INT >= 33) {
      try {
        Class<?> cbType = Class.forName("android.window.OnBackInvokedCallback");
        backCallback = java.lang.reflect.Proxy.newProxyInstance(getClassLoader(),
            new Class<?>[]{cbType}, new java.lang.reflect.InvocationHandler() {
              @Override public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] a) {
                String n = m.getName();
                // A dynamic proxy also routes Object methods through this handler. Returning null
                // for hashCode or equals would fail on unboxing, so they get identity-based
                // answers.
                if ("onBackInvoked".equals(n)) { handleBack(); return null; }
                if ("hashCode".equals(n)) return System.identityHashCode(proxy);
                if ("equals".equals(n)) return (a != null && a.length == 1 && proxy == a[0]);
                if ("toString".equals(n)) return "DojoBack";
                return null;
              }
            });
        Object dispatcher = Activity.class.getMethod("getOnBackInvokedDispatcher").invoke(this);
        dispatcher.getClass().getMethod("registerOnBackInvokedCallback", int.class, cbType)
            .invoke(dispatcher, OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
      } catch (Throwable t) { backCallback = null; } // fallback → onBackPressed()
    }
  }

  private void handleBack() {
    if (web == null) { moveTaskToBack(true); return; }
    // The page's nhBack returns true when it handled Back itself. evaluateJavascript delivers the
    // result JSON-encoded, so a boolean true arrives as the string "true". A missing function,
    // false, or any other value sends the task to the background without finishing the activity.
    web.evaluateJavascript("window.nhBack ? window.nhBack() : false",
      new ValueCallback<String>() {
        @Override public void onReceiveValue(String v) {
          if (!"true".equals(v)) moveTaskToBack(true); // sudah di Home → kecilkan, JANGAN finish()
        }
      });
  }

  @Override @SuppressWarnings("deprecation") public void onBackPressed() { handleBack(); } // fallback API<33

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    js("window.nhSys && window.nhSys()"); // beri tahu WebView kalau tema/rotasi berubah
  }

  private void openExternal(String url) {
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, "Tidak ada aplikasi untuk membuka tautan ini.", Toast.LENGTH_LONG).show();
    }
  }

  private String versionName() {
    try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
    catch (Exception e) { return "1.0.0"; }
  }

  @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
  @Override protected void onResume() { super.onResume(); web.onResume();
    // if TTS still unavailable, retry detection each time the app comes to foreground
    if (!"ok".equals(ttsState) && !"init".equals(ttsState)) initTts();
  }
  @Override protected void onPause() { web.onPause();
    // Stops any queued speech so audio does not continue while the activity is not in front.
    if (tts != null) try { tts.stop(); } catch (Throwable ig){} super.onPause(); }
  @Override protected void onDestroy() {
    if (backCallback != null && Build.VERSION.SDK_INT >= 33) {
      try {
        Class<?> cbType = Class.forName("android.window.OnBackInvokedCallback");
        Object dispatcher = Activity.class.getMethod("getOnBackInvokedDispatcher").invoke(this);
        dispatcher.getClass().getMethod("unregisterOnBackInvokedCallback", cbType).invoke(dispatcher, backCallback);
      } catch (Throwable ig){}
    }
    // Any engine still initialising belongs to an old generation, so its onInit shuts it down
    // instead of keeping it.
    ttsGen++; // an engine still initialising is now stale: its onInit shuts it down
    if (tts != null) { try { tts.shutdown(); } catch (Throwable ig){} tts = null; }
    web.destroy(); super.onDestroy();
  }

  /* ============================ JS bridge ============================ */

  private class Bridge {
    /**
     * All storage goes to one private preferences file named "dojo".
     */
    private SharedPreferences p() { return getSharedPreferences("dojo", MODE_PRIVATE); }

    /**
     * Returns an empty string, never null, for a missing key.
     */
    @JavascriptInterface public String getItem(String k) { return p().getString(k, ""); }
    /**
     * apply() writes asynchronously, so setItem returns before the value reaches disk.
     */
    @JavascriptInterface public void setItem(String k, String v) { p().edit().putString(k, v).apply(); }
    @JavascriptInterface public String versionName() { return MainActivity.this.versionName(); }
    @JavascriptInterface public String deviceInfo() {
      return Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE +
             " · app " + MainActivity.this.versionName();
    }

    /* ---- Native TTS (queued utterances, explicit silent gaps) ---- */
    @JavascriptInterface public String ttsState() { return ttsState; }
    @JavascriptInterface public void recheckTts() { // user-triggered: re-detect while page is open
      runOnUiThread(new Runnable() { @Override public void run() {
        // Posted to the UI thread because initTts mutates state that the chain reads only there.
        if (!"ok".equals(ttsState) && !"init".equals(ttsState)) initTts();
      }});
    }
    @JavascriptInterface public void speakSeq(String json, final float rate) {
      // Without a ready engine, the done callback fires at once so the page does not wait for
      // speech that will never start.
      if (tts == null || !"ok".equals(ttsState)) {
        js("window.dojoTtsDone&&dojoTtsDone()"); return;
      }
      try {
        JSONArray arr = new JSONArray(json);
        // Each call replaces whatever was still being spoken before queueing the new items.
        tts.stop();
        // Rate is clamped to 0.5–1.5, so 3.0 becomes 1.5; pitch below is clamped to 0.5–2.0 and
        // defaults to 1.0 when "p" is absent.
        tts.setSpeechRate(Math.max(0.5f, Math.min(1.5f, rate)));
        for (int i = 0; i < arr.length(); i++) {
          JSONObject it = arr.getJSONObject(i);
          String text = it.optString("t", "");
          if (text.length() > 500) text = text.substring(0, 500);
          float pitch = (float) Math.max(0.5, Math.min(2.0, it.optDouble("p", 1.0)));
          tts.setPitch(pitch);
          boolean last = (i == arr.length() - 1);
          // Utterance ids look like "u0_<nanos>" for earlier items and "last2_<nanos>" for the
          // last of three. The nanoTime suffix makes ids from successive calls distinct.
          tts.speak(text, TextToSpeech.QUEUE_ADD, null, (last ? "last" : "u") + i + "_" + System.nanoTime());
          // A 350 ms silent utterance is queued between items, never after the last one. For three
          // items the queue is u0, gap0, u1, gap1, last2.
          if (!last) tts.playSilentUtterance(350, TextToSpeech.QUEUE_ADD, "gap" + i);
        }
        // Pitch is reset to 1.0 only after every item has been queued.
        tts.setPitch(1.0f); // restore
      } catch (Throwable t) { js("window.dojoTtsDone&&dojoTtsDone()"); }
    }
    @JavascriptInterface public void stopSpeak() { if (tts != null) try { tts.stop(); } catch (Throwable ig){} }
    @JavascriptInterface public void openTtsSettings() {
      runOnUiThread(new Runnable() { @Override public void run() {
        try {
          // Best: jump straight to the voice-data install so the pack downloads here.
          Intent install = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
          install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          Intent toGoogle = new Intent(install).setPackage("com.google.android.tts");
          // Prefers the voice-data installer of the fixed engine package when it resolves,
          // otherwise the generic installer. If starting either throws, the TTS settings action is
          // tried, and a toast with directions is the last resort.
          if (toGoogle.resolveActivity(getPackageManager()) != null) startActivity(toGoogle);
          else startActivity(install);
        } catch (Throwable t) {
          try {
            Intent i = new Intent("com.android.settings.TTS_SETTINGS");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
          } catch (Throwable t2) {
            Toast.makeText(MainActivity.this, "Buka Setelan → Bahasa → Keluaran text-to-speech.", Toast.LENGTH_LONG).show();
          }
        }
      }});
    }

    /* --- Share raw text (no HTML interpolation — avoids injection, runs on UI thread) --- */
    @JavascriptInterface public void share(final String text) {
      runOnUiThread(new Runnable() { @Override public void run() {
        try {
          // The text is passed only as an intent extra, so it is never evaluated as markup or
          // script.
          Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
          i.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(Intent.createChooser(i, "Kirim rapor"));
        } catch (Throwable t) { Toast.makeText(MainActivity.this, "Tidak ada aplikasi untuk berbagi.", Toast.LENGTH_LONG).show(); }
      }});
    }

    // Buka tautan https di browser luar.
    @JavascriptInterface public void openUrl(final String url) {
      // Only https links are accepted; anything else is dropped without a page callback.
      if (url == null || !url.startsWith("https://")) return;
      runOnUiThread(new Runnable() { @Override public void run() { openExternal(url); } });
    }

    /* --- POST a JSON report off the UI thread. Only the known host is
       allowed — never an arbitrary URL. */
    @JavascriptInterface public void postJson(String url, String json, String clientId) {
      // Keeps only letters, digits and underscore, so the id cannot end the single-quoted string
      // literal in the dojoPosted callback.
      final String cid = (clientId == null) ? "" : clientId.replaceAll("[^A-Za-z0-9_]", "");
      // Rejects at once, with a false callback, a null or foreign URL and a null body or one over
      // 20000 characters.
      if (url == null || !url.startsWith(SARAN_HOST) || json == null || json.length() > 20000) {
        js("window.dojoPosted&&dojoPosted('" + cid + "',false)"); return;
      }
      // Runs on a new thread because network I/O is not allowed on the UI thread; the result
      // returns to the page through js().
      new Thread(new Runnable() { @Override public void run() {
        boolean ok = false;
        java.net.HttpURLConnection c = null;
        try {
          c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
          c.setConnectTimeout(12000); c.setReadTimeout(15000);
          c.setRequestMethod("POST"); c.setDoOutput(true);
          c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          c.setRequestProperty("User-Agent", "NihongoDojo/" + versionName());
          java.io.OutputStream os = c.getOutputStream();
          os.write(json.getBytes("UTF-8")); os.close();
          int code = c.getResponseCode();
          // Error bodies are read too. Reading stops once 8192 bytes are buffered, so the body can
          // end up just under 8192 + 2048 bytes.
          java.io.InputStream in = (code < 400) ? c.getInputStream() : c.getErrorStream();
          java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
          byte[] buf = new byte[2048]; int n;
          if (in != null) {
            while ((n = in.read(buf)) > 0 && bo.size() < 8192) bo.write(buf, 0, n);
            in.close();
          }
          String body = bo.toString("UTF-8");
          // Success requires HTTP 200 and a body containing "ok":true once spaces are removed;
          // {"ok": true} counts, while a 200 without that field does not.
          ok = (code == 200) && body.replace(" ", "").contains("\"ok\":true");
        } catch (Throwable t) { ok = false; }
        // Disconnects on success and failure alike, before the result is reported.
        if (c != null) c.disconnect();
        js("window.dojoPosted&&dojoPosted('" + cid + "'," + ok + ")");
      }}).start();
    }
  }
}
