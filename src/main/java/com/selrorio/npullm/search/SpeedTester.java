/*
 * Times one small search per channel and returns the channels ranked fastest first. measure sends
 * each ChannelSpec to the SearchService fetch method that matches its type, asking for three
 * results, and times the call with wall-clock time. It then sorts the elapsed milliseconds into a
 * status label. A call that throws is still recorded, as "timeout" with no results, and spLabel
 * supplies each entry's display name.
 */
package com.selrorio.npullm.search;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索引擎速度测试，发最小查询测每个引擎耗时。
 */
public final class SpeedTester {
    private SpeedTester() {}

    /**
     * Immutable record of one channel's measurement; hasResults is true only when the fetch
     * returned a non-empty list.
     */
    public static class EngineSpeedResult {
        public final String engineId;
        public final String engineLabel;
        public final int latencyMs;
        public final boolean hasResults;
        public final String status; // "fast" / "medium" / "slow" / "timeout"

        EngineSpeedResult(String engineId, String engineLabel, int latencyMs, boolean hasResults, String status) {
            this.engineId = engineId;
            this.engineLabel = engineLabel;
            this.latencyMs = latencyMs;
            this.hasResults = hasResults;
            this.status = status;
        }
    }

    public static List<EngineSpeedResult> measure(SearchService svc, List<SearchService.ChannelSpec> channels, String query) {
        List<EngineSpeedResult> out = new ArrayList<>();
        // A null service or a null channel list yields an empty list rather than an exception.
        if (svc == null || channels == null) return out;
        for (SearchService.ChannelSpec c : channels) {
            long start = System.currentTimeMillis();
            try {
                List<SearchService.SearchResult> res;
                // A null type reaches the default branch, as does any unknown type, so both are
                // tried as a SearXNG instance.
                String type = c.type == null ? "" : c.type;
                switch (type) {
                    case "searxng": res = svc.fetchSearxng(c, query, 3); break;
                    case "bing": case "bing_cn": res = svc.fetchBingHtml(c, query, 3); break;
                    case "ddg": res = svc.fetchDdgHtml(c, query, 3); break;
                    case "github": res = svc.fetchGithubApi(c, query, 3); break;
                    case "wikipedia": res = svc.fetchWikipediaApi(c, query, 3); break;
                    case "baidu": res = svc.fetchBaiduHtml(c, query, 3); break;
                    case "sogou": res = svc.fetchSogouHtml(c, query, 3); break;
                    default: res = svc.fetchSearxng(c, query, 3); break;
                }
                int latency = (int) (System.currentTimeMillis() - start);
                // The ranges include their lower bound: 499 ms is "fast", 500 and 1499 are
                // "medium", 2999 is "slow", and 3000 or more is "timeout" even when results came
                // back.
                String status = latency < 500 ? "fast" : latency < 1500 ? "medium" : latency < 3000 ? "slow" : "timeout";
                boolean ok = res != null && res.size() > 0;
                out.add(new EngineSpeedResult(c.id, spLabel(c), latency, ok, status));
            } catch (Throwable t) {
                long latency = System.currentTimeMillis() - start;
                out.add(new EngineSpeedResult(c.id, spLabel(c), (int) latency, false, "timeout"));
            }
        }
        // List.sort is stable, so channels with equal latency keep their input order.
        out.sort((a, b) -> Integer.compare(a.latencyMs, b.latencyMs));
        return out;
    }

    private static String spLabel(SearchService.ChannelSpec c) {
        if (c == null) return "";
        // Falls back to the channel id when the spec or its label is missing or empty.
        return (c.spec != null && c.spec.label != null && c.spec.label.length() > 0) ? c.spec.label : c.id;
    }
}
