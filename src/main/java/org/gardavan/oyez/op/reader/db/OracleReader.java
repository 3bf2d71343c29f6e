/*
 * Declares the Oracle input operator for the flow engine. It can take a connection on the optional
 * connIn port, which has the same type as OracleConn's connOut, and an optional context on ctxIn,
 * and it emits data on the mandatory dataOut port. Reading comes from AbstractRdbReader, and this
 * class only supplies the hook that rewrites MOQL query text into Oracle SQL.
 */
package org.gardavan.oyez.op.reader.db;

import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.sql.SqlDialectType;
import org.gardavan.moql.translator.MoqlTranslator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationRuntimeException;
import org.gardavan.sengee.op.util.OperatorsI18nMessageResource;

@OpDefiner(name = "OracleReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/oracle", option = true),
        @Port(name = "ctxIn", flowDataType = "/", option = true) }, outputPorts = { @Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters><parametertable name=\"ctrlOptions\" c_Alias=\"\u67e5\u8be2\u4f18\u5316\u53c2\u6570\" c_Unsupport=\"true\"><head></head></parametertable></parameters>", compoxes = {})
public class OracleReader extends AbstractRdbReader {

    public OracleReader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected String translate2Dialect(String sql) {
        // Any MoqlException becomes the operator's runtime exception, with a localized message
        // built from key 01002006.msg and this operator's alias so the failing node can be
        // identified.
        try {
            return MoqlTranslator.translateMoql2Dialect(sql, SqlDialectType.ORACLE);
        } catch (MoqlException e) {
            throw new OperationRuntimeException(OperatorsI18nMessageResource
                    .format("01002006.msg", this.alias));
        }
    }
}
