// Part of the model API stand-in: Vertex AI (<location>-aiplatform.googleapis.com) and Google's OAuth2 token endpoint.
package standin.modelapi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.modelapi.ModelApiAnswers.Answer;

/**
 * The service accounts are the accepted keys that name a service-account key file (*.json).
 * <ul>
 * <li>POST /token (grant_type jwt-bearer): the assertion must be signed (RS256) by the key of the service
 * account its "iss" names and not be expired; the answer is a new access token, valid for an hour. Else 400
 * {error: invalid_grant}.</li>
 * <li>POST /v1/projects/&lt;p&gt;/locations/&lt;l&gt;/publishers/google/models/&lt;model&gt;:predict or
 * :streamGenerateContent on &lt;l&gt;-aiplatform.googleapis.com with "Bearer &lt;an issued token&gt;" (else
 * 401 UNAUTHENTICATED). :predict with instances [{content}] gives each content's words hashed into a unit
 * vector (8 dimensions), with [{prompt}] the prompt echoed; :streamGenerateContent gives the parts as text (an
 * inline image as its OCR text from Debian's tesseract, other inline data as its type and size) in two
 * chunks. Token counts are words.</li>
 * </ul>
 */
public class VertexApi implements ModelApiProvider {
    public static final String HOST_SUFFIX = "-aiplatform.googleapis.com";
    protected static final Pattern MODEL_PATH = Pattern.compile(
            "/v1/projects/([^/]+)/locations/([^/]+)/publishers/google/models/([^/:]+):(predict|streamGenerateContent)");
    protected final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();

    @Override
    public Answer answer(ModelApiServer.HttpRequest request, Set<String> keys) throws IOException {
        String host = ModelApiProvider.host(request);
        // The token route is taken on any host, before the host check, whereas Google serves its
        // OAuth2 token endpoint only on its own token host.
        if (ModelApiProvider.path(request).equals("/token") && request.method.equals("POST")) {
            return token(request, keys);
        }
        if (!host.endsWith(HOST_SUFFIX)) {
            return null;
        }
        String auth = request.header("authorization");
        Long expiry = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7).trim());
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return error(401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
        }
        Matcher m = MODEL_PATH.matcher(ModelApiProvider.path(request));
        if (!m.matches()) {
            return error(404, "NOT_FOUND", "Unknown request path: " + request.path);
        }
        // Only the location is matched against the host; any project and any model name are
        // accepted, where Vertex AI answers an unknown project or model with an error.
        if (!host.equals(m.group(2) + HOST_SUFFIX)) {
            return error(400, "FAILED_PRECONDITION", "The location " + m.group(2) + " does not match the host " + host);
        }
        JsonObject req = ModelApiAnswers.body(request);
        return m.group(4).equals("predict") ? predict(req) : generate(req);
    }

    protected Answer token(ModelApiServer.HttpRequest request, Set<String> keys) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(request.body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || !form.containsKey("assertion")) {
            return grantError("unsupported_grant_type", "Only jwt-bearer assertions are taken here.");
        }
        try {
            DecodedJWT jwt = JWT.decode(form.get("assertion"));
            RSAPublicKey key = serviceAccounts(keys).get(jwt.getIssuer());
            if (key == null) {
                return grantError("invalid_grant", "Invalid grant: account not found");
            }
            // Only the signature and, next, the expiry are checked here; the audience and
            // issue-time claims that Google's endpoint also requires are never read, so an
            // assertion Google would reject can still get a token.
            Algorithm.RSA256(key, null).verify(jwt);
            if (jwt.getExpiresAt() == null || jwt.getExpiresAt().getTime() < System.currentTimeMillis()) {
                return grantError("invalid_grant", "Invalid JWT: Token must be a short-lived token and in a reasonable timeframe.");
            }
        } catch (RuntimeException e) {
            return grantError("invalid_grant", "Invalid JWT Signature.");
        }
        String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() + 3600 * 1000L);
        JsonObject jo = new JsonObject();
        jo.addProperty("access_token", token);
        jo.addProperty("expires_in", 3600);
        jo.addProperty("token_type", "Bearer");
        return ModelApiAnswers.json(200, jo);
    }

    /** The public keys of the service-account key files among the keys, by client_email. */
    protected Map<String, RSAPublicKey> serviceAccounts(Set<String> keys) throws IOException {
        Map<String, RSAPublicKey> accounts = new HashMap<String, RSAPublicKey>();
        for (String key : keys) {
            File file = new File(key);
            if (!key.endsWith(".json") || !file.isFile()) {
                continue;
            }
            JsonObject jo = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
            String pem = jo.get("private_key").getAsString().replaceAll("-----[A-Z ]+-----|\\s", "");
            try {
                KeyFactory kf = KeyFactory.getInstance("RSA");
                RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) kf.generatePrivate(
                        new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
                accounts.put(jo.get("client_email").getAsString(), (RSAPublicKey) kf.generatePublic(
                        new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())));
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException("Bad service-account key " + file, e);
            }
        }
        return accounts;
    }

    protected Answer predict(JsonObject req) {
        JsonArray instances = req.getAsJsonArray("instances");
        if (instances == null || instances.size() == 0) {
            return error(400, "INVALID_ARGUMENT", "instances must not be empty.");
        }
        JsonArray predictions = new JsonArray();
        int inputWords = 0;
        int outputWords = 0;
        for (JsonElement je : instances) {
            JsonObject instance = je.getAsJsonObject();
            JsonObject prediction = new JsonObject();
            if (instance.has("content")) {
                String content = instance.get("content").getAsString();
                JsonArray values = new JsonArray();
                // Each embedding has 8 values, where Vertex AI's text embedding models give
                // several hundred.
                for (float f : ModelApiAnswers.embed(content, 8)) {
                    values.add(f);
                }
                JsonObject embeddings = new JsonObject();
                embeddings.add("values", values);
                prediction.add("embeddings", embeddings);
                inputWords += ModelApiAnswers.words(content);
            } else if (instance.has("prompt")) {
                String prompt = instance.get("prompt").getAsString();
                prediction.addProperty("content", prompt);
                inputWords += ModelApiAnswers.words(prompt);
                outputWords += ModelApiAnswers.words(prompt);
            } else {
                return error(400, "INVALID_ARGUMENT", "An instance needs a prompt or a content.");
            }
            predictions.add(prediction);
        }
        JsonObject tokenMetadata = new JsonObject();
        tokenMetadata.add("inputTokenCount", count(inputWords));
        tokenMetadata.add("outputTokenCount", count(outputWords));
        JsonObject metadata = new JsonObject();
        metadata.add("tokenMetadata", tokenMetadata);
        JsonObject jo = new JsonObject();
        jo.add("predictions", predictions);
        jo.add("metadata", metadata);
        return ModelApiAnswers.json(200, jo);
    }

    protected static JsonObject count(int words) {
        JsonObject jo = new JsonObject();
        jo.addProperty("totalTokens", words);
        return jo;
    }

    protected Answer generate(JsonObject req) throws IOException {
        JsonArray contents = req.getAsJsonArray("contents");
        if (contents == null || contents.size() == 0) {
            return error(400, "INVALID_ARGUMENT", "contents must not be empty.");
        }
        StringBuilder text = new StringBuilder();
        // Only the last content's parts are answered; earlier turns, system instructions and
        // generation settings in the request are ignored, where Vertex AI takes them all into
        // account.
        for (JsonElement part : contents.get(contents.size() - 1).getAsJsonObject().getAsJsonArray("parts")) {
            JsonObject p = part.getAsJsonObject();
            text.append(text.length() == 0 ? "" : " ");
            if (p.has("text")) {
                text.append(p.get("text").getAsString());
            } else if (p.has("inlineData")) {
                JsonObject data = p.getAsJsonObject("inlineData");
                String mimeType = ModelApiAnswers.string(data, "mimeType", "");
                byte[] bytes = Base64.getDecoder().decode(ModelApiAnswers.string(data, "data", ""));
                text.append('[').append(mimeType).append(", ").append(bytes.length).append(" bytes");
                text.append(mimeType.startsWith("image/") ? ": " + ocr(bytes) : "").append(']');
            } else if (p.has("fileData")) {
                // A fileData part is never fetched, and only its URI is quoted in the text, where
                // Vertex AI reads the file itself.
                text.append("[file ").append(ModelApiAnswers.string(p.getAsJsonObject("fileData"), "fileUri", "")).append(']');
            }
        }
        String answer = text.toString();
        String[] words = answer.split(" ");
        int half = (words.length + 1) / 2;
        JsonArray chunks = new JsonArray();
        chunks.add(chunk(String.join(" ", java.util.Arrays.copyOfRange(words, 0, half)) + (half < words.length ? " " : "")));
        chunks.add(chunk(String.join(" ", java.util.Arrays.copyOfRange(words, half, words.length))));
        JsonObject usage = new JsonObject();
        int inputWords = ModelApiAnswers.words(answer);
        usage.addProperty("promptTokenCount", inputWords);
        usage.addProperty("candidatesTokenCount", inputWords);
        usage.addProperty("totalTokenCount", 2 * inputWords);
        chunks.get(1).getAsJsonObject().add("usageMetadata", usage);
        chunks.get(1).getAsJsonObject().getAsJsonArray("candidates").get(0).getAsJsonObject()
                .addProperty("finishReason", "STOP");
        return ModelApiAnswers.json(200, chunks);
    }

    protected static JsonObject chunk(String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray parts = new JsonArray();
        parts.add(part);
        JsonObject content = new JsonObject();
        content.addProperty("role", "model");
        content.add("parts", parts);
        JsonObject candidate = new JsonObject();
        candidate.add("content", content);
        JsonArray candidates = new JsonArray();
        candidates.add(candidate);
        JsonObject jo = new JsonObject();
        jo.add("candidates", candidates);
        return jo;
    }

    /** The image's text by Debian's tesseract (one line), or "" when it fails. */
    protected static String ocr(byte[] image) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("tesseract", "stdin", "stdout").redirectError(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("OMP_THREAD_LIMIT", "1");
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            return "";
        }
        try (OutputStream os = p.getOutputStream()) {
            os.write(image);
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            p.waitFor(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out.trim().replaceAll("\\s+", " ");
    }

    protected static Answer error(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        error.addProperty("status", code);
        JsonObject jo = new JsonObject();
        jo.add("error", error);
        return ModelApiAnswers.json(status, jo);
    }

    protected static Answer grantError(String error, String description) {
        JsonObject jo = new JsonObject();
        jo.addProperty("error", error);
        jo.addProperty("error_description", description);
        return ModelApiAnswers.json(400, jo);
    }
}
