/*
 * Starts the loopback SFTP, FTP and HTTP servers that the store tests use, each serving one
 * subdirectory of a given root. start is synchronized and returns at once when sshServer is
 * already set, so several test classes in one JVM share a single set of servers. main runs the
 * same servers from the command line and blocks for good. FastDFSFiles feeds the FastDFS reader
 * graph the names of files that the write graph stored.
 */
package org.gardavan.oyez.stores;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.oyez.op.debug.DataGenerationOperator;

import com.sun.net.httpserver.HttpServer;

/**
 * The servers the remote store and HTTP jobs talk to, on loopback: SFTP (Apache MINA sshd) on
 * 50922, FTP (Apache FtpServer) on 50921 with passive ports 50930-50939, both for the user
 * "oyez" (password "oyez"), and a plain HTTP file server on 50980. Run as a program
 * ({@code main <root>}) they serve &lt;root&gt;/sftp, &lt;root&gt;/ftp and &lt;root&gt;/http until stopped.
 */
public final class StoreServers {
    public static final int SFTP_PORT = 50922;
    public static final int FTP_PORT = 50921;
    public static final int HTTP_PORT = 50980;

    private static SshServer sshServer;
    private static FtpServer ftpServer;
    private static HttpServer httpServer;

    private StoreServers() {
    }

    public static synchronized void start(Path root) throws Exception {
        // sshServer is assigned first in start, so it alone marks the servers as already started.
        if (sshServer != null) {
            return;
        }
        Path sftp = Files.createDirectories(root.resolve("sftp"));
        Path ftp = Files.createDirectories(root.resolve("ftp"));
        Path http = Files.createDirectories(root.resolve("http"));
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost("127.0.0.1");
        sshServer.setPort(SFTP_PORT);
        // The generated host key is kept in hostkey.ser under the root.
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("hostkey.ser")));
        sshServer.setPasswordAuthenticator((user, password, session) -> "oyez".equals(user) && "oyez".equals(password));
        sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Every SFTP session sees the sftp directory as its file system root.
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(sftp.toAbsolutePath()));
        sshServer.start();

        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(FTP_PORT);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        // Passive data connections use only these ten ports, on the loopback address.
        data.setPassivePorts("50930-50939");
        listenerFactory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        serverFactory.addListener("default", listenerFactory.createListener());
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        // With the clear-text encryptor, the stored password is compared exactly as given.
        userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = userManagerFactory.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("oyez");
        user.setPassword("oyez");
        user.setHomeDirectory(ftp.toAbsolutePath().toString());
        // WritePermission lets the user upload, which the output graphs need.
        user.setAuthorities(List.of(new WritePermission()));
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        ftpServer = serverFactory.createServer();
        ftpServer.start();

        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        httpServer.createContext("/", exchange -> {
            // The leading slash is stripped before resolving. /data0.txt maps to http/data0.txt,
            // while a path that climbs out of http with .. fails the startsWith check below and
            // gets a 404.
            Path file = http.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(http) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            // A length of -1 sends the 404 with no body, and otherwise the exact body length is
            // sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (body != null) {
                    os.write(body);
                }
            }
        });
        httpServer.start();
    }

    public static void main(String[] args) throws Exception {
        // With no argument, the servers use oyezwork/servers as their root.
        start(Path.of(args.length > 0 ? args[0] : "oyezwork/servers"));
        System.out.println("SFTP 127.0.0.1:" + SFTP_PORT + ", FTP 127.0.0.1:" + FTP_PORT + ", HTTP 127.0.0.1:" + HTTP_PORT);
        // Joining the current thread never returns, so the servers keep running until the process
        // is stopped.
        Thread.currentThread().join();
    }

    /** Rows {group, name} naming the files the FastDFS write graph stored: group1 out/a.txt, out/b.txt, out/c.txt (none). */
    public static class FastDFSFiles implements DataGenerationOperator.DataGenerator {
        private static final String[] NAMES = {"out/a.txt", "out/b.txt", "out/c.txt"};
        /**
         * The counter carries across calls. With size 2, the first batch names out/a.txt and
         * out/b.txt, and the next starts with out/c.txt.
         */
        private int count = 0;

        public PlRowSet generate(int size) {
            GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata("/");
            for (String name : new String[] {"group", "name"}) {
                GeneralColumnMetadata column = new GeneralColumnMetadata(name);
                column.setType(DataTypeUtils.STRING_TYPE);
                metadata.addColumn(column);
            }
            PlRowSet rowSet = new GeneralPlRowSet("files", metadata);
            for (int i = 0; i < size; i++, count++) {
                rowSet.addRow(new Object[] {"group1", NAMES[count % NAMES.length]});
            }
            return rowSet;
        }
    }
}
