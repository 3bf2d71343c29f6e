// Stand-in for the maker's ModelDescriptorHelper: only the members this project calls.
package org.gardavan.sengee.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.model.ModelDescriptor;
import org.gardavan.sengee.model.SengeeModel;

/**
 * Turns models into repository descriptors and back; the content is the model's Java
 * serialization.
 */
public abstract class ModelDescriptorHelper {
    public static ModelDescriptor buildModelDescriptor(SengeeModel sengeeModel) {
        ModelDescriptor descriptor = new ModelDescriptor();
        descriptor.setName(sengeeModel.getName());
        descriptor.setModelType(sengeeModel.getModelType());
        descriptor.setAlgor(sengeeModel.getAlgor());
        descriptor.setFeatureNames(sengeeModel.getFeatureNames());
        descriptor.setModelClass(sengeeModel.getClass().getName());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(sengeeModel);
        } catch (IOException e) {
            throw new SengeeRuntimeException(String.format("Can not serialize model '%s'!", sengeeModel.getName()), e);
        }
        descriptor.setContent(bytes.toByteArray());
        return descriptor;
    }

    public static SengeeModel buildStandardModel(ModelDescriptor modelDescriptor) {
        if (modelDescriptor.getContent() == null) {
            throw new SengeeRuntimeException(String.format("Model '%s' has no content!", modelDescriptor.getModelId()));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(modelDescriptor.getContent()))) {
            return (SengeeModel) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new SengeeRuntimeException(String.format("Can not read model '%s'!", modelDescriptor.getModelId()), e);
        }
    }
}
