/*
 * Wraps a log4j Logger borrowed from ProcessEngineLoggerHelper and has it write to its own UTF-8
 * file, appending if the file exists. The constructor attaches the file appender with a layout
 * copied from the root logger. close() removes every appender, hands the logger back and deletes
 * the log file. The level methods pass messages straight to the borrowed logger.
 */
package org.gardavan.oyez.engine;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.gardavan.oyez.exception.OyezException;
import org.gardavan.oyez.util.ProcessEngineLoggerHelper;

public class OyezEngineLogger implements Closeable {
    protected String logFileName;
    protected transient Logger engineLogger;

    public OyezEngineLogger(String logFileName, Level level)
            throws OyezException {
        this.logFileName = logFileName;
        // The logger is allocated before the appender is built, so the catch block must release it
        // again when the file cannot be opened.
        this.engineLogger = ProcessEngineLoggerHelper.allocate();
        Appender appender;
        try {
            FileAppender fileAppender = new FileAppender();
            fileAppender.setLayout(getLayout());
            fileAppender.setEncoding("utf-8");
            // setFile with append set to true opens the file at once, which is where the
            // IOException comes from. Buffering keeps the appender's own defaults.
            fileAppender.setFile(logFileName, true,
                    fileAppender.getBufferedIO(), fileAppender.getBufferSize());
            appender = fileAppender;
            engineLogger.addAppender(appender);
        } catch (IOException e) {
            ProcessEngineLoggerHelper.release(engineLogger);
            throw new OyezException(String.format(
                    "Cann't create log file '%s'!", logFileName), e);
        }

        // A null level leaves the borrowed logger's level as it was.
        if (level != null) {
            engineLogger.setLevel(level);
        }
    }

    /**
     * Uses the layout of the root logger's first FileAppender. If there is none, it uses the first
     * appender's layout, and it returns null when the root logger has no appenders. Example: root
     * appenders [console, file] give console's layout on the first pass, then file's layout and a
     * break.
     */
    protected Layout getLayout() {
        Layout layout = null;
        Enumeration appenders = Logger.getRootLogger().getAllAppenders();
        Appender appender = null;
        while (appenders.hasMoreElements()) {
            appender = (Appender) appenders.nextElement();
            if (appender instanceof FileAppender) {
                layout = appender.getLayout();
                break;
            }
            if (layout == null) {
                layout = appender.getLayout();
            }
        }
        return layout;
    }

    public void addAppender(Appender appender) {
        appender.setLayout(getLayout());
        engineLogger.addAppender(appender);
    }

    @Override
    public void close() throws IOException {
        engineLogger.removeAllAppenders();
        ProcessEngineLoggerHelper.release(engineLogger);
        // The file is deleted after the logger is released; forceDelete throws IOException if the
        // file cannot be removed.
        FileUtils.forceDelete(new File(logFileName));
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void trace(String log, Throwable t) {
        engineLogger.trace(log, t);
    }

    public void debug(String log, Throwable t) {
        engineLogger.debug(log, t);
    }

    public void info(String log, Throwable t) {
        engineLogger.info(log, t);
    }

    public void warn(String log, Throwable t) {
        engineLogger.warn(log, t);
    }

    public void error(String log, Throwable t) {
        engineLogger.error(log, t);
    }

    public void fatal(String log, Throwable t) {
        engineLogger.fatal(log, t);
    }
}
