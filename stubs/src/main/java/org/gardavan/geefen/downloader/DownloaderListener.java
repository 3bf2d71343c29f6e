// Stand-in for the maker's DownloaderListener: only the members this project calls.
package org.gardavan.geefen.downloader;

import org.gardavan.geefen.target.GeefenTarget;
import org.gardavan.geefen.target.Page;

/**
 * Told the outcome of each download, on the downloading thread.
 */
public interface DownloaderListener {
    void onSuccess(Page page);

    /**
     * statusCode is the response's code, or -1 when no response came (the throwable says why).
     */
    void onFailure(GeefenTarget target, int statusCode, Throwable throwable);
}
