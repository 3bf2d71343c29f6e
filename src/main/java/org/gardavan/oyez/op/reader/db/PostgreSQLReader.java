/*
 * Declares a PostgreSQL input operator with optional connIn (type /res/rdbconn/postgreSql) and
 * ctxIn ports and a required dataOut port. Its only own logic turns a MOQL query into PostgreSQL
 * SQL; all other behaviour comes from AbstractRdbReader.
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

@OpDefiner(name = "PostgreSQLReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
        @Port(name = "connIn", flowDataType = "/res/rdbconn/postgreSql", option = true),
        @Port(name = "ctxIn", flowDataType = "/", option = true) }, outputPorts = {
                @Port(name = "dataOut", flowDataType = "/", option = false) }, parameters = "<parameters><parametertable name=\"ctrlOptions\" c_Alias=\"查询优化参数\" c_Unsupport=\"true\"><head></head></parametertable></parameters>", compoxes = {})
public class PostgreSQLReader extends AbstractRdbReader {

    public PostgreSQLReader(FlowNodeMetadata operatorMetadata,
            FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    // Hands the MOQL text to MoqlTranslator with the POSTGRESQL dialect. Any MoqlException becomes
    // an unchecked OperationRuntimeException, so callers need no checked handling.
    protected String translate2Dialect(String sql) {
        try {
            return MoqlTranslator.translateMoql2Dialect(sql,
                    SqlDialectType.POSTGRESQL);
        } catch (MoqlException e) {
            // The message comes from a localized resource key, with this operator's alias filled
            // in.
            throw new OperationRuntimeException(
                    OperatorsI18nMessageResource.format("01002006.msg", alias));
        }
    }

}
