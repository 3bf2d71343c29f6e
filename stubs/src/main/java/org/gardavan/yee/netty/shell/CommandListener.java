// Stand-in for the maker's CommandListener: only the members this project calls.
package org.gardavan.yee.netty.shell;

public interface CommandListener {

    /** Handles one command line; a non-null reply is written back to the client. */
    String onCommand(String command);
}
