/*
 * Drives MainActivity under Robolectric through the bridge objects the page itself uses, with
 * Host's shadows for speech and the WebView. Each test checks what reaches the page, the window,
 * the sound pool, the cache directory or the update manager. Every test builds a fresh activity
 * with start(), and reset() first clears the static state that Host and UpdateCheck keep between
 * tests. Bridge calls go through Host.call, which idles the main looper after each call. Speech
 * results also need Host.settle, so that the speech worker and delayed main-looper work finish
 * before the asserts.
 */
package com.dallanix.shwordrest;

import static com.dallanix.shwordrest.Host.call;
import static com.dallanix.shwordrest.Host.js;
import static com.dallanix.shwordrest.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class, Host.Speech.class})
public class MainActivityTest {
    // The script the activity is expected to send to the page when utterance w1 finishes.
    private static final String DONE_W1 = "window.__ttsDone&&window.__ttsDone('w1');";
    // Data sources handed to the media player, in order, filled by the provider that reset
    // installs.
    private final List<DataSource> played = new ArrayList<>();
    private MainActivity a;

    // Host's lists and flags and UpdateCheck.manager are static, so each is reset before every
    // test. The provider gives every clip a 300 ms duration, so playback succeeds unless a test
    // replaces the provider.
    @Before
    public void reset() {
        js.clear();
        Host.Speech.noWav = false;
        Host.Speech.said.clear();
        UpdateCheck.manager = null;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    // Creates, starts and resumes a new activity and keeps it in a, so helpers and later asserts
    // use the newest one.
    private MainActivity start() {
        return a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // isAppearanceLightStatusBars returning true means dark icons, the kind drawn on a light bar.
    private boolean darkIcons() {
        return WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView())
            .isAppearanceLightStatusBars();
    }

    private ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    // Counts only the app's speech cache files, picked by prefix; other cache files are ignored.
    private File[] speechFiles() {
        return a.getCacheDir().listFiles((d, n) -> n.startsWith("shwordrest_tts_"));
    }

    // At xhdpi the density is 2, so the 96 px status inset and the 48 px navigation inset should
    // reach the page as 48 and 24 in the insets script.
    @Test
    @Config(qualifiers = "xhdpi")
    public void startShowsThePageEdgeToEdgeAndSendsItTheInsetsOnceLoaded() throws Exception {
        start();
        WebView web = a.findViewById(R.id.webview);
        assertEquals(a.findViewById(R.id.root), web.getParent());
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(0xFFFF8A4C, a.getWindow().getStatusBarColor());
        assertEquals(0xFFFFF7E8, a.getWindow().getNavigationBarColor());
        assertFalse(darkIcons());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        for (String b : new String[] {"AndroidStore", "AndroidTTS", "AndroidSound", "AndroidUI", "AndroidGuide"}) {
            assertNotNull(b, shadowOf(web).getJavascriptInterface(b));
        }
        try (InputStream page = a.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("AndroidTTS.speak"));
        }
        ViewCompat.dispatchApplyWindowInsets(a.findViewById(R.id.root), new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 96, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        // Insets that arrive before the page has loaded send nothing; the script is only expected
        // after onPageFinished.
        assertTrue(js.isEmpty());
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        assertEquals(List.of("window.__insets&&window.__insets(48,24);"), js);
    }

    @Test
    public void savedStateIsOneJsonStringThatOutlivesTheActivity() throws Exception {
        start();
        // An empty store loads as the empty string, not null.
        assertEquals("", call(a, "AndroidStore", "load"));
        assertEquals(true, call(a, "AndroidStore", "save", "{\"coins\":3}"));
        // An empty save is refused and does not erase the saved state, as the load after the
        // second start shows.
        assertEquals(false, call(a, "AndroidStore", "save", ""));
        // A second activity must see what the first one saved.
        start();
        assertEquals("{\"coins\":3}", call(a, "AndroidStore", "load"));
        assertEquals("{\"coins\":3}", a.getSharedPreferences("wordrest", 0).getString("state.v1", null));
        call(a, "AndroidStore", "clear");
        assertEquals("", call(a, "AndroidStore", "load"));
    }

    @Test
    public void soundPlaysEachLoadedSampleAndNothingWhileLoading() throws Exception {
        start();
        ShadowSoundPool pool = shadowOf((SoundPool) Host.field(a, "soundPool"));
        // This play comes before any sample is loaded, so no playback is expected.
        call(a, "AndroidSound", "play", "ok");
        assertFalse(pool.wasResourcePlayed(R.raw.ok));
        int[] raw = {R.raw.tap, R.raw.ok, R.raw.wrong, R.raw.coin, R.raw.upgrade};
        for (int id : raw) pool.notifyResourceLoaded(id, true);
        for (String kind : new String[] {"tap", "ok", "wrong", "coin", "upgrade"}) {
            call(a, "AndroidSound", "play", kind);
        }
        for (int id : raw) assertEquals(1, pool.getResourcePlaybacks(id).size());
    }

    @Test
    public void soundMapsUnknownKindsToTapThrottlesTapsAndHonoursTheRinger() throws Exception {
        start();
        ShadowSoundPool pool = shadowOf((SoundPool) Host.field(a, "soundPool"));
        for (int id : new int[] {R.raw.tap, R.raw.ok}) pool.notifyResourceLoaded(id, true);
        // A kind with no sample of its own plays the tap sound.
        call(a, "AndroidSound", "play", "bell");
        assertTrue(pool.wasResourcePlayed(R.raw.tap));
        pool.clearPlayed();
        // Two taps back to back count as one; after a 60 ms pause, a third tap plays again.
        call(a, "AndroidSound", "play", "tap");
        call(a, "AndroidSound", "play", "tap");
        assertEquals(1, pool.getResourcePlaybacks(R.raw.tap).size());
        Thread.sleep(60);
        call(a, "AndroidSound", "play", "tap");
        assertEquals(2, pool.getResourcePlaybacks(R.raw.tap).size());
        AudioManager am = a.getSystemService(AudioManager.class);
        // Silent and vibrate ringer modes both suppress even samples that are loaded.
        for (int mode : new int[] {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE}) {
            am.setRingerMode(mode);
            call(a, "AndroidSound", "play", "ok");
            assertFalse(pool.wasResourcePlayed(R.raw.ok));
        }
    }

    @Test
    public void speechPlaysTheBoostedWavThenSaysDoneAndReusesItForTheSameWord() throws Exception {
        start();
        assertEquals(true, call(a, "AndroidTTS", "ready"));
        // Host's engine writes 2205 samples per character, so apple gives 11025 samples: half a
        // second at 22050 Hz of a tone with amplitude 6000.
        call(a, "AndroidTTS", "speak", "apple", "en", 1.0, "w1");
        settle(a);
        assertEquals(List.of(DONE_W1), js);
        File[] cached = speechFiles();
        assertEquals(1, cached.length);
        byte[] boosted = Files.readAllBytes(cached[0].toPath());
        WavBoost.check(boosted);
        int peak = 0;
        // Reads little-endian 16-bit samples after the 44-byte header to find the boosted peak,
        // which is expected near 6000 times MAX_GAIN.
        for (int i = 44; i < boosted.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((boosted[i + 1] << 8) | (boosted[i] & 0xFF))));
        }
        assertEquals(6000 * WavBoost.MAX_GAIN, peak, 20);
        assertEquals(List.of(DataSource.toDataSource(cached[0].getAbsolutePath())), played);
        // For the same word the cached file is replayed. The engine synthesized apple only once
        // and never spoke it aloud, yet w2 still gets its done script.
        call(a, "AndroidTTS", "speak", "apple", "en", 1.0, "w2");
        settle(a);
        assertEquals("window.__ttsDone&&window.__ttsDone('w2');", js.get(1));
        assertEquals(List.of("apple"), Host.Speech.said);
        assertEquals(2, played.size());
        assertTrue(engine().getSpokenTextList().isEmpty());
    }

    @Test
    public void speechFallsBackToTheEngineWhenSynthesisOrPlaybackFails() throws Exception {
        start();
        // With noWav the synthesized file holds text, not a WAV, and the word is expected to go to
        // the engine's own speech.
        Host.Speech.noWav = true;
        call(a, "AndroidTTS", "speak", "apple", "en", 1.0, "w1");
        settle(a);
        assertEquals(List.of("apple"), engine().getSpokenTextList());
        Host.Speech.noWav = false;
        // A provider returning null makes playback of a valid WAV fail, which should also fall
        // back to the engine.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        call(a, "AndroidTTS", "speak", "pear", "en", 1.0, "w2");
        settle(a);
        assertEquals(List.of("apple", "pear"), engine().getSpokenTextList());
    }

    @Test
    public void speechCutOffByStopOrANewerSpeakNeverSaysDone() throws Exception {
        start();
        call(a, "AndroidTTS", "speak", "apple", "en", 1.0, "w1");
        // Stopping before the worker runs means w1 never reports done.
        call(a, "AndroidTTS", "stop");
        settle(a);
        assertTrue(js.isEmpty());
        call(a, "AndroidTTS", "speak", "apple", "en", 1.0, "w1");
        // The newer speak supersedes w1, so only w2 reports done.
        call(a, "AndroidTTS", "speak", "pear", "en", 1.0, "w2");
        settle(a);
        assertEquals(List.of("window.__ttsDone&&window.__ttsDone('w2');"), js);
        // Empty text reports done at once, with no settle needed.
        call(a, "AndroidTTS", "speak", "", "en", 1.0, "w3");
        assertEquals("window.__ttsDone&&window.__ttsDone('w3');", js.get(1));
    }

    @Test
    public void statusBarTakesThePageColourWithIconsForItsBrightness() throws Exception {
        start();
        // A light colour should give dark icons and a dark colour light icons; an unparsable
        // string leaves the last colour in place.
        call(a, "AndroidUI", "setBar", "#FFF7E8");
        assertEquals(0xFFFFF7E8, a.getWindow().getStatusBarColor());
        assertTrue(darkIcons());
        call(a, "AndroidUI", "setBar", "#2B2118");
        assertEquals(0xFF2B2118, a.getWindow().getStatusBarColor());
        assertFalse(darkIcons());
        call(a, "AndroidUI", "setBar", "not a colour");
        assertEquals(0xFF2B2118, a.getWindow().getStatusBarColor());
    }

    @Test
    public void guideOpensInABrowserTaskAndIsQuietWithoutOne() throws Exception {
        start();
        call(a, "AndroidGuide", "openGuide");
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(Uri.parse(MainActivity.GUIDE_URL), it.getData());
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // With checkActivities on, starting an intent that nothing resolves fails inside
        // startActivity. The test expects openGuide to return normally and to start nothing.
        shadowOf(a.getApplication()).checkActivities(true);
        call(a, "AndroidGuide", "openGuide");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backStaysWhenThePageHandlesItAndMovesTheTaskBackOtherwise() throws Exception {
        start();
        WebView web = a.findViewById(R.id.webview);
        // Back does not act at once: it asks the page through this script and waits for the
        // callback's answer.
        a.onBackPressed();
        assertEquals("(window.__onBack&&window.__onBack())?1:0", shadowOf(web).getLastEvaluatedJavascript());
        // An answer of 1 means the page handled back, so the task stays; 0 moves the task back.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void launchPrunesOldSurplusAndPartialSpeechFilesOnly() throws Exception {
        // The files are planted before start, because pruning is expected during launch.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        long now = System.currentTimeMillis();
        File other = new File(dir, "other.wav");
        File expired = new File(dir, "shwordrest_tts_old.wav");
        File part = new File(dir, "shwordrest_tts_new.wav.3.part");
        for (File f : new File[] {other, expired, part}) Files.write(f.toPath(), new byte[1]);
        // A ten-day-old file without the speech prefix must survive. A prefixed file just over
        // three days old must go, and so must any leftover .part file.
        other.setLastModified(now - 10 * 86_400_000L);
        expired.setLastModified(now - 3 * 86_400_000L - 60_000);
        // These are 201 fresh files aged 1 s to 201 s. Only the 199 newest are expected to remain:
        // fresh[0] to fresh[198] stay, while fresh[199] and fresh[200] are removed.
        File[] fresh = new File[201];
        for (int i = 0; i < fresh.length; i++) {
            fresh[i] = new File(dir, "shwordrest_tts_" + i + ".wav");
            Files.write(fresh[i].toPath(), new byte[1]);
            fresh[i].setLastModified(now - 1000L * (i + 1));
        }
        start();
        assertTrue(other.exists());
        assertFalse(expired.exists());
        assertFalse(part.exists());
        assertTrue(fresh[198].exists());
        assertFalse(fresh[199].exists());
        assertEquals(199, speechFiles().length);
    }

    @Test
    public void updateCheckStartsTheImmediateFlowOnlyWhenOneIsAvailable() {
        // First there is no update on offer, which must not open the flow. Then an immediate
        // update is offered, which must open it.
        FakeAppUpdateManager none = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        none.setUpdateNotAvailable();
        UpdateCheck.manager = none;
        start();
        assertFalse(none.isImmediateFlowVisible());
        FakeAppUpdateManager fake = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        fake.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        UpdateCheck.manager = fake;
        start();
        assertTrue(fake.isImmediateFlowVisible());
    }
}
