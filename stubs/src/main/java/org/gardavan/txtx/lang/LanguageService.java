// Stand-in for the fastText language-identification service that FastTextLanguageRecognizer asks over HTTP.
package org.gardavan.txtx.lang;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonObject;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A language service on loopback: a GET or POST of the form parameter "text" (query string or
 * url-encoded body) is answered with a JSON object of the likely languages, the likeliest first,
 * each with its probability: {"zh-CN":0.99999}. The text decides (LangDetector's n-gram
 * profiles); a request without text gets 400. Run: java ... org.gardavan.txtx.lang.LanguageService [port].
 */
public class LanguageService {
    protected final HttpServer server;

    public LanguageService(int port) throws IOException {
        new LangDetector();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    protected void handle(HttpExchange exchange) throws IOException {
        String form = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String text = parameter(body.isEmpty() ? form : body, "text");
        if (text == null) {
            text = parameter(form, "text");
        }
        byte[] answer;
        int status = 200;
        if (text == null || text.isEmpty()) {
            status = 400;
            answer = "{\"error\":\"no text\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            JsonObject languages = new JsonObject();
            List<DetectedLanguage> detected = LangDetector.detector.getProbabilities(
                    CommonTextObjectFactories.forDetectingOnLargeText().forText(text));
            for (DetectedLanguage language : detected) {
                languages.addProperty(language.getLocale().toString(), language.getProbability());
            }
            answer = languages.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    protected static String parameter(String form, String name) {
        if (form == null) {
            return null;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        LanguageService service = new LanguageService(args.length > 0 ? Integer.parseInt(args[0]) : 51400);
        service.start();
        System.out.println("Language service listens on 127.0.0.1:" + service.server.getAddress().getPort());
    }
}
