/*
 * Appends to each row a string column produced by evaluating a correctHtmlElement expression over
 * a configured column. presetAttributes stores the column name and builds the expression text from
 * it. createOutputColumnSetMetadata names the new column after the source column, with a _correct
 * suffix. innerOperate builds the expression, binds it to the input column names, and evaluates it
 * against the row.
 */
package org.gardavan.oyez.op.input.extractor;

import java.util.List;
import java.util.stream.Collectors;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.util.ExpressionFactory;

@OpDefiner(name = "XmlizeHtml", type = "Reader"
        , version = "1.0", portrait = ""
        , computionFramework = "oyez"
        , inputPorts = {@Port(name = "dataIn", flowDataType = "/", option = false)}
        , outputPorts = {@Port(name = "dataOut", flowDataType = "/", option = false)}
        , parameters = "<parameters></parameters>"
        , compoxes = {}
)
public class XmlizeHtml extends BaseProcessOperator {
    protected String columnName;
    protected String expression;
    // Guards the creation of operand; while it is false, innerOperate builds and binds the
    // expression again on each call.
    protected boolean bind = false;
    protected Operand operand;

    public XmlizeHtml(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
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
        // For a source column named body, the added column is body_correct. It is placed last to
        // match the slot that innerOperate fills.
        ColumnMetadata columnMetadata = new GeneralColumnMetadata(columnName + "_correct");
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        output.addColumn(columnMetadata);
        return output;
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int i, Object[] objects) {
        // Holds a copy of the input with one extra slot at the end for the expression result.
        Object[] result = new Object[objects.length + 1];
        try {
            System.arraycopy(objects, 0, result, 0, objects.length);

            if (!bind) {
                operand = ExpressionFactory.createExpression(this.expression);
                // Lists the column names in input order, so the bound operand can map each name to
                // its position in the objects array passed to operate.
                List<String> columns = columnSetMetadata.getColumns().stream().map(x -> x.getName()).collect(Collectors.toList());
                operand.bind(columns.toArray(new String[0]));
            }
            result[objects.length] = operand.operate(objects);
            return result;
        } catch (MoqlException e) {
            // Expression errors are rethrown unchecked, because this override declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        this.columnName = groupParameter.getParameterValue("columnName");
        // For a columnName of body, the expression text becomes correctHtmlElement(body).
        // createOutputColumnSetMetadata also reads columnName, so it must be set first.
        this.expression = "correctHtmlElement(" + columnName + ")";
    }
}
