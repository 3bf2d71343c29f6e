// Stand-in for the maker's BrokerFactory: only the members this project calls.
package org.gardavan.brackets.fs;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.local.LocalUFLBroker;

/**
 * Builds the broker that a file system's settings name by the scheme of their URL: "lfs" (or
 * "file") is the local file system under the base directory; the remote stores' schemes give
 * their brokers.
 */
public abstract class BrokerFactory {
    public static UniformFileBroker createBroker(UflBrokerConfiguration configuration) {
        String url = configuration.getUrl();
        int i = url.indexOf("://");
        String scheme = i < 0 ? url : url.substring(0, i);
        switch (scheme) {
            case "lfs":
            case "file":
                return new LocalUFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
            case "s3":
                return new org.gardavan.brackets.ufl.s3.S3UFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
            case "minio":
                return new org.gardavan.brackets.ufl.minio.MinIOUFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
            // The ceph, cos, alluxio, bdpan and fastdfs brokers built here reach no server: in
            // these stubs they keep files under the folder named by the settings' "localDir"
            // property, unlike the brokers they imitate, which talk to the remote store.
            case "ceph":
                return new org.gardavan.brackets.ufl.ceph.CephUFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
            case "gcs":
                return new org.gardavan.brackets.ufl.gcs.GcsUFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
            case "cos":
                return new org.gardavan.brackets.ufl.cos.CosUFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
            case "alluxio":
                return new org.gardavan.brackets.ufl.alluxio.AlluxioUFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
            case "bdpan":
                return new org.gardavan.brackets.ufl.bdpan.BaiduPanUFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
            case "fastdfs":
                return new org.gardavan.brackets.ufl.cos.fastdfs.FastDFSUFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
            case "sftp":
                return new org.gardavan.brackets.ufl.sftp.SFtpUFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
            case "ftp":
                return new org.gardavan.brackets.ufl.ftp.FtpUFLBroker(url, configuration.getBaseDir(), configuration.getPropParams());
            default:
                throw new IllegalArgumentException(String.format("Unsupported file system '%s'!", url));
        }
    }
}
