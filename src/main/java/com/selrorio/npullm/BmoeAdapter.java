/*
 * Owns at most one BmoeSession, which start and stop create and tear down under the object lock,
 * and forwards each session callback straight to the matching LlamaServerManager push method.
 * Generation, cancel and statistics calls read the session into a local once, and return false or
 * -1.0 when none exists. A freshness flag tells callers whether the next turn must begin anew;
 * every start sets it and markTurnSent clears it. UiHook is a separate static relay that passes
 * chunk, reasoning and done events to whichever delegate is registered. Two static helpers pull
 * the prompt and max_tokens out of a chat-completions JSON body.
 */
package com.selrorio.npullm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * bmoe 适配层：把 BmoeSession 接进 LlamaServerManager，
 * 会话回调一律转发给 LlamaServerManager 的 pushBmoe* 方法。
 */
final class BmoeAdapter implements BmoeSession.Callbacks {

    private final LlamaServerManager llamaServer;
    private BmoeSession session;
    /**
     * True after construction and after each start until markTurnSent runs; callers read it
     * through needsFreshTurn to decide whether a turn must start over.
     */
    private volatile boolean nextTurnFresh = true;
    private volatile int genNPredict = 8192;
    private volatile boolean genThink = false;

    BmoeAdapter(LlamaServerManager llamaServer) {
        this.llamaServer = llamaServer;
    }

    // ---- 控制面 ----

    boolean hasSession() { return session != null; }

    boolean isGenerating() {
        BmoeSession s = session;
        return s != null && s.isGenerating();
    }

    /**
     * Does nothing while a session exists, so repeated starts never launch a second engine;
     * callbacks are attached before launch so that early state events reach llamaServer.
     */
    synchronized void start(String[] argv) {
        if (session != null) return;
        nextTurnFresh = true;  // 新会话：首轮需重新开始
        BmoeSession s = new BmoeSession(llamaServer.log());
        s.setCallbacks(this);
        session = s;
        s.launch(argv);
    }

    synchronized void stop() {
        BmoeSession s = session;
        // The field is cleared before s.stop(), so concurrent readers already see no session while
        // the old one shuts down.
        session = null;
        if (s != null) s.stop();
    }

    /**
     * Returns false without a session; otherwise it records numPredict and think, then returns
     * whatever the session's generate reports.
     */
    boolean generate(String prompt, int numPredict, boolean think,
                     boolean startsNewTurn) {
        BmoeSession s = session;
        if (s == null) return false;
        genNPredict = numPredict;
        genThink = think;
        return s.generate(prompt, numPredict, think, startsNewTurn);
    }

    /** 取消当前生成；无会话返回 false。 */
    boolean cancel() {
        BmoeSession s = session;
        if (s == null) return false;
        s.cancel();
        return true;
    }

    boolean needsFreshTurn() { return nextTurnFresh; }

    void markTurnSent() { nextTurnFresh = false; }

    /**
     * -1.0 means no session, here and in the two statistics methods below.
     */
    double tokPerSec() { BmoeSession s = session; return s == null ? -1.0 : s.lastTokPerSec(); }

    double cacheHitPct() { BmoeSession s = session; return s == null ? -1.0 : s.lastCacheHitPct(); }

    double loadSeconds() { BmoeSession s = session; return s == null ? -1.0 : s.loadSeconds(); }

    // ---- BmoeSession.Callbacks：桥到 llamaServer ----

    @Override
    public void onEngineState(int code, String phase) {
        llamaServer.pushBmoeState(code, phase);
    }

    @Override
    public void onEngineDied(int code) {
        llamaServer.pushBmoeDied(code);
    }

    @Override
    public void onChunk(String text) {
        llamaServer.pushBmoeChunk(text);
    }

    @Override
    public void onReasoning(String text) {
        llamaServer.pushBmoeReasoning(text);
    }

    @Override
    public void onGenDone(String stopReason, String toolCallsJson) {
        llamaServer.pushBmoeGenDone(stopReason, toolCallsJson);
    }

    // ---- UiHook：可替换的静态回调转发点 ----

    /** 把片段/完成事件转给当前登记的 Delegate（未登记则丢弃）。 */
    static final class UiHook {
        interface Delegate {
            void onChunk(String text);
            void onReasoning(String text);
            void onDone(String stopReason, String toolCallsJson);
        }
        /**
         * Each relay method copies this volatile into a local, so a concurrent setDelegate(null)
         * between the null check and the call cannot cause a NullPointerException.
         */
        private static volatile Delegate delegate;
        static void setDelegate(Delegate d) { delegate = d; }
        static void chunk(String piece) {
            Delegate d = delegate;
            if (d != null) d.onChunk(piece);
        }
        static void reasoning(String piece) {
            Delegate d = delegate;
            if (d != null) d.onReasoning(piece);
        }
        static void done(String stopReason, String toolCallsJson) {
            Delegate d = delegate;
            if (d != null) d.onDone(stopReason, toolCallsJson);
        }
        private UiHook() { }
    }

    // ---- 请求解析：从 chat.completions body 取字段 ----

    /** 从 OpenAI chat body 抽「System+User」展平成一段串。
     *  取末条 system 与末条 user；有 system 拼前；无 system 单 user；无 user 返回 null。 */
    static String promptFromMessages(String body) {
        try {
            JSONObject root = new JSONObject(body);
            JSONArray msgs = root.optJSONArray("messages");
            if (msgs == null || msgs.length() == 0) return null;
            String sys = null;
            String userText = null;
            // Later messages overwrite earlier ones, so only the last system and the last user
            // message survive; other roles such as assistant are ignored.
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.optJSONObject(i);
                if (m == null) continue;
                String role = m.optString("role", "");
                String content = m.optString("content", "");
                // When content is an array, the optString value above is replaced by the joined
                // text fields; parts without text add nothing.
                JSONArray parts = m.optJSONArray("content");   // 多段 content：拼各段 text
                if (parts != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < parts.length(); j++) {
                        JSONObject part = parts.optJSONObject(j);
                        if (part != null) sb.append(part.optString("text", ""));
                    }
                    content = sb.toString();
                }
                if ("system".equals(role)) {
                    sys = content;
                } else if ("user".equals(role)) {
                    userText = content; // 取末条 user
                }
            }
            if (userText == null || userText.isEmpty()) return null;
            // Example: system "Be brief" with user "hi" yields "[System]\nBe brief\n\n[User]\nhi";
            // an empty system is dropped and the bare user text is returned.
            if (sys != null && !sys.isEmpty()) {
                return "[System]\n" + sys + "\n\n[User]\n" + userText;
            }
            return userText;
        } catch (Exception e) {
            // Any JSON parse failure, including a body that is not an object, yields null just
            // like a missing user message.
            return null;
        }
    }

    /** 从 chat body 取 max_tokens；缺省 8192，解析失败 1024。 */
    static int maxTokensFrom(String body) {
        try {
            JSONObject root = new JSONObject(body);
            // A missing key gives 8192, and so does a value optInt cannot turn into a number; only
            // a body that fails to parse gives 1024.
            return root.optInt("max_tokens", 8192);
        } catch (Exception e) {
            return 1024;
        }
    }
}
