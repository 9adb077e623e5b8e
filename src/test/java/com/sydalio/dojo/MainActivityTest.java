package com.sydalio.dojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

/** Drives MainActivity as the page (through NH) and the system would; jobs as in shared/JOBS.md. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String HOME = "file:///android_asset/index.html";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  @Before public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = webOf(activity);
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
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
    assertEquals(List.of(1, 2, 3, 4), List.of(root.getPaddingLeft(), root.getPaddingTop(),
        root.getPaddingRight(), root.getPaddingBottom()));
  }

  /** The WebView inside the root that MainActivity sets as its content. */
  private static WebView webOf(MainActivity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }
}
