/*
 * The host's part under Robolectric, shared by the tests and the Launcher: a speech engine that
 * writes a real 16-bit PCM WAV (Robolectric's writes the text), a WebView that keeps every script
 * the activity sends to the page, and calls into the bridge objects as index.html makes them.
 */
package com.dallanix.shwordrest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

final class Host {
    /** Every script the activity sent to the page, in order. */
    static final List<String> js = new ArrayList<>();

    private Host() {}

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            js.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Speech engine: comes up a moment after creation and synthesizes a tone as a WAV. */
    @Implements(TextToSpeech.class)
    public static class Speech extends ShadowTextToSpeech {
        /** When set, synthesis writes what Robolectric writes (the text), which is no WAV. */
        static boolean noWav;
        /** Every text synthesized, in order. */
        static final List<String> said = new ArrayList<>();

        @Implementation
        protected int initTts() {
            new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
            return TextToSpeech.SUCCESS;
        }

        @Implementation
        protected int synthesizeToFile(CharSequence text, Bundle params, File file, String id)
                throws IOException {
            said.add(text.toString());
            if (noWav) {
                simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
                return super.synthesizeToFile(text, params, file, id);
            }
            short[] s = new short[2205 * text.length()];
            for (int i = 0; i < s.length; i++) s[i] = (short) (6000 * Math.sin(i * 0.125));
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(wav(s)); }
            getUtteranceProgressListener().onDone(id);
            return TextToSpeech.SUCCESS;
        }
    }

    /** A mono 22050 Hz 16-bit PCM WAV of the samples. */
    static byte[] wav(short... samples) {
        int n = samples.length * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        for (short s : samples) b.putShort(s);
        return b.array();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Calls method on the object registered under bridge, as the page does. */
    static Object call(MainActivity a, String bridge, String method, Object... args) throws Exception {
        WebView web = (WebView) field(a, "webView");
        Object o = shadowOf(web).getJavascriptInterface(bridge);
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            Object r = m.invoke(o, args);
            shadowOf(Looper.getMainLooper()).idle();
            return r;
        }
        throw new NoSuchMethodException(bridge + "." + method);
    }

    /** Lets the speech worker and the main looper run, with time passing, until both are idle. */
    static void settle(MainActivity a) throws Exception {
        ExecutorService worker = (ExecutorService) field(a, "ttsWorker");
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (!worker.isShutdown()) worker.submit(() -> { }).get();
        }
    }
}
