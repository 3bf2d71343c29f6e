// Part of the model API stand-in: Tencent HunYuan (hunyuan.cloud.tencent.com, hunyuan.tencentcloudapi.com).
package standin.modelapi;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.modelapi.ModelApiAnswers.Answer;

/**
 * The secrets are the accepted keys of the form "secretId:secretKey".
 * <ul>
 * <li>POST hunyuan.cloud.tencent.com/hyllm/v1/chat/completions: "Authorization" must be the Base64 HMAC-SHA1
 * (keyed with the secret of "secret_id") of "&lt;host&gt;&lt;path&gt;?" and the body's fields as key=value
 * joined by "&amp;" in key order (messages as [{"role":..,"content":..}] of the first message, numbers in
 * their shortest form), and "expired" not passed. The answer (text/plain) echoes the last message in
 * choices[0].messages; errors are {error: {code, message}}. Usage counts words.</li>
 * <li>POST hunyuan.tencentcloudapi.com/ (X-TC-Action GetEmbedding): a TC3-HMAC-SHA256 signature over the
 * headers it names and the body, within 5 minutes of X-TC-Timestamp; {"Input"}'s words hashed into a unit
 * vector (8 dimensions) in Response.Data[0].Embedding; errors are Response.Error {Code, Message}.</li>
 * </ul>
 */
public class HunYuanApi implements ModelApiProvider {
    public static final String CHAT_HOST = "hunyuan.cloud.tencent.com";
    public static final String CLOUD_API_HOST = "hunyuan.tencentcloudapi.com";
    protected static final Pattern TC3 = Pattern.compile(
            "TC3-HMAC-SHA256 Credential=([^/]+)/([^/]+)/([^/]+)/tc3_request, SignedHeaders=([^,]+), Signature=([0-9a-f]+)");

    @Override
    public Answer answer(ModelApiServer.HttpRequest request, Set<String> keys) throws java.io.IOException {
        String host = ModelApiProvider.host(request);
        try {
            if (host.equals(CHAT_HOST)) {
                return chat(request, keys);
            }
            if (host.equals(CLOUD_API_HOST)) {
                return embedding(request, keys);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    protected Answer chat(ModelApiServer.HttpRequest request, Set<String> keys) throws java.security.GeneralSecurityException {
        JsonObject req = ModelApiAnswers.body(request);
        String secret = ModelApiProvider.secret(keys, ModelApiAnswers.string(req, "secret_id", ""));
        List<String> names = new ArrayList<String>(req.keySet());
        Collections.sort(names);
        StringBuilder signed = new StringBuilder(CHAT_HOST + ModelApiProvider.path(request) + "?");
        for (String name : names) {
            JsonElement value = req.get(name);
            signed.append(name).append('=');
            if (name.equals("messages")) {
                JsonObject first = value.getAsJsonArray().get(0).getAsJsonObject();
                signed.append(String.format("[{\"role\":\"%s\",\"content\":\"%s\"}]", ModelApiAnswers.string(first, "role", ""),
                        ModelApiAnswers.string(first, "content", "")));
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                signed.append(new BigDecimal(value.getAsString()).stripTrailingZeros().toPlainString());
            } else {
                signed.append(value.getAsString());
            }
            signed.append('&');
        }
        signed.setLength(signed.length() - 1);
        if (secret == null || !base64HmacSha1(secret, signed.toString()).equals(request.header("authorization"))) {
            return chatError(11, "Authorization failed: the signature does not match the secret_id's key.");
        }
        if (!req.has("expired") || req.get("expired").getAsLong() < System.currentTimeMillis() / 1000) {
            return chatError(12, "The request has expired.");
        }
        JsonArray messages = req.getAsJsonArray("messages");
        if (messages == null || messages.size() == 0) {
            return chatError(10, "messages are required.");
        }
        int inputWords = 0;
        for (JsonElement m : messages) {
            inputWords += ModelApiAnswers.words(ModelApiAnswers.string(m.getAsJsonObject(), "content", ""));
        }
        String text = ModelApiAnswers.string(messages.get(messages.size() - 1).getAsJsonObject(), "content", "");
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", text);
        JsonObject choice = new JsonObject();
        choice.addProperty("finish_reason", "stop");
        choice.add("messages", message);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject jo = new JsonObject();
        jo.addProperty("id", ModelApiAnswers.string(req, "query_id", UUID.randomUUID().toString()));
        jo.addProperty("created", System.currentTimeMillis() / 1000);
        jo.add("choices", choices);
        jo.add("usage", ModelApiAnswers.usage(inputWords, ModelApiAnswers.words(text)));
        return text(jo);
    }

    protected Answer embedding(ModelApiServer.HttpRequest request, Set<String> keys) throws java.security.GeneralSecurityException {
        String auth = request.header("authorization");
        Matcher m = TC3.matcher(auth == null ? "" : auth);
        if (!m.matches()) {
            return cloudError("AuthFailure.InvalidAuthorization", "The Authorization header is not a TC3-HMAC-SHA256 one.");
        }
        // The stub looks up the secret by SecretId and folds the scope's service into the string
        // to sign, but never checks that service or the region. Tencent Cloud rejects a credential
        // scope whose service does not match the service of the called host.
        String secret = ModelApiProvider.secret(keys, m.group(1));
        if (secret == null) {
            return cloudError("AuthFailure.SecretIdNotFound", "The SecretId " + m.group(1) + " is not found.");
        }
        long timestamp = Long.parseLong(request.headers.getOrDefault("x-tc-timestamp", "0"));
        if (Math.abs(System.currentTimeMillis() / 1000 - timestamp) > 300) {
            return cloudError("AuthFailure.SignatureExpire", "The signature has expired.");
        }
        StringBuilder canonical = new StringBuilder(request.method + "\n" + ModelApiProvider.path(request) + "\n\n");
        for (String name : m.group(4).split(";")) {
            canonical.append(name).append(':').append(request.headers.getOrDefault(name, "").trim().toLowerCase()).append('\n');
        }
        canonical.append('\n').append(m.group(4)).append('\n').append(sha256Hex(request.body));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = sdf.format(new Date(timestamp * 1000));
        String toSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + date + "/" + m.group(3) + "/tc3_request\n"
                + sha256Hex(canonical.toString().getBytes(StandardCharsets.UTF_8));
        byte[] key = hmac256(("TC3" + secret).getBytes(StandardCharsets.UTF_8), date);
        key = hmac256(hmac256(key, m.group(3)), "tc3_request");
        if (!m.group(2).equals(date) || !HexFormat.of().formatHex(hmac256(key, toSign)).equals(m.group(5))) {
            return cloudError("AuthFailure.SignatureFailure", "The provided credentials could not be validated.");
        }
        // Only the action header is checked here. X-TC-Version, which Tencent Cloud API 3.0
        // requires on every call, is never read, so requests without it still get an embedding.
        if (!"GetEmbedding".equals(request.header("x-tc-action"))) {
            return cloudError("InvalidAction", "The action " + request.header("x-tc-action") + " is not supported.");
        }
        JsonObject req = ModelApiAnswers.body(request);
        String input = ModelApiAnswers.string(req, "Input", null);
        if (input == null) {
            return cloudError("MissingParameter", "The parameter Input is missing.");
        }
        JsonArray embedding = new JsonArray();
        for (float f : ModelApiAnswers.embed(input, 8)) {
            embedding.add(f);
        }
        JsonObject item = new JsonObject();
        item.add("Embedding", embedding);
        item.addProperty("Index", 0);
        item.addProperty("Object", "embedding");
        JsonArray data = new JsonArray();
        data.add(item);
        JsonObject usage = new JsonObject();
        // PromptTokens and TotalTokens are whitespace-separated word counts of Input, not the
        // service's token counts.
        usage.addProperty("PromptTokens", ModelApiAnswers.words(input));
        usage.addProperty("TotalTokens", ModelApiAnswers.words(input));
        JsonObject response = new JsonObject();
        response.add("Data", data);
        response.add("Usage", usage);
        return cloud(response);
    }

    protected static String base64HmacSha1(String key, String text) throws java.security.GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    protected static byte[] hmac256(byte[] key, String text) throws java.security.GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    protected static String sha256Hex(byte[] data) throws java.security.GeneralSecurityException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    protected static Answer text(JsonObject jo) {
        return new Answer(200, "text/plain; charset=utf-8", jo.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected static Answer chatError(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject jo = new JsonObject();
        jo.add("error", error);
        return text(jo);
    }

    protected static Answer cloud(JsonObject response) {
        response.addProperty("RequestId", UUID.randomUUID().toString());
        JsonObject jo = new JsonObject();
        jo.add("Response", response);
        return ModelApiAnswers.json(200, jo);
    }

    protected static Answer cloudError(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("Code", code);
        error.addProperty("Message", message);
        JsonObject response = new JsonObject();
        response.add("Error", error);
        return cloud(response);
    }
}
