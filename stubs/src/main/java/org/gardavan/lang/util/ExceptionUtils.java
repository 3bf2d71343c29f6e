// Stand-in for the maker's ExceptionUtils: only the members this project calls.
package org.gardavan.lang.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class ExceptionUtils {

    /** The throwable's full stack trace (causes included) as text. */
    public static String stackTrace2String(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }
}
