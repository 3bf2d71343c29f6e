// Plain stand-in for the platform's model repository: models are files under a local folder.
package org.gardavan.sengee.debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.model.ModelDescriptor;
import org.gardavan.sengee.service.ModelService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A model's id is the id of the operator that built it; each addModel writes the next version
 * (1, 2, ...) as "&lt;dir&gt;/&lt;modelId&gt;/&lt;version&gt;.model" (param dir, default
 * ./oyezwork/models).
 */
public class ModelServiceMockup implements ModelService {
    private static final Logger logger = LoggerFactory.getLogger(ModelServiceMockup.class);

    protected final Path dir;

    public ModelServiceMockup(Properties params) {
        this.dir = Paths.get(params.getProperty("dir", "oyezwork/models"));
    }

    @Override
    public synchronized void addModel(String processGraphId, String jobId, String taskId, String operatorId,
            ModelDescriptor modelDescriptor) {
        Path modelDir = dir.resolve(operatorId);
        try {
            Files.createDirectories(modelDir);
            int version = latestVersion(modelDir) + 1;
            modelDescriptor.setModelId(operatorId);
            modelDescriptor.setVersion(String.valueOf(version));
            try (OutputStream out = Files.newOutputStream(modelDir.resolve(version + ".model"));
                    ObjectOutputStream objects = new ObjectOutputStream(out)) {
                objects.writeObject(modelDescriptor);
            }
            logger.info("Model saved: id={}, version={}, type={}, algor={}, process={}, task={}", operatorId, version,
                    modelDescriptor.getModelType(), modelDescriptor.getAlgor(), processGraphId, taskId);
        } catch (IOException e) {
            throw new SengeeRuntimeException(String.format("Can not save model '%s'!", operatorId), e);
        }
    }

    @Override
    public synchronized ModelDescriptor getModel(String modelId, String version) {
        Path modelDir = dir.resolve(modelId);
        try {
            String v = version == null || version.isEmpty() ? String.valueOf(latestVersion(modelDir)) : version;
            Path file = modelDir.resolve(v + ".model");
            if (!Files.isRegularFile(file)) {
                throw new SengeeRuntimeException(String.format("There is no model '%s' of version '%s'!", modelId,
                        version == null || version.isEmpty() ? "latest" : version));
            }
            try (InputStream in = Files.newInputStream(file); ObjectInputStream objects = new ObjectInputStream(in)) {
                return (ModelDescriptor) objects.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new SengeeRuntimeException(String.format("Can not read model '%s'!", modelId), e);
        }
    }

    protected int latestVersion(Path modelDir) throws IOException {
        int latest = 0;
        if (Files.isDirectory(modelDir)) {
            try (java.util.stream.Stream<Path> files = Files.list(modelDir)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = file.getFileName().toString();
                    if (name.matches("\\d+\\.model")) {
                        latest = Math.max(latest, Integer.parseInt(name.substring(0, name.indexOf('.'))));
                    }
                }
            }
        }
        return latest;
    }
}
