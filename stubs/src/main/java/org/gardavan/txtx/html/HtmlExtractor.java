// Stand-in for the maker's HtmlExtractor: only the members this project calls.
package org.gardavan.txtx.html;

import org.jsoup.Jsoup;

/**
 * The text of an HTML document or fragment (jsoup).
 */
public abstract class HtmlExtractor {
    /** The visible text, whitespace normalized; scripts, styles and tags dropped. */
    public static String extractText(String html) {
        return Jsoup.parse(html).text();
    }

    /** The HTML as well-formed XHTML: unclosed elements closed, attributes quoted, entities escaped. */
    public static String correctHtmlElement(String html) {
        org.jsoup.nodes.Document document = Jsoup.parse(html);
        document.outputSettings().syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml)
                .escapeMode(org.jsoup.nodes.Entities.EscapeMode.xhtml);
        return document.html();
    }
}
