// Stand-in for the maker's SimpleShellServer: only the members this project calls.
package org.gardavan.net.telnet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A line-based shell on a TCP port. Each line "name args" runs the command registered under
 * name, which writes its answer lines to the terminal. Built in: "help" lists the commands'
 * prompts, "quit" closes the connection. With an end-of-reply marker set, that line follows
 * every answer so that a script knows where it ends.
 */
public class SimpleShellServer {

    protected static Logger logger = LoggerFactory.getLogger(SimpleShellServer.class);

    public interface Command {
        String getCommandPrompt();

        void execute(String commandName, String args, NetTerminal netTerminal) throws IOException;
    }

    protected final String address;
    protected final int port;
    protected final Map<String, Command> commands = new ConcurrentHashMap<String, Command>();
    protected final Set<NetTerminal> terminals = ConcurrentHashMap.newKeySet();
    protected volatile String endOfReply;
    protected volatile ServerSocket serverSocket;

    public SimpleShellServer(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public void registerCommand(String name, Command command) {
        commands.put(name, command);
    }

    public void unregisterCommand(String name) {
        commands.remove(name);
    }

    public void setEndOfReply(String endOfReply) {
        this.endOfReply = endOfReply;
    }

    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }

    public synchronized void open() throws IOException {
        if (serverSocket != null) {
            return;
        }
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        serverSocket = ss;
        Thread acceptor = new Thread(this::acceptLoop, "shell-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        logger.info("Shell listens on {}:{}", address, ss.getLocalPort());
    }

    public synchronized void close() {
        ServerSocket ss = serverSocket;
        serverSocket = null;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        for (NetTerminal terminal : terminals) {
            try {
                terminal.close();
            } catch (IOException e) {
                // already closed
            }
        }
        terminals.clear();
    }

    protected void acceptLoop() {
        ServerSocket ss = serverSocket;
        while (ss != null && !ss.isClosed()) {
            try {
                Socket socket = ss.accept();
                Thread session = new Thread(() -> serve(socket), "shell-session-" + socket.getPort());
                session.setDaemon(true);
                session.start();
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
            }
        }
    }

    protected void serve(Socket socket) {
        NetTerminal terminal;
        try {
            terminal = new NetTerminal(socket);
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            return;
        }
        terminals.add(terminal);
        try {
            onConnected(terminal);
            String line;
            while ((line = terminal.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.equals("quit") || line.equals("exit")) {
                    break;
                }
                try {
                    handleLine(line, terminal);
                } catch (IOException e) {
                    throw e;
                } catch (Throwable t) {
                    logger.warn(String.format("Command '%s' failed!", line), t);
                    terminal.writeLine("ERROR " + t);
                }
                if (endOfReply != null) {
                    terminal.writeLine(endOfReply);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            terminals.remove(terminal);
            try {
                terminal.close();
            } catch (IOException e) {
                // already closed
            }
            onDisconnected(terminal);
        }
    }

    /** Runs one command line. */
    protected void handleLine(String line, NetTerminal terminal) throws IOException {
        int inx = indexOfWhitespace(line);
        String name = inx == -1 ? line : line.substring(0, inx);
        String args = inx == -1 ? "" : line.substring(inx + 1).trim();
        if (name.equals("help")) {
            terminal.writeLine("help: list the commands!");
            terminal.writeLine("quit: close this connection!");
            for (Map.Entry<String, Command> entry : new java.util.TreeMap<String, Command>(commands)
                    .entrySet()) {
                terminal.writeLine(entry.getValue().getCommandPrompt());
            }
            return;
        }
        Command command = commands.get(name);
        if (command == null) {
            terminal.writeLine(String.format("ERROR Unknown command '%s', try 'help'!", name));
            return;
        }
        command.execute(name, args, terminal);
    }

    /** Called when a client has connected, before its first line is read. */
    protected void onConnected(NetTerminal terminal) {
    }

    /** Called when a client's connection has ended. */
    protected void onDisconnected(NetTerminal terminal) {
    }

    protected static int indexOfWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
