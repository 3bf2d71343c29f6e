// Stand-in for the maker's S3UFLBroker (Amazon S3): no Amazon S3 server runs here, so objects are kept under a local folder.
package org.gardavan.brackets.ufl.s3;

import java.util.Map;

import org.gardavan.brackets.ufl.local.LocalBucketBroker;

/**
 * Amazon S3 files by URL "s3://<bucket>"; the settings' "localDir" is the folder standing for the store.
 */
public class S3UFLBroker extends LocalBucketBroker {
    public S3UFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath, propParams);
    }
}
