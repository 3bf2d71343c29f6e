/*
 * Replaces part or all of one string column in each row with substitute text, either generated
 * randomly or taken from a dictionary on the resIn port. presetAttributes reads the column, the
 * begin and end positions and replaceMode, and reads the regex settings only for "randGen". In the
 * other modes, while resRowSet is still null, innerOperate reads the whole resIn port through
 * readResPort. handleResData then turns it into a value list for "random" or a key-to-value map
 * for "mapping". Each row is copied into a new array, and maskData picks the substitute according
 * to the mode.
 */
package org.gardavan.oyez.op.processing.masking;

import java.util.HashMap;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "ReplaceMasking", type = "Processing", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
        @Port(name = "resIn", flowDataType = "/", option = false),
        @Port(name = "dataIn", flowDataType = "/", option = false)
         }, outputPorts = {
        @Port(name = "dataOut", flowDataType = "/", option = true) }, parameters = "", compoxes = {})
public class ReplaceMasking extends BaseProcessOperator {
    private static final int MAX_TRIES = 10000;
    // Index 0 is the inclusive begin position; index 1 is the raw end position, later normalised
    // by calEndIndex.
    private int[] indexes;
    private String column;
    private int columnIndex = -1;
    private String replaceMode;
    private String keyWordColumn;
    private String dictKeyColumn;
    private String dictValueColumn;
    private String regexChars;
    private Pattern pattern;
    // Length setting for genRandomString, which builds regexLength - 1 characters.
    private int regexLength = -1;
    private PlRowSet resRowSet;
    // Column positions inside the dictionary rows, resolved in readResPort; -1 when the matching
    // parameter is empty.
    private int dictKeyIndex = -1;
    private int dictValueIndex = -1;
    // Position of the data column whose value is looked up in resMap in mapping mode.
    private int keyWordIndex = -1;

    protected OyezInputPort resInputPort;
    protected HashMap<Object, Object> resMap = new HashMap<Object, Object>();
    protected Object[] resValues;

    public ReplaceMasking(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        column = groupParameter.getParameterValue("columnName");
        indexes = new int[2];
        indexes[0] = groupParameter.getParameterValueAsInt("beginIndex");
        indexes[1] = groupParameter.getParameterValueAsInt("endIndex");
        replaceMode = parameters.getParameterValue("replaceMode");
        keyWordColumn = parameters.getParameterValue("keyWord", "");
        dictKeyColumn = parameters.getParameterValue("dictKey", "");
        dictValueColumn = parameters.getParameterValue("dictValue", "");
        if (replaceMode.equals("randGen")) {
            String regex = parameters.getParameterValue("regex");
            pattern = Pattern.compile(regex);
            regexLength = parameters.getParameterValueAsInt("regexLength");
            regexChars = parameters.getParameterValue("regexChars");
        }
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        return columnSetMetadata;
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
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowIndex, Object[] objects) {
        // Replacing the value in this copy leaves the incoming row array untouched.
        Object[] result = new Object[objects.length];
        if (ObjectUtils.isNotEmpty(objects)) {
            System.arraycopy(objects, 0, result, 0, objects.length);
            // 如果非随机模式（有自定义字典），字典读取一次即可
            if (!replaceMode.equals("randGen") && resRowSet == null) {
                readResPort();
                handleResData();
            }
            if (columnIndex == -1) {
                columnIndex = columnSetMetadata.getColumnIndex(column);
                keyWordIndex = keyWordColumn.isEmpty() ? -1 : columnSetMetadata.getColumnIndex(keyWordColumn);
            }
            String value = (String) objects[columnIndex];
            if (value == null)
                return objects;
            if (value.isEmpty())
                return objects;
            result[columnIndex] = maskData(value, indexes[0], calEndIndex(value, indexes[1]),
                    columnSetMetadata.getColumn(columnIndex), objects);
        }
        return result;
    }

    private Object maskData(String value, int beginIndex, int endIndex, ColumnMetadata columnMetadata,
            Object[] objects) {
        if (beginIndex > endIndex)
            return DataTypeUtils.createObject(value, columnMetadata.getType());
        // randGen replaces the whole value once the range check passes, ignoring the positions,
        // and returns a plain string without type conversion.
        if (replaceMode.equals("randGen"))
            return genRandomString();
        if (replaceMode.equals("random")) {
            // Each call draws one dictionary value uniformly; an empty dictionary makes nextInt
            // throw IllegalArgumentException.
            Random rand = new Random();
            int j = rand.nextInt(resValues.length);
            return buildResult(value, beginIndex, endIndex, String.valueOf(resValues[j]));
        }
        // Any other mode looks up the row's keyword column value in resMap and puts the mapped
        // value in place of the range.
        return buildResult(value, beginIndex, endIndex, (String) resMap.get(objects[keyWordIndex]));
    }

    // A positive endIndex is capped at the last position; zero or a negative value counts back
    // from the end, so -1 on "abcdef" gives 4.
    private int calEndIndex(String value, int endIndex) {
        if (endIndex > 0) {
            return Math.min(value.length() - 1, endIndex);
        } else {
            return value.length() - 1 + endIndex;
        }
    }

    // Requires exactly two input ports and one output port, binding inputPort to "dataIn",
    // resInputPort to "resIn" and outputPort to the single output.
    protected void checkPorts() {
        if (inputPorts.size() != 2) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has only 2 input port!", alias));
        }
        inputPort = (OyezInputPort) getInputPortByName("dataIn");
        resInputPort = (OyezInputPort) getInputPortByName("resIn");

        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(String.format("Operator '%s' should has only 1 output port!", alias));
        }
        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    protected void handleResData() {
        // random keeps only the value column, in row order; mapping keys each value by the key
        // column, and a repeated key keeps the value from its last row.
        if (replaceMode.equals("random")) {
            resValues = new Object[resRowSet.getRowsCount()];
            for (int i = 0; i < resRowSet.getRowsCount(); i++) {
                Object[] row = resRowSet.getRow(i);
                resValues[i] = row[dictValueIndex];
            }
        } else if (replaceMode.equals("mapping")) {
            for (int i = 0; i < resRowSet.getRowsCount(); i++) {
                Object[] row = resRowSet.getRow(i);
                resMap.put(row[dictKeyIndex], row[dictValueIndex]);
            }
        }
    }

    private void readResPort() {
        // readAll takes every row from the resource port before any masking uses the dictionary.
        resRowSet = readAll(resInputPort);
        dictKeyIndex = dictKeyColumn.isEmpty() ? -1 : resRowSet.getColumnSetMetadata().getColumnIndex(dictKeyColumn);
        dictValueIndex = dictValueColumn.isEmpty() ? -1 : resRowSet.getColumnSetMetadata().getColumnIndex(dictValueColumn);
    }

    private String buildResult(String value, int beginIndex, int endIndex, String temp) {
        // Both indexes are inclusive: keeps the text before beginIndex and after endIndex. For
        // "abcdef" with begin 1, end 4 and temp "X", the result is "aXf".
        return String.format("%s%s%s", value.substring(0, beginIndex), temp, value.substring(endIndex + 1));
    }

    // Produces regexLength - 1 characters and retries until the pattern finds a match. A pattern
    // that none of MAX_TRIES strings matches fails the row.
    private String genRandomString() {
        for (int n = 0; n < MAX_TRIES; n++) {
            char[] chars = new char[regexLength - 1];
            for (int j = 0; j < regexLength - 1; j++) {
                Random random = new Random();
                // Each pass of this loop overwrites chars[j] with a newly drawn character of
                // regexChars, so the last draw decides it.
                for (int i = regexChars.length() - 1, k; i > 0; i--) {
                    /**
                     * 产生0~regexChars.length()-1的随机整数
                     */
                    k = random.nextInt(regexChars.length());
                    chars[j] = regexChars.charAt(k);
                }
            }
            // find needs a match only somewhere in the string, not across all of it.
            if (pattern.matcher(new String(chars)).find()) {
                return new String(chars);
            }
        }
        throw new IllegalArgumentException(String.format("No string of '%s' matches '%s'!", regexChars, pattern.pattern()));
    }
}
