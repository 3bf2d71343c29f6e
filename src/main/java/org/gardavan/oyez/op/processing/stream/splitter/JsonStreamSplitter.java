/*
 * Splits a JSON document from each input row into chunks of values and writes each chunk,
 * re-encoded as JSON array text in a byte stream, to the output port chosen by the configured
 * column alias. Per row, field 1 is parsed fully as UTF-8 JSON; every configured dotted path is
 * then followed through the tree by getElements and handleLastPath, which collect values at the
 * path's last segment. One countdown per column and row emits a chunk whenever splitSize values
 * are collected, and the caller writes the remainder afterwards. Output rows hold a partition name
 * from the path and the ever-growing rowIndex, the stream, the value count and input fields 3 to
 * 5, so field 1 is again an InputStream as in the input.
 */
package org.gardavan.oyez.op.processing.stream.splitter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;
import org.gardavan.sengee.util.IOOperatorUtils;

@SuppressWarnings("Duplicates")
@OpDefiner(name = "JsonStreamSplitter",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        inputPorts = @Port(name = "streamIn",
                flowDataType = "/dataStream",
                option = true
        ),
        outputPorts = {
                @Port(name = "streamOut",
                        flowDataType = "/dataStream",
                        extendable = true,
                        option = true
                )
        },
        parameters = "",
        compoxes = {})
public class JsonStreamSplitter extends BaseProcessOperator {
    // Entries keep the columnSet parameter order; columns[j] and splitSizes[j] belong together and
    // the alias picks the output port.
    protected String[][] columns; //存储拆分字段目录结构，无根节点，子节点按.分割，[columnName,alias]
    protected int[] splitSizes; //存储拆分值数量
    protected boolean bind = false; //是否绑定输出port
    // Incremented once per written chunk over all columns and all input rows, never reset; it
    // becomes part of each partition name.
    protected int rowIndex = 0;


    protected Map<String, OyezOutputPort> outputPortMap = new HashMap<>();//存储T-P以实现动态写入
    public JsonStreamSplitter(FlowNodeMetadata operatorMetadata,
                              FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void checkPorts() {
        // Exactly one input port is accepted and stored in inputPort for reading, readiness and
        // watermarks.
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 input port!", alias));
        }
        this.inputPort = (OyezInputPort) inputPorts.iterator().next();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Each table row supplies path, alias and chunk size; both arrays get one slot per row.
        TableParameter columnSetParameter = (TableParameter) parameters.getParameter("columnSet");
        this.columns = new String[columnSetParameter.getParameters().size()][2];
        this.splitSizes = new int[columnSetParameter.getParameters().size()];
        int i = 0;
        for (RowParameter rowParameter : columnSetParameter.getParameters()) {
            columns[i][0] = rowParameter.getParameterValue("columnName");
            columns[i][1] = rowParameter.getParameterValue("alias");
            splitSizes[i] = rowParameter.getParameterValueAsInt("splitSize");
            i++;
        }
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

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void innerOperate() {
        // Handles one row set per call, checking for termination before each row so no further
        // rows run after a stop.
        PlRowSet rowSet = inputPort.read();
        ColumnSetMetadata columnSetMetadata = rowSet.getColumnSetMetadata();
        for (int i = 0; i < rowSet.getRowsCount(); i++) {
            Object[] row = rowSet.getRow(i);
            if (getEngineContext().isTermination()) {
                return;
            }
            try {
                innerOperate(columnSetMetadata, i, row);
            } catch (Throwable t) {
                // reportErrorAndRun decides whether a failing row is skipped; when it returns
                // false the whole operation is interrupted.
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i, Object[] objects) {
        // Every binding stores a key for each alias, null if no port matches, so the containsKey
        // check below only rebinds when a key is absent.
        if(!bind){
            bindOutPutPorts();
        }

        // Field 1 must be an InputStream; it is closed by try-with-resources after the walk, on
        // success or failure.
        InputStream inputStream = (InputStream) objects[1];
        try (inputStream) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            JsonElement jsonElement = JsonParser.parseReader(reader);
            for (int j = 0; j < columns.length; j++) {
                //绑定动态产生的输出口
                if(!outputPortMap.containsKey(columns[j][1])){
                    bindOutPutPorts();
                }
                // Example: path "doc.items" with splitSize 3 against {"items":[1,2,3,4]}: the
                // first segment is skipped, items is found and flattened, [1,2,3] is written
                // during the walk and [4] right after, so rowIndex grows by 2.
                String[] paths = columns[j][0].split("\\.");
                // A negative splitSize makes this constructor throw; a splitSize of 0 makes the
                // countdown skip past zero, so every value ends up in the single chunk written
                // after the walk.
                List<JsonElement> result = new ArrayList<>(splitSizes[j]);//暂存最终拆分值
                // The AtomicInteger is a countdown shared across all recursive calls for this
                // column, so a chunk can span several array elements or branches; an int parameter
                // would lose the decrements on return.
                result = getElements(result,jsonElement, paths, 0,j,objects, new AtomicInteger(splitSizes[j]));
                // Flushes the partial last chunk; write ignores an empty list and rowIndex only
                // moves when a chunk went out.
                write(j, result,objects);
                if (!result.isEmpty()) {
                    rowIndex++;
                }
                result.clear();
            }
            return null;
        } catch (Exception e) {
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("00000012.msg", alias),
                    e);
        }
    }


    @Override
    protected boolean isReady() {
        return inputPort.isReady();
    }

    protected void bindOutPutPorts()
    {
        // A missing port is stored as a null value, and a write for that alias then fails inside
        // the per-row error handling.
        for (int i = 0; i < columns.length; i++) {
            outputPortMap.put(columns[i][1], (OyezOutputPort) getPortByAlias(columns[i][1]));
        }
    }

    public FlowPort getPortByAlias(String name) {
        // First output port whose alias equals the name wins; null means none matched.
        for (FlowPort flowPort :outputPorts){
            if(flowPort.getAlias().equals(name)){
                return flowPort;
            }
        }
        return null;
    }


    protected List<JsonElement> getElements(List<JsonElement> result, JsonElement element, String[] paths, int beginIndex,int j,Object[] objects,
                                            final AtomicInteger offset) {
        // The last segment sends the current element to handleLastPath regardless of type; a
        // one-segment path applies it to the root.
        if (beginIndex == (paths.length -1)) {
            return handleLastPath(element,result, offset,objects, j);
        }
        // Nulls and primitives have no children, so a path that still has segments left ends here
        // with a warning, keeping what was gathered.
        if (element.isJsonNull()|| element.isJsonPrimitive()) {
            getEngineContext().log(alias, Level.WARN, String.format("element %s has no child!,data is %s", paths[beginIndex],
                    element.toString()), null);
            return result;
        } else if (element.isJsonArray()) {
            // An array in the middle of a path consumes no segment; every element is walked with
            // the same beginIndex.
            JsonArray jsonArray = element.getAsJsonArray();
            for(int i=0;i<jsonArray.size();i++){
                JsonElement jsonElement = jsonArray.get(i);
                getElements(result,jsonElement, paths, beginIndex,j,objects,offset);
            }
        } else if (element.isJsonObject()) {
            JsonObject jsonObject = element.getAsJsonObject();
            // Lookup uses the segment after the one already matched, so paths[0] only stands for
            // the starting element; an absent key silently yields nothing.
            beginIndex++;
            if (jsonObject.has(paths[beginIndex])) {
                JsonElement jsonElement = jsonObject.get(paths[beginIndex]);
                getElements(result,jsonElement, paths, beginIndex,j,objects,offset);
            }
        }
        return result;
    }

    private List<JsonElement> handleLastPath(JsonElement jsonElement, List<JsonElement> result,final AtomicInteger offset, Object[] objects,int j)
    {
        // A last-segment array contributes each of its items; a non-array contributes itself as a
        // single value, even when it is null or an object.
        if(jsonElement instanceof JsonArray){
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            for(int i=0;i<jsonArray.size();i++){
                ((List<JsonElement>)result).add(jsonArray.get(i));
                offset.getAndDecrement();
                // On reaching zero the full chunk is written and cleared, and splitSize is added
                // back to restart the count for the next chunk.
                if(offset.get() == 0){
                    write(j,result,objects);
                    result.clear();
                    offset.getAndAdd(splitSizes[j]);
                    rowIndex++;
                }
            }
        }
        else {
            ((List<JsonElement>)result).add(jsonElement);
            offset.getAndDecrement();
            // The single value counts down the same shared counter as array items do.
            if(offset.get() == 0){
                write(j,result,objects);
                result.clear();
                offset.getAndAdd(splitSizes[j]);
                rowIndex++;
            }
        }
        return result;
    }

    // Empty lists are skipped; fields 3 to 5 are copied unchanged from the input row, field 2
    // holds the chunk's value count.
    private void write(int j,List<JsonElement> temp,Object[] objects){
        if(temp.size()>0){
            // Output rows use the data-stream column layout and a row set named
            // operatorAlias.columnAlias.
            PlRowSet outSet = new GeneralPlRowSet(String.format("%s.%s", alias, columns[j][1]), ColumnSetMetadataLibrary.createDataStreamMetadata());
            Object[] out = new Object[6];
            out[0] = IOOperatorUtils.buildPartitionStreamName(columns[j][0], rowIndex);
            // The chunk is serialized as one JSON array text before the caller clears the list.
            // The bytes are UTF-8, the charset the reader decodes with.
            out[1] = new ByteArrayInputStream(new Gson().toJson(temp).getBytes(StandardCharsets.UTF_8));
            out[2] = temp.size();
            out[3] = objects[3];
            out[4] = objects[4];
            out[5] = objects[5];
            outSet.addRow(out);
            // Each chunk is written with the input port's current watermark.
            outputPortMap.get(columns[j][1]).write(outSet, inputPort.getWaterMark());
        }
    }
}
