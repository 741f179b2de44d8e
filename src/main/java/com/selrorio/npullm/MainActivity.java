package com.selrorio.npullm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.selrorio.npullm.rag.ChatStore;
import com.selrorio.npullm.rag.RagConfig;
import com.selrorio.npullm.rag.RagForegroundService;
import com.selrorio.npullm.rag.RagService;
import com.selrorio.npullm.search.DataSources;
import com.selrorio.npullm.search.EngineRegistry;
import com.selrorio.npullm.search.SearchConfig;
import com.selrorio.npullm.search.SearchController;
import com.selrorio.npullm.search.SearchForegroundService;
import com.selrorio.npullm.search.SearchServer;
import com.selrorio.npullm.search.SearchService;
import com.selrorio.npullm.speech.ModelPackInstaller;
import com.selrorio.npullm.speech.SpeechAsr;
import com.selrorio.npullm.speech.SpeechAsrService;
import com.selrorio.npullm.speech.SpeechConfig;
import com.selrorio.npullm.speech.SpeechForegroundService;
import com.selrorio.npullm.speech.SpeechPcm;
import com.selrorio.npullm.speech.SpeechPlayer;
import com.selrorio.npullm.speech.SpeechRecorder;
import com.selrorio.npullm.speech.SpeechTts;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主界面：一个 WebView 加载 assets/index.html，页面经 Bridge 调 Java，Java 经 evalJsStatic 回调页面。
 */
public class MainActivity extends Activity {

    private static volatile MainActivity current;

    static final int REQ_MEDIA = 41;
    static final int REQ_REC = 42;
    static final int REQ_RAG_DIR = 43;
    static final int REQ_SPEECH_PACK = 44;
    static final int REQ_SPEECH_DIR = 45;
    static final int REQ_ASR_REC = 46;

    /** 语音模型导入选择器对应的 kind（asr / tts）。 */
    private volatile String speechKind = "tts";
    private volatile boolean asrRecPending = false;

    private WebView web;
    LlamaServerManager llama;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCtx.init(this);
        RagConfig.init(this);
        SearchConfig.init(this);
        SpeechConfig.init(this);
        ModelPackInstaller.init(this);
        llama = LlamaServerManager.get(this);
        BmoeAdapter.UiHook.setDelegate(new BmoeAdapter.UiHook.Delegate() {
            public void onChunk(String text) { callJs("onBmoeChunk", text); }
            public void onReasoning(String text) { callJs("onBmoeReasoning", text); }
            public void onDone(String stopReason, String toolCallsJson) { callJs("onBmoeDone", stopReason, toolCallsJson); }
        });
        BmoeModelManager.get(this).setNotifier(json -> evalJsStatic("window.onDlStatus && window.onDlStatus(" + json + ")"));
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(this), "Bridge");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        current = this;
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || uri == null) return;
        if (requestCode == REQ_MEDIA) new Thread(() -> storePicked(uri), "media-pick").start();
        if (requestCode == REQ_RAG_DIR) {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            RagConfig.setDirUri(uri.toString());
            callJs("onRagDir", uri.toString());
        }
        if (requestCode == REQ_SPEECH_PACK) ModelPackInstaller.startPackImport(this, uri, speechKind);
        if (requestCode == REQ_SPEECH_DIR) ModelPackInstaller.startDirImport(this, uri, speechKind);
    }

    /** 选来的文件存进 chatmedia，回调 onMediaPicked(ref, describe)。 */
    private void storePicked(Uri uri) {
        try {
            String name = displayName(uri);
            int dot = name.lastIndexOf('.');
            String ext = dot > 0 ? name.substring(dot)
                    : "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
            String ref = ChatMedia.store(this, getContentResolver().openInputStream(uri), name, ext);
            callJs("onMediaPicked", ref, ChatMedia.describe(this, ref));
        } catch (Exception e) {
            callJs("onMediaPicked", null, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQ_REC && granted && ChatMedia.recordPendingPermission) {
            ChatMedia.recordPendingPermission = false;
            evalJsStatic("window.onRecStarted && window.onRecStarted(" + ChatMedia.startRecording() + ")");
        }
        if (requestCode == REQ_ASR_REC && granted && asrRecPending) {
            asrRecPending = false;
            String r = SpeechRecorder.start(this);
            callJs("onAsrRecStarted", r == null ? "" : r);
        }
    }

    /** 后台解码 + 识别一段音频，结果（或错误）经 onAsrResult。 */
    void transcribe(File wav, String lang) {
        new Thread(() -> {
            String out;
            try {
                SpeechAsr.Result r = SpeechAsr.recognize(this, SpeechPcm.decode(this, wav), 16000, lang);
                out = new JSONObject().put("ok", true).put("text", r.text).put("lang", r.lang)
                        .put("duration_ms", r.durationMs).toString();
            } catch (Exception e) {
                out = "{\"ok\":false,\"error\":" + JSONObject.quote(errorText(e)) + "}";
            }
            evalJsStatic("window.onAsrResult && window.onAsrResult(" + out + ")");
        }, "asr-transcribe").start();
    }

    private static String errorText(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** 在页面里执行一段 JS（UI 线程）；页面未建时丢弃。 */
    public static void evalJsStatic(String js) {
        MainActivity a = current;
        if (a == null) return;
        a.runOnUiThread(() -> a.web.evaluateJavascript(js, null));
    }

    /** 调 window.fn(args…)，参数按 JSON 字符串传。 */
    static void callJs(String fn, String... args) {
        StringBuilder sb = new StringBuilder("window.").append(fn).append(" && window.").append(fn).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(JSONObject.quote(args[i]));
        }
        evalJsStatic(sb.append(')').toString());
    }

    /** 页面侧的 Java 入口（window.Bridge）。 */
    public static final class Bridge {
        private final MainActivity act;

        Bridge(MainActivity act) {
            this.act = act;
        }

        static void startServerBlocking(MainActivity act, String model, String extraArgs, int ctxSize, int threads,
                                        String host, int port, boolean flashAttn, int gpuLayers, int batchSize,
                                        String mmproj, String apiKey, boolean jinja, boolean noMmap,
                                        String chatTemplate, String cacheType) {
            act.llama.start(model, extraArgs, ctxSize, threads, host, port, flashAttn, gpuLayers, batchSize,
                    mmproj, apiKey, jinja, noMmap, chatTemplate, cacheType);
        }

        @JavascriptInterface
        public void startServer(String model, String extraArgs, int ctxSize, int threads, String host, int port,
                                boolean flashAttn, int gpuLayers, int batchSize, String mmproj, String apiKey,
                                boolean jinja, boolean noMmap, String chatTemplate, String cacheType) {
            new Thread(new LlamaStartTask(act, model, extraArgs, ctxSize, threads,
                    host, port, flashAttn, gpuLayers, batchSize, mmproj, apiKey, jinja, noMmap, chatTemplate,
                    cacheType), "llama-start").start();
        }

        @JavascriptInterface
        public void stopServer() { act.llama.stop(); }

        @JavascriptInterface
        public String serverStatus() { return act.llama.statusJson(); }

        @JavascriptInterface
        public String serverLog() { return act.llama.log().toString(); }

        /** 在 bmoe 引擎上生成；片段经 onBmoeChunk/onBmoeReasoning，结束经 onBmoeDone。 */
        @JavascriptInterface
        public boolean bmoeChat(String body, boolean think) {
            BmoeAdapter b = act.llama.bmoe();
            String prompt = BmoeAdapter.promptFromMessages(body);
            if (!b.hasSession()) return act.llama.reject("bmoe 引擎未启动");
            if (prompt == null) return act.llama.reject("请求里没有 user 消息");
            boolean fresh = b.needsFreshTurn();
            if (!b.generate(prompt, BmoeAdapter.maxTokensFrom(body), think, fresh)) {
                return act.llama.reject("bmoe 忙或不可用");
            }
            if (fresh) b.markTurnSent();
            return true;
        }

        @JavascriptInterface
        public boolean bmoeCancel() { return act.llama.bmoe().cancel(); }

        // ---- 模型文件 ----

        @JavascriptInterface
        public String modelList() { return BmoeModelManager.listJson(act); }

        /** null=已受理；否则错误文案。进度经 onDlStatus。 */
        @JavascriptInterface
        public String modelDownload(String url) { return BmoeModelManager.get(act).startDownload(url); }

        @JavascriptInterface
        public String modelImport(String path) { return BmoeModelManager.get(act).startImport(path); }

        @JavascriptInterface
        public String modelStatus() { return BmoeModelManager.get(act).statusJson(); }

        @JavascriptInterface
        public String modelDelete(String name) { return BmoeModelManager.delete(act, name); }

        // ---- 聊天记录 ----

        @JavascriptInterface
        public long chatAppend(String cid, String role, String content, long ts) {
            return ChatStore.get(act).append(cid, role, content, ts);
        }

        @JavascriptInterface
        public String chatHistory(String cid, int limit) { return ChatStore.get(act).historyJson(cid, limit); }

        @JavascriptInterface
        public long chatCount() { return ChatStore.get(act).count(); }

        @JavascriptInterface
        public int chatClear() { return ChatStore.get(act).clearAll(); }

        // ---- 聊天多媒体 ----

        /** 打开系统选择器（image / audio / video）；结果经 onMediaPicked(ref, describe)。 */
        @JavascriptInterface
        public void mediaPick(String kind) {
            String type = "audio".equals(kind) || "video".equals(kind) ? kind + "/*" : "image/*";
            act.runOnUiThread(() -> act.startActivityForResult(
                    new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type), REQ_MEDIA));
        }

        @JavascriptInterface
        public String mediaDescribe(String ref) { return ChatMedia.describe(act, ref); }

        @JavascriptInterface
        public String mediaKind(String ref) { return ChatMedia.kindFor(act, ref); }

        @JavascriptInterface
        public void mediaDelete(String ref) { ChatMedia.deleteRef(act, ref); }

        @JavascriptInterface
        public void mediaWipe() { ChatMedia.wipeAll(act); }

        /** 开始录音；无 RECORD_AUDIO 时先申请，授权后开录并回调 onRecStarted。 */
        @JavascriptInterface
        public String recStart() {
            if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ChatMedia.recordPendingPermission = true;
                act.runOnUiThread(() -> act.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_REC));
                return "{\"pending\":\"permission\"}";
            }
            return ChatMedia.startRecording();
        }

        @JavascriptInterface
        public String recStop(boolean finish) { return ChatMedia.stopRecording(act, finish); }

        @JavascriptInterface
        public boolean recording() { return ChatMedia.isRecording(); }

        // ---- RAG ----

        @JavascriptInterface
        public void ragStart() { RagForegroundService.start(act); }

        @JavascriptInterface
        public void ragStop() { RagForegroundService.stop(act); }

        @JavascriptInterface
        public String ragStatus() { return RagService.get(act).status(); }

        @JavascriptInterface
        public String ragSettings() {
            try {
                return new JSONObject().put("enabled", RagConfig.enabled()).put("port", RagConfig.port())
                        .put("topK", RagConfig.topK()).put("minScore", RagConfig.minScore())
                        .put("recallOn", RagConfig.recallOn()).put("kbOn", RagConfig.kbOn())
                        .put("autoEmbed", RagConfig.autoEmbed()).put("dir", RagConfig.dirUri()).toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /** 改一项 RAG 设置；null=已保存，否则错误文案。 */
        @JavascriptInterface
        public String ragSet(String name, String value) {
            boolean on = "true".equals(value) || "1".equals(value);
            try {
                switch (name) {
                    case "enabled": RagConfig.setEnabled(on); break;
                    case "port":
                        if (!RagConfig.validatePort(Integer.parseInt(value))) return "端口须在 1024..65535，且不是 8080/8081";
                        RagConfig.setPort(Integer.parseInt(value)); break;
                    case "topK": RagConfig.setTopK(Integer.parseInt(value)); break;
                    case "minScore": RagConfig.setMinScore(Float.parseFloat(value)); break;
                    case "recallOn": RagConfig.setRecallOn(on); break;
                    case "kbOn": RagConfig.setKbOn(on); break;
                    case "autoEmbed": RagConfig.setAutoEmbed(on); break;
                    default: return "未知设置: " + name;
                }
            } catch (NumberFormatException e) {
                return "不是数字: " + value;
            }
            return null;
        }

        /** 门禁密钥（reset 时换新），与其指纹。 */
        @JavascriptInterface
        public String ragKey(boolean reset) {
            String k = reset ? RagConfig.resetGateKey() : RagConfig.ensureGateKey();
            return "{\"key\":" + JSONObject.quote(k) + ",\"fp\":" + JSONObject.quote(RagConfig.gateKeyFingerprint()) + "}";
        }

        /** 目录选择器；选中的目录树成为默认知识库目录，回调 onRagDir(uri)。 */
        @JavascriptInterface
        public void ragPickDir() {
            act.runOnUiThread(() -> act.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_RAG_DIR));
        }

        /** 后台索引目录（空串=默认目录），结果经 onRagIndexed。 */
        @JavascriptInterface
        public void ragIndex(String dir, boolean rebuild) {
            String d = dir == null || dir.isEmpty() ? RagConfig.dirUri() : dir;
            new Thread(() -> evalJsStatic("window.onRagIndexed && window.onRagIndexed("
                    + RagService.get(act).index(d, rebuild) + ")"), "rag-index").start();
        }

        @JavascriptInterface
        public void ragIndexChat(boolean force) {
            new Thread(() -> evalJsStatic("window.onRagIndexed && window.onRagIndexed("
                    + RagService.get(act).indexChat(force) + ")"), "rag-index-chat").start();
        }

        @JavascriptInterface
        public String ragSearch(String query, int k, float minScore, long libId) {
            return RagService.get(act).search(query, k, minScore, libId);
        }

        @JavascriptInterface
        public String ragRecall(String query, int k) { return RagService.get(act).recall(query, k); }

        @JavascriptInterface
        public String ragSearchDocs(String query, int k, float minScore) {
            return RagService.get(act).searchDocs(query, k, minScore);
        }

        @JavascriptInterface
        public String ragDrop(long libId) { return RagService.get(act).drop(libId); }

        // ---- 联网搜索 ----

        /** 起 :8081 搜索服务；端口被占则直接记错（状态经 searchStatus）。 */
        @JavascriptInterface
        public void searchStart() {
            int port = SearchConfig.searchPort();
            if (SearchController.isPortBusy(port)) {
                SearchController.onServerFailed("端口 " + port + " 已被占用");
                return;
            }
            SearchController.onToggleRequested();
            SearchForegroundService.start(act);
        }

        @JavascriptInterface
        public void searchStop() { SearchForegroundService.stop(act); }

        /** {state, port, err, today}：today 为今日已服务的搜索次数。 */
        @JavascriptInterface
        public String searchStatus() {
            String s = SearchController.statusJson();
            return s.substring(0, s.length() - 1) + ",\"today\":" + SearchConfig.requestsToday() + "}";
        }

        @JavascriptInterface
        public String searchSettings() {
            try {
                return new JSONObject().put("baseUrl", SearchConfig.baseUrl()).put("port", SearchConfig.searchPort())
                        .put("key", SearchConfig.gateKey()).toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /** 改一项搜索设置（baseUrl / port / key）；null=已保存，否则错误文案。 */
        @JavascriptInterface
        public String searchSet(String name, String value) {
            switch (name) {
                case "baseUrl": SearchConfig.setBaseUrl(value); return null;
                case "key": SearchConfig.setGateKey(value); return null;
                case "port":
                    try {
                        if (!SearchConfig.validatePortRange(Integer.parseInt(value))) return "端口须在 1024..65535，且不是 8080";
                        SearchConfig.setSearchPort(Integer.parseInt(value));
                        return null;
                    } catch (NumberFormatException e) {
                        return "不是数字: " + value;
                    }
                default: return "未知设置: " + name;
            }
        }

        /** 注册表里的引擎与各自的有效开关。 */
        @JavascriptInterface
        public String engines() {
            JSONArray out = new JSONArray();
            try {
                for (EngineRegistry.EngineSpec e : EngineRegistry.parse(SearchConfig.assetText("engines.json"))) {
                    out.put(new JSONObject().put("id", e.id).put("label", e.label).put("type", e.type)
                            .put("on", SearchConfig.engineEnabled(e.id, e.defaultOn)));
                }
            } catch (Exception ignored) {
            }
            return out.toString();
        }

        @JavascriptInterface
        public void setEngine(String id, boolean on) { SearchConfig.setEngineEnabled(id, on); }

        /** 为一条提问联网搜索，编成提示词区块（有结构化行时插入）；什么都没有时返回 ""。 */
        @JavascriptInterface
        public String webSearch(String query) {
            SearchService.SearchResponse r = new SearchService().search(new SearchService.SearchRequest(
                    query, SearchConfig.defaultCount(), SearchServer.registryChannels()));
            String block = SearchService.buildSearchBlock(String.join(",", r.sources), r.results,
                    SearchService.BLOCK_MAX_CHARS);
            String line = DataSources.structuredLine(query);
            return line == null ? block : SearchService.insertStructuredLine(block, line, SearchService.BLOCK_MAX_CHARS);
        }

        // ---- 语音 ----

        @JavascriptInterface
        public void ttsStart() { SpeechForegroundService.start(act); }

        @JavascriptInterface
        public void ttsStop() { SpeechForegroundService.stop(act); }

        @JavascriptInterface
        public void asrStart() { SpeechAsrService.start(act); }

        @JavascriptInterface
        public void asrStop() { SpeechAsrService.stop(act); }

        /** 模型包状态，外加服务是否在跑、端口与密钥指纹。 */
        @JavascriptInterface
        public String speechStatus(String kind) {
            String k = SpeechConfig.kindOf(kind);
            try {
                return new JSONObject(ModelPackInstaller.status(k))
                        .put("alive", "asr".equals(k) ? SpeechAsrService.alive : SpeechForegroundService.alive)
                        .put("port", SpeechConfig.port(k)).put("key_fp", SpeechConfig.gateKeyFingerprint(k)).toString();
            } catch (Exception e) {
                return ModelPackInstaller.status(k);
            }
        }

        @JavascriptInterface
        public String speechKey(String kind, boolean reset) {
            String k = reset ? SpeechConfig.resetGateKey(kind) : SpeechConfig.ensureGateKey(kind);
            return "{\"key\":" + JSONObject.quote(k) + ",\"fp\":" + JSONObject.quote(SpeechConfig.gateKeyFingerprint(kind)) + "}";
        }

        /** null=已保存，否则错误文案。 */
        @JavascriptInterface
        public String speechSetPort(String kind, int port) {
            if (!SpeechConfig.validatePort(kind, port)) return "端口须在 1024..65535，避开 8080-8083 与另一语音端口: " + port;
            SpeechConfig.setPort(kind, port);
            return null;
        }

        @JavascriptInterface
        public void ttsSetSid(int sid) { SpeechConfig.setTtsSid(sid); }

        /** 文件选择器选模型包（zip / tar.gz），导入进度经 speechStatus。 */
        @JavascriptInterface
        public void speechImportPack(String kind) {
            act.speechKind = SpeechConfig.kindOf(kind);
            act.runOnUiThread(() -> act.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_SPEECH_PACK));
        }

        /** 目录选择器选模型目录。 */
        @JavascriptInterface
        public void speechImportDir(String kind) {
            act.speechKind = SpeechConfig.kindOf(kind);
            act.runOnUiThread(() -> act.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_SPEECH_DIR));
        }

        /** 切换当前模型；已载入的引擎放掉，下次请求载入新模型。 */
        @JavascriptInterface
        public void speechUse(String kind, String name) {
            SpeechConfig.setActiveName(act, kind, name);
            if ("asr".equals(SpeechConfig.kindOf(kind))) SpeechAsr.shutdown(); else SpeechTts.shutdown();
        }

        /** 后台合成并播放；播完经 onSpeechPlayDone，出错经 onSpeechError。 */
        @JavascriptInterface
        public void ttsSpeak(String text, float speed) {
            new Thread(() -> {
                String err;
                try {
                    err = SpeechPlayer.play(act, SpeechTts.synthesize(act, text, speed));
                } catch (Exception e) {
                    err = errorText(e);
                }
                if (err != null) callJs("onSpeechError", err);
            }, "tts-speak").start();
        }

        @JavascriptInterface
        public void speakStop() { SpeechPlayer.stop(); }

        @JavascriptInterface
        public boolean ttsPlaying() { return SpeechPlayer.playing(); }

        /** 开始语音输入录音；无权限时先申请，授权后开录并回调 onAsrRecStarted。 */
        @JavascriptInterface
        public String asrRecStart() {
            String r = SpeechRecorder.start(act);
            if ("no_permission".equals(r)) {
                act.asrRecPending = true;
                act.runOnUiThread(() -> act.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_ASR_REC));
            }
            return r;
        }

        @JavascriptInterface
        public String asrRecStatus() { return SpeechRecorder.statusJson(); }

        /** 停录并识别，结果经 onAsrResult。 */
        @JavascriptInterface
        public void asrRecStop(String lang) {
            String path = SpeechRecorder.stop(act);
            if (path == null) {
                evalJsStatic("window.onAsrResult && window.onAsrResult({\"ok\":false,\"error\":\"录音太短\"})");
            } else {
                act.transcribe(new File(path), lang);
            }
        }

        /** 自检：合成一段测试 WAV，走同样的解码与识别，结果经 onAsrResult。 */
        @JavascriptInterface
        public void asrSelfTest() {
            File wav = new File(act.getCacheDir(), "asr-selftest.wav");
            try {
                ChatMedia.writeTestWav(wav, 16000, 1);
            } catch (Exception e) {
                evalJsStatic("window.onAsrResult && window.onAsrResult({\"ok\":false,\"error\":"
                        + JSONObject.quote(errorText(e)) + "})");
                return;
            }
            act.transcribe(wav, "");
        }

        /** 发送前把请求里的 media_ref 指针换成内联内容；无指针原样返回。 */
        @JavascriptInterface
        public String materialize(String requestJson, boolean skipVideo) {
            if (!ChatMedia.hasRefs(requestJson)) return requestJson;
            String m = ChatMedia.materializeRefs(act, requestJson, skipVideo);
            return m != null ? m : requestJson;
        }
    }
}
