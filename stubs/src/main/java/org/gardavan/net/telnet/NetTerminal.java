// Stand-in for the maker's NetTerminal: only the members this project calls.
package org.gardavan.net.telnet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** One client connection of a line-based shell: UTF-8 lines in, UTF-8 lines out. */
public class NetTerminal implements Closeable {

    protected final Socket socket;
    protected final BufferedReader reader;
    protected final Writer writer;

    public NetTerminal(Socket socket) throws IOException {
        this.socket = socket;
        this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                StandardCharsets.UTF_8));
        this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),
                StandardCharsets.UTF_8));
    }

    /** The peer as "address:port". */
    public String getPeerId() {
        return String.format("%s:%d", socket.getInetAddress().getHostAddress(), socket.getPort());
    }

    /** The next line from the client, or null when the client has closed the connection. */
    public String readLine() throws IOException {
        return reader.readLine();
    }

    public synchronized void writeLine(String line) throws IOException {
        writer.write(line == null ? "" : line);
        writer.write("\n");
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
