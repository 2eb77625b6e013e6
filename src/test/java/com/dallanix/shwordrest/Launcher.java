/*
 * Starts the app under Robolectric, its host here, and plays the page: each line read from
 * standard input is one bridge call, "Bridge.method args", and what came of it is printed.
 * Also "back true|false" (the page's __onBack answer) and "update" (an immediate update on offer).
 * The speech engine, the WebView, the media player and the sound samples are Robolectric's
 * stand-ins (see Host); the Play Store is the library's FakeAppUpdateManager.
 */
package com.dallanix.shwordrest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class, Host.Speech.class})
public class Launcher {
    private static final String USAGE =
        "usage: Bridge.method args… (AndroidStore, AndroidSound, AndroidTTS, AndroidUI, AndroidGuide) | back true|false | update";
    private static final int[] SOUNDS = {R.raw.tap, R.raw.ok, R.raw.wrong, R.raw.coin, R.raw.upgrade};

    private final List<DataSource> played = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    private WebView web;
    private ShadowSoundPool pool;
    private int jsSeen, saidSeen, spokenSeen, playedSeen;
    private final int[] soundsSeen = new int[SOUNDS.length];
    private String bar;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(new JUnitCore().run(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        web = a.findViewById(R.id.webview);
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        System.out.printf("navigation bar: #%06X%n", a.getWindow().getNavigationBarColor() & 0xFFFFFF);
        pool = shadowOf((SoundPool) Host.field(a, "soundPool"));
        for (int id : SOUNDS) pool.notifyResourceLoaded(id, true);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        report();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            try {
                if (!handle(line)) System.out.println(USAGE);
            } catch (Exception e) {
                System.out.println(USAGE);
            }
            Host.settle(a);
            report();
        }
        controller.pause().stop().destroy();
        System.out.println("closed");
    }

    private boolean handle(String line) throws Exception {
        String[] cmd = line.split(" ", 2);
        String rest = cmd.length > 1 ? cmd[1] : "";
        if (cmd[0].equals("back") && (rest.equals("true") || rest.equals("false"))) {
            a.onBackPressed();
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(rest.equals("true") ? "1" : "0");
            System.out.println("task moved to back: " + shadowOf(a).isTaskMovedToBack());
            return true;
        }
        if (line.equals("update")) {
            FakeAppUpdateManager fake = new FakeAppUpdateManager(a);
            fake.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
            UpdateCheck.manager = fake;
            controller.pause().stop().restart().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("immediate update flow started: " + fake.isImmediateFlowVisible());
            return true;
        }
        String[] name = cmd[0].split("\\.");
        Object bridge = name.length == 2 ? shadowOf(web).getJavascriptInterface(name[0]) : null;
        if (bridge == null) return false;
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name[1]) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            String[] parts = types.length == 0 ? new String[0] : rest.split(" ", types.length);
            if (parts.length != types.length || (types.length == 0 && !rest.isEmpty())) return false;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == double.class ? (Object) Double.parseDouble(parts[i]) : parts[i];
            }
            Object r = Host.call(a, name[0], name[1], args);
            if (m.getReturnType() != void.class) System.out.println(r);
            return true;
        }
        return false;
    }

    /** Prints what changed since the last report. */
    private void report() throws Exception {
        for (; jsSeen < Host.js.size(); jsSeen++) System.out.println("to page: " + Host.js.get(jsSeen));
        String now = String.format("status bar: #%06X, dark status icons: %b",
            a.getWindow().getStatusBarColor() & 0xFFFFFF,
            WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView()).isAppearanceLightStatusBars());
        if (!now.equals(bar)) System.out.println(bar = now);
        for (Intent it; (it = shadowOf(a).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + it.getAction() + " " + it.getData()
                + ", new task: " + ((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0));
        }
        for (int i = 0; i < SOUNDS.length; i++) {
            int n = pool.getResourcePlaybacks(SOUNDS[i]).size();
            for (; soundsSeen[i] < n; soundsSeen[i]++) {
                System.out.println("sound: " + a.getResources().getResourceEntryName(SOUNDS[i]));
            }
        }
        for (; saidSeen < Host.Speech.said.size(); saidSeen++) {
            System.out.println("synthesized: " + Host.Speech.said.get(saidSeen));
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> spoken = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
        for (; spokenSeen < spoken.size(); spokenSeen++) System.out.println("engine spoke: " + spoken.get(spokenSeen));
        for (; playedSeen < played.size(); playedSeen++) {
            String file = "?";
            for (File f : a.getCacheDir().listFiles()) {
                if (DataSource.toDataSource(f.getAbsolutePath()).equals(played.get(playedSeen))) file = f.getName();
            }
            System.out.println("played file: " + file);
        }
    }
}
