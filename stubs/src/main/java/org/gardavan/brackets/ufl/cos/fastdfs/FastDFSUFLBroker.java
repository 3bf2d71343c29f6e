// Stand-in for the maker's FastDFSUFLBroker: no FastDFS tracker or storage server runs here, so files are kept under a local folder.
package org.gardavan.brackets.ufl.cos.fastdfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.csource.common.MyException;
import org.csource.fastdfs.StorageClient;
import org.gardavan.brackets.ufl.local.LocalBucketBroker;

/**
 * FastDFS files by URL "fastdfs://&lt;group&gt;": the settings' "localDir" is the folder standing for
 * the store, each group a subfolder of it.
 */
public class FastDFSUFLBroker extends LocalBucketBroker {
    protected final File storeDir;

    public FastDFSUFLBroker(String url, String rootPath, Map<String, String> propParams) {
        super(url, rootPath, propParams);
        this.storeDir = new File(propParams.get(PROP_LOCAL_DIR));
    }

    /**
     * The storage client of the store: the real client type, downloading from the local folder.
     */
    public StorageClient getClient() {
        return new LocalStorageClient(storeDir);
    }

    /**
     * Reads "&lt;group&gt;/&lt;file name&gt;" under the store's folder; like the real client, it answers
     * null when there is no such file.
     */
    protected static class LocalStorageClient extends StorageClient {
        protected final File storeDir;

        protected LocalStorageClient(File storeDir) {
            this.storeDir = storeDir;
        }

        @Override
        public byte[] download_file(String groupName, String remoteFilename) throws IOException, MyException {
            File group = new File(storeDir, groupName);
            File file = new File(group, remoteFilename);
            if (!file.getCanonicalPath().startsWith(group.getCanonicalPath() + File.separator) || !file.isFile()) {
                return null;
            }
            return Files.readAllBytes(file.toPath());
        }
    }
}
