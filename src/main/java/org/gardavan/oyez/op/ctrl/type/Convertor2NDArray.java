/*
 * Implements convertTo by turning an Array column type whose element is long, int, float or double
 * into the matching NDArrayType. It returns one of four shared static instances for these. Array
 * types with any other element type throw. Non-array types come back unchanged, so only array
 * columns are retyped by the inherited innerOperate.
 */
package org.gardavan.oyez.op.ctrl.type;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.base.types.NDArrayType;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

@OpDefiner(name = "Convert2NDArray", type = "Control", version = "1.0", computionFramework = "oyez", tags = {
        @TagPair(name = "opCats", value = "convertor,type")}, inputPorts = {@Port(name = "dataIn", flowDataType = "/")
        }, outputPorts = {@Port(name = "dataOut", flowDataType = "/")},
        parameters = "<parameters/>")
public class Convertor2NDArray extends AbstractTypeConvertor{
    // Created once and returned by reference, so every converted column with the same element type
    // shares one type object.
    public static DataType longNDArray = new NDArrayType(1, DataTypeUtils.LONG_TYPE);
    public static DataType intNDArray = new NDArrayType(1, DataTypeUtils.INTEGER_TYPE);
    public static DataType doubleNDArray = new NDArrayType(1, DataTypeUtils.DOUBLE_TYPE);
    public static DataType floatNDArray = new NDArrayType(1, DataTypeUtils.FLOAT_TYPE);

    public Convertor2NDArray(FlowNodeMetadata operatorMetadata,
                                 FlowNode parent,
                                 EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }


    @Override
    protected DataType convertTo(DataType dataType) {
        // Only Array types are rewritten; for example, a plain double column falls through and is
        // returned as it is.
        if (dataType.getName() == DataTypeName.Array) {
            DataType paramizedType = dataType.getParameterizedTypes()[0];
            // The element type is matched by identity against the DataTypeUtils constants, so an
            // equal but distinct instance falls through to the exception.
            if (paramizedType == DataTypeUtils.LONG_TYPE) {
                return longNDArray;
            }
            if (paramizedType == DataTypeUtils.INTEGER_TYPE) {
                return intNDArray;
            }
            if (paramizedType == DataTypeUtils.FLOAT_TYPE) {
                return floatNDArray;
            }
            if (paramizedType == DataTypeUtils.DOUBLE_TYPE) {
                return doubleNDArray;
            }
            // For example, an Array of strings reaches here, and the exception stops innerOperate
            // before any row set is written.
            throw new UnsupportedOperationException(String.format("Unsupported array type '%s'!", dataType.getType()));
        }
        return dataType;
    }
}
