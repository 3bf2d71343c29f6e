/*
 * Checks each app reader graph against a local HTTP server on port 52001, started after the node
 * and stopped after the last test. Each test first runs one graph unchanged through assertRead,
 * which counts the rows each input row yields. It then runs a variant through assertRefused, which
 * expects FAILURE and an error fragment.
 */
package org.gardavan.oyez.app;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.gardavan.brackets.app.debug.AppApiStandIn;
import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The app readers through the node, against the API stand-in on 52001 (the test settings'
 * baseUrl): every list object there holds 23 records, so each input row gives 23 rows, paged. The
 * generators write one batch of 10 input rows.
 */
class AppReadersTest {
    static final String DIR = "src/test/resources/graphs/app/";
    /**
     * One server is shared by every test. stop(0) closes it at the end without waiting for open
     * exchanges.
     */
    static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        OyezNodeHarness.start();
        server = AppApiStandIn.start(52001);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** Runs the graph (with one text replaced) with 10 rows a batch. */
    static String[] run(String app, String text, String replacement) throws Exception {
        return runAndCollect(variant(DIR + app + ".xml", text, replacement), "ctx.rowBatchSize=10");
    }

    /** The run reads every page of each input row and writes full batches of 10 (its 3 rows last). */
    static void assertRead(String app, int inputRows, String... lines) throws Exception {
        // An empty text and replacement send the graph through the same variant path that the
        // refusals use.
        String[] run = run(app, "", "");
        assertRun(run, "FINISHED", lines);
        // Counts the row lines. split with limit -1 keeps a trailing empty piece, so the number of
        // pieces minus one equals the number of occurrences even when the output ends on one; for
        // 10 input rows that is 230.
        assertEquals(23 * inputRows, run[1].split("console: id:", -1).length - 1, run[1]);
        // 23 rows in batches of 10 make 3 packets per input row (10, 10, 3), so 10 input rows give
        // packets=30 and rows=230.
        assertTrue(run[1].contains("dataOut[packets=" + 3 * inputRows + ", rows=" + 23 * inputRows), run[1]);
    }

    static void assertRefused(String app, String text, String replacement, String error) throws Exception {
        assertRun(run(app, text, replacement), "FAILURE", error);
    }

    @Test
    void alienVaultReaderPagesByPageNumber() throws Exception {
        assertRead("alienvault", 1, "console: id:22,name:\"pulses-22\",object:\"/search/pulses\",q:\"ransomware\"");
        assertRefused("alienvault", "/search/pulses", "/search/pulse", "HTTP 404 for the object '/search/pulse'");
    }

    @Test
    void censysReaderFollowsTheCursorForEachInputRow() throws Exception {
        assertRead("censys", 10, "console: id:22,name:\"search-22\",object:\"/hosts/search\",q:\"data0\"",
                "console: id:22,name:\"search-22\",object:\"/hosts/search\",q:\"data1\"");
        assertRefused("censys", "value=\"censys\"", "value=\"nosuch\"", "There are no settings for the censys source 'nosuch'!");
    }

    @Test
    void gitHubReaderFillsThePathFromTheInputRow() throws Exception {
        assertRead("github", 10, "console: id:22,name:\"issues-22\",object:\"/repos/data1/engine/issues\"");
        // The settings' proxy carries the requests to a host that doesn't resolve here.
        String[] run = run("github", "value=\"github\"", "value=\"github-proxied\"");
        // This run checks only the output counts, which must be the same 30 packets and 230 rows
        // as the direct run.
        assertTrue(run[1].contains("dataOut[packets=30, rows=230"), run[1]);
        // Renaming the owner parameter leaves the {owner} placeholder in the path without a value,
        // and the run is refused.
        assertRefused("github", "\"owner\"", "\"user\"", "The object '/repos/{owner}/{repo}/issues' needs the parameter 'owner'!");
    }

    @Test
    void huggingfaceReaderPagesByOffsetAndNeedsItsTotal() throws Exception {
        assertRead("huggingface", 1, "console: id:22,name:\"rows-22\"");
        // Dropping the totals parameter must fail the run with a NullPointerException in its
        // output.
        assertRefused("huggingface", "<parameter name=\"totals\" value=\"0\"/>", "", "NullPointerException");
    }

    @Test
    void shodanReaderSendsTheKeyInTheQuery() throws Exception {
        assertRead("shodan", 1, "console: id:0,name:\"search-0\",object:\"/shodan/host/search\",query:\"port:22\"");
        // Emptying the query value must fail with the message that the query parameter is not a
        // valid operand.
        assertRefused("shodan", "'port:22'", "", "Parameter 'query' is not a valid operand");
    }

    @Test
    void tushareReaderPostsTheApiName() throws Exception {
        assertRead("tushare", 10, "console: id:9,name:\"daily-9\",object:\"/daily\",ts_code:\"data1\"");
        // A misspelled api name is refused, and the error code sent back appears in the message.
        assertRefused("tushare", "\"daily\"", "\"dayly\"", "tushare refused the object 'dayly': 40102");
    }
}
