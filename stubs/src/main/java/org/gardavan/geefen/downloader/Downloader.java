// Stand-in for the maker's Downloader: only the members this project calls.
package org.gardavan.geefen.downloader;

import java.io.Closeable;

import org.gardavan.geefen.target.GeefenTarget;

/**
 * Downloads targets and tells its listener the page or the failure.
 */
public interface Downloader extends Closeable {
    void setDownloaderListener(DownloaderListener downloaderListener);

    void download(GeefenTarget target);
}
