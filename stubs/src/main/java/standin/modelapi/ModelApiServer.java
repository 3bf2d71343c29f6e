// Stand-in for the model APIs the operators call (api.openai.com): a small HTTPS/HTTP server on loopback.
package standin.modelapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import com.google.gson.Gson;

/**
 * Listens on loopback ports and answers each API in its shape, computed from the request (see
 * {@link ModelApiAnswers}). A connection may be
 * <ul>
 * <li>a proxy tunnel ({@code CONNECT api.openai.com:443}): the tunnel is answered with this
 * server's test certificate, so operators whose proxy settings point here reach it;</li>
 * <li>TLS at once (the hosts file maps the API host to 127.0.0.1 and this server listens on 443);</li>
 * <li>plain HTTP, in origin form or a proxy's absolute form.</li>
 * </ul>
 * Every request but a file download must carry "Authorization: Bearer &lt;key&gt;" with one of the
 * accepted keys, else it is answered 401 with an error object. One request per connection.
 */
public class ModelApiServer {
    protected final List<ServerSocket> serverSockets = new ArrayList<ServerSocket>();
    protected final SSLSocketFactory sslSocketFactory;
    protected final ModelApiAnswers answers;
    /** The provider families' APIs, asked in turn before the OpenAI routes of ModelApiAnswers. */
    protected final List<ModelApiProvider> providers = new ArrayList<ModelApiProvider>(Arrays.asList(
            new DashScopeApi(), new ZhiPuApi(), new ClaudeApi(), new HunYuanApi(), new OllamaApi(), new VertexApi()));
    protected final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "model-api-stand-in");
        t.setDaemon(true);
        return t;
    });
    protected volatile boolean running = true;

    /**
     * keyStore: a PKCS12 file holding the test certificate's key; keys: the accepted API keys.
     */
    public ModelApiServer(String keyStore, String password, Set<String> keys, File fileDir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(keyStore)) {
            ks.load(is, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        this.sslSocketFactory = sslContext.getSocketFactory();
        this.answers = new ModelApiAnswers(keys, fileDir);
    }

    /**
     * Starts listening on loopback at the port.
     */
    public void listen(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serverSockets.add(serverSocket);
        Thread t = new Thread(() -> accept(serverSocket), "model-api-stand-in-" + port);
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
        for (ServerSocket serverSocket : serverSockets) {
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
        }
        executor.shutdownNow();
    }

    protected void accept(ServerSocket serverSocket) {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(() -> serve(socket));
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    protected void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = s.getInputStream();
            int first = in.read();
            if (first == -1) {
                return;
            }
            if (first == 0x16) {
                // a TLS handshake: the API host was mapped to this address
                serveTls(sslSocketFactory.createSocket(s, new ByteArrayInputStream(new byte[] {(byte) first}), true));
                return;
            }
            HttpRequest request = HttpRequest.read(in, first);
            if (request == null) {
                return;
            }
            if (request.method.equals("CONNECT")) {
                OutputStream out = s.getOutputStream();
                // Whatever host the CONNECT names, the tunnel ends here and is answered with this
                // server's certificate, so the client goes on only if it trusts that certificate,
                // unlike a real proxy, which would pass the bytes on to the named host.
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                serveTls(sslSocketFactory.createSocket(s, new ByteArrayInputStream(new byte[0]), true));
                return;
            }
            answer(request, s.getOutputStream());
        } catch (Exception e) {
            if (running) {
                System.err.println("Model API stand-in: " + e);
            }
        }
    }

    protected void serveTls(Socket sslSocket) throws IOException {
        try (Socket s = sslSocket) {
            InputStream in = s.getInputStream();
            int first = in.read();
            if (first == -1) {
                return;
            }
            HttpRequest request = HttpRequest.read(in, first);
            if (request != null) {
                answer(request, s.getOutputStream());
            }
        }
    }

    protected void answer(HttpRequest request, OutputStream out) throws IOException {
        ModelApiAnswers.Answer answer;
        try {
            answer = null;
            for (int i = 0; i < providers.size() && answer == null; i++) {
                answer = providers.get(i).answer(request, answers.keys);
            }
            answer = answer != null ? answer : answers.answer(request);
        } catch (RuntimeException e) {
            answer = ModelApiAnswers.error(400, e.toString());
        }
        StringBuilder head = new StringBuilder();
        // The reason phrase is only "OK" or "Error" whatever the status, where the public servers
        // send the standard phrase for each code, such as "Unauthorized" for 401.
        head.append("HTTP/1.1 ").append(answer.status).append(answer.status < 400 ? " OK" : " Error").append("\r\n");
        head.append("Content-Type: ").append(answer.contentType).append("\r\n");
        head.append("Content-Length: ").append(answer.body.length).append("\r\n");
        // Each answer tells the client to close, and the socket is closed after it, so one
        // connection carries one request only, unlike the public API servers, which keep HTTP/1.1
        // connections open for further requests.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(answer.body);
        out.flush();
    }

    /**
     * One HTTP request: method, path (without scheme and host), lower-case headers and body.
     */
    public static class HttpRequest {
        public String method;
        public String path;
        public Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body = new byte[0];

        static HttpRequest read(InputStream in, int first) throws IOException {
            String line = readLine(in, first);
            if (line == null || line.isEmpty()) {
                return null;
            }
            String[] parts = line.split(" ");
            HttpRequest request = new HttpRequest();
            request.method = parts[0].toUpperCase(Locale.ROOT);
            request.path = parts.length > 1 ? parts[1] : "/";
            int scheme = request.path.indexOf("://");
            if (scheme != -1) {
                int slash = request.path.indexOf('/', scheme + 3);
                request.path = slash == -1 ? "/" : request.path.substring(slash);
            }
            while ((line = readLine(in, -1)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
            }
            if (request.method.equals("CONNECT")) {
                return request;
            }
            // No "100 Continue" is ever sent for an "Expect: 100-continue" header, unlike the
            // public servers, so a client that waits for it sends its body only after its own
            // wait.
            String length = request.headers.get("content-length");
            if ("chunked".equalsIgnoreCase(request.headers.get("transfer-encoding"))) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int size;
                while ((size = Integer.parseInt(readLine(in, -1).split(";")[0].trim(), 16)) > 0) {
                    bos.write(readFully(in, size));
                    readLine(in, -1);
                }
                readLine(in, -1);
                request.body = bos.toByteArray();
            } else if (length != null) {
                request.body = readFully(in, Integer.parseInt(length));
            }
            return request;
        }

        static byte[] readFully(InputStream in, int size) throws IOException {
            byte[] data = new byte[size];
            int off = 0;
            while (off < size) {
                int n = in.read(data, off, size - off);
                if (n == -1) {
                    throw new IOException("The request ended early!");
                }
                off += n;
            }
            return data;
        }

        static String readLine(InputStream in, int first) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int c = first == -1 ? in.read() : first;
            if (c == -1) {
                return null;
            }
            while (c != -1 && c != '\n') {
                if (c != '\r') {
                    bos.write(c);
                }
                c = in.read();
            }
            return bos.toString("ISO-8859-1");
        }

        public String header(String name) {
            return headers.get(name);
        }
    }

    /**
     * Starts the stand-in: {@code ModelApiServer [conf/modelapi/modelapi.properties]} with
     * "ports" (comma separated), "keyStore", "keyStorePassword", "keys" (the accepted API keys,
     * comma separated) and "fileDir" (where generated files are kept for download).
     */
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (InputStream is = new FileInputStream(args.length > 0 ? args[0] : "conf/modelapi/modelapi.properties")) {
            props.load(is);
        }
        ModelApiServer server = new ModelApiServer(props.getProperty("keyStore"),
                props.getProperty("keyStorePassword"),
                new HashSet<String>(Arrays.asList(props.getProperty("keys", "").split("\\s*,\\s*"))),
                new File(props.getProperty("fileDir", "oyeztemp/modelapi")));
        for (String port : props.getProperty("ports", "51880").split("\\s*,\\s*")) {
            server.listen(Integer.parseInt(port));
            System.out.println("Model API stand-in listening on 127.0.0.1:" + port);
        }
        Object lock = new Object();
        synchronized (lock) {
            lock.wait();
        }
    }

    static String toJson(Object o) {
        return new Gson().toJson(o);
    }
}
