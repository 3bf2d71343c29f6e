/*
 * Feeds an image-to-image Python-template generator. Each input row becomes a pair: the value of
 * its configured column and an output file path under the engine's temporary directory. The image
 * bytes that come back are wrapped as input streams before they are written. A file broker is
 * built from the filesystem settings at initialization, used by getRunningParameters to copy a
 * style image to temporary storage and record its path under "filePath", and released on destroy.
 * The output-name expression is compiled once at initialization, and the source column index is
 * resolved from the first row set read.
 */
package org.gardavan.oyez.op.moo.generator.img;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.fs.BrokerFactory;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.util.FSConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.moo.AbstractPteGenerator;
import org.gardavan.sengee.datax.util.ExpressionFactory;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.util.io.PathUtils;

public class PythonTemplateImageToImage extends AbstractPteGenerator {
    protected String columnName;
    /**
     * -1 means not yet bound; readData resolves it from the first non-null row set and reuses it
     * for later reads, so every row set is expected to share one column layout.
     */
    protected int columnIndex = -1;
    protected String outputNamePattern;
    /**
     * Compiled form of outputNamePattern; it stays null until operatorInitialize runs.
     */
    protected Operand onpOperator;
    protected String filePath;
    /**
     * Created lazily by initializeFileBroker and reset to null by destroyFileBroker;
     * storeStyleImage uses it without a null check.
     */
    protected UniformFileBroker fileBroker;

    public PythonTemplateImageToImage(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    /**
     * The input metadata is ignored: output always has the data-stream layout, which writeOut
     * fills with a stream in slot 1.
     */
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return ColumnSetMetadataLibrary.createDataStreamMetadata();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        outputNamePattern = parameters.getParameterValue("outputNamePattern");
        columnName = parameters.getParameterValue("columnName");
        filePath = parameters.getParameterValue("filePath");
    }

    @Override
    protected void operatorInitialize() {
        // The broker is set up first, then the expression is compiled, then the base
        // initialization runs; a bad pattern throws before super.operatorInitialize is reached.
        initializeFileBroker();
        try {
            this.onpOperator = ExpressionFactory.createExpression(outputNamePattern);
        } catch (MoqlException e) {
            throw new SengeeRuntimeException(e);
        }
        super.operatorInitialize();
    }

    protected void initializeFileBroker() {
        // Repeat calls do nothing while a broker is held.
        if (fileBroker != null) {
            return;
        }

        SettingsService settingsService = (SettingsService) getEngineContext()
                .lookupService(SettingsService.class);
        GroupParameter groupParameter = settingsService
                .getSettings("sengee_fs_settings");
        OpParameterHelper.stripOffTabParameter(groupParameter);
        UflBrokerConfiguration brokerConfiguration = FSConfigurationUtils
                .readUflBrokerConfiguration(groupParameter);
        this.fileBroker = BrokerFactory
                .createBroker(brokerConfiguration);
        try {
            this.fileBroker.initialize((AuthSettingsService) getEngineContext()
                    .lookupService(AuthSettingsService.class));
        } catch (IOException e) {
            // The field already holds the broker when initialize fails, so a later call to this
            // method returns early instead of rebuilding it; the error carries the operator alias
            // and the broker URL.
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("00000019.msg", alias, new Object[]{this.fileBroker
                            .getUrl()}), e);
        }
    }

    @Override
    protected void operatorDestroy() {
        try {
            destroyFileBroker();
        } finally {
            // The base destroy runs even if releasing the broker throws.
            super.operatorDestroy();
        }
    }

    protected void destroyFileBroker() {
        if (fileBroker != null) {
            try {
                fileBroker.destroy();
            } catch (IOException e) {
                throw new SengeeRuntimeException(e);
            } finally {
                // Cleared even when destroy fails, so a later initializeFileBroker builds a fresh
                // broker.
                fileBroker = null;
            }
        }
    }

    @Override
    public Map<String, Object> getRunningParameters() {
        // The style image is copied before the base class assembles the parameters it returns.
        storeStyleImage();
        return super.getRunningParameters();
    }

    protected void storeStyleImage() {
        String styleFile = (String) modelParamMap.get("filePath");
        // Copies only once: after the first call the temporary path is cached in modelParamMap
        // under "filePath", and later calls skip the broker entirely; operatorInitialize must have
        // run first.
        if (styleFile == null) {
            UFL ufl = fileBroker.buildUfl(filePath);
            try {
                UniformFile uniformFile = fileBroker.openFile(ufl);
                styleFile = store2Temp(filePath, uniformFile.getInputStream());
                modelParamMap.put("filePath", styleFile);
            } catch (IOException e) {
                // Failures while opening or copying the style file are rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Object readData(String portName) {
        PlRowSet plRowSet = (PlRowSet) super.readData(portName);
        // A null from the base read is passed straight through, and no column is bound.
        if (plRowSet == null) {
            return null;
        }
        if (columnIndex == -1) {
            bindColumnIndex(plRowSet.getColumnSetMetadata());
        }
        // Each entry holds the column value, cast to String, at index 0 and the output path built
        // from the whole row at index 1.
        List<String[]> sentences = new LinkedList<String[]>();
        for (Object[] row : plRowSet.getRows()) {
            Map<String, Object> rowMap = plRowSet.toMap(row);
            String[] r = new String[2];
            r[0] = (String) row[columnIndex];
            r[1] = buildOutputFileName(rowMap);
            sentences.add(r);
        }
        return sentences;
    }

    protected String buildOutputFileName(Map<String, Object> rowMap) {
        // Evaluated against the row's name-to-value map; only the file-name part is kept and
        // joined to the temp path, e.g. temp path /tmp/job and result cat.png give
        // /tmp/job/cat.png.
        String fileName = (String) onpOperator.operate(new EntityMapImpl(rowMap));
        fileName = PathUtils.getFileName(fileName);
        return String.format("%s/%s", getEngineContext().getTempPath(), fileName);
    }

    protected void bindColumnIndex(ColumnSetMetadata columnSetMetadata) {
        // -1 from getColumnIndex means the configured column is absent, which stops the operator
        // with an error naming it.
        columnIndex = columnSetMetadata.getColumnIndex(columnName);
        if (columnIndex == -1) {
            throw new OperationRuntimeException(String.format("There is no column named '%s'!", columnName));
        }
    }

    @Override
    public void writeOut(String portName, List<Object[]> rows) {
        for (Object[] row : rows) {
            // Slot 1 arrives holding image bytes and is replaced in place by a stream over those
            // same bytes before the base class writes the rows; any other type there fails the
            // cast.
            byte[] image = (byte[]) row[1];
            row[1] = new ByteArrayInputStream(image);
        }
        super.writeOut(portName, rows);
    }
}
