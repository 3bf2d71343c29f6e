// Stand-in for the maker's GcsUFLBroker (Google Cloud Storage): no Google Cloud Storage server runs here, so objects are kept under a local folder.
package org.gardavan.brackets.ufl.gcs;

import java.util.Map;

import org.gardavan.brackets.ufl.local.LocalBucketBroker;

/**
 * Google Cloud Storage files by URL "gcs://<bucket>"; the settings' "localDir" is the folder standing for the store.
 */
public class GcsUFLBroker extends LocalBucketBroker {
    public GcsUFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath, propParams);
    }
}
