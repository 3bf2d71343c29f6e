/*
 * Filters rows of token data with a query condition and keeps a row only when the Tripod matcher
 * scores its token columns above zero. presetAttributes reads the condition and default column
 * from the parameters. preBindColumnSetMetadata then builds the matcher from the columns the
 * condition names plus the default column, and it records their names and row positions.
 * innerOperate uses those positions to turn each row's cells into terms and match them. The output
 * schema is the input schema unchanged.
 */
package org.gardavan.oyez.op.moo.filter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.tripod.FieldMetadata;
import org.gardavan.tripod.IdfCounterImpl;
import org.gardavan.tripod.TermEntity;
import org.gardavan.tripod.TermEntityImpl;
import org.gardavan.tripod.engine.Tripod;
import org.gardavan.tripod.parser.TripodExpressionParser;

@OpDefiner(
        name = "FilterByLucene",
        type = "Processing",
        version = "1.0",
        computionFramework = "oyez",
        inputPorts = {@Port(name = "dataIn", flowDataType = "/token", option = false)},
        outputPorts = {@Port(name = "dataOut", flowDataType = "/", option = false)},
        parameters = "",
        compoxes = {})
public class Lucene extends BaseProcessOperator {
    // Name from the "columnName" parameter; if the schema has this column, its FieldMetadata
    // becomes defaultFieldMetadata.
    protected String defaultColumn;
    protected String condition;
    protected FieldMetadata defaultFieldMetadata;
    // Parallel with columnIndexes: columns[j] is read from row position columnIndexes[j].
    protected String[] columns;
    protected Integer[] columnIndexes;
    protected Tripod tripod;

    public Lucene(FlowNodeMetadata operatorMetadata, FlowNode parent,
                    EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(
            ColumnSetMetadata columnSetMetadata) {
        return columnSetMetadata;
    }

    @Override
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        if (tripod == null) {
            // The matcher is built only once
            List<FieldMetadata> fieldMetadatas =
                    toFieldMetadatas(columnSetMetadata);
            // toFieldMetadatas must run before this constructor because it sets
            // defaultFieldMetadata, which stays null when the default column is absent, and it
            // fills columns and columnIndexes.
            tripod =
                    new Tripod(alias, fieldMetadatas, defaultFieldMetadata,
                            new IdfCounterImpl(), condition);
        }
    }

    protected List<FieldMetadata> toFieldMetadatas(
            ColumnSetMetadata columnSetMetadata) {
        List<FieldMetadata> fieldMetadatas = new LinkedList<FieldMetadata>();
        List<String> columns=new LinkedList<String>();
        List<Integer> indexes=new LinkedList<Integer>();
        Set<String> fieldSet = TripodExpressionParser
                .extractSegmentFields(condition);
        // i counts every schema column, not only the selected ones, so recorded indexes are
        // full-row positions; for schema [id, title, body] with a condition naming body, columns
        // becomes ["body"] and indexes [2].
        int i = 0;
        for (ColumnMetadata columnMetadata : columnSetMetadata.getColumns()) {
            if (fieldSet.contains(columnMetadata.getName())
                    || columnMetadata.getName().equals(defaultColumn)) {
                FieldMetadata fieldMetadata = new FieldMetadata(
                        columnMetadata.getName(), 1);
                // A column that is both the default and named in the condition is still added only
                // once.
                if (columnMetadata.getName().equals(defaultColumn)){
                    defaultFieldMetadata=fieldMetadata;
                }
                fieldMetadatas.add(fieldMetadata);
                columns.add(fieldMetadata.getField());
                indexes.add(i);
            }
            i++;
        }
        this.columns=columns.toArray(new String[0]);
        this.columnIndexes=indexes.toArray(new Integer[0]);
        return fieldMetadatas;
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata,
            int rowIndex, Object[] row) {
        Map<String, TermEntity[]> termsMap = new HashMap<String, TermEntity[]>();
        for (int j=0;j<columns.length;j++){
            // Each selected cell is cast to an array of token maps, so a cell of another type
            // fails here with ClassCastException.
            termsMap.put(columns[j], toTermEntities((Map<String, Object>[])row[columnIndexes[j]]));
        }
        double ret = tripod.match(termsMap);
        // A score of zero or less counts as no match, and null is returned instead of the row.
        if (ret > 0) {
            return row;
        } else {
            return null;
        }
    }

    protected TermEntity[] toTermEntities(Map<String, Object> tokenArray[]) {
        TermEntity[] termEntities = new TermEntity[tokenArray.length];
        int i = 0;
        for (Map<String, Object> token : tokenArray) {
            // Each token map needs a String under "token" and Integers under "index" and
            // "startPos"; a missing integer key throws NullPointerException on unboxing.
            String term = (String) token.get("token");
            int index = (Integer) token.get("index");
            int start = (Integer) token.get("startPos");
            TermEntityImpl impl = new TermEntityImpl(index, term, start);
            termEntities[i++] = impl;
        }
        return termEntities;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // These values must be set before preBindColumnSetMetadata, because toFieldMetadatas reads
        // both.
        defaultColumn =parameters.getParameterValue("columnName");
        condition = parameters.getParameterValue("filter");
    }

    @Override
    protected void buildFeatureStates() {
    }

    // The matcher is created lazily during binding, so nothing is prepared here.
    @Override
    protected void operatorInitialize() {
    }

    @Override
    protected void operatorDestroy() {
    }
}
