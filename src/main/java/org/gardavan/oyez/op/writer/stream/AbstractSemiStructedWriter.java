/*
 * Turns incoming rows into structured objects and serializes them, writing the bytes to a file or,
 * when the node has downstream nodes, onto the output port. presetAttributes reads the options and
 * builds the column mapper, and operatorInitialize prepares the broker and the file. innerOperate
 * reads input and converts rows with either the configured mappings or plain column names through
 * a shared StructureDataSetter, then hands the bytes to writeOut. With writeAsFile all input
 * becomes one chunk, otherwise each object becomes its own chunk. count and size accumulate in
 * writeOut and are reported at finish, and operatorDestroy releases the stream and broker.
 */
package org.gardavan.oyez.op.writer.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.base.lang.Pair;
import org.gardavan.base.types.DataType;
import org.gardavan.brackets.fs.BrokerFactory;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.util.FSConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.sd.ColumnSetMetadataUtils;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.moql.MoqlException;
import org.gardavan.oyez.op.BaseWriterOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.datax.mapper.OutputColumnMapperHelper;
import org.gardavan.sengee.datax.mapper.OutputColumnMappingEntry;
import org.gardavan.sengee.datax.mapper.OutputColumnsMapper;
import org.gardavan.sengee.datax.setter.StructureDataSetter;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.io.IOType;
import org.gardavan.sengee.io.MediaType;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.op.writer.stream.DataTypeConvertor;
import org.gardavan.sengee.service.SettingsService;
import org.gardavan.sengee.util.OpParameterHelper;
import org.gardavan.util.io.InputStreamUtils;
import org.gardavan.wangee.job.RunningState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSemiStructedWriter extends BaseWriterOperator {
    private static Logger logger = LoggerFactory.getLogger(AbstractSemiStructedWriter.class);

    protected String filePath;

    protected String fileUfl;

    /**
     * Path of a schema file read through the file broker by readSchemaFile; it is required only
     * when that method is called.
     */
    protected String schemaFile;

    /**
     * True serializes all objects together into one chunk, and false gives one chunk per object.
     * It is forced to true whenever filePath is set.
     */
    protected boolean writeAsFile = false;

    /**
     * Prefix for the setter's field names and the name used to select mapping entries; defaults to
     * "o".
     */
    protected String structureName;

    protected boolean modifiable = true;

    protected OutputColumnsMapper<DataType> outputColumnsMapper;

    /**
     * Mapping entries selected for structureName, each paired with the field name it fills.
     */
    protected List<Pair<String, OutputColumnMappingEntry>> outputColumnMappingPairs;

    /**
     * Metadata reported and sent with each chunk. It is taken from the mappings when any exist,
     * otherwise from the first row set read.
     */
    protected ColumnSetMetadata writeOutColumnSetMetadata;

    protected StructureDataSetter dataSetter;

    protected UniformFileBroker fileBroker;

    protected OutputStream outputStream = null;

    protected boolean newFile = true;

    protected int count = 0;

    protected int size = 0;

    public AbstractSemiStructedWriter(FlowNodeMetadata operatorMetadata, FlowNode parent,
                           EngineContext engineContext){
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter){
        // Without downstream nodes the output must go to a file, so a missing filePath fails at
        // setup.
        if (getTo().size() == 0) {
            filePath = parameters.getParameterValue("filePath", null);
            if (filePath == null) {
                throw new OperationRuntimeException("The filePath is null!");
            }
        }
        schemaFile = parameters.getParameterValue("schemaFile", null);
        writeAsFile=parameters.getParameterValueAsBoolean("writeAsFile",false);
        structureName=parameters.getParameterValue("structureName","o");
        modifiable = parameters.getParameterValueAsBoolean("modifiable", true);

        // A file target always receives a single serialized chunk, overriding a writeAsFile=false
        // setting.
        if(filePath!=null){
            writeAsFile=true;
        }

        // This runs after structureName is set because the mapping extraction filters entries by
        // that name.
        readOutputColumnMapper();
    }

    protected void readOutputColumnMapper(){
        GroupParameter columnMappings=(GroupParameter)parameters
                .getParameter("colMappings");
        try {
            outputColumnsMapper=new OutputColumnsMapper(columnMappings, new DataTypeConvertor());
        } catch (MoqlException e) {
            // Only the operand extracted from the parse message appears in the operator error; the
            // caught exception is not chained.
            String operand=MoqlExceptionHelper.extractOperand(e.getMessage());
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("01001100.msg", alias, operand));
        }
        outputColumnMappingPairs= OutputColumnMapperHelper.extractNamedMappingEntries(structureName,
                outputColumnsMapper);

        if(outputColumnMappingPairs.size()>0){
            // The mapper builds the output metadata itself from the mapped columns, with "/" as
            // the separator argument. With no entries for this structure, innerOperate falls back
            // to the input metadata.
            writeOutColumnSetMetadata=outputColumnsMapper.toColumnSetMetadata("/");
        }
    }

    protected void operatorInitialize(){
        if(filePath != null) {
            if(fileBroker != null){
                return;
            }

            initFileBroker();

            UFL ufl = fileBroker.buildUfl(filePath);
            fileUfl = ufl.getUfl();

            UniformFile uniformFile = null;
            try {
                // An existing file is opened only when modifiable is true; otherwise outputStream
                // stays null, and writeOut guards on modifiable before touching it.
                if (modifiable || !fileBroker.exist(ufl)) {
                    if (fileBroker.exist(ufl)) {
                        uniformFile = fileBroker.openFile(ufl);
                        newFile = false;
                    } else {
                        uniformFile = fileBroker.createFile(ufl);
                        newFile = true;
                    }

                    outputStream = uniformFile.getOutputStream();
                }
            } catch (IOException e) {
                throw new OperationRuntimeException(OperatorsI18nMessageResource
                        .format("00000015.msg", alias, filePath), e);
            }
        }
    }

    protected void initFileBroker(){
        SettingsService settingsService=(SettingsService)getEngineContext()
                .lookupService(SettingsService.class);
        GroupParameter groupParameter=settingsService
                .getSettings("sengee_fs_settings");
        OpParameterHelper.stripOffTabParameter(groupParameter);
        UflBrokerConfiguration brokerConfiguration=FSConfigurationUtils
                .readUflBrokerConfiguration(groupParameter);
        fileBroker = BrokerFactory.createBroker(brokerConfiguration);
        try {
            fileBroker.initialize((AuthSettingsService)getEngineContext()
                    .lookupService(AuthSettingsService.class));
        } catch (IOException e) {
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("00000019.msg", alias, fileBroker.getUrl()), e);
        }
    }

    /**
     * Reads the whole schema file into memory through fileBroker, so operatorInitialize must
     * already have created the broker. A missing schemaFile fails with an operator error naming
     * that parameter.
     */
    protected byte[] readSchemaFile() {
        if(schemaFile==null){
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("00000001.msg", alias, "schemaFile"));
        }

        UFL ufl = fileBroker.buildUfl(schemaFile);
        UniformFile file = null;
        try {
            file = fileBroker.openFile(ufl);
            // try-with-resources closes the input stream even when reading fails.
            try (InputStream in = file.getInputStream()) {
                return InputStreamUtils.readInputStream(in,-1);
            }
        } catch (IOException e) {
            throw new OperationRuntimeException(String.format("Read schema file '%s' failed!", schemaFile), e);
        }
    }

    @Override
    protected void finishOperate(RunningState state, String errorMessage){
        if(filePath != null){
            reportIOAction();
        }

        super.finishOperate(state, errorMessage);
    }

    protected void innerOperate(){
        PlRowSet rowSet=null;
        // In read-all mode the whole input arrives as one row set, so it can be serialized as a
        // single chunk.
        if(isReadAllMode()) {
            rowSet = readAll(inputPort);
        } else {
            rowSet = inputPort.read();
        }

        // Set only once, from the first row set read, when no mapping metadata was built.
        if(writeOutColumnSetMetadata == null){
            writeOutColumnSetMetadata = rowSet.getColumnSetMetadata();
        }

        // The setter is created lazily and reused for every row; it is reset after each object is
        // taken from it.
        if(dataSetter==null){
            dataSetter=createDataSetter();
        }

        List objects=null;
        if(outputColumnsMapper.getColumnMappingEntries().size() > 0){
            // Mapping expressions are bound to the input column names once; later row sets reuse
            // that binding.
            if(!outputColumnsMapper.isBinded()) {
                outputColumnsMapper.bind(ColumnSetMetadataUtils.getColumnNames(
                        rowSet.getColumnSetMetadata()));
            }

            objects = mapping2Objects(rowSet);
        } else {
            objects=toObjects(rowSet);
        }

        // A single chunk for the whole list carries the row set's row count, while per-object
        // chunks each count as one row.
        if(writeAsFile){
            byte[] data=toBytes(objects);
            writeOut(data, rowSet.getRowsCount());
        } else {
            for(Object obj : objects) {
                byte[] data = toBytes(obj);
                writeOut(data, 1);
            }
        }
    }

    /**
     * Read-all mode follows writeAsFile exactly; subclasses may override it.
     */
    protected boolean isReadAllMode(){
        if(writeAsFile){
            return true;
        }

        return false;
    }

    protected List<Object> toObjects(PlRowSet plRowSet){
        List list=new LinkedList();
        String[] columns=getColumnNames(plRowSet.getColumnSetMetadata());
        // Values are matched to columns by position, so the value at index i is stored under the
        // field name built from column i.
        for(Object[] row : plRowSet.getRows()){
            try {
                for (int i = 0; i < row.length; i++) {
                    dataSetter.setField(columns[i], row[i]);
                }

                // A row whose conversion throws is skipped when reportErrorAndRun allows
                // continuing; otherwise the whole operation is interrupted.
                list.add(dataSetter.getStructureObject());
                dataSetter.reset();
            } catch (Throwable t){
                if(!reportErrorAndRun(row, t)){
                    throw new OperationInterruptionException(t);
                }
            }
        }

        return list;
    }

    protected String[] getColumnNames(ColumnSetMetadata columnSetMetadata) {
        String[] names=new String[columnSetMetadata.getColumnsCount()];
        int i = 0;
        for(ColumnMetadata columnMetadata : columnSetMetadata.getColumns()){
            // Example: structureName "o" and column "id" give the field name "o.id".
            names[i++]=String.format("%s.%s", structureName, columnMetadata.getName());
        }

        return names;
    }

    protected List<Object> mapping2Objects(PlRowSet plRowSet){
        List list=new LinkedList();
        for(Object[] row : plRowSet.getRows()){
            try {
                for(Pair<String, OutputColumnMappingEntry> pair :
                        outputColumnMappingPairs){
                    // Each entry computes its value from the whole input row, and the setter
                    // stores it under the entry's paired name.
                    Object obj = pair.getValue().calc(row);
                    dataSetter.setField(pair.getKey(), obj);
                }
                list.add(dataSetter.getStructureObject());
                dataSetter.reset();
            } catch (Throwable t){
                if(!reportErrorAndRun(row, t)){
                    throw new OperationInterruptionException(t);
                }
            }
        }

        return list;
    }

    protected byte[] toBytes(PlRowSet plRowSet){
        // innerOperate never calls row-set serialization; calling it without an override throws.
        throw new UnsupportedOperationException("");
    }

    protected abstract byte[] toBytes(List objects);

    protected abstract byte[] toBytes(Object object);

    protected void writeOut(byte[] data, int rowCount){
        size += data.length;
        count += rowCount;

        if(filePath == null){
            PlRowSet rowSet=createRowSet(createDataBytesColumnSetMetadata());
            rowSet.addRow(new Object[]{getEntityType(), data,
                    writeOutColumnSetMetadata, rowCount});
            // The chunk is written together with the input port's watermark.
            outputPort.write(rowSet, inputPort.getWaterMark());
        } else {
            try {
                // With modifiable false nothing is written, even when operatorInitialize created a
                // new file and opened a stream for it.
                if (modifiable) {
                    outputStream.write(data);
                    outputStream.flush();
                }
            } catch (IOException e) {
                throw new OperationRuntimeException(OperatorsI18nMessageResource
                        .format("00000013.msg", alias), e);
            }
        }
    }

    protected ColumnSetMetadata createDataBytesColumnSetMetadata() {
        return ColumnSetMetadataLibrary.createDataBytesMetadata();
    }

    protected void operatorDestroy(){
        if(fileBroker != null) {
            try {
                try {
                    // The stream is closed before the broker is destroyed. The inner finally still
                    // destroys the broker if close throws, and the outer finally nulls the field
                    // so a second call does nothing.
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                } finally {
                    fileBroker.destroy();
                }
            } catch (IOException e) {
                throw new SengeeRuntimeException(e);
            } finally {
                fileBroker = null;
            }
        }
    }

    protected abstract StructureDataSetter createDataSetter();

    protected abstract String getEntityType();

    /**
     * Reports the output file, the write-out metadata and the accumulated totals; finishOperate
     * calls it only in file mode.
     */
    protected void reportIOAction(){
        super.reportIOAction(null, IOType.OUTPUT, MediaType.FILE, getEntityType(), fileUfl,
                writeOutColumnSetMetadata, count, size);
    }
}
