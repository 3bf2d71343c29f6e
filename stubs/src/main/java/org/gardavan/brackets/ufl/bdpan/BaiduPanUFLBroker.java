// Stand-in for the maker's BaiduPanUFLBroker (Baidu Pan): no Baidu Pan server runs here, so objects are kept under a local folder.
package org.gardavan.brackets.ufl.bdpan;

import java.util.Map;

import org.gardavan.brackets.ufl.local.LocalBucketBroker;

/**
 * Baidu Pan files by URL "bdpan://<bucket>"; the settings' "localDir" is the folder standing for the store.
 */
public class BaiduPanUFLBroker extends LocalBucketBroker {
    public BaiduPanUFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath, propParams);
    }
}
