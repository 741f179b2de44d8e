package com.selrorio.npullm.search;

/**
 * 外部实时数据源的统一出口。
 *
 * <p>把 {@link QuoteProvider}（行情）与 {@link OpenMeteoProvider}（天气）
 * 折叠成一个"返回短结构化行或 null"的入口。</p>
 *
 * <p>不识别意图直接返回 null（不联网）；超时/解析失败返回 null（不抛异常）。</p>
 */
public class DataSources {

    /**
     * 行情/天气主入口。
     *
     * <p>对用户话做意图识别：识别到行情（{@link QuoteProvider#isQuoteIntent}）就
     * {@link QuoteProvider#lookup} 一次快照并渲染；否则识别到天气（{@link OpenMeteoProvider#isWeatherIntent}）
     * 就 {@link OpenMeteoProvider#lookup} 一次城市天气并渲染；都不识别或渲染得到 null 就返回 null。</p>
     *
     * <p>{@code line == null / trim 后为空 / 两种意图都不命中} 返回 null（不联网）；
     * lookup 抛出的异常被吞掉并返回 null。行情优先，天气其次。</p>
     *
     * <p>返回的行带渲染前缀"〔行情〕"/"〔天气〕"。</p>
     */
    public static String structuredLine(String line) {
        if (line == null) return null;
        String t = line.trim();
        if (t.length() == 0) return null;
        QuoteProvider qp = new QuoteProvider();
        // Quote intent wins: once it matches, its result is returned even when null. A line that
        // mentions both 股价 and 天气 never reaches the weather lookup.
        if (QuoteProvider.isQuoteIntent(t)) {
            try {
                return QuoteProvider.render(qp.lookup(t));
            } catch (Throwable e) {
                // Throwable also covers errors thrown by lookup or render, and any of them yields
                // null.
                return null;
            }
        }
        if (OpenMeteoProvider.isWeatherIntent(t)) {
            try {
                return OpenMeteoProvider.render(new OpenMeteoProvider().lookup(t));
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }
}
