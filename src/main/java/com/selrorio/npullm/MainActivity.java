package com.selrorio.npullm;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selrorio.npullm.rag.RagConfig;
import com.selrorio.npullm.search.SearchConfig;
import com.selrorio.npullm.speech.ModelPackInstaller;
import com.selrorio.npullm.speech.SpeechConfig;

import org.json.JSONObject;

/**
 * 主界面：一个 WebView 加载 assets/index.html，页面经 Bridge 调 Java，Java 经 evalJsStatic 回调页面。
 */
public class MainActivity extends Activity {

    private static volatile MainActivity current;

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

        static void _lambda$startServer$1(MainActivity act, String model, String extraArgs, int ctxSize, int threads,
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
            new Thread(new MainActivity$Bridge$$ExternalSyntheticLambda15(act, model, extraArgs, ctxSize, threads,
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
    }
}
