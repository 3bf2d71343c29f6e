/*
 * Stamps a watermark image onto each buffered image that passes through the operator.
 * Initialization reads the filesystem settings from the settings service and builds and
 * initializes a file broker. It then loads the watermark from the configured path through that
 * broker. Each image is redrawn at its own size, with the watermark at the x/y coordinate and the
 * set opacity. readWatermark depends on filePath, so the attributes must be set before
 * initialization runs.
 */
package org.gardavan.oyez.op.processing.img;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Coordinate;

import org.gardavan.brackets.fs.BrokerFactory;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.util.FSConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.BufferedImageEntry;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;

@OpDefiner(name = "ImageWatermark", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
    @Port(name = "streamIn", flowDataType = "/dataStream", option = true),
    @Port(name = "imgIn", flowDataType = "/image/buf", option = true) }, outputPorts = {
    @Port(name = "streamOut", flowDataType = "/dataStream"),
    @Port(name = "imgOut", flowDataType = "/image/buf") }, parameters = "<parameters/>")
public class ImageWatermark extends AbstractImgProcessOperator {

    // Path passed to the broker's buildUfl to locate the watermark file.
    protected String filePath;

    // Together with y, the position of the watermark's upper-left corner on the target image; the
    // default 0,0 puts it at the image's top-left corner.
    protected int x = 0;

    protected int y = 0;

    // Blend factor for the watermark, from 0.0 to 1.0 in Thumbnailator; 1.0 draws it fully opaque.
    protected float opacity = 1.0f;

    /**
     * UFL broker for access watermark file
     */
    protected UniformFileBroker fileBroker;

    /**
     * watermark img
     */
    protected BufferedImage watermark;


    public ImageWatermark(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected BufferedImageEntry innerOperate(
            BufferedImageEntry bufferedImageEntry) {

        // Stays null if initialization never loaded a watermark or if ImageIO could not decode the
        // file, so the operator fails here with a clear message.
        if (watermark == null) {
            throw new OperationRuntimeException(" Unsupported waterMark file!");
        }
        Thumbnails.Builder<BufferedImage> builder = Thumbnails
                .of(bufferedImageEntry.getImage());
        // Thumbnailator needs a size or scale before producing output, and 1.0 keeps the original
        // dimensions.
        builder.scale(1.0);
        builder.watermark(new Coordinate(x, y), watermark, opacity);
        try {
            // The same entry is updated in place and returned.
            bufferedImageEntry.setImage(builder.asBufferedImage());
        }
        catch (IOException e) {
            throw new OperationRuntimeException(e.getMessage(), e);
        }
        return bufferedImageEntry;
    }

    @Override
    protected void operatorInitialize() {
        // While a broker exists, repeated initialization does nothing. operatorDestroy clears the
        // broker, so a later call rebuilds it and reloads the watermark.
        if (null != fileBroker) {
            return;
        }
        SettingsService settingsService = (SettingsService) getEngineContext()
                .lookupService(SettingsService.class);
        GroupParameter groupParameter = settingsService
                .getSettings("sengee_fs_settings");
        OpParameterHelper.stripOffTabParameter(groupParameter);
        UflBrokerConfiguration brokerConfiguration = FSConfigurationUtils
                .readUflBrokerConfiguration(groupParameter);
        fileBroker = BrokerFactory.createBroker(brokerConfiguration);
        try {
            fileBroker
                    .initialize((AuthSettingsService) getEngineContext()
                            .lookupService(AuthSettingsService.class));
            readWatermark();
        }
        catch (IOException e) {
            // A failure to initialize the broker or to read the watermark is reported with the
            // broker URL.
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("00000019.msg", alias,
                            new Object[] { fileBroker.getUrl() }), e);
        }
    }

    protected void readWatermark() throws IOException {

        UFL ufl = fileBroker.buildUfl(filePath);
        UniformFile uniformFile = fileBroker.openFile(ufl);
        try {
            // ImageIO.read returns null when no installed reader recognizes the data, which leaves
            // watermark null.
            watermark = ImageIO.read(uniformFile.getInputStream());
        }
        finally {
            uniformFile.getInputStream().close();
        }
    }

    @Override
    protected void operatorDestroy() {
        if (null != fileBroker) {
            try {
                fileBroker.destroy();
            }
            catch (IOException e) {
                throw new SengeeRuntimeException(e);
            }
            finally {
                // Cleared even when destroy throws, so the next initialization creates a fresh
                // broker.
                fileBroker = null;
            }
        }
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Values come from the inherited parameters field, not the groupParameter argument.
        this.filePath = parameters.getParameterValue("filePath", "");
        this.x = parameters.getParameterValueAsInt("x", 0);
        this.y = parameters.getParameterValueAsInt("y", 0);
        this.opacity = parameters.getParameterValueAsFloat("opacity", 1.0f);
    }

}
