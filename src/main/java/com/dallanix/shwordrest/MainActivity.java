/*
 * Hosts a word game loaded from the app's assets in a WebView and exposes five JavaScript bridges:
 * saved state, sound effects, speech, status bar colour, and opening a guide page in a browser.
 * For speech, each request bumps the generation counter speakSeq and cuts off the previous
 * utterance. It then either plays a cached processed WAV, or synthesizes a raw WAV that a single
 * background worker processes with WavBoost before MediaPlayer plays it; any failure falls back to
 * TextToSpeech.speak. The maps jobs and fallbackIds and the set muted link engine utterance ids
 * back to caller tags, and each stage re-checks speakSeq so callbacks from an older generation are
 * ignored.
 */
package com.dallanix.shwordrest;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 게임(assets/index.html)을 WebView에 올리고, JS 브릿지로 다음을 제공한다.
 *  - 저장: SharedPreferences(key-value)
 *  - 효과음: SoundPool
 *  - TTS: "합성 → (증폭 끝난 WAV) → MediaPlayer 재생", 실패 시 tts.speak 폴백
 *  - 상태바 색 동기화, 가이드 페이지 열기
 */
public class MainActivity extends ComponentActivity {

    /**
     * SharedPreferences file name; StoreBridge keeps the whole game state as one JSON string under
     * KEY_STATE in it.
     */
    private static final String PREFS    = "wordrest";
    private static final String KEY_STATE = "state.v1";
    /**
     * Status bar colour set at startup.
     */
    private static final String HEADER   = "#FF8A4C";

    private WebView webView;
    /**
     * Stays false until onPageFinished, so pushInsets only records values while the page cannot
     * yet receive them.
     */
    private boolean pageReady = false;
    /**
     * Last insets in dp, kept so onPageFinished can resend them if the insets listener ran before
     * the page loaded.
     */
    private int lastTop, lastBottom;

    // ── TTS ──────────────────────────────────────────────────────────────
    private TextToSpeech tts;
    /**
     * Set from the engine's init callback; TtsBridge.speak and fallbackSpeak skip the engine while
     * it is false.
     */
    private boolean ttsReady = false;
    /**
     * Name prefix for every speech file in the cache directory; pruneTtsCache deletes only files
     * that start with it.
     */
    private static final String TTS_CACHE = "shwordrest_tts_";
    /**
     * Counter behind nextFileNo, which makes raw file names, .part names and utterance ids unique.
     */
    private int fileSeq = 0;

    // 발성 1건 = (합성된 raw) + (증폭까지 끝난 출력) + tag
    private static final class SynthJob {
        /**
         * seq is the speakSeq value when the job was created; a job whose seq no longer equals
         * speakSeq is stale.
         */
        final String tag, text, lang; final float rate; final int seq;
        /**
         * raw is the per-request synthesis output; boosted is the shared cached result for the
         * same text, language and rate.
         */
        final File raw, boosted;
        SynthJob(String tag, String text, String lang, float rate, int seq, File raw, File boosted) {
            this.tag = tag; this.text = text; this.lang = lang; this.rate = rate;
            this.seq = seq; this.raw = raw; this.boosted = boosted;
        }
    }
    // 합성(synthesizeToFile)이 끝나길 기다리는 발성들
    private final Map<String, SynthJob> jobs = new ConcurrentHashMap<>();
    // 폴백(tts.speak)으로 들어간 발성들: id → tag
    private final Map<String, String> fallbackIds = new ConcurrentHashMap<>();
    // 끊긴 발성의 id들: 이후 오는 onDone은 JS로 알리지 않는다
    private final Set<String> muted =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    // 증폭을 UI 스레드 밖에서 돌리기 위한 단일 스레드
    private final ExecutorService ttsWorker = Executors.newSingleThreadExecutor();
    // 발성 세대 번호. 새 발성/중지마다 ++되어, 이전 세대의 콜백은 스테일로 걸러진다
    private volatile int speakSeq = 0;

    // 효과음: SoundPool로 짧은 wav를 미리 로드해서 즉석 재생. 로딩 완료된 id만 추적한다.
    private SoundPool soundPool;
    /**
     * Sample ids returned by SoundPool.load; a value of 0 means the load call failed.
     */
    private int soundTap, soundOk, soundWrong, soundCoin, soundUpgrade;
    /**
     * Filled by the load-complete listener; play ignores any id not in here, so sounds still
     * loading stay silent.
     */
    private final Set<Integer> soundReady = new HashSet<>();
    /**
     * Time of the last tap sound that was played, used for the 55 ms throttle in SoundBridge.play.
     */
    private long lastTapAt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        getWindow().setStatusBarColor(Color.parseColor(HEADER));
        getWindow().setNavigationBarColor(Color.parseColor("#FFF7E8"));
        setLightStatusBar(false); // 주황 바탕엔 아이콘을 하얗게

        webView = findViewById(R.id.webview);

        // 인셋 전달: px → dp 변환 후 JS로 전달
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), (v, ins) -> {
            // System bars and the display cutout are combined, so a notch taller than the status
            // bar still pushes content down.
            Insets b = ins.getInsets(WindowInsetsCompat.Type.systemBars()
                                   | WindowInsetsCompat.Type.displayCutout());
            float dp = getResources().getDisplayMetrics().density;
            // Converts px to CSS dp. Example: with density 2.75, a 88 px top inset becomes 32 and
            // a 66 px bottom inset becomes 24.
            int top    = Math.round(b.top    / dp);
            int bottom = Math.round(b.bottom / dp);
            pushInsets(top, bottom);
            // Returning CONSUMED stops the insets reaching child views, so the page applies the
            // padding itself from __insets.
            return WindowInsetsCompat.CONSUMED;
        });

        // WebView 세팅
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // 길게 누르기 메뉴(선택/복사 등) 차단
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        // Returning true consumes the long press, so WebView opens no selection or context menu.
        webView.setOnLongClickListener(v -> true);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccess(true);
        s.setGeolocationEnabled(false);
        // Lets the page start audio without a tap first.
        s.setMediaPlaybackRequiresUserGesture(false);

        // Each bridge becomes a global object under this name in the page; onDestroy removes the
        // same five names.
        webView.addJavascriptInterface(new StoreBridge(), "AndroidStore"); // 영구 저장(SharedPreferences)
        webView.addJavascriptInterface(new TtsBridge(),   "AndroidTTS");   // 음성 합성 + 증폭 재생
        webView.addJavascriptInterface(new SoundBridge(), "AndroidSound"); // 효과음
        webView.addJavascriptInterface(new UiBridge(),    "AndroidUI");    // 시스템 바 색 동기화
        webView.addJavascriptInterface(new GuideBridge(), "AndroidGuide"); // 가이드/도움말

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                // Set before pushInsets so the resend on the next line actually reaches the page.
                pageReady = true;
                // 페이지가 준비되면 마지막 인셋 재전송(리스너가 이미 불린 상태여도 보장)
                pushInsets(lastTop, lastBottom);
            }
        });

        webView.loadUrl("file:///android_asset/index.html");

        initSound();   // 효과음 로드 (index.html 의 AndroidSound.play 가 이걸 쓴다)
        initTts();     // 음성 엔진 (index.html 의 AndroidTTS.speak 가 이걸 쓴다)
        // Runs at every launch, so the cache stays bounded even if speech is never used in this
        // session.
        pruneTtsCache(); // 오래된 증폭/조각 wav 정리
    }

    // 효과음 엔진: SoundPool에 짧은 wav 5개를 미리 로드. 실패하면 효과음 없이 동작.
    private void initSound() {
        try {
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            // Up to five streams, so overlapping effects can play at once before SoundPool starts
            // stopping lower-priority ones.
            SoundPool sp = new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(aa).build();
            sp.setOnLoadCompleteListener((pool, sid, status) -> {
                // Status 0 means the sample decoded; failed samples never enter soundReady and
                // stay silent.
                if (status == 0) soundReady.add(sid);
            });
            // Each call returns its id at once, while decoding finishes later in the load-complete
            // listener.
            soundTap     = sp.load(this, R.raw.tap,     1);
            soundOk      = sp.load(this, R.raw.ok,      1);
            soundWrong   = sp.load(this, R.raw.wrong,   1);
            soundCoin    = sp.load(this, R.raw.coin,    1);
            soundUpgrade = sp.load(this, R.raw.upgrade, 1);
            soundPool = sp;
        } catch (Exception | Error e) {
            soundPool = null;
        }
    }

    // TTS 초기화. 실패해도 앱은 동작 — 음성만 나지 않는다.
    private void initTts() {
        tts = new TextToSpeech(this, status -> {
            // The tts != null check guards a callback that arrives after onDestroy has nulled the
            // engine.
            ttsReady = (status == TextToSpeech.SUCCESS) && tts != null;
            if (!ttsReady) return;
            try {
                tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
                // 기본 속도/톤을 살짝 조정
                tts.setSpeechRate(0.95f);
                tts.setPitch(1.05f);
                // All end events go to onUtteranceDone, so an errored or stopped utterance still
                // unblocks its waiter just like a finished one.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    @Override public void onDone(String id) { onUtteranceDone(id); }
                    @Override public void onError(String id) { onUtteranceDone(id); }
                    @Override public void onError(String id, int err) { onUtteranceDone(id); }
                    // 중지로 끊겼을 때도 반드시 닫아준다
                    @Override public void onStop(String id, boolean interrupted) { onUtteranceDone(id); }
                });
            } catch (Exception e) { /* 세팅 실패해도 기본 설정으로 동작 */ }
        });
    }

    /** 시스템 바/노치 인셋(dp)을 JS로 전달. */
    private void pushInsets(int top, int bottom) {
        // Values are stored even when not sent, which is what onPageFinished resends.
        lastTop = top; lastBottom = bottom;
        if (webView != null && pageReady) {
            // The guard on window.__insets keeps the call harmless if the page defines no such
            // function.
            callJs("window.__insets&&window.__insets(" + top + "," + bottom + ");");
        }
    }

    private void callJs(String js) {
        // webView is null after onDestroy, so late speech or sound callbacks become no-ops here.
        if (webView == null) return;                 // onDestroy 이후 비동기 콜백 가드
        try { webView.evaluateJavascript(js, null); } catch (Exception e) { /* destroyed */ }
    }

    // ── TTS 호출/콜백 ─────────────────────────────────────────────────────

    // TTS 캐시 키: (언어|속도|텍스트)의 SHA-1 앞 8바이트를 16진수로.
    private static String ttsKey(String text, String lang, float rate) {
        // The key depends only on language, rate and text, so the same word with the same options
        // always maps to the same boosted file name.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest((lang + "|" + rate + "|" + text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                // Each of the first 8 bytes becomes two hex digits, giving 16 characters. The &
                // 0xf masks undo sign extension: byte 0xF3 is -13, -13 >> 4 is -1, and -1 & 0xf is
                // 15, which gives "f", then 3 gives "3".
                sb.append(Character.forDigit((d[i] >> 4) & 0xf, 16)).append(Character.forDigit(d[i] & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) { return Integer.toHexString((lang + rate + text).hashCode()); }
    }

    // 캐시 디렉터리의 TTS 파일 정리: 3일 넘은 것, 최신 200개 밖의 것, 남은 .part 조각을 지운다.
    private static final long MAX_TEMP_AGE_MS = 3L * 24 * 60 * 60 * 1000; // 3일
    private static final int  MAX_TEMP_FILES  = 200;

    private void pruneTtsCache() {
        long now = System.currentTimeMillis();
        try {
            File[] fs = getCacheDir().listFiles();
            if (fs == null) return;
            // Sorting newest first makes kept count files from the newest, so the 201st newest
            // speech file and all older ones are removed.
            Arrays.sort(fs, (a, b) -> Long.compare(b.lastModified(), a.lastModified())); // 새것부터
            int kept = 0;
            for (File f : fs) {
                String n = f.getName();
                // kept is bumped only for speech files, so other cache files never count toward
                // the limit of 200.
                if (n == null || !n.startsWith(TTS_CACHE)) continue; // 다른 캐시는 안 건드림
                kept++;
                // MAX_TEMP_AGE_MS is 259,200,000 ms; a file last changed more than that long ago
                // is removed regardless of rank.
                boolean expired = (now - f.lastModified()) > MAX_TEMP_AGE_MS;
                boolean over = kept > MAX_TEMP_FILES;
                // Leftover .part files are removed at launch whatever their age, since boost never
                // reads them again.
                boolean part = n.endsWith(".part"); // rename 못 하고 남은 임시 조각
                if (expired || over || part) deleteQuietly(f);
            }
        } catch (Exception e) { /* best-effort */ }
    }

    // 새 발성 시작: 직전 발성을 끊고, 증폭된 캐시가 있으면 바로 재생,
    // 없으면 synthesizeToFile로 raw wav를 만든다(이후 onUtteranceDone → synthDone).
    private void startSpeaking(String text, String lang, float rate, String tag) {
        // The bump must come before dropCurrent and newJob, so the new job carries the new number
        // and every older pending callback sees a mismatch.
        speakSeq++;         // 이 발성이 살아남으려면 '가장 최신 발성'이어야 한다
        dropCurrent();      // 직전 발성 즉시 침묵 + 예약된 증폭 무력화
        if (tts == null) { notifyTtsDone(tag); return; }
        // Ids from dropped utterances whose callbacks never arrive would pile up; past 64 the
        // whole set is emptied.
        if (muted.size() > 64) muted.clear(); // 무한 누적 방지

        // Language and rate are set on the shared engine before synthesis, because
        // synthesizeToFile here passes no per-call options.
        applyVoice(lang, rate);
        SynthJob job = newJob(text, lang, rate, tag, speakSeq);

        // 이미 증폭까지 끝난 같은(단어+옵션) 음성 → 합성/증폭 없이 바로 재생
        if (job.boosted.exists() && job.boosted.length() > 44) {
            deleteQuietly(job.raw);
            playWav(job);
            return;
        }
        // The id is tag plus a fresh number, so two requests with the same tag never collide in
        // jobs.
        String id = tag + "|" + nextFileNo();
        try {
            deleteQuietly(job.raw); // 같은 이름 stale 파일 제거
            // The job is registered before synthesizeToFile, so a completion callback that fires
            // quickly still finds it.
            jobs.put(id, job);
            int r = tts.synthesizeToFile(text, null, job.raw, id);
            if (r != TextToSpeech.SUCCESS) throw new IllegalStateException("synthesize");
            // 이후 흐름은 onUtteranceDone → synthDone 에서 이어진다.
        } catch (Exception | Error e) {
            jobs.remove(id); deleteQuietly(job.raw);
            // Uses speakSeq, which still equals job.seq here because this runs on the UI thread
            // without yielding.
            fallbackSpeak(text, tag, speakSeq);
        }
    }

    // 진행 중인 발성(합성 대기/폴백/재생)을 모두 끊는다.
    // 끊긴 id는 muted에 등록해 이후 오는 onDone이 index.html로 나가지 않게 거른다.
    private void dropCurrent() {
        for (Map.Entry<String, SynthJob> e : jobs.entrySet()) {
            // Each dropped id is muted, so its late end callback cleans up instead of starting
            // boost or notifying the page.
            muted.add(e.getKey());
            deleteQuietly(e.getValue().raw);
        }
        jobs.clear();
        for (String id : fallbackIds.keySet()) muted.add(id);
        fallbackIds.clear();
        stopPlayer();
        // Stopping the engine ends both synthesis and speech; their onStop callbacks then hit the
        // muted branch.
        if (tts != null) try { tts.stop(); } catch (Exception e) { /* */ }
    }

    // 발성 완료를 index.html로 알린다.
    private void notifyTtsDone(String utteranceId) {
        if (utteranceId == null) return;
        // Escapes backslash and single quote for the JS string literal. Example: tag it's becomes
        // it\'s, so the quote does not end the argument.
        final String t = utteranceId.replace("\\", "\\\\").replace("'", "\\'");
        // Posted to the UI thread because this is reached from engine callback threads and
        // evaluateJavascript must run on the UI thread.
        runOnUiThread(() -> callJs("window.__ttsDone&&window.__ttsDone('" + t + "');"));
    }

    // 상태바 아이콘 색(밝은 바탕이면 어두운 아이콘).
    private void setLightStatusBar(boolean light) {
        try {
            WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            // true gives dark icons for a light bar; false gives light icons.
            c.setAppearanceLightStatusBars(light);
        } catch (Exception e) { /* keep default */ }
    }

    @Override
    public void onBackPressed() {
        if (webView == null) { super.onBackPressed(); return; }
        // index.html이 처리했으면 1, 아니면 앱을 백그라운드로 보낸다.
        webView.evaluateJavascript(
            "(window.__onBack&&window.__onBack())?1:0",
            value -> {
                if (!"1".equals(value)) {
                    // The task is moved to the background instead of the activity finishing, so
                    // the game keeps its state.
                    moveTaskToBack(true);
                }
            });
    }

    @Override
    protected void onDestroy() {
        // Boost results still queued on ttsWorker compare against this number and are dropped.
        speakSeq++;      // 대기 중인 증폭 콜백 무력화
        stopPlayer();    // 재생 중이면 즉시 끊고 release
        // 예약/진행중 합성의 임시파일 정리
        for (SynthJob j : jobs.values()) deleteQuietly(j.raw);
        jobs.clear(); fallbackIds.clear();
        // shutdownNow interrupts a running boost; its posted UI step would fail the seq check
        // anyway.
        try { ttsWorker.shutdownNow(); } catch (Exception e) { /* */ }
        if (tts != null) {
            try { tts.stop(); tts.shutdown(); } catch (Exception e) { /* */ }
            tts = null;
        }
        if (soundPool != null) {
            try { soundPool.release(); } catch (Exception e) { /* */ }
            soundPool = null; soundReady.clear();
        }
        if (webView != null) {
            webView.removeJavascriptInterface("AndroidStore");
            webView.removeJavascriptInterface("AndroidTTS");
            webView.removeJavascriptInterface("AndroidSound");
            webView.removeJavascriptInterface("AndroidUI");
            webView.removeJavascriptInterface("AndroidGuide");
            // Loading about:blank before destroy stops the page's scripts, and webView = null
            // turns later callJs calls into no-ops.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // ── JS 브릿지: 영구 저장 ─────────────────────────────────────────────
    private class StoreBridge {
        @JavascriptInterface
        public String load() {
            // Returns "" rather than null when nothing is saved, so the page can test for an empty
            // string.
            String v = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_STATE, null);
            return v == null ? "" : v;
        }

        @JavascriptInterface
        public boolean save(String json) {
            // An empty or null payload is rejected with false and never overwrites the saved
            // state.
            if (json == null || json.isEmpty()) return false;
            // apply writes to disk in the background; true reports that the value was accepted,
            // not that it is on disk yet.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_STATE, json).apply();
            return true;
        }

        @JavascriptInterface
        public void clear() {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_STATE).apply();
        }

        @JavascriptInterface
        public String version() { return "1.4"; }
    }

    // ── JS 브릿지: 효과음 재생 ───────────────────────────────────────────
    // index.html 의 AndroidSound.play(kind). 벨소리 모드가 일반일 때만 소리를 낸다.
    private class SoundBridge {
        @JavascriptInterface
        public void play(String kind) {
            // Bridge calls arrive off the UI thread; all playback and lastTapAt updates happen on
            // the UI thread.
            runOnUiThread(() -> {
                try {
                    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // Silent and vibrate ringer modes mute effects entirely.
                    if (am == null || am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
                    SoundPool sp = soundPool; if (sp == null) return;
                    int id;
                    // Any unknown or null kind falls through to the tap sound.
                    switch (kind == null ? "" : kind) {
                        case "ok":      id = soundOk; break;
                        case "wrong":   id = soundWrong; break;
                        case "coin":    id = soundCoin; break;
                        case "upgrade": id = soundUpgrade; break;
                        default:        id = soundTap; break;
                    }
                    if (id == 0 || !soundReady.contains(id)) return; // 아직 로딩 전/실패 → 조용
                    // Only the literal kind "tap" is throttled. Example: taps at 0, 30 and 60 ms
                    // play at 0 and 60, because 30 is under 55; an unknown kind that maps to the
                    // tap sound skips this throttle.
                    if ("tap".equals(kind)) {                       // 연속 탭은 55ms 간격으로 묶기
                        long now = System.currentTimeMillis();
                        if (now - lastTapAt < 55) return;
                        lastTapAt = now;
                    }
                    sp.play(id, 1f, 1f, 1, 0, 1f);
                } catch (Exception e) { /* 효과음 실패해도 게임은 동작 */ }
            });
        }
    }

    // ── JS 브릿지: 시스템 바 색 동기화 ───────────────────────────────────
    // JS가 현재 바탕색(#rrggbb)을 알려주면 상태바를 칠하고, 밝기에 따라 아이콘 색을 정한다.
    private class UiBridge {
        @JavascriptInterface
        public void setBar(String hex) {
            runOnUiThread(() -> {
                try {
                    // parseColor throws on a bad string, and the catch then leaves the bar
                    // unchanged.
                    int c = Color.parseColor(hex);
                    getWindow().setStatusBarColor(c);
                    // Weighted brightness on a 0 to 255 scale. Example: #FFF7E8 gives 0.299*255 +
                    // 0.587*247 + 0.114*232 ≈ 247.7, above 165, so icons turn dark.
                    double l = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
                    setLightStatusBar(l > 165);
                } catch (Exception e) { /* bad color → keep previous */ }
            });
        }

        @JavascriptInterface
        public String version() { return "SH \uc601\ub2e8\uc5b4\uc2dd\ub2f9 v1.4"; }
    }

    // ── JS 브릿지: 가이드/도움말 버튼 ────────────────────────────────────
    // 가이드 페이지를 기기 브라우저로 연다.
    private class GuideBridge {
        @JavascriptInterface
        public void openGuide() {
            runOnUiThread(() -> {
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(GUIDE_URL));
                    // NEW_TASK opens the browser as its own task, outside this activity's back
                    // stack.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception e) { /* no browser → silently stay */ }
            });
        }

        @JavascriptInterface
        public String guideUrl() { return GUIDE_URL; }
    }

    static final String GUIDE_URL = "https://guide.example/shwordrest";

    // ── JS 브릿지: 음성 재생 ──────────────────────────────────────────────
    // index.html 의 AndroidTTS.speak(text, lang, rate, tag) 가 이걸 부른다.
    private class TtsBridge {
        @JavascriptInterface
        public void speak(String text, String lang, double rate, String tag) {
            // Inputs are normalized before use: any language other than "ko" means English, a rate
            // of 0 or less means 1.0, and a missing tag becomes "say".
            final String t = (text == null) ? "" : text;
            final String l = "ko".equals(lang) ? "ko" : "en";
            final float r = rate <= 0 ? 1.0f : (float) rate;
            final String tg = (tag == null || tag.isEmpty()) ? "say" : tag;
            // 말할 게 없거나 엔진이 준비 안 됐으면 바로 완료 콜백
            if (t.isEmpty() || !ttsReady || tts == null) { notifyTtsDone(tg); return; }
            runOnUiThread(() -> startSpeaking(t, l, r, tg));
        }

        @JavascriptInterface
        public void stop() {
            // Posted to the UI thread so speakSeq and dropCurrent change in the same thread as
            // startSpeaking.
            runOnUiThread(() -> stopSpeaking());
        }

        @JavascriptInterface
        public boolean ready() { return ttsReady; }
    }

    private void applyVoice(String lang, float rate) {
        if (tts == null) return;
        try {
            Locale loc = "ko".equals(lang) ? Locale.KOREA : Locale.US;
            // When data for the locale is missing or unsupported, the device default locale is
            // used instead, so something is still spoken.
            int r = tts.setLanguage(loc);
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.getDefault()); // 해당 언어 미설치 시 기본 음성으로라도
            }
            tts.setSpeechRate(rate <= 0 ? 1.0f : rate);
        } catch (Exception e) { /* 세팅 실패해도 기본 음성으로 재생 */ }
    }

    /** 단어+옵션 키 기반의 한 발성 작업(raw 파일명은 겹치지 않게 번호를 붙인다). */
    private SynthJob newJob(String text, String lang, float rate, String tag, int seq) {
        // The boosted name has no counter, so it is shared across requests and acts as the cache;
        // the raw name gets a counter so concurrent syntheses never share a file.
        String key = ttsKey(text, lang, rate); // TTS_CACHE 접두 포함 → prune 대상
        File dir = getCacheDir();
        return new SynthJob(tag, text, lang, rate, seq,
            new File(dir, TTS_CACHE + key + "." + nextFileNo() + ".raw.wav"),
            new File(dir, TTS_CACHE + key + ".wav"));
    }

    /**
     * Synchronized because it is called from the UI thread and from the ttsWorker thread in boost.
     */
    private int nextFileNo() { synchronized (this) { return ++fileSeq; } }

    private void synthDone(SynthJob job) {
        // Reached from the engine callback thread; a job that is already stale skips the worker
        // entirely.
        if (job.seq != speakSeq) { deleteQuietly(job.raw); return; } // 이미 밀림 → 증폭 건너뜀
        // Single-thread executor: boosts run one at a time, in request order.
        ttsWorker.execute(() -> {
            boolean ok = false;
            try { ok = boost(job); } catch (Exception | Error e) { ok = false; }
            boolean ready = ok;
            runOnUiThread(() -> {
                // Checked again on the UI thread because stop or a new speak may have run while
                // the boost was in progress.
                if (job.seq != speakSeq) return; // 증폭 중 stop/재호출
                if (ready) playWav(job);
                else fallbackSpeak(job.text, job.tag, job.seq);
            });
        });
    }

    // 증폭된 파일이 이미 있으면 그대로 OK, 없으면 raw → boosted 로 만들고 raw는 지운다.
    private boolean boost(SynthJob job) {
        try {
            // Another request for the same key may already have produced the cached file.
            if (job.boosted.exists() && job.boosted.length() > 44) {
                deleteQuietly(job.raw); return true;
            }
            // 먼저 임시파일(.part)로 쓴 뒤 rename해서, 쓰다 만 파일이 재생되지 않게 한다
            File tmp = new File(job.boosted.getParentFile(), job.boosted.getName() + "." + nextFileNo() + ".part");
            WavBoost.boostFile(job.raw, tmp);
            deleteQuietly(job.boosted);
            // If rename fails, the output is written straight to the final file and the temporary
            // file is discarded.
            if (!tmp.renameTo(job.boosted)) { WavBoost.boostFile(job.raw, job.boosted); deleteQuietly(tmp); }
            deleteQuietly(job.raw);
            // Success means the final file exists and is larger than 44 bytes; a failed boost
            // returns false, and the caller falls back to speech.
            return job.boosted.length() > 44;
        } catch (Exception | Error e) {
            return false;
        }
    }

    // 한 번에 1개만 재생
    private MediaPlayer player;

    private void playWav(final SynthJob job) {
        if (job.seq != speakSeq) return; // 증폭~재생 사이에 밀림
        // Any earlier player is released first, so at most one MediaPlayer holds audio.
        stopPlayer();
        // prepareAsync 후 준비되면 시작. 시작/재생 오류 시 tts.speak 폴백.
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            mp.setDataSource(job.boosted.getAbsolutePath());
            mp.setVolume(1f, 1f);
            final String tag = job.tag; final int seq = job.seq;
            // start runs only after async prepare completes on the UI thread, and a failed start
            // falls back to spoken text.
            mp.setOnPreparedListener(m -> {
                try {
                    m.start();
                } catch (Exception | Error e) {
                    // player is cleared only if it still points at this instance, so a newer
                    // player set in the meantime is kept.
                    if (player == m) player = null;
                    releaseQuietly(m);
                    if (seq == speakSeq) fallbackSpeak(job.text, tag, seq);
                }
            });
            mp.setOnCompletionListener(m -> {
                if (player == m) player = null;
                releaseQuietly(m);
                // Only the current generation reports done; a superseded playback ends silently.
                if (seq == speakSeq) notifyTtsDone(tag);
            });
            mp.setOnErrorListener((m, w, ex) -> {
                if (player == m) player = null;
                releaseQuietly(m);
                if (seq == speakSeq) fallbackSpeak(job.text, tag, seq);
                // Returning true marks the error handled, so the completion listener does not also
                // fire.
                return true;
            });
            // Assigned before prepareAsync, so stopPlayer can release a player that is still
            // preparing.
            player = mp;
            mp.prepareAsync();
        } catch (Exception | Error e) {
            if (player == mp) player = null;
            if (mp != null) releaseQuietly(mp);
            if (job.seq == speakSeq) fallbackSpeak(job.text, job.tag, job.seq);
        }
    }

    private void fallbackSpeak(final String text, final String tag, final int seq) {
        // A stale generation never speaks, even through the fallback.
        if (seq != speakSeq) return;
        stopPlayer();
        if (tts == null || !ttsReady) { notifyTtsDone(tag); return; }
        String id = tag + "|f" + nextFileNo();
        // Registered before speak, so the end callback maps the id back to the caller's tag.
        fallbackIds.put(id, tag);
        try {
            Bundle p = new Bundle();
            p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
            // QUEUE_FLUSH discards anything still queued in the engine before speaking.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, p, id);
        } catch (Exception | Error e) {
            fallbackIds.remove(id);
            notifyTtsDone(tag);
        }
    }

    // JS의 stop(): 진행 중인 발성을 모두 끊는다.
    private void stopSpeaking() {
        speakSeq++;      // 대기 중인 합성 콜백 무력화
        dropCurrent();   // 예약/큐/재생 모두 끊기(dropCurrent 안에서 tts.stop)
        // Same 64-entry cap as startSpeaking, applied after dropCurrent has added more muted ids.
        if (muted.size() > 64) muted.clear();
    }

    private void onUtteranceDone(String id) {
        if (id == null) return;
        // Muted is checked first, so a dropped job never reaches synthDone even if it is still in
        // jobs.
        if (muted.remove(id)) { // 끊긴 발성의 onDone → 알리지 않고 임시파일만 정리
            SynthJob dead = jobs.remove(id); if (dead != null) deleteQuietly(dead.raw);
            fallbackIds.remove(id);
            return;
        }
        SynthJob job = jobs.remove(id);
        // A synthesis error also arrives here, so the job still goes through synthDone and falls
        // back to speech if boost reports failure.
        if (job != null) { synthDone(job); return; }
        String tag = fallbackIds.remove(id);
        if (tag != null) { notifyTtsDone(tag); return; }   // 폴백 발성 끝남
        // An id that matches nothing is sent to the page as is.
        notifyTtsDone(id);                                 // 매칭 못 한 경우도 콜백
    }

    private void stopPlayer() {
        // player is cleared before stopping, so listeners that fire during stop see a mismatch and
        // leave player alone.
        MediaPlayer mp = player; player = null;
        if (mp == null) return;
        try { mp.stop(); } catch (Exception e) { /* stop 안돼도 release로 */ }
        releaseQuietly(mp);
    }

    private static void releaseQuietly(MediaPlayer mp) {
        if (mp == null) return;
        // reset then release, each guarded separately, so a failing reset still lets release run.
        try { mp.reset(); } catch (Exception e) { /* */ }
        try { mp.release(); } catch (Exception e) { /* */ }
    }

    private static void deleteQuietly(File f) {
        if (f == null) return;
        // The result of delete is ignored; leftover speech files are removed by a later
        // pruneTtsCache.
        try { if (f.exists()) f.delete(); } catch (Exception e) { /* best-effort */ }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, not just at first creation.
        UpdateCheck.check(this);
    }
}
