package com.selrorio.npullm.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.jsoup.Jsoup;
import org.junit.Test;

/** The public engines, the quote and the weather sources can't be reached here: their parsers read samples. */
public class ParsersTest {

    private static void first(List<SearchService.SearchResult> r, int n, String title, String url, String content) {
        assertEquals(n, r.size());
        assertEquals(title, r.get(0).title);
        assertEquals(url, r.get(0).url);
        assertEquals(content, r.get(0).content);
    }

    @Test
    public void readsHtmlResultPages() {
        first(SearchService.parseBingSerp(Jsoup.parse("<ol><li class=b_algo><h2><a href='https://a.org/x'>Alpha</a></h2>"
                + "<div class=b_caption><p>About alpha</p></div></li><li class=b_algo><h2><a href='/rel'>Rel</a></h2></li>"
                + "<li class=b_algo><h2><a href='https://b.org'>Beta</a></h2></li></ol>"), "li.b_algo", "h2", ".b_caption", 5),
                2, "Alpha", "https://a.org/x", "About alpha");
        first(SearchService.parseDdgLite(Jsoup.parse("<table><tr><td><a class=result-link "
                + "href='//duckduckgo.com/l/?uddg=https%3A%2F%2Fc.org%2Fp%3Fq%3D1&rut=z'>Gamma</a></td></tr>"
                + "<tr><td class=result-snippet>Gamma text</td></tr></table>"), 5),
                1, "Gamma", "https://c.org/p?q=1", "Gamma text");
        first(SearchService.parseBaiduSerp(Jsoup.parse("<div class=c-result data-log='{&quot;mu&quot;:&quot;https://d.cn/1&quot;}'>"
                + "<h3>Delta</h3><span class=c-summary-text>Delta text</span></div>"
                + "<div class=c-result data-log='{}'><h3>No url</h3></div>"), 5),
                1, "Delta", "https://d.cn/1", "Delta text");
        first(SearchService.parseSogouSerp(Jsoup.parse("<div class=vrResult><h3 class=vr-tit>"
                + "<a href='/link?url=https%3A%2F%2Fe.cn%2F2&x=1'>Epsilon</a></h3><p>Eps text</p></div>"
                + "<div class=vrResult><h3 class=vr-tit><a href='/relative'>Skip</a></h3></div>"), 5),
                1, "Epsilon", "https://e.cn/2", "Eps text");
    }

    @Test
    public void readsJsonResults() {
        first(SearchService.parseWikipediaJson("{\"query\":{\"search\":[{\"title\":\"Java Virtual Machine\","
                + "\"snippet\":\"a <span class=\\\"searchmatch\\\">virtual</span> machine\"},{\"title\":\"\"}]}}", 5),
                1, "Java Virtual Machine", "https://zh.wikipedia.org/wiki/Java%20Virtual%20Machine", "a virtual machine");
        first(SearchService.parseGithubJson("{\"items\":[{\"full_name\":\"o/fast\",\"html_url\":\"https://github.com/o/fast\","
                + "\"description\":\"Fast JSON\",\"stargazers_count\":1200},{\"full_name\":\"o/x\"}]}", 5),
                1, "o/fast", "https://github.com/o/fast", "Fast JSON · ★1200");
        assertEquals(0, SearchService.parseGithubJson("not json", 5).size());
    }

    @Test
    public void readsQuoteAndWeather() {
        StringBuilder f = new StringBuilder("v_sh600519=\"1~贵州茅台~600519~1688.00~1700.00");
        for (int i = 5; i < 30; i++) f.append("~x");
        f.append("~20261216150003~-12.00~-0.71~x~x\";");
        assertEquals("〔行情〕贵州茅台 600519 现价 1688.00 昨收 1700.00 -0.71%（腾讯行情 12-16 15:00）",
                QuoteProvider.render(QuoteProvider.parse(f.toString())));
        assertNull(QuoteProvider.parse("v_x=\"1~a~b\";"));
        assertEquals("sh600519", QuoteProvider.parseSuggest(
                "{\"QuotationCodeTable\":{\"Data\":[{\"QuoteID\":\"9.1\"},{\"QuoteID\":\"1.600519\"}]}}"));

        String[] geo = OpenMeteoProvider.parseGeo("{\"results\":[{\"latitude\":39.9,\"longitude\":116.4,\"name\":\"北京\"}]}");
        assertEquals("北京", geo[2]);
        assertEquals("〔天气〕北京 现在 3.5°C 多云 今天 -2.0~6.0°C", OpenMeteoProvider.render(OpenMeteoProvider.parseWeather(geo[2],
                "{\"current\":{\"temperature_2m\":3.5,\"weather_code\":2},"
                        + "\"daily\":{\"temperature_2m_max\":[6.0,7],\"temperature_2m_min\":[-2.0,0]}}")));
        assertNull(OpenMeteoProvider.parseWeather("北京", "{\"current\":{}}"));
    }

    @Test
    public void registryDropsUnknownTypes() {
        List<EngineRegistry.EngineSpec> e = EngineRegistry.parse("{\"engines\":[{\"id\":\"a\",\"type\":\"bing\"},"
                + "{\"id\":\"b\",\"type\":\"altavista\"},{\"id\":\"c\"}]}");
        assertEquals(1, e.size());
        assertEquals("a", e.get(0).id);
    }
}
