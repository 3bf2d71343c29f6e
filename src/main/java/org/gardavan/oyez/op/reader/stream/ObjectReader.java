/*
 * Turns each object arriving on the object input port into output rows by flattening it with a
 * structure flatter built from the structureMappings parameter. innerOperate() reads one row set,
 * takes the value in column 1 of each row, and unrolls arrays so each element is flattened on its
 * own. An XML element, a Gson JsonElement or any other object selects an XML, JSON or general
 * flatter, which is built once and then kept in dataFlatter. The flatter feeds records to an
 * InnerDataListener, which batches them into row sets for the output port. presetAttributes must
 * run before processing, because it fills both the column list and the structure metadata the
 * flatters are built from.
 */
package org.gardavan.oyez.op.reader.stream;

import com.google.gson.JsonElement;

import java.util.List;

import org.gardavan.base.lang.Pair;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.listener.DataListener;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.flatter.GeneralFlatter;
import org.gardavan.sengee.datax.flatter.StructureCollectionMetadata;
import org.gardavan.sengee.datax.flatter.StructureDataFlatter;
import org.gardavan.sengee.datax.flatter.json.JsonFlatter;
import org.gardavan.sengee.datax.flatter.xml.XmlFlatter;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.reader.stream.AbstractSemiStructedReaderDescriptor;
import org.gardavan.sengee.op.util.MoqlExceptionHelper;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.dom4j.Element;

/**
 * Declares one object input that accepts a single connection and one output carrying the flattened
 * rows.
 */
@OpDefiner(name = "ObjectReader", type = "Reader", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "objectIn", flowDataType = "/objectStream", connectionLimit = 1, option = false) }, outputPorts = {
                @Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters></parameters>",compoxes= {})
public class ObjectReader extends BaseProcessOperator {

    // Built lazily by the first object processed and reused afterwards; each create method returns
    // early once it is set, so the first object's kind decides which flatter later objects go
    // through.
    protected StructureDataFlatter dataFlatter;
    // Output columns derived from the structure mappings; a null or empty list makes both metadata
    // builders throw.
    protected List<ColumnMetadata> columnSet;
    // Filled as a side effect of loadColumnSetFromParameters and handed to whichever flatter is
    // built.
    protected StructureCollectionMetadata structureCollectionMetadata;

    public ObjectReader(FlowNodeMetadata operatorMetadata, FlowNode parent,
                       EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Uses the fixed type "/" and copies the configured columns; the passed-in metadata is not
    // read, and with no columns it fails with a localized message naming this operator's alias.
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        GeneralColumnSetMetadata outColumnSetMetadata = new GeneralColumnSetMetadata("/");
        if (columnSet != null && columnSet.size() > 0) {
            outColumnSetMetadata.getColumns().addAll(columnSet);
            return outColumnSetMetadata;
        }
        throw new IllegalArgumentException(OperatorsI18nMessageResource
                .format("01000999.msg", alias));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void innerOperate() {
        // Only one row set is read per call; rows run in order and the termination flag is checked
        // before each, so a stop request leaves the remaining rows unprocessed.
        PlRowSet rowSet = inputPort.read();
        int i = 0;
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        for (Object[] row : rowSet.getRows()) {
            // 是否获得停止的命令
            if (getEngineContext().isTermination())
                return;
            try {
                innerOperate(columnSetMetadata, i++, row);
            } catch (Throwable t) {
                // A failing row goes to reportErrorAndRun; when it returns false the run stops by
                // rethrowing the cause wrapped, otherwise the next row is tried.
                if (!reportErrorAndRun(row, t))
                    throw new OperationInterruptionException(t);
            }
        }
    }

    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
                                    int i, Object[] objects) {
        // Column index 1 holds the payload; the metadata and row index are not read, and the empty
        // array returned is ignored by the caller.
        Object object = objects[1];
        // An Object[] payload is unrolled, so an array of three JSON elements yields three
        // flattening passes and three flushes.
        if (object.getClass().isArray()) {
            innerOperate((Object[]) object);
        } else{
            innerOperate(object);
        }
        return new Object[0];
    }

    protected void innerOperate(Object[] objects) {
        for (Object object : objects) {
            innerOperate(object);
        }
    }

    @SuppressWarnings("unchecked")
    protected void innerOperate(Object object) {
        // A fresh listener per object keeps each object's rows in their own batches, never mixed
        // with another object's rows.
        InnerDataListener dataListener = new InnerDataListener(getEngineContext().getRowBatchSize());
        EntityMap entityMap;
        if (object instanceof Element) {
            createXmlDataFlatter();
            dataFlatter.setDataListener(dataListener);
            // The XML element is registered under its own tag name, whereas JSON and other objects
            // go under the fixed key "o".
            entityMap = loadXmlData((Element) object);
            dataFlatter.structure(entityMap);
            // Flushing after structure() sends the rows still below the batch size, together with
            // the input watermark.
            dataListener.flush();
        } else if (object instanceof JsonElement) {
            createJsonDataFlatter();
            dataFlatter.setDataListener(dataListener);
            entityMap = loadJsonData((JsonElement) object);
            dataFlatter.structure(entityMap);
            dataListener.flush();
        } else {
            createGeneralDataFlatter();
            dataFlatter.setDataListener(dataListener);
            EntityMapImpl e = new EntityMapImpl();
            e.putEntity("o", object);
            dataFlatter.structure(e);
            dataListener.flush();
        }
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        columnSet = loadColumnSetFromParameters();
    }

    @Override
    protected void buildFeatureStates() {

    }

    @Override
    protected void operatorInitialize() {

    }

    @Override
    protected void operatorDestroy() {

    }

    protected EntityMap loadXmlData(Element element) {
        EntityMapImpl entityMap = new EntityMapImpl();
        entityMap.putEntity(element.getName(), element);
        return entityMap;
    }

    protected void createXmlDataFlatter() {
        if (dataFlatter != null)
            return;
        try {
            dataFlatter = new XmlFlatter(
                    structureCollectionMetadata);
        } catch (MoqlException e) {
            // When the mappings cannot be compiled, the operand named in the exception message is
            // pulled out and reported with the alias in a localized runtime error.
            String name = MoqlExceptionHelper.extractOperand(e.getMessage());
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("01001100.msg", alias, name));
        }
    }

    protected EntityMap loadJsonData(JsonElement jsonElement) {
        EntityMapImpl entityMap = new EntityMapImpl();
        entityMap.putEntity("o", jsonElement);
        return entityMap;
    }

    protected void createJsonDataFlatter() {
        if (dataFlatter != null)
            return;
        try {
            dataFlatter = new JsonFlatter(
                    structureCollectionMetadata);
        } catch (MoqlException e) {
            String name = MoqlExceptionHelper.extractOperand(e.getMessage());
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("01001100.msg", alias, name));
        }
    }

    protected List<ColumnMetadata> loadColumnSetFromParameters() {
        GroupParameter mappingsParameter = (GroupParameter) parameters
                .getParameter("structureMappings");
        // The group's mappings become the structure metadata, and that metadata is then turned
        // into the column list returned here.
        structureCollectionMetadata = AbstractSemiStructedReaderDescriptor
                .loadStructureMappings(mappingsParameter);
        return AbstractSemiStructedReaderDescriptor
                .trans2ColumnMetadatas(structureCollectionMetadata);
    }

    protected void createGeneralDataFlatter() {
        if (dataFlatter != null)
            return;
        try {
            dataFlatter = new GeneralFlatter(
                    structureCollectionMetadata);
        } catch (MoqlException e) {
            String name = MoqlExceptionHelper.extractOperand(e.getMessage());
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("01001100.msg", alias, name));
        }
    }

    // Collects flattened records into row sets of at most batchSize rows. With batchSize 100 and
    // 250 records, onData writes two full sets of 100 and flush writes the last 50. With batchSize
    // 0 the count never matches after a row is added, so all rows wait for flush.
    protected class InnerDataListener implements DataListener<Pair<String, Object>> {
        protected int size = 0;
        protected int batchSize = 0;
        protected PlRowSet plRowSet;

        public InnerDataListener(int batchSize) {
            this.batchSize = batchSize;
        }

        @Override
        public void onData(Pair<String, Object> stringObjectPair) {
            // Only whole records are accepted; the single-pair callback always throws.
            throw new UnsupportedOperationException("");
        }

        public void onData(List<Pair<String, Object>> list) {
            // The row set is created on demand and dropped after each write, so every batch starts
            // a new one with fresh metadata.
            if(plRowSet == null) {
                ColumnSetMetadata columnSetMetadata = createColumnSetMetadata(outputPort);
                plRowSet = new GeneralPlRowSet(name, columnSetMetadata);
            }
            // Values fill the row by position in list order, not by matching pair keys to column
            // names, so column alignment depends on the order in which the flatter emits pairs.
            Object[] row = new Object[plRowSet.getColumnSetMetadata().getColumns().size()];
            int i = 0;
            for(Pair<String, Object> pair : list) {
                row[i++] = pair.getValue();
            }
            plRowSet.addRow(row);
            // Equality is enough because rows are added one at a time, so the count reaches
            // batchSize exactly once before the reset.
            if(plRowSet.getRowsCount() == batchSize) {
                outputPort.write(plRowSet);
                plRowSet = null;
            }
            // Counts records received across all batches; flush does not reset it.
            size++;
        }

        public void flush() {
            if(plRowSet != null) {
                // Only the final partial batch carries the input port's watermark; full batches
                // are written without one.
                outputPort.write(plRowSet, inputPort.getWaterMark());
                plRowSet = null;
            }
        }

        public int getSize() {
            return size;
        }
    }

    // Same as the output metadata builder except that the type comes from the given port's flow
    // data type.
    protected ColumnSetMetadata createColumnSetMetadata(FlowPort flowPort) {
        GeneralColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(flowPort.getFlowDataType());
        if (columnSet != null && columnSet.size() > 0) {
            columnSetMetadata.getColumns().addAll(columnSet);
            return columnSetMetadata;
        }
        throw new IllegalArgumentException(OperatorsI18nMessageResource
                .format("01000999.msg", alias));
    }
}
