// Stand-in for the maker's MinIOUFLBroker (MinIO): no MinIO server runs here, so objects are kept under a local folder.
package org.gardavan.brackets.ufl.minio;

import java.util.Map;

import org.gardavan.brackets.ufl.local.LocalBucketBroker;

/**
 * MinIO files by URL "minio://<bucket>"; the settings' "localDir" is the folder standing for the store.
 */
public class MinIOUFLBroker extends LocalBucketBroker {
    public MinIOUFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath, propParams);
    }
}
