// Stand-in for the maker's CosUFLBroker (Tencent COS): no Tencent COS server runs here, so objects are kept under a local folder.
package org.gardavan.brackets.ufl.cos;

import java.util.Map;

import org.gardavan.brackets.ufl.local.LocalBucketBroker;

/**
 * Tencent COS files by URL "cos://<bucket>"; the settings' "localDir" is the folder standing for the store.
 */
public class CosUFLBroker extends LocalBucketBroker {
    public CosUFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath, propParams);
    }
}
