/*
 * Boots a node process: it reads a properties file (the first argument, or the default path),
 * applies the library path and log4j settings from it, loads native libraries, then starts a
 * MortenNode, waits on its shell and stops it. loadProperties generates and saves a node id when
 * the file lacks one. Native libraries are looked up in the configured path directories before
 * falling back to System.loadLibrary. startShell and InnerCommandListener form a separate blocking
 * shell that returns when "stop" arrives; main does not call it.
 */
package org.gardavan.oyez.node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.gardavan.morten.node.leaf.MortenNode;
import org.gardavan.util.bizo.UUIDUtils;
import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.netty.shell.CommandListener;
import org.gardavan.yee.netty.shell.YeeShellServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OyezNode {

    public static final String PROP_NODE_ADDRESS = "oyez.node.address";
    public static final String PROP_NODE_PORT = "oyez.node.port";
    public static final String PROP_NODE_LOG_CONFIG = "oyez.node.log.conf";
    public static final String PROP_NODE_NATIVELIBS = "oyez.node.nativeLibs";
    public static final String DEF_CONF_FILE = "./conf/oyezNode.properties";

    public static void main(String[] args) {
        String configFile = DEF_CONF_FILE;
        if (args.length >= 1) {
            configFile = args[0];
        }
        try {
            Properties props = loadProperties(configFile);
            String property = props.getProperty("java.library.path");
            if (property != null) {
                System.setProperty("java.library.path", property);
            }
            property = props.getProperty(PROP_NODE_LOG_CONFIG);
            if (property != null) {
                // Configured before the logger is fetched below, so the startup message already
                // follows this configuration.
                PropertyConfigurator
                        .configure(props.getProperty(PROP_NODE_LOG_CONFIG));
            }

            // Native libraries are loaded before MortenNode is built, so its construction can rely
            // on them.
            loadLibrary(props);
            Logger logger = LoggerFactory.getLogger(OyezNode.class);
            logger.info("oyez-node started!");

            MortenNode mortenNode = new MortenNode(props);
            mortenNode.start();

            mortenNode.waitShell();

            // Reached only after waitShell returns.
            mortenNode.stop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected static Properties loadProperties(String configFile)
            throws IOException {
        Properties properties = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(configFile);
            properties.load(fis);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        // Generate a node id on first run and persist it back to the config file
        String nodeId = properties.getProperty("morten.node.id");
        // A missing or empty id both count as absent.
        if (nodeId == null || nodeId.isEmpty()) {
            properties.setProperty("morten.node.id",
                    UUIDUtils.compressedUUID());
            FileOutputStream fos = null;
            try {
                // Opening the stream truncates the file; store then writes every property back,
                // including the new id, so later runs reuse the same id.
                fos = new FileOutputStream(configFile);
                properties.store(fos, null);
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
        return properties;
    }

    protected static void loadLibrary(Properties props) {
        String nativeLibs = props.getProperty(PROP_NODE_NATIVELIBS);
        if (nativeLibs == null) {
            return;
        }

        // Entries are not trimmed: "a,,b" yields "a", an empty entry that is skipped, and "b",
        // while " b" keeps its leading space.
        String[] libs = nativeLibs.split(",");
        for (int i = 0; i < libs.length; i++) {
            if (!libs[i].isEmpty()) {
                // The path comes from the loaded properties rather than the system property set in
                // main.
                if (!loadFromPath(props.getProperty("java.library.path"), libs[i])) {
                    System.loadLibrary(libs[i]);
                }
            }
        }
    }

    private static boolean loadFromPath(String path, String lib) {
        if (path == null) {
            return false;
        }
        for (String dir : path.split(File.pathSeparator)) {
            // mapLibraryName turns "foo" into the platform file name, such as "libfoo.so" on
            // Linux; the first directory holding that file wins.
            File file = new File(dir, System.mapLibraryName(lib));
            if (file.isFile()) {
                System.load(file.getAbsolutePath());
                return true;
            }
        }
        return false;
    }

    protected static void startShell(Properties properties) {
        String serverAddress = properties.getProperty(PROP_NODE_ADDRESS);
        if (serverAddress == null) {
            serverAddress = "0.0.0.0";
        }
        // Default port when none is configured; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException, which the catch below does not handle.
        int port = 32023;
        String portValue = properties.getProperty(PROP_NODE_PORT);
        if (portValue != null) {
            port = Integer.valueOf(portValue);
        }
        YeeShellServer yeeShellServer = new YeeShellServer(serverAddress, port);
        InnerCommandListener commandListener = new InnerCommandListener();
        yeeShellServer.setCommandListener(commandListener);
        try {
            yeeShellServer.open();
            // Blocks until a "stop" command arrives; if open throws, close is skipped.
            commandListener.blockAndWait();
            yeeShellServer.close();
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
    }

    protected static class InnerCommandListener implements CommandListener {

        /**
         * Read and written only while holding this listener's monitor; once true it never resets.
         */
        private boolean stopped = false;

        public InnerCommandListener() {
        }

        /**
         * Returns once "stop" has arrived, even before the wait; an interrupt also ends the wait,
         * without any message.
         */
        public void blockAndWait() {
            synchronized (this) {
                try {
                    while (!stopped) {
                        // The loop re-checks the flag after every wakeup, so a spurious wakeup
                        // does not end the wait.
                        this.wait();
                    }
                } catch (InterruptedException ex) {
                }
            }
        }

        public String onCommand(String command) {
            // Needed because a switch on a null string throws NullPointerException.
            if (command == null) {
                return null;
            }
            if (command.isEmpty()) {
                return null;
            }
            // Only the exact lowercase "stop" does anything; every command gets a null reply.
            switch (command) {
                case "stop":
                    synchronized (this) {
                        stopped = true;
                        // notify wakes a single waiter; any later caller of blockAndWait returns
                        // at once because the flag stays set.
                        this.notify();
                    }
                    break;
            }
            return null;
        }
    }

}
