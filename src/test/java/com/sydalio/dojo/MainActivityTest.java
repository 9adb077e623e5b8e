/*
 * Robolectric tests that drive MainActivity the way its page and the system would: through the
 * object the page sees as NH, the WebView client, back presses, configuration changes, lifecycle
 * steps and text-to-speech engine callbacks. Each test starts from a freshly set-up activity and
 * checks what reaches the WebView (loaded URLs, evaluated scripts), started intents, toasts and
 * preferences. Report tests share one external HTTPS process, started lazily by startReportHost
 * and destroyed after the class. Replies from the bridge's own thread are only seen after awaitJs
 * pumps the main looper.
 */
package com.sydalio.dojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Drives MainActivity as the page (through NH) and the system would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String HOME = "file:///android_asset/index.html";
  private static final String SARAN = "https://app.dojo-sample.example/saran";
  /**
   * The exact script the bridge evaluates once a speech sequence is finished or refused; several
   * tests compare lastJs against it.
   */
  private static final String DONE = "window.dojoTtsDone&&dojoTtsDone()";
  /**
   * Static so one host process serves every report test in the class. Its reports file is deleted
   * only on the first start, so lines from earlier tests remain.
   */
  private static Process reportHost;

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  /**
   * setup() runs the activity through create, start and resume, so the WebView and its bridge
   * exist before each test.
   */
  @Before public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = webOf(activity);
  }

  @AfterClass public static void stopReportHost() {
    if (reportHost != null) reportHost.destroy();
  }

  @Test public void launchShowsPageWithBridge() throws Exception {
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    activity.getAssets().open("index.html").close();
    assertTrue(shadowOf(web).getJavascriptInterface("NH") != null);
    WebSettings s = web.getSettings();
    assertTrue(s.getJavaScriptEnabled());
    assertFalse(s.getAllowFileAccess());
    assertFalse(s.getAllowContentAccess());
    assertEquals(0xFFFDE8EF, shadowOf(web).getBackgroundColor());
    ViewGroup root = (ViewGroup) web.getParent();
    // Insets of 1, 2, 3, 4 on the system bars must come back as the root's left, top, right and
    // bottom padding.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
    assertEquals(List.of(1, 2, 3, 4), List.of(root.getPaddingLeft(), root.getPaddingTop(),
        root.getPaddingRight(), root.getPaddingBottom()));
  }

  @Test public void outsideLinkOpensOutside() {
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/a"));
    Intent i = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://example.org/a", i.getDataString());
    assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test public void linkRules() throws Exception {
    WebViewClient client = web.getWebViewClient();
    // A fragment change on the bundled page must stay inside the WebView (false), unlike the
    // outside link in the previous test.
    assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/index.html#a"));
    nh("openUrl", "http://example.org/");
    // The cast passes a one-element array holding null instead of a null varargs array. Neither
    // this call nor plain http may start anything.
    nh("openUrl", (Object) null);
    assertNull(shadowOf(activity).getNextStartedActivity());
    nh("openUrl", "https://example.org/b");
    assertEquals("https://example.org/b", shadowOf(activity).getNextStartedActivity().getDataString());
    // From here an intent with no handler fails to start, so the link must fall back to a toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(web, "https://example.org/c");
    assertEquals("Tidak ada aplikasi untuk membuka tautan ini.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void backAsksPageAndNeverFinishes() {
    activity.onBackPressed();
    assertEquals("window.nhBack ? window.nhBack() : false", lastJs());
    // A page answer of "true" means the page handled back. Any other answer, here "null", moves
    // the task back without finishing the activity.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }

  @Test public void themeChangeKeepsActivityAndTellsPage() {
    Configuration c = new Configuration(activity.getResources().getConfiguration());
    c.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
    controller.configurationChange(c);
    // Same instance: the night-mode change is handled in place rather than by recreating the
    // activity.
    assertSame(activity, controller.get());
    assertEquals("window.nhSys && window.nhSys()", lastJs());
  }

  @Test public void recreationRestoresPageInsteadOfReloading() {
    shadowOf(web).pushEntryToHistory(HOME + "#lesson");
    controller.recreate();
    assertNotSame(activity, controller.get());
    WebView again = webOf(controller.get());
    // The new WebView shows the pushed history entry, so state was restored rather than the home
    // page being loaded again.
    assertEquals(HOME + "#lesson", again.getUrl());
  }

  @Test public void ttsKeepsFirstEngineWithJapanese() throws Exception {
    readyEngine();
    assertEquals("ok", nh("ttsState"));
    assertEquals("window.dojoTtsState&&dojoTtsState('ok')", lastJs());
  }

  @Test public void ttsDetectionTriesEachEngineAndReruns() throws Exception {
    TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // An engine that starts without Japanese is shut down and the next engine is tried.
    init(first, TextToSpeech.SUCCESS); // started, no Japanese
    assertTrue(shadowOf(first).isShutdown());
    TextToSpeech google = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertNotSame(first, google);
    init(google, TextToSpeech.ERROR);
    assertEquals("missing", nh("ttsState"));
    assertEquals("window.dojoTtsState&&dojoTtsState('missing')", lastJs());

    // recheckTts runs detection again; two more engines both failing gives "none" instead of
    // "missing".
    nh("recheckTts");
    init(ShadowTextToSpeech.getLastTextToSpeechInstance(), TextToSpeech.ERROR);
    init(ShadowTextToSpeech.getLastTextToSpeechInstance(), TextToSpeech.ERROR);
    assertEquals("none", nh("ttsState"));
    assertEquals("window.dojoTtsState&&dojoTtsState('none')", lastJs());

    TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Resuming starts detection over with a new engine, so the state goes back to "init".
    controller.pause().resume();
    assertNotSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());
    assertEquals("init", nh("ttsState"));
  }

  @Test public void speakSeqQueuesItemsThenTellsPageDone() throws Exception {
    TextToSpeech tts = readyEngine();
    String longText = "あ".repeat(600);
    nh("speakSeq", "[{\"t\":\"一\",\"p\":3},{\"t\":\"" + longText + "\"}]", 3.0f);
    // The 600-character item is cut to its first 500 characters, and items are queued rather than
    // flushed.
    assertEquals(List.of("一", "あ".repeat(500)), shadowOf(tts).getSpokenTextList());
    assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
    Bundle params = ReflectionHelpers.getField(tts, "mParams");
    assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    assertEquals(100, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Up to 20 main-looper tasks are run until the done script appears, and the idle check then
    // shows no task was left after it.
    for (int i = 0; i < 20 && !DONE.equals(lastJs()); i++) looper.runOneTask();
    assertEquals(DONE, lastJs());
    assertTrue(looper.isIdle()); // told only once the last item is done
  }

  @Test public void speechEndsAtOnceOrStops() throws Exception {
    // With no engine ready, and below with JSON that cannot be read, the page is told done at once
    // and nothing is spoken.
    nh("speakSeq", "[{\"t\":\"一\"}]", 1f); // no engine ready
    assertEquals(DONE, lastJs());
    TextToSpeech tts = readyEngine();
    nh("speakSeq", "not json", 1f);
    assertEquals(DONE, lastJs());
    assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
    nh("stopSpeak");
    assertTrue(shadowOf(tts).isStopped());
    nh("speakSeq", "[{\"t\":\"一\"}]", 1f);
    // A new sequence clears the stopped state; pausing stops it again and destroying shuts the
    // engine down.
    assertFalse(shadowOf(tts).isStopped());
    controller.pause();
    assertTrue(shadowOf(tts).isStopped());
    controller.stop().destroy();
    assertTrue(shadowOf(tts).isShutdown());
  }

  @Test public void ttsSettingsOpensVoiceDataInstall() throws Exception {
    nh("openTtsSettings");
    Intent i = shadowOf(activity).getNextStartedActivity();
    assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", i.getAction());
    assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test public void settingsAndShareFallBack() throws Exception {
    // The order matters. With no handlers both calls fall back to toasts. Adding the settings
    // activity makes it the target, and adding the engine package's voice-data installer makes
    // that package preferred over settings.
    shadowOf(activity.getApplication()).checkActivities(true);
    nh("share", "Rapor");
    assertEquals("Tidak ada aplikasi untuk berbagi.", ShadowToast.getTextOfLatestToast());
    nh("openTtsSettings");
    assertEquals("Buka Setelan → Bahasa → Keluaran text-to-speech.", ShadowToast.getTextOfLatestToast());
    addActivity("com.android.settings", "com.android.settings.TTS_SETTINGS");
    nh("openTtsSettings");
    assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    addActivity("com.google.android.tts", "android.speech.tts.engine.INSTALL_TTS_DATA");
    nh("openTtsSettings");
    assertEquals("com.google.android.tts", shadowOf(activity).getNextStartedActivity().getPackage());
  }

  @Test public void storageKeepsValuesInDojoPreferences() throws Exception {
    nh("setItem", "rate", "1.2");
    assertEquals("1.2", nh("getItem", "rate"));
    assertEquals("1.2", activity.getSharedPreferences("dojo", 0).getString("rate", null));
    // A key that was never set comes back as an empty string, not null.
    assertEquals("", nh("getItem", "never-set"));
  }

  @Test public void versionAndDevice() throws Exception {
    assertEquals("1.0.0", nh("versionName"));
    assertTrue(((String) nh("deviceInfo")).endsWith(" · Android " + Build.VERSION.RELEASE + " · app 1.0.0"));
  }

  @Test public void shareOffersChooser() throws Exception {
    nh("share", "Rapor: 10/10");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Kirim rapor", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("Rapor: 10/10", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void reportReachesHost() throws Exception {
    Path reports = startReportHost();
    // The id "c'1" comes back as 'c1' in the script, so the quote is dropped before the id is put
    // into the script.
    nh("postJson", SARAN, "{\"text\":\"Bagus\",\"version\":\"1.0.0\"}", "c'1");
    assertEquals("window.dojoPosted&&dojoPosted('c1',true)", awaitJs("dojoPosted"));
    // Exactly one line is expected even though reportRefused may run first, because the host
    // writes nothing for an empty body.
    assertEquals(List.of("{\"text\":\"Bagus\",\"version\":\"1.0.0\"}"), Files.readAllLines(reports));
  }

  @Test public void reportRefused() throws Exception {
    // A foreign host and a 20001-character body are refused without any network step, so lastJs
    // already holds the reply.
    nh("postJson", "https://elsewhere.example/saran", "{}", "a");
    assertEquals("window.dojoPosted&&dojoPosted('a',false)", lastJs());
    nh("postJson", SARAN, "x".repeat(20001), "b");
    assertEquals("window.dojoPosted&&dojoPosted('b',false)", lastJs());
    startReportHost();
    nh("postJson", SARAN, "", "c");
    // The empty body does reach the host, which answers 400, so this reply comes from the bridge
    // thread and must be awaited.
    assertEquals("window.dojoPosted&&dojoPosted('c',false)", awaitJs("'c'"));
  }

  /** The WebView inside the root that MainActivity sets as its content. */
  private static WebView webOf(MainActivity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    // Depends on the layout MainActivity builds: the content view holds one root, whose first
    // child is the WebView.
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  /** Calls the bridge as the page does: a public method of the object handed in as NH. */
  private Object nh(String name, Object... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("NH");
    // The first public method with the given name is called, so overloads are not told apart.
    // setAccessible lets the call work when the bridge class itself is not public.
    for (Method m : bridge.getClass().getMethods()) {
      if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(bridge, args); }
    }
    throw new NoSuchMethodException(name);
  }

  /** An installed activity of package pkg that handles action. */
  private void addActivity(String pkg, String action) {
    ComponentName c = new ComponentName(pkg, pkg + ".Handler");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(c);
    IntentFilter filter = new IntentFilter(action);
    // The default category is added because implicit intents started by an activity must match a
    // filter that has it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(c, filter);
  }

  private String lastJs() { return shadowOf(web).getLastEvaluatedJavascript(); }

  /** The engine answers the listener MainActivity handed it. */
  private static void init(TextToSpeech tts, int status) {
    shadowOf(tts).getOnInitListener().onInit(status);
  }

  private TextToSpeech readyEngine() {
    // Japanese is registered before the init callback, so this engine is accepted and kept as the
    // ready one.
    ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    init(tts, TextToSpeech.SUCCESS);
    return tts;
  }

  /** The bridge posts on its own thread: wait for its reply to reach the main looper. */
  private String awaitJs(String part) throws InterruptedException {
    // Up to 300 rounds of 100 ms, about 30 seconds. If the awaited text never arrives, the last
    // script is still returned so the assertion shows what did arrive.
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (lastJs() != null && lastJs().contains(part)) break;
      Thread.sleep(100);
    }
    return lastJs();
  }

  /** Starts stubs/SaranServer.java as the README does, once, and waits for its port. */
  private static Path startReportHost() throws Exception {
    Path reports = Path.of("target/reports.txt");
    // Once started, the process and its reports file are reused, and the file is not cleared
    // again.
    if (reportHost != null) return reports;
    Files.deleteIfExists(reports);
    // Runs the single-file source with the same JDK that runs the tests. Its output goes to a log
    // file so an unread pipe cannot block it.
    reportHost = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/SaranServer.java", "target/saran.p12", reports.toString())
        .redirectErrorStream(true).redirectOutput(new java.io.File("target/saran.log")).start();
    for (int i = 0; i < 300; i++) {
      // The host counts as ready once a plain TCP connect to local port 443 succeeds; 300 tries at
      // 100 ms apart are made before giving up.
      try (Socket s = new Socket("127.0.0.1", 443)) { return reports; } catch (java.io.IOException e) { Thread.sleep(100); }
    }
    throw new IllegalStateException("report host did not start");
  }
}
