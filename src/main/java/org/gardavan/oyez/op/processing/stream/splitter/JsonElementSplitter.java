/*
 * Splits a JSON document carried in each input row into chunks of values and sends each chunk to
 * an output port picked by the configured column alias. For every row, the stream in field 1 is
 * parsed whole as UTF-8 JSON, then each configured dotted path is walked by getElements and
 * handleLastPath, which gather the values found at its last segment. A countdown shared by the
 * whole walk writes a chunk each time splitSize values have gathered, and the leftover values are
 * written after the walk. Each written row carries a partition name built from the path and the
 * instance-wide rowIndex, the chunk as an Object array of JsonElement, its size and fields 3 to 5
 * of the input row.
 */
package org.gardavan.oyez.op.processing.stream.splitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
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
@OpDefiner(name = "JsonElementSplitter",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        inputPorts = @Port(name = "streamIn",
                flowDataType = "/dataStream",
                option = true
        ),
        outputPorts = {
                @Port(name = "objectOut",
                        flowDataType = "/objectStream",
                        extendable = true,
                        option = true
                )
        },
        parameters = "",
        compoxes = {})
public class JsonElementSplitter extends BaseProcessOperator {
    // Entries follow the order of the columnSet parameter; columns[j] and splitSizes[j] describe
    // the same entry, and its alias selects the output port.
    protected String[][] columns; //存储拆分字段目录结构，无根节点，子节点按.分割，[columnName,alias]
    protected int[] splitSizes; //存储拆分值数量
    protected boolean bind = false; //是否绑定输出port
    // Counts written chunks across every column and every input row and is never reset; write puts
    // its current value into the partition name.
    protected int rowIndex = 0;

    protected Map<String, OyezOutputPort> outputPortMap = new HashMap<>();//存储T-P以实现动态写入
    public JsonElementSplitter(FlowNodeMetadata operatorMetadata,
                               FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void checkPorts() {
        // Exactly one input port is required; it is cached in inputPort, which innerOperate,
        // isReady and write all use.
        if (inputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 input port!", alias));
        }
        this.inputPort = (OyezInputPort) inputPorts.iterator().next();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // Each row of the columnSet table gives a path, an output alias and a chunk size, so both
        // arrays are sized to the row count.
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
        // One call handles one row set; termination is checked before each row, so rows after a
        // stop request are left unprocessed.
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
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }
        }
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i, Object[] objects) {
        // bindOutPutPorts puts a key for every configured alias, null when no port matches, so
        // after one binding containsKey below is true for every alias.
        if(!bind){
            bindOutPutPorts();
        }

        // Field 1 must be an InputStream; try-with-resources closes it after parsing and
        // splitting, whether or not they succeed.
        InputStream inputStream = (InputStream) objects[1];
        try (inputStream) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            JsonElement jsonElement = JsonParser.parseReader(reader);
            for (int j = 0; j < columns.length; j++) {
                //绑定动态产生的输出口
                if(!outputPortMap.containsKey(columns[j][1])){
                    bindOutPutPorts();
                }
                // Example: path "root.a.b" with splitSize 2 against {"a":{"b":[1,2,3]}}: the walk
                // skips the first segment, follows a then b and flattens the array, so [1,2] is
                // written inside the walk and [3] just below, raising rowIndex twice.
                String[] paths = columns[j][0].split("\\.");
                // A negative splitSize makes this constructor throw; with 0, the countdown goes
                // past zero on the first decrement, so all values stay in one chunk written after
                // the walk.
                List<JsonElement> result = new ArrayList<>(splitSizes[j]);//暂存最终拆分值
                // The AtomicInteger is one mutable countdown shared by every recursive call for
                // this column, so chunk boundaries carry across array elements; a plain int
                // argument would not carry the count back.
                result = getElements(result,jsonElement, paths, 0,j,objects, new AtomicInteger(splitSizes[j]));
                // Writes what is left after the last full chunk; write skips an empty list and
                // rowIndex advances only when something was written.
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
        // When no port matches, the alias is still stored with a null value, and a later write for
        // that column fails inside the per-row catch.
        for (int i = 0; i < columns.length; i++) {
            outputPortMap.put(columns[i][1], (OyezOutputPort) getPortByAlias(columns[i][1]));
        }
    }

    public FlowPort getPortByAlias(String name) {
        // Linear scan returning the first output port whose alias equals the name, or null when
        // none does.
        for (FlowPort flowPort :outputPorts){
            if(flowPort.getAlias().equals(name)){
                return flowPort;
            }
        }
        return null;
    }


    protected List<JsonElement> getElements(List<JsonElement> result, JsonElement element, String[] paths, int beginIndex,int j,Object[] objects,
                                            final AtomicInteger offset) {
        // At the last segment the current element goes to handleLastPath whatever its type; for a
        // one-segment path this is the document root.
        if (beginIndex == (paths.length -1)) {
            return handleLastPath(element,result, offset,objects, j);
        }
        // A null or primitive cannot hold the next segment, so the walk stops here with a warning
        // and keeps the values already gathered.
        if (element.isJsonNull()|| element.isJsonPrimitive()) {
            getEngineContext().log(alias, Level.WARN, String.format("element %s has no child!,data is %s", paths[beginIndex],
                    element.toString()), null);
            return result;
        } else if (element.isJsonArray()) {
            JsonArray jsonArray = element.getAsJsonArray();
            for(int i=0;i<jsonArray.size();i++){
                JsonElement jsonElement = jsonArray.get(i);
                getElements(result,jsonElement, paths, beginIndex,j,objects,offset);
            }
        } else if (element.isJsonObject()) {
            JsonObject jsonObject = element.getAsJsonObject();
            // beginIndex names the segment already matched, so the key looked up is the next one;
            // paths[0] is never looked up. A missing key adds nothing and logs nothing.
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
        // An array at the last segment is flattened one level, each item counting once; any other
        // element, null, object or primitive, counts as one value.
        if(jsonElement instanceof JsonArray){
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            for(int i=0;i<jsonArray.size();i++){
                ((List<JsonElement>)result).add(jsonArray.get(i));
                offset.getAndDecrement();
                // At zero a full chunk of splitSize values is written and cleared, and the counter
                // is raised by splitSize so the next chunk starts counting.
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
            // Same countdown as for array items, applied to this one value.
            if(offset.get() == 0){
                write(j,result,objects);
                result.clear();
                offset.getAndAdd(splitSizes[j]);
                rowIndex++;
            }
        }
        return result;
    }

    // Does nothing for an empty list; field 1 gets the values as an Object array of JsonElement
    // and fields 3 to 5 pass through from the input row.
    private void write(int j,List<JsonElement> temp,Object[] objects){
        if(temp.size()>0){
            // The row set is named operatorAlias.columnAlias and uses the object-stream column
            // layout.
            PlRowSet outSet = new GeneralPlRowSet(String.format("%s.%s", alias, columns[j][1]), ColumnSetMetadataLibrary.createObjectStreamMetadata());
            Object[] out = new Object[6];
            out[0] = IOOperatorUtils.buildPartitionStreamName(columns[j][0], rowIndex);
            out[1] =  temp.toArray();
            out[2] = temp.size();
            out[3] = objects[3];
            out[4] = objects[4];
            out[5] = objects[5];
            outSet.addRow(out);
            // The input port's current watermark travels with each chunk.
            outputPortMap.get(columns[j][1]).write(outSet, inputPort.getWaterMark());
        }
    }
}
