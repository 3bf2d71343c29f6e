// Stand-in for the maker's EngineContextHadoopFileSystem: only the members this project calls.
package org.gardavan.sengee.util.hadoop;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.local.LocalUFLBroker;

/**
 * A file broker seen as a Hadoop file system, for the ORC and Parquet readers. Only local stores
 * are served: the files of a LocalUFLBroker, or plain local paths, through Hadoop's local file
 * system.
 */
public class EngineContextHadoopFileSystem {
    protected UniformFileBroker fileBroker;
    protected UflBrokerConfiguration brokerConfiguration;
    protected FileSystem fileSystem;

    public EngineContextHadoopFileSystem(UniformFileBroker fileBroker,
            UflBrokerConfiguration brokerConfiguration) {
        if (fileBroker != null && !(fileBroker instanceof LocalUFLBroker)) {
            throw new IllegalArgumentException(String.format(
                    "Only local files are served, not '%s'!", fileBroker.getUrl()));
        }
        this.fileBroker = fileBroker;
        this.brokerConfiguration = brokerConfiguration;
        try {
            fileSystem = FileSystem.getLocal(new Configuration()).getRawFileSystem();
        } catch (IOException e) {
            throw new IllegalStateException("Open the local file system failed!", e);
        }
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    /**
     * The local path of a stream: a UFL of the broker, or a plain path.
     */
    public Path toRealPath(String streamName) {
        UFL ufl = streamName.contains("://") ? new UFL(streamName) : null;
        File file;
        if (ufl == null) {
            file = new File(streamName);
        } else if (fileBroker != null && ufl.getBrokerUrl().equals(fileBroker.getUrl())) {
            try {
                file = ((LocalUFLBroker) fileBroker).getLocalFile(ufl.getPath());
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        } else {
            throw new IllegalArgumentException(String.format("No local file broker serves '%s'!",
                    streamName));
        }
        return new Path(file.getAbsoluteFile().toURI());
    }
}
