/*
 * Runs each text-operator graph of DIR through the shared node and checks either its result rows
 * or its failure message. run drives a graph and checks its final state. rows pulls the JSON rows
 * printed for port result1 out of the node output, and names and assertRows compare them. failure
 * runs a copy of a graph with one text swapped by variant and expects FAILURE. The node is started
 * once before any test, and each test then runs its graphs on it.
 */
package org.gardavan.oyez.text;

import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.gardavan.txtx.lang.LanguageService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The text operators (masking, extractors, segmenters, splitters, filter, language) run through the node. */
class TextOperatorsTest {
    /**
     * Graphs share the directory that TextGenerators reads its TSV files from, so graph names and
     * side files such as ansj-dict.csv resolve under one path.
     */
    static final String DIR = TextGenerators.DIR;

    /**
     * One node serves every test of the class, so it must be up before the first graph runs.
     */
    @BeforeAll
    static void startNode() throws Exception {
        OyezNodeHarness.start();
    }

    /** Runs a graph of DIR, expects the state, and returns the node output of that run. */
    static String run(String graph, String state) throws Exception {
        // A name starting with "/" is used as given and any other is taken as a file under DIR.
        // run[0] is the final state and is compared to the expected one; run[1], the collected
        // node output, is returned.
        String[] run = runAndCollect(graph.startsWith("/") ? graph : DIR + graph);
        assertEquals(state, run[0], graph);
        return run[1];
    }

    /** The result rows of a finished run, each as compact JSON. */
    static List<String> rows(String graph) throws Exception {
        String output = run(graph, "FINISHED");
        List<String> rows = new ArrayList<String>();
        // Each match marks one result block of port result1, and the JSON after it is read, so
        // several blocks add up to one list in output order while other ports are ignored.
        Matcher m = Pattern.compile("Process result: task=\\w+, port=result1, rows:\n").matcher(output);
        while (m.find()) {
            // JsonParser.parseReader on a JsonReader reads just the next JSON value, so the log
            // text that follows the object does not break the parse.
            JsonReader reader = new JsonReader(new StringReader(output.substring(m.end())));
            // toString gives compact JSON such as ["r1","张三",...], the form every expected string
            // here is written in.
            for (JsonElement row : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("rows")) {
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Runs the graph with one text replaced, expects FAILURE and returns the node output of the run. */
    static String failure(String graph, String text, String replacement) throws Exception {
        // The changed graph that variant returns is passed straight to run, which keeps names
        // starting with "/" as they are.
        return run(variant(DIR + graph, text, replacement), "FAILURE");
    }

    /**
     * Only presence is checked: order, extra rows and duplicates do not fail it.
     */
    static void assertRows(List<String> rows, String... expected) {
        for (String row : expected) {
            assertTrue(rows.contains(row), row + " not in " + rows);
        }
    }

    static void assertContains(String text, String part) {
        assertTrue(text.contains(part), part + " not in " + text);
    }

    @Test
    void maskingOperatorsMaskTheirColumns() throws Exception {
        // names keeps the JSON quotes on strings, so text values are expected quoted, as in "张**",
        // and numbers bare.
        assertEquals("\"张**\",\"J**n Smith\",\"李*\"", names(rows("index-masking.xml"), 1));
        assertEquals("\"*@163.com\",\"*@example.org\",\"*@qq.com\"", names(rows("position-masking.xml"), 2));
        assertEquals("\"张XX\",\"JYY\",\"李ZZ\"", names(rows("replace-masking.xml"), 1));
        // variant takes text and replacement pairs: beginIndex 1 becomes 0 and endIndex 0 becomes
        // 1, which moves the replaced span, so 张三丰 gives XX丰 instead of 张XX.
        assertEquals("\"XX丰\",\"YYhn Smith\",\"ZZ\"", names(rows(variant(DIR + "replace-masking.xml", "\"beginIndex\" value=\"1\"",
                "\"beginIndex\" value=\"0\"", "\"endIndex\" value=\"0\"", "\"endIndex\" value=\"1\"")), 1));
        // Column 3 is the price. The value -1 keeps one decimal, so 1234.567 gives 1234.6, and -2
        // keeps two, giving 1234.57.
        assertEquals("1234.6,98.8,0.5", names(rows("round-masking.xml"), 3));
        assertEquals("1234.57,98.76,0.5", names(rows(variant(DIR + "round-masking.xml", "value=\"-1\"", "value=\"-2\"")), 3));
        // Each name comes back with its first two characters moved to the end: 张三丰 gives 丰张三 and
        // John Smith gives hn SmithJo, while the two-character 李四 is unchanged.
        assertEquals("\"丰张三\",\"hn SmithJo\",\"李四\"", names(rows("shift-masking.xml"), 1));
        List<String> shuffled = rows("shuffle-masking.xml");
        // Rows keep their order by id, with r1 first and r3 third, whatever the shuffle did to the
        // values.
        assertTrue(shuffled.get(0).startsWith("[\"r1\",") && shuffled.get(2).startsWith("[\"r3\","), shuffled.toString());
        for (String pair : new String[] {"\"张三丰\",\"zhangsan@163.com\",1234.567", "\"John Smith\",\"john.smith@example.org\",98.76"}) {
            // Each name must still share a row with its own price, fields 0 and 2 of the pair, so
            // the check holds for any order the shuffle picks.
            assertTrue(shuffled.stream().anyMatch(r -> r.contains(pair.split(",")[0]) && r.contains(pair.split(",")[2])), shuffled.toString());
        }
        // A column the rows lack fails here with an index of -1, not with the named-column message
        // the segmenters give.
        assertContains(failure("index-masking.xml", "value=\"name\"", "value=\"nosuch\""), "Index -1 out of bounds");
        assertContains(failure("position-masking.xml", "value=\"*\"", "value=\"\""), "Parameter 'maskingValue' has no value!");
        assertContains(failure("replace-masking.xml", "value=\"key\"", "value=\"nosuch\""), "Index -1 out of bounds");
        // The same masking on qty, index 5, returns bare numbers, so the result is still read back
        // as a number.
        assertEquals("34512,-42,7", names(rows(variant(DIR + "shift-masking.xml", "value=\"name\"", "value=\"qty\"")), 5));
    }

    /** The values of one column of the rows, joined by commas. */
    static String names(List<String> rows, int column) {
        List<String> values = new ArrayList<String>();
        for (String row : rows) {
            values.add(JsonParser.parseString(row).getAsJsonArray().get(column).toString());
        }
        return String.join(",", values);
    }

    @Test
    void extractorsFindIocsPhoneNumbersTimesAndSentences() throws Exception {
        // Rows are joined with line breaks so that one contains check can cover the end of one
        // row's list.
        String iocs = String.join("\n", rows("ioc-extractor.xml"));
        assertContains(iocs, "{\"iocType\":\"URL\",\"offset\":28,\"ioc\":\"http://evil.example.com/a.php\"}");
        assertContains(iocs, "{\"iocType\":\"IPV4\",\"offset\":64,\"ioc\":\"192.168.10.24\"}");
        assertContains(iocs, "{\"iocType\":\"MD5\",\"offset\":117,\"ioc\":\"d41d8cd98f00b204e9800998ecf8427e\"}");
        // The EMAIL and the second IPV4 must be adjacent and close a list, so both come from the
        // same row.
        assertContains(iocs, "{\"iocType\":\"EMAIL\",\"offset\":50,\"ioc\":\"admin@example.org\"},{\"iocType\":\"IPV4\",\"offset\":73,\"ioc\":\"8.8.8.8\"}]");
        // The last row finds nothing and yields an empty list, and no row reports a DOMAIN, not
        // even for the host of the URL.
        assertTrue(iocs.endsWith(",[]]") && !iocs.contains("\"DOMAIN\""), iocs);
        String phones = String.join("\n", rows("phnum-extractor.xml"));
        assertContains(phones, "{\"phoneText\":\"13812345678\",\"phoneNumber\":\"+8613812345678\",\"offset\":82}");
        assertContains(phones, "{\"phoneText\":\"+1 650-253-0000\",\"phoneNumber\":\"+16502530000\",\"offset\":87}");
        String times = String.join("\n", rows("time-extractor.xml"));
        // Dates in both languages resolve to full timestamps, with 00:00 when the text gives no
        // time of day. 今天 is checked only as RELATIVE because its resolved time depends on the day
        // of the run.
        assertContains(times, "{\"timeSimilarity\":\"EXACT\",\"offset\":5,\"timeText\":\"2024年3月5日 14点\",\"time\":\"2024-03-05 14:00:00.000\"}");
        assertContains(times, "{\"timeSimilarity\":\"EXACT\",\"offset\":11,\"timeText\":\"March 5, 2024\",\"time\":\"2024-03-05 00:00:00.000\"}");
        assertContains(times, "\"timeSimilarity\":\"RELATIVE\",\"offset\":62,\"timeText\":\"今天\"");
        assertRows(rows("paragraphs-extractor.xml"), "[\"r1\",\"明天北京天气很好！\"]", "[\"r2\",\"Call +1 650-253-0000 today.\"]",
                "[\"r3\",\"上海的天气预报说今天有雨。\"]");
        assertContains(failure("ioc-extractor.xml", "value=\"text\"", "value=\"nosuch\""), "Index -1 out of bounds");
        // Pointing the extractor at the price column, which holds Doubles, fails on the cast.
        assertContains(failure("time-extractor.xml", "value=\"text\"", "value=\"price\""), "Double cannot be cast");
        assertContains(failure("paragraphs-extractor.xml", "value=\"sentence\"", "value=\"block\""), "\"blockParameter\" is null");
    }

    @Test
    void segmentersCutChineseAndEnglishTerms() throws Exception {
        List<String> tokens = rows("ansj-segmenter.xml");
        // The last two fields are the start and end offsets, end exclusive: 张三 runs from 19 to 21,
        // two characters.
        assertRows(tokens, "[\"r1\",\"张三\",\"nr\",0.0,10,19,21]", "[\"r3\",\"上海\",\"ns\",0.0,8,54,56]");
        assertTrue(tokens.stream().anyMatch(t -> t.startsWith("[\"r2\",\"weather\",")), tokens.toString());
        // Column 7 lists numbered term/nature@offset entries. In r3 both 天气 and 天气预报 start at 57,
        // so overlapping terms are all kept.
        assertEquals("[\"1:北京/ns@22\",\"2:北京/ns@105\",\"3:天气/n@107\"],[\"1:weather/n@114\",\"2:Beijing/ns@125\"],"
                + "[\"1:天气/n@57\",\"2:天气预报/n@57\"]", names(rows("acda-segmenter.xml"), 7));
        // Switching the mode to dict with ansj-dict.csv makes 天气预报 one term from 57 to 61.
        assertRows(rows(variant(DIR + "ansj-segmenter.xml", "value=\"analysis\"",
                "value=\"dict\"/><parameter name=\"dictFile\" value=\"" + DIR + "ansj-dict.csv\"")), "[\"r3\",\"天气预报\",\"n\",0.0,10,57,61]");
        assertContains(failure("ansj-segmenter.xml", "value=\"id\"", "value=\"nosuch\""), "There is no column named 'nosuch'!");
        assertContains(failure("acda-segmenter.xml", "terms.csv", "missing.csv"), "00000019.msg: seg, lfs://fs");
    }

    @Test
    void luceneKeepsTheRowsWhoseTermsMatchTheFilter() throws Exception {
        // Only r1 and r2 pass. As the failure message below shows, the expression is 北京 OR
        // (weather AND NOT rain).
        assertEquals("\"r1\",\"r2\"", names(rows("lucene-filter.xml"), 0));
        // Cutting the expression short leaves it unbalanced, and it is refused when the graph
        // runs.
        assertContains(failure("lucene-filter.xml", "(weather AND NOT rain)", "(weather AND"), "Invalid expression '北京 OR (weather AND'");
    }

    @Test
    void splittersCutTextsIntoChaptersParagraphsAndBlocks() throws Exception {
        assertRows(rows("chapters-splitter.xml"), "[\"r1\",\"二、说明\\n明天北京天气很好！样本哈希 d41d8cd98f00b204e9800998ecf8427e。\\n\"]");
        List<String> blocks = rows("paragraphs-splitter.xml");
        // There are four blocks, and r1's 二、说明 block is the second, so r1 yields at least two
        // blocks before r2 starts.
        assertTrue(blocks.size() == 4 && blocks.get(1).startsWith("[\"r1\",\"二、说明\\n") && blocks.get(2).startsWith("[\"r2\",\"On March"), blocks.toString());
        // Each piece begins with the line break that followed the previous delimiter and leaves
        // out the delimiter itself, such as ！ or 。.
        assertRows(rows("pattern-splitter.xml"), "[\"r1\",\"\\n二、说明\\n明天北京天气很好\"]", "[\"r3\",\"\\n上海的天气预报说今天有雨\"]");
        // These rows carry no id, only the text piece, and text-split.xml must give the same
        // pieces.
        assertRows(rows("text-splitter.xml"), "[\"二、说明\\n明天北京天气很好！样本哈希 d41d8cd98f00b204e9800998ecf8427e。\"]", "[\"Chapter\"]");
        assertRows(rows("text-split.xml"), "[\"二、说明\\n明天北京天气很好！样本哈希 d41d8cd98f00b204e9800998ecf8427e。\"]", "[\"Chapter\"]");
        assertContains(String.join("\n", rows("ninja-splitter.xml")), "the quick brown fox jumps over the lazy dog, hello world 2024!");
        assertContains(failure("chapters-splitter.xml", "value=\"10\"", "value=\"0\""), "maxTitleSize less than 1!");
        assertContains(failure("paragraphs-splitter.xml", "INCLUDE", "MIDDLE"), "No enum constant");
        assertContains(failure("pattern-splitter.xml", "[。！？!?]", "[。"), "PatternSyntaxException");
        // Replacing the parameter with nothing removes bytesSize, and the graph is refused.
        assertContains(failure("text-splitter.xml", "<parameter name=\"bytesSize\" value=\"60\"/>", ""), "Parameter 'bytesSize' has no value!");
        assertContains(failure("ninja-splitter.xml", "</parameters>", "<parameter name=\"dictFile\" value=\"missing.txt\"/></parameters>"), "00000019.msg: split, lfs://fs");
    }

    @Test
    void tikTokenSplitterAndMergerCountRealTokens() throws Exception {
        assertRows(rows("tiktoken-splitter.xml"), "[\"r2\",\" nice. It is sunny.\"]", "[\"r3\",\"预报说今天有雨。\"]");
        assertRows(rows("tiktoken-merger.xml"), "[\"r2\",\"Chapter\\nOn March 5, 2024 at 10:30 pm\"]",
                "[\"r2\",\" John emailed admin@example.org from 8.8.8.8. Call\"]",
                // the last block of each id is written when the input ends
                "[\"r2\",\" nice. It is sunny.\"]", "[\"r3\",\"4!\\n上海的天气预报说今天有雨。\"]");
        // a text longer than blockSize keeps the tokens after its last full block
        StringBuilder r2 = new StringBuilder();
        // With blockSize 5, r2 is cut into many blocks. Joining them in output order must give its
        // whole text back, so no token is lost or repeated.
        for (String row : rows(variant(DIR + "tiktoken-merger.xml", "value=\"CL100K_BASE\"/><parameter name=\"blockSize\" value=\"20\"",
                "value=\"CL100K_BASE\"/><parameter name=\"blockSize\" value=\"5\""))) {
            JsonArray values = JsonParser.parseString(row).getAsJsonArray();
            if (values.get(0).getAsString().equals("r2")) {
                r2.append(values.get(1).getAsString());
            }
        }
        assertEquals("Chapter\nOn March 5, 2024 at 10:30 pm John emailed admin@example.org from 8.8.8.8. Call +1 650-253-0000 today.\n"
                + "The weather in Beijing is nice. It is sunny.", r2.toString());
        assertContains(failure("tiktoken-splitter.xml", "CL100K_BASE", "NOPE"), "No enum constant com.knuddels.jtokkit.api.EncodingType.NOPE");
        // The whole parameter run is matched so that only the idColumn value changes.
        assertContains(failure("tiktoken-merger.xml", "\"idColumn\" value=\"id\"/><parameter name=\"columnName\" value=\"text\"/><parameter name=\"encodingType\" value=\"CL100K_BASE\"/><parameter name=\"blockSize\" value=\"20\"",
                "\"idColumn\" value=\"nosuch\"/><parameter name=\"columnName\" value=\"text\"/><parameter name=\"encodingType\" value=\"CL100K_BASE\"/><parameter name=\"blockSize\" value=\"20\""), "There is no column named 'nosuch'!");
    }

    @Test
    void languageRecognizerNamesTheLanguage() throws Exception {
        // Column 7 holds the language code of each row, in row order.
        assertEquals("\"zh-CN\",\"en\",\"en\"", names(rows("language-recognizer.xml"), 7));
        assertContains(failure("language-recognizer.xml", "value=\"text\"", "value=\"nosuch\""), "Index -1 out of bounds");
    }

    @Test
    void fastTextRecognizerAsksTheLanguageService() throws Exception {
        // The recognizer graph reaches this service on 51400. It is stopped in finally so that a
        // failing assert does not leave it listening for later tests.
        LanguageService service = new LanguageService(51400);
        service.start();
        try {
            assertEquals("\"zh-CN\",\"en\",\"en\"", names(rows("fasttext-recognizer.xml"), 7));
            // The graph is moved to 51401, where nothing was started, so the connect fails.
            assertContains(failure("fasttext-recognizer.xml", "51400", "51401"), "Connect to 127.0.0.1:51401");
        } finally {
            service.stop();
        }
    }
}
