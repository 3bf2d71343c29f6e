/*
 * Adds one string column to each row, holding the text extracted from the HTML in a configured
 * column. presetAttributes supplies the column name. createOutputColumnSetMetadata appends the new
 * column at the end of the schema. innerOperate fills the matching last slot of each row, and it
 * resolves the source column's index only on the first row.
 */
package org.gardavan.oyez.op.input.extractor;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "HtmlExtractor", type = "Processing", version = "1.0", portrait = ""
        , computionFramework = "oyez"
        , inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = true)}
        , outputPorts = {@Port(name = "dataOut", flowDataType = "/", option = true)}
        , parameters = "")
public class HtmlExtractor extends BaseProcessOperator {
    protected String columnName;
    // Index of the source column within each row. The value -1 means it is not yet resolved;
    // innerOperate looks it up once and reuses it, so every row must share the same column layout.
    public int columnNameIndex = -1;

    public HtmlExtractor(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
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
        ColumnSetMetadata output = new GeneralColumnSetMetadata(columnSetMetadata);
        // This column is added last so that its position matches result[objects.length] in
        // innerOperate.
        ColumnMetadata columnMetadata = new GeneralColumnMetadata("htmlMeta");
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        output.addColumn(columnMetadata);
        return output;
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i, Object[] objects) {
        if (columnNameIndex == -1) {
            columnNameIndex = columnSetMetadata.getColumnIndex(columnName);
        }

        // The result is one slot longer than the input. For example, a 3-value row becomes a
        // 4-value array with the extracted text at index 3.
        Object[] result = new Object[objects.length + 1];
        System.arraycopy(objects, 0, result, 0, objects.length);
        Object object = objects[columnNameIndex];
        // A null or empty source value leaves the extra slot null without calling the extractor.
        if (object == null)
            return result;
        // The source column must hold strings, because any other type fails this cast.
        String value = (String) object;
        if(value.isEmpty())
            return result;
        result[objects.length] = org.gardavan.txtx.html.HtmlExtractor.extractText(value);
        return result;
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // This must run before innerOperate, because the lazy index lookup uses this name.
        this.columnName = groupParameter.getParameterValue("columnName");
    }
}
