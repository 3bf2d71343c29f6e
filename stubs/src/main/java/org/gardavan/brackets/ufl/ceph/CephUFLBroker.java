// Stand-in for the maker's CephUFLBroker (Ceph): no Ceph server runs here, so objects are kept under a local folder.
package org.gardavan.brackets.ufl.ceph;

import java.util.Map;

import org.gardavan.brackets.ufl.local.LocalBucketBroker;

/**
 * Ceph files by URL "ceph://<bucket>"; the settings' "localDir" is the folder standing for the store.
 */
public class CephUFLBroker extends LocalBucketBroker {
    public CephUFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath, propParams);
    }
}
