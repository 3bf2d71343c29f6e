// Stand-in for the maker's YeeShellServer: only the members this project calls.
package org.gardavan.yee.netty.shell;

import java.io.IOException;

import org.gardavan.net.telnet.NetTerminal;
import org.gardavan.net.telnet.SimpleShellServer;
import org.gardavan.yee.exception.ConnectionException;

/**
 * A line server: every line a client sends goes to the command listener, and a non-null answer
 * is written back as a line.
 */
public class YeeShellServer {

    protected final String address;
    protected final int port;
    protected volatile CommandListener commandListener;
    protected SimpleShellServer server;

    public YeeShellServer(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }

    public synchronized void open() throws ConnectionException {
        if (server != null) {
            return;
        }
        SimpleShellServer s = new SimpleShellServer(address, port) {
            @Override
            protected void handleLine(String line, NetTerminal terminal) throws IOException {
                CommandListener listener = commandListener;
                String reply = listener == null ? null : listener.onCommand(line);
                if (reply != null) {
                    terminal.writeLine(reply);
                }
            }
        };
        try {
            s.open();
        } catch (IOException e) {
            throw new ConnectionException(String.format("Open shell server on %s:%d failed!",
                    address, port), e);
        }
        server = s;
    }

    public synchronized void close() {
        if (server != null) {
            server.close();
            server = null;
        }
    }
}
