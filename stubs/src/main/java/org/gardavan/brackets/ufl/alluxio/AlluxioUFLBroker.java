// Stand-in for the maker's AlluxioUFLBroker (Alluxio): no Alluxio server runs here, so objects are kept under a local folder.
package org.gardavan.brackets.ufl.alluxio;

import java.util.Map;

import org.gardavan.brackets.ufl.local.LocalBucketBroker;

/**
 * Alluxio files by URL "alluxio://<bucket>"; the settings' "localDir" is the folder standing for the store.
 */
public class AlluxioUFLBroker extends LocalBucketBroker {
    public AlluxioUFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath, propParams);
    }
}
