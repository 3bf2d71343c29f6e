// Part of the model API stand-in: Baidu AI Cloud's routes (aip.baidubce.com).
package standin.modelapi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * <ul>
 * <li>GET /oauth/2.0/token?grant_type=client_credentials&amp;client_id=..&amp;client_secret=..: an
 * access token when the secret is one of the accepted keys, else 401 with "error".</li>
 * </ul>
 * Every other route needs "access_token" (a token issued here) in the query, else it answers an
 * "error_code" 110:
 * <ul>
 * <li>POST /rpc/2.0/ai_custom/v1/wenxinworkshop/chat/&lt;model&gt;: "result" echoes the last
 * message; /completions/&lt;model&gt;: "result" echoes the "prompt"; /embeddings/&lt;model&gt;:
 * each "input" hashed into a unit vector of 384 dimensions. Usage counts words.</li>
 * <li>POST /rest/2.0/ocr/v1/general_basic and accurate_basic (form "image", base64): the lines that
 * Debian's tesseract reads in the image.</li>
 * <li>POST /rest/2.0/image-classify/v2/advanced_general (form "image"): the image's main colours
 * (keyword, score = share of the pixels, root "colour").</li>
 * <li>POST /rpc/2.0/mt/texttrans/v1 ({"from", "to", "q"}): each line of q translated word by word
 * through a small English-Chinese glossary (words it lacks stay as they are).</li>
 * </ul>
 */
public class BaiduApi extends ProviderApi {
    protected static final String CHAT = "/rpc/2.0/ai_custom/v1/wenxinworkshop/";
    protected static final String[][] GLOSSARY = {{"hello", "你好"}, {"world", "世界"}, {"weather", "天气"},
            {"today", "今天"}, {"good", "好"}, {"green", "绿"}, {"tea", "茶"}, {"like", "喜欢"}, {"is", "是"},
            {"garden", "花园"}, {"book", "书"}, {"read", "读"}, {"morning", "早上"}, {"city", "城市"},
            {"water", "水"}, {"river", "河"}, {"data", "数据"}, {"model", "模型"}, {"we", "我们"}, {"i", "我"},
            {"cat", "猫"}, {"sleeps", "睡觉"}, {"the", "这"}, {"in", "在"}};
    protected static final Object[][] COLOURS = {{"black", 0, 0, 0}, {"white", 255, 255, 255},
            {"grey", 128, 128, 128}, {"red", 220, 30, 30}, {"green", 30, 160, 60}, {"blue", 30, 60, 200},
            {"yellow", 240, 220, 40}, {"orange", 240, 140, 30}, {"purple", 130, 50, 160}};

    protected final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public BaiduApi(ModelApiAnswers answers) {
        super(answers);
    }

    protected static ModelApiAnswers.Answer errorCode(int code, String message) {
        JsonObject jo = new JsonObject();
        jo.addProperty("error_code", code);
        jo.addProperty("error_msg", message);
        return ModelApiAnswers.json(200, jo);
    }

    @Override
    public ModelApiAnswers.Answer answer(ModelApiServer.HttpRequest request, String path) throws IOException {
        if (!host(request).equals("aip.baidubce.com")) {
            return null;
        }
        Map<String, String> query = query(request);
        if (path.equals("/oauth/2.0/token")) {
            return token(query);
        }
        if (!tokens.contains(query.getOrDefault("access_token", ""))) {
            return errorCode(110, "Access token invalid or no longer valid");
        }
        if (path.startsWith(CHAT + "chat/")) {
            return chat(ModelApiAnswers.body(request));
        }
        if (path.startsWith(CHAT + "completions/")) {
            JsonObject req = ModelApiAnswers.body(request);
            String prompt = ModelApiAnswers.string(req, "prompt", "");
            // The result is the prompt itself, while Baidu's completions route returns text that
            // the model writes after the prompt.
            return prompt.isEmpty() ? errorCode(336003, "prompt must not be empty") : result(prompt, prompt);
        }
        // The model named in the path is ignored, so every model gives 384 dimensions, as Baidu's
        // Embedding-V1 does; its bge_large models give 1024.
        if (path.startsWith(CHAT + "embeddings/")) {
            return embeddings(ModelApiAnswers.body(request));
        }
        // Both routes run the same local tesseract, reading English only, while Baidu serves
        // accurate_basic with a separate higher-precision recognizer and reads Chinese as well.
        if (path.equals("/rest/2.0/ocr/v1/general_basic") || path.equals("/rest/2.0/ocr/v1/accurate_basic")) {
            return ocr(form(request));
        }
        if (path.equals("/rest/2.0/image-classify/v2/advanced_general")) {
            return classify(form(request));
        }
        if (path.equals("/rpc/2.0/mt/texttrans/v1")) {
            return translate(ModelApiAnswers.body(request));
        }
        return errorCode(3, "Unsupported openapi method");
    }

    protected ModelApiAnswers.Answer token(Map<String, String> query) {
        JsonObject jo = new JsonObject();
        if (!"client_credentials".equals(query.get("grant_type"))) {
            jo.addProperty("error", "unsupported_grant_type");
            jo.addProperty("error_description", "The authorization grant type is not supported");
            return ModelApiAnswers.json(400, jo);
        }
        if (query.getOrDefault("client_id", "").isEmpty() || !answers.keys.contains(query.get("client_secret"))) {
            jo.addProperty("error", "invalid_client");
            jo.addProperty("error_description", "Client authentication failed");
            return ModelApiAnswers.json(401, jo);
        }
        // Issued tokens stay in the set for the life of the process, so expires_in is only
        // reported: Baidu's tokens lapse after that many seconds, while these never do.
        String token = "24." + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        jo.addProperty("access_token", token);
        jo.addProperty("expires_in", 2592000);
        jo.addProperty("scope", "public");
        return ModelApiAnswers.json(200, jo);
    }

    protected static Map<String, String> form(ModelApiServer.HttpRequest request) {
        return params(new String(request.body, StandardCharsets.ISO_8859_1));
    }

    protected ModelApiAnswers.Answer result(String prompt, String result) {
        JsonObject jo = new JsonObject();
        jo.addProperty("id", "as-" + UUID.randomUUID());
        jo.addProperty("object", "chat.completion");
        jo.addProperty("created", System.currentTimeMillis() / 1000);
        jo.addProperty("result", result);
        jo.addProperty("is_truncated", false);
        jo.addProperty("need_clear_history", false);
        jo.add("usage", ModelApiAnswers.usage(ModelApiAnswers.words(prompt), ModelApiAnswers.words(result)));
        return ModelApiAnswers.json(200, jo);
    }

    protected ModelApiAnswers.Answer chat(JsonObject req) {
        JsonElement messages = req.get("messages");
        if (messages == null || !messages.isJsonArray() || messages.getAsJsonArray().size() == 0) {
            return errorCode(336003, "messages must not be empty");
        }
        StringBuilder prompt = new StringBuilder();
        String last = "";
        for (JsonElement m : messages.getAsJsonArray()) {
            last = ModelApiAnswers.string(m.getAsJsonObject(), "content", "");
            prompt.append(last).append(' ');
        }
        // The result echoes only the last message's content, while Baidu's chat route returns a
        // reply that the model generates from the whole history.
        return result(prompt.toString(), last);
    }

    protected ModelApiAnswers.Answer embeddings(JsonObject req) {
        JsonElement input = req.get("input");
        if (input == null || !input.isJsonArray() || input.getAsJsonArray().size() == 0) {
            return errorCode(336003, "input must not be empty");
        }
        JsonArray data = new JsonArray();
        int tokens = 0;
        for (int i = 0; i < input.getAsJsonArray().size(); i++) {
            String text = input.getAsJsonArray().get(i).getAsString();
            JsonObject item = new JsonObject();
            item.addProperty("object", "embedding");
            item.add("embedding", floats(ModelApiAnswers.embed(text, 384)));
            item.addProperty("index", i);
            data.add(item);
            tokens += ModelApiAnswers.words(text);
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("id", "as-" + UUID.randomUUID());
        jo.addProperty("object", "embedding_list");
        jo.add("data", data);
        jo.add("usage", ModelApiAnswers.usage(tokens, 0));
        return ModelApiAnswers.json(200, jo);
    }

    protected static byte[] image(Map<String, String> form) {
        String image = form.get("image");
        if (image == null || image.isEmpty()) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(image);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    protected ModelApiAnswers.Answer ocr(Map<String, String> form) throws IOException {
        byte[] bytes = image(form);
        if (bytes == null) {
            // Only the image field is read. Baidu's OCR routes also accept a url in place of the
            // image, which is answered 216101 here.
            return errorCode(216101, "param image not exist");
        }
        if (ImageIO.read(new ByteArrayInputStream(bytes)) == null) {
            return errorCode(216201, "image format error");
        }
        JsonArray words = new JsonArray();
        for (String line : tesseract(bytes).split("\n")) {
            if (!line.trim().isEmpty()) {
                JsonObject item = new JsonObject();
                item.addProperty("words", line.trim());
                words.add(item);
            }
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("log_id", System.nanoTime());
        jo.addProperty("words_result_num", words.size());
        jo.add("words_result", words);
        return ModelApiAnswers.json(200, jo);
    }

    /**
     * The text of an image by Debian's tesseract (English).
     */
    public static String tesseract(byte[] image) throws IOException {
        File file = File.createTempFile("modelapi", ".img");
        try {
            Files.write(file.toPath(), image);
            Process p = new ProcessBuilder("tesseract", file.getAbsolutePath(), "stdout", "-l", "eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = p.getInputStream().readAllBytes();
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("tesseract failed on " + file);
            }
            return new String(out, StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            file.delete();
        }
    }

    /**
     * Baidu's advanced_general names the objects and scenes it recognises and gives their category
     * as root; here each keyword is one of the nine fixed colours nearest to the pixels.
     */
    protected ModelApiAnswers.Answer classify(Map<String, String> form) throws IOException {
        byte[] bytes = image(form);
        if (bytes == null) {
            return errorCode(216101, "param image not exist");
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            return errorCode(216201, "image format error");
        }
        int[] counts = new int[COLOURS.length];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int best = 0;
                long bestDistance = Long.MAX_VALUE;
                for (int c = 0; c < COLOURS.length; c++) {
                    long dr = ((rgb >> 16) & 0xff) - (int) COLOURS[c][1];
                    long dg = ((rgb >> 8) & 0xff) - (int) COLOURS[c][2];
                    long db = (rgb & 0xff) - (int) COLOURS[c][3];
                    long distance = dr * dr + dg * dg + db * db;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = c;
                    }
                }
                counts[best]++;
            }
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int c = 0; c < COLOURS.length; c++) {
            if (counts[c] > 0) {
                order.add(c);
            }
        }
        order.sort((a, b) -> counts[b] - counts[a]);
        JsonArray result = new JsonArray();
        double pixels = (double) image.getWidth() * image.getHeight();
        for (int c : order.subList(0, Math.min(5, order.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("keyword", (String) COLOURS[c][0]);
            item.addProperty("score", Math.round(counts[c] / pixels * 1000) / 1000.0);
            item.addProperty("root", "colour");
            result.add(item);
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("log_id", System.nanoTime());
        jo.addProperty("result_num", result.size());
        jo.add("result", result);
        return ModelApiAnswers.json(200, jo);
    }

    protected static boolean chinese(String text) {
        return text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
    }

    /**
     * A line word by word through the glossary: English words (case aside) to Chinese, or Chinese
     * (the longest glossary term first) to English words.
     */
    public static String translate(String line, String from, String to) {
        if (from.equals(to)) {
            return line;
        }
        // Translation goes word by word through the small glossary, keeping the word order and any
        // unknown word, while Baidu's service translates whole sentences between any pair it
        // supports.
        if (to.equals("zh")) {
            Map<String, String> en = new LinkedHashMap<String, String>();
            for (String[] pair : GLOSSARY) {
                en.put(pair[0], pair[1]);
            }
            StringBuilder sbud = new StringBuilder();
            for (String token : line.split("(?<=\\W)|(?=\\W)")) {
                sbud.append(en.getOrDefault(token.toLowerCase(), token.equals(" ") ? "" : token));
            }
            return sbud.toString();
        }
        List<String> words = new ArrayList<String>();
        int i = 0;
        outer:
        while (i < line.length()) {
            for (int len = Math.min(4, line.length() - i); len > 0; len--) {
                for (String[] pair : GLOSSARY) {
                    if (pair[1].equals(line.substring(i, i + len))) {
                        words.add(pair[0]);
                        i += len;
                        continue outer;
                    }
                }
            }
            words.add(line.substring(i, i + 1));
            i++;
        }
        return String.join(" ", words).replaceAll(" ?([，。,.!?！？]) ?", "$1 ").trim();
    }

    protected ModelApiAnswers.Answer translate(JsonObject req) {
        String q = ModelApiAnswers.string(req, "q", "");
        String to = ModelApiAnswers.string(req, "to", "");
        if (q.trim().isEmpty() || to.isEmpty()) {
            return errorCode(31101, "Param Error: q and to are required");
        }
        String from = ModelApiAnswers.string(req, "from", "auto");
        if (from.equals("auto")) {
            // Only Chinese and English are told apart here, by the presence of any Han character,
            // while Baidu's auto detection covers its other languages too.
            from = chinese(q) ? "zh" : "en";
        }
        JsonArray trans = new JsonArray();
        for (String line : q.split("\n")) {
            JsonObject item = new JsonObject();
            item.addProperty("src", line);
            item.addProperty("dst", translate(line, from, to));
            trans.add(item);
        }
        JsonObject result = new JsonObject();
        result.addProperty("from", from);
        result.addProperty("to", to);
        result.add("trans_result", trans);
        JsonObject jo = new JsonObject();
        jo.add("result", result);
        jo.addProperty("log_id", System.nanoTime());
        return ModelApiAnswers.json(200, jo);
    }
}
