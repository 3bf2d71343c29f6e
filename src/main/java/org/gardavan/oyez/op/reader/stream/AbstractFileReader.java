/*
 * Base for stream reader operators that read a file through a file system broker and turn split
 * field arrays into typed output rows. presetAttributes reads the file path, charset and
 * nameAsData flag, and builds the column list plus one ColumnDataFormater per configured column.
 * operatorInitialize then opens a UniformFileBroker from the engine's file system settings, but
 * only when a file path was configured. getInputStreamEntry opens that path through the broker,
 * while trans2InputStreamEntry rebuilds an entry from an upstream row. formatData maps a field
 * array to an output row using the shared columnSet and formatters, and operatorDestroy releases
 * the broker.
 */
package org.gardavan.oyez.op.reader.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.fs.BrokerFactory;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.util.FSConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.MoqlException;
import org.gardavan.oyez.op.BaseStreamReaderOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.datax.formater.ColumnDataFormater;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.opa.InputStreamEntry;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFileReader extends BaseStreamReaderOperator
{
    private static Logger logger = LoggerFactory
            .getLogger(AbstractFileReader.class);

    /**
     * Set only when the operator has no upstream input; otherwise it stays null and
     * operatorInitialize creates no broker.
     */
    protected String filePath;

    protected String charset = null;

    protected boolean nameAsData = false;

    /**
     * Output columns in order: the configured columns (or a single default dataLine column), then
     * streamName when nameAsData is true.
     */
    protected List<ColumnMetadata> columnSet;

    /**
     * One formatter per configured column, or one for the default dataLine column. The streamName
     * column has no formatter, so this array can be one shorter than columnSet.
     */
    protected ColumnDataFormater[] columnDataFormaters;

    /**
     * Created once by operatorInitialize and cleared by operatorDestroy; getInputStreamEntry needs
     * it to be non-null.
     */
    protected UniformFileBroker fileBroker;

    public AbstractFileReader(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext)
    {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void buildFeatureStates()
    {

    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter)
    {
        // Path and charset come from parameters only for a source operator with no upstream nodes.
        if (getFrom().size() == 0) {
            this.filePath = parameters.getParameterValue("filePath", null);
            this.charset = parameters.getParameterValue("charset", "utf-8");
        }

        this.nameAsData = parameters.getParameterValueAsBoolean("nameAsData",
                false);
        // nameAsData must be read before this call, because loadColumnSetFromParameters uses it to
        // add the streamName column.
        try {
            columnSet = loadColumnSetFromParameters();
        }catch (MoqlException e) {
            // A MoqlException raised while building column types is reported as a localized
            // operation error naming the operand taken from the exception message.
            String operand = MoqlExceptionHelper
                    .extractOperand(e.getMessage());
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01001100.msg", alias,
                            new Object[] { operand }));
        }
    }

    @Override
    protected void operatorInitialize()
    {
        // No broker is built when no path is configured; the fileBroker check keeps a repeat call
        // from replacing a live broker.
        if (filePath != null) {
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
            fileBroker = BrokerFactory.createBroker(brokerConfiguration);
            try {
                // Broker initialization receives the auth settings service; an IOException is
                // rethrown with the broker URL in the localized message.
                fileBroker.initialize(
                        (AuthSettingsService) getEngineContext()
                                .lookupService(AuthSettingsService.class));
            }catch (IOException e) {
                throw new OperationRuntimeException(
                        OperatorsI18nMessageResource.format("00000019.msg",
                                alias, new Object[] { fileBroker.getUrl() }),
                        e);
            }
        }
    }

    @Override
    protected void operatorDestroy()
    {
        if (fileBroker != null) {
            try {
                fileBroker.destroy();
            }catch (IOException e) {
                throw new SengeeRuntimeException(e);
            }finally {
                // Cleared even when destroy fails, so a later operatorInitialize builds a new
                // broker rather than reusing this one.
                fileBroker = null;
            }
        }
    }

    protected InputStreamEntry getInputStreamEntry()
    {
        // Resolves filePath through the broker and copies the file's modification time, size and
        // owner into the entry. The input stream is handed over open with the entry and is not
        // closed here.
        UFL ufl = fileBroker.buildUfl(filePath);
        InputStreamEntry inputStreamEntry = new InputStreamEntry(ufl.getUfl());
        UniformFile file = null;
        try {
            file = fileBroker.openFile(ufl);
            inputStreamEntry.setLastModifiedTime(file.getLastModifiedTime());
            inputStreamEntry.setStreamSize(file.getSize());
            inputStreamEntry.setOwner(file.getOwner());
            inputStreamEntry.setInputStream(file.getInputStream());
            return inputStreamEntry;
        }catch (IOException e) {
            throw new OperationRuntimeException(
                    String.format("Read file '%s' failed!", filePath), e);
        }
    }

    /**
     * Rebuilds an entry from a positional array: 0 name, 1 InputStream, 2 size, 3 last modified
     * time, 4 owner, 5 stream metadata map. Size and time may be any object whose toString parses
     * as a long, or null to leave them unset.
     */
    protected InputStreamEntry trans2InputStreamEntry(Object[] data)
    {
        InputStreamEntry inputStreamEntry = new InputStreamEntry(
                (String) data[0]);
        inputStreamEntry.setInputStream((InputStream) data[1]);
        if (data[2] != null) {
            inputStreamEntry.setStreamSize(Long.valueOf(data[2].toString()));
        }
        if (data[3] != null) {
            inputStreamEntry
                    .setLastModifiedTime(Long.valueOf(data[3].toString()));
        }
        inputStreamEntry.setOwner((String) data[4]);
        inputStreamEntry.setStreamMetas((Map) data[5]);
        return inputStreamEntry;
    }

    protected List<ColumnMetadata> loadColumnSetFromParameters()
            throws MoqlException
    {
        TableParameter columnSetParameter = (TableParameter) parameters
                .getParameter("columnSet");
        // An empty columnSet table still gets one formatter slot for the default dataLine column,
        // so 0 rows gives a length of 1.
        int len = columnSetParameter.getParameters().size();
        if (len == 0) {
            len = 1;
        }
        this.columnDataFormaters = new ColumnDataFormater[len];
        // The streamName column adds to the list capacity but not to the formatter array; with 3
        // rows and nameAsData, the formatters hold 3 and the list holds 4.
        if (nameAsData) {
            len++;
        }
        List<ColumnMetadata> columnSet = new ArrayList<ColumnMetadata>(len);
        String value;
        int index = 0;
        String formatFunc = null;
        String dataFormat = null;
        int i = 0;
        for (RowParameter rowParameter : columnSetParameter.getParameters()) {
            ColumnMetadata columnMetadata = new GeneralColumnMetadata(
                    rowParameter.getParameterValue("columnName"));
            value = rowParameter.getParameterValue("dataColumnIndex");
            // When a row has no dataColumnIndex, index keeps the previous row's value, starting at
            // 0.
            if (value != null) {
                index = Integer.valueOf(value);
                columnMetadata.addTag("dataColumnIndex", index);
            }
            value = rowParameter.getParameterValue("columnType");
            // columnType must be the name of a DataTypeName constant, since DataTypeName.valueOf
            // rejects anything else.
            columnMetadata.setType(DataTypeUtils
                    .createDataType(DataTypeName.valueOf(value), null, null));
            value = rowParameter.getParameterValue("dataFormat", null);
            // dataFormat and formatFunc are reset for each row, unlike index, so they never carry
            // over from an earlier row.
            if (value != null) {
                dataFormat = value;
                columnMetadata.addTag("dataFormat", value);
            }else {
                dataFormat = null;
            }
            value = rowParameter.getParameterValue("formatFunc", null);
            if (value != null) {
                formatFunc = value;
                columnMetadata.addTag("formatFunc", value);
            }else {
                formatFunc = null;
            }
            columnSet.add(columnMetadata);
            columnDataFormaters[i] = new ColumnDataFormater(columnMetadata,
                    index, formatFunc, dataFormat);
            i++;
        }

        // With no configured rows, the whole input becomes one string column read at field index
        // 1. Here i is still 0 and both format values are null.
        if (columnSet.size() == 0) {
            ColumnMetadata columnMetadata = new GeneralColumnMetadata(
                    "dataLine");
            columnMetadata.setType(DataTypeUtils.STRING_TYPE);
            columnSet.add(columnMetadata);
            columnDataFormaters[i] = new ColumnDataFormater(columnMetadata, 1,
                    formatFunc, dataFormat);
        }
        // streamName is always the last column, which formatData fills with the file name.
        if (nameAsData) {
            ColumnMetadata columnMetadata = new GeneralColumnMetadata(
                    "streamName");
            columnMetadata.setType(DataTypeUtils.STRING_TYPE);
            columnSet.add(columnMetadata);
        }
        return columnSet;
    }

    protected Object[] formatData(String fileName, String[] data)
    {
        int len = data.length;
        if (nameAsData) {
            len++;
        }
        // Rows with too few fields are skipped with a warning and null is returned. For example, 3
        // configured columns plus streamName need len 4, so a 2-field array gives 3 and is
        // dropped.
        if (len < columnSet.size()) {
            logger.warn(OperatorsI18nMessageResource.format("00000004.msg",
                    alias, new Object[] { "data" }));
            return null;
        }
        Object[] objects = new Object[columnSet.size()];
        // Each formatter receives the whole field array and was built with its column's index, so
        // output positions follow column order, not field order.
        for (int i = 0; i < columnDataFormaters.length; i++) {
            objects[i] = columnDataFormaters[i].formatData(data);
        }
        if (nameAsData) {
            // The file name goes into the last slot, the one the formatter loop leaves empty.
            objects[columnSet.size() - 1] = fileName;
        }
        return objects;
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata()
    {
        // Reads columnSet, so presetAttributes must have run before this is called.
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(
                outputPort.getFlowDataType());
        columnSetMetadata.getColumns().addAll(columnSet);
        return columnSetMetadata;
    }
}
