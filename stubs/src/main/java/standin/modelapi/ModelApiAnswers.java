// Part of the model API stand-in: each API's answer, computed from the request.
package standin.modelapi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The OpenAI routes:
 * <ul>
 * <li>POST /v1/completions and /v1/chat/completions: a body with "messages" gets a chat answer
 * whose content echoes the last message; else each of the "n" choices' text echoes the prompt
 * with its line breaks folded into spaces. Usage counts words.</li>
 * <li>POST /v1/embeddings: each input's words hashed into a unit vector of "dimensions" (8).</li>
 * <li>POST /v1/images/generations: a PNG of "size" whose stripes are coloured by the prompt's
 * words, as "b64_json" or as a "url" to GET /files/&lt;name&gt; here.</li>
 * <li>POST /v1/audio/transcriptions: the uploaded WAV's transcript from pocketsphinx.</li>
 * </ul>
 */
public class ModelApiAnswers {
    protected final Set<String> keys;
    protected final File fileDir;
    /** The other provider families' routes, each in its own file, tried first (by the request's host). */
    protected final List<ProviderApi> providers = new ArrayList<ProviderApi>(List.of(
            new BaiChuanApi(this),
            new CohereApi(this),
            new BaiduApi(this),
            new MoonShotApi(this),
            new StabilityApi(this)));

    public ModelApiAnswers(Set<String> keys, File fileDir) {
        this.keys = keys;
        this.fileDir = fileDir;
    }

    public static class Answer {
        public int status;
        public String contentType;
        public byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public static Answer json(int status, Object o) {
        return new Answer(status, "application/json", ModelApiServer.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    public static Answer error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        // Only status 401 gets "invalid_request_error". OpenAI also labels 400 and 404 request
        // errors "invalid_request_error", while this stub gives them "api_error".
        error.addProperty("type", status == 401 ? "invalid_request_error" : "api_error");
        JsonObject jo = new JsonObject();
        jo.add("error", error);
        return new Answer(status, "application/json", jo.toString().getBytes(StandardCharsets.UTF_8));
    }

    public Answer answer(ModelApiServer.HttpRequest request) throws IOException {
        String path = request.path;
        int q = path.indexOf('?');
        if (q != -1) {
            path = path.substring(0, q);
        }
        for (ProviderApi provider : providers) {
            Answer answer = provider.answer(request, path);
            if (answer != null) {
                return answer;
            }
        }
        if (request.method.equals("GET") && path.startsWith("/files/")) {
            File file = new File(fileDir, new File(path.substring(7)).getName());
            if (!file.isFile()) {
                return error(404, "No such file: " + path);
            }
            return new Answer(200, "image/png", Files.readAllBytes(file.toPath()));
        }
        String auth = request.header("authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            return error(401, "You didn't provide an API key.");
        }
        String key = auth.substring(7).trim();
        if (!keys.contains(key)) {
            return error(401, "Incorrect API key provided: " + mask(key) + ".");
        }
        if (!request.method.equals("POST")) {
            return error(405, "Method not allowed: " + request.method);
        }
        switch (path) {
            case "/v1/completions":
            // Both paths share one handler. So the stub takes "messages" on /v1/completions and
            // "prompt" on /v1/chat/completions, where the OpenAI API rejects each.
            case "/v1/chat/completions":
                return completion(body(request));
            case "/v1/embeddings":
                return embeddings(body(request));
            case "/v1/images/generations":
                return images(body(request));
            case "/v1/audio/transcriptions":
                return transcription(request);
            default:
                return error(404, "Unknown request path: " + path);
        }
    }

    protected static String mask(String key) {
        return key.length() <= 4 ? "****" : key.substring(0, 2) + "****" + key.substring(key.length() - 2);
    }

    protected static JsonObject body(ModelApiServer.HttpRequest request) {
        JsonElement je = JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8));
        if (!je.isJsonObject()) {
            throw new IllegalArgumentException("The body is not a JSON object!");
        }
        return je.getAsJsonObject();
    }

    protected static String string(JsonObject jo, String name, String defaultValue) {
        JsonElement je = jo.get(name);
        return je == null || je.isJsonNull() ? defaultValue : je.getAsString();
    }

    protected static int words(String text) {
        String t = text.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    protected static JsonObject usage(int prompt, int completion) {
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", prompt);
        usage.addProperty("completion_tokens", completion);
        usage.addProperty("total_tokens", prompt + completion);
        return usage;
    }

    protected Answer completion(JsonObject req) {
        // A missing "model" becomes "unknown" in the answer, where the OpenAI API refuses the
        // request with a 400 error because the field is required.
        String model = string(req, "model", "unknown");
        JsonObject jo = new JsonObject();
        jo.addProperty("id", "cmpl-" + UUID.randomUUID());
        jo.addProperty("model", model);
        jo.addProperty("created", System.currentTimeMillis() / 1000);
        JsonArray choices = new JsonArray();
        // For chat, "n" is ignored and exactly one choice is returned. OpenAI returns n choices.
        if (req.has("messages")) {
            JsonArray messages = req.getAsJsonArray("messages");
            if (messages.size() == 0) {
                return error(400, "'messages' must not be empty.");
            }
            int promptWords = 0;
            for (JsonElement m : messages) {
                promptWords += words(string(m.getAsJsonObject(), "content", string(m.getAsJsonObject(), "message", "")));
            }
            JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
            String content = string(last, "content", string(last, "message", ""));
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", content);
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            choices.add(choice);
            jo.addProperty("object", "chat.completion");
            jo.add("choices", choices);
            jo.add("usage", usage(promptWords, words(content)));
            return json(200, jo);
        }
        String prompt = string(req, "prompt", null);
        if (prompt == null) {
            return error(400, "'prompt' is required.");
        }
        String text = prompt.trim().replaceAll("\\s*\\n\\s*", " ");
        int n = req.has("n") ? req.get("n").getAsInt() : 1;
        for (int i = 0; i < n; i++) {
            JsonObject choice = new JsonObject();
            choice.addProperty("index", i);
            choice.addProperty("text", text);
            choice.addProperty("finish_reason", "stop");
            choices.add(choice);
        }
        jo.addProperty("object", "text_completion");
        jo.add("choices", choices);
        jo.add("usage", usage(words(prompt), n * words(text)));
        return json(200, jo);
    }

    /**
     * Each word adds +1 or -1 (by its hash) to one coordinate (by its hash); the sum is scaled to
     * length 1.
     */
    public static float[] embed(String text, int dimension) {
        float[] v = new float[dimension];
        for (String word : text.toLowerCase().split("\\W+")) {
            if (word.isEmpty()) {
                continue;
            }
            byte[] h = md5(word);
            int index = ((h[0] & 0xff) << 8 | (h[1] & 0xff)) % dimension;
            v[index] += (h[2] & 1) == 0 ? 1f : -1f;
        }
        double norm = 0;
        for (float f : v) {
            norm += f * f;
        }
        norm = Math.sqrt(norm);
        for (int i = 0; norm > 0 && i < v.length; i++) {
            v[i] = (float) (v[i] / norm);
        }
        return v;
    }

    protected static byte[] md5(String word) {
        try {
            return MessageDigest.getInstance("MD5").digest(word.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected Answer embeddings(JsonObject req) {
        JsonElement input = req.get("input");
        if (input == null || input.isJsonNull()) {
            return error(400, "'input' is required.");
        }
        List<String> inputs = new ArrayList<String>();
        if (input.isJsonArray()) {
            for (JsonElement je : input.getAsJsonArray()) {
                inputs.add(je.getAsString());
            }
        } else {
            inputs.add(input.getAsString());
        }
        int dimension = req.has("dimensions") ? req.get("dimensions").getAsInt() : 8;
        JsonArray data = new JsonArray();
        int tokens = 0;
        for (int i = 0; i < inputs.size(); i++) {
            JsonObject item = new JsonObject();
            item.addProperty("object", "embedding");
            item.addProperty("index", i);
            JsonArray embedding = new JsonArray();
            for (float f : embed(inputs.get(i), dimension)) {
                embedding.add(f);
            }
            item.add("embedding", embedding);
            data.add(item);
            tokens += words(inputs.get(i));
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("object", "list");
        jo.add("data", data);
        jo.addProperty("model", string(req, "model", "unknown"));
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", tokens);
        usage.addProperty("total_tokens", tokens);
        jo.add("usage", usage);
        return json(200, jo);
    }

    /**
     * A PNG with one vertical stripe per word of the prompt, coloured by the word's hash.
     */
    public static byte[] image(String prompt, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        String[] words = prompt.trim().isEmpty() ? new String[] {""} : prompt.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            byte[] h = md5(words[i]);
            g.setColor(new Color(h[0] & 0xff, h[1] & 0xff, h[2] & 0xff));
            int x0 = i * width / words.length;
            g.fillRect(x0, 0, (i + 1) * width / words.length - x0, height);
        }
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bos);
        return bos.toByteArray();
    }

    protected Answer images(JsonObject req) throws IOException {
        String prompt = string(req, "prompt", null);
        if (prompt == null) {
            return error(400, "'prompt' is required.");
        }
        // The default size is 256x256, where OpenAI defaults to 1024x1024. Any "WxH" is drawn
        // here, while OpenAI accepts only the fixed sizes each model supports.
        String[] size = string(req, "size", "256x256").split("x");
        int width = Integer.parseInt(size[0].trim());
        int height = Integer.parseInt(size[size.length - 1].trim());
        int n = req.has("n") ? req.get("n").getAsInt() : 1;
        boolean b64 = "b64_json".equals(string(req, "response_format", "url"));
        JsonArray data = new JsonArray();
        for (int i = 0; i < n; i++) {
            byte[] png = image(prompt + (i == 0 ? "" : " " + i), width, height);
            JsonObject item = new JsonObject();
            if (b64) {
                item.addProperty("b64_json", Base64.getEncoder().encodeToString(png));
            } else {
                fileDir.mkdirs();
                String name = UUID.randomUUID() + ".png";
                Files.write(new File(fileDir, name).toPath(), png);
                item.addProperty("url", "https://api.openai.com/files/" + name);
            }
            data.add(item);
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("created", System.currentTimeMillis() / 1000);
        jo.add("data", data);
        return json(200, jo);
    }

    protected Answer transcription(ModelApiServer.HttpRequest request) throws IOException {
        Map<String, byte[]> parts = multipart(request);
        // Only the "file" part is read. The "model" field that OpenAI requires is not checked, and
        // only audio that pocketsphinx reads is accepted, where OpenAI also takes formats such as
        // mp3 and m4a.
        byte[] audio = parts.get("file");
        if (audio == null) {
            return error(400, "'file' is required.");
        }
        File wav = File.createTempFile("modelapi", ".wav");
        try {
            Files.write(wav.toPath(), audio);
            String text;
            try {
                text = transcribe(wav);
            } catch (IOException e) {
                // the upload is no audio that pocketsphinx reads: answered like the API's refusal
                return error(400, "Invalid file format: no audio to transcribe.");
            }
            JsonObject jo = new JsonObject();
            jo.addProperty("text", text);
            return json(200, jo);
        } finally {
            wav.delete();
        }
    }

    /**
     * The transcript of a 16 kHz mono WAV file by pocketsphinx (Debian's pocketsphinx_continuous).
     */
    public static String transcribe(File wav) throws IOException {
        Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getAbsolutePath(), "-logfn",
                "/dev/null").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out = p.getInputStream().readAllBytes();
        try {
            if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("pocketsphinx failed on " + wav);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return new String(out, StandardCharsets.UTF_8).trim().replaceAll("\\s*\\n\\s*", " ");
    }

    /**
     * The parts of a multipart/form-data body by name.
     */
    protected static Map<String, byte[]> multipart(ModelApiServer.HttpRequest request) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String contentType = request.header("content-type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b == -1) {
            return parts;
        }
        String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = request.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos != -1) {
            int start = pos + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next == -1) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            int n = headers.indexOf("name=\"");
            if (n != -1) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int dataEnd = next - 2;
                byte[] data = new byte[Math.max(0, dataEnd - headerEnd - 4)];
                System.arraycopy(body, headerEnd + 4, data, 0, data.length);
                parts.put(name, data);
            }
            pos = next;
        }
        return parts;
    }

    protected static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
