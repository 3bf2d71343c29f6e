// Stand-in for the maker's OutputStreamMonitor: only the members this project calls.
package org.gardavan.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A daemon thread that reads a stream (e.g. a process's stdout) line by line and hands every
 * line to its listener until the stream ends.
 */
public class OutputStreamMonitor extends Thread {

    public interface OutputListener {
        void onOutputLine(String s);
    }

    protected final InputStream inputStream;
    protected volatile OutputListener outputListener;

    public OutputStreamMonitor(InputStream inputStream) {
        this.inputStream = inputStream;
        setDaemon(true);
        setName("output-monitor-" + getId());
    }

    public void setOutputListener(OutputListener outputListener) {
        this.outputListener = outputListener;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                OutputListener listener = outputListener;
                if (listener != null) {
                    listener.onOutputLine(line);
                }
            }
        } catch (IOException e) {
            // The stream was closed (the process ended or was killed): nothing more to read.
        }
    }
}
