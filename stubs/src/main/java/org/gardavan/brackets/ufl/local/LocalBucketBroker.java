// Stand-in for the object stores the maker's brokers reach (S3, MinIO, Ceph, GCS, COS, Alluxio, Baidu Pan, FastDFS): no such server runs here.
package org.gardavan.brackets.ufl.local;

import java.io.File;
import java.util.Map;

/**
 * Keeps a store's objects under a local folder: the settings' property "localDir" is the folder
 * standing for the store, the name in the broker URL ("s3://bucket") its bucket, a subfolder,
 * and the base directory a prefix under it. Listing, reading and writing are LocalUFLBroker's.
 */
public class LocalBucketBroker extends LocalUFLBroker {
    public static final String PROP_LOCAL_DIR = "localDir";

    public LocalBucketBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, localRoot(url, rootPath, propParams), propParams);
    }

    protected static String localRoot(String url, String rootPath, Map<String, String> propParams) {
        String localDir = propParams == null ? null : propParams.get(PROP_LOCAL_DIR);
        if (localDir == null || localDir.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    "The settings of '%s' have no parameter '%s'!", url, PROP_LOCAL_DIR));
        }
        int i = url == null ? -1 : url.indexOf("://");
        String bucket = i < 0 ? "" : url.substring(i + 3).replaceAll("[/:].*", "");
        if (bucket.isEmpty()) {
            throw new IllegalArgumentException(String.format("The URL '%s' names no bucket!", url));
        }
        return new File(new File(localDir, bucket), rootPath == null ? "" : rootPath).getPath();
    }
}
