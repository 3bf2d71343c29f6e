/*
 * Declares the SQL Server input operator, which takes an optional SQL Server connection on connIn
 * and an optional context on ctxIn and emits rows on dataOut. Reading is inherited from the
 * relational reader base. The only override here is the hook that turns a query into SQL Server
 * syntax through the MOQL translator.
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

@OpDefiner(name = "SQLServerReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = {
		@Port(name = "connIn", flowDataType = "/res/rdbconn/sqlServer", option = true),
		@Port(name = "ctxIn", flowDataType = "/", option = true) }, outputPorts = @Port(name = "dataOut", flowDataType = "/", option = false), parameters = ""
		+ "<parameters>" + "<parametertable name=\"ctrlOptions\" c_Alias=\"查询优化参数\" c_Unsupport=\"true\">" + "<head>"
		+ "</head>" + "</parametertable>" + "</parameters>", compoxes = {})
public class SQLServerReader extends AbstractRdbReader {

	public SQLServerReader(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected String translate2Dialect(String sql) {
		try {
			return MoqlTranslator.translateMoql2Dialect(sql, SqlDialectType.SQLSERVER);
		} catch (MoqlException e) {
			// A translation failure is rethrown as an unchecked operation error whose localized
			// message names this operator by its alias. The MoqlException itself is not passed on
			// as the cause.
			throw new OperationRuntimeException(
					OperatorsI18nMessageResource.format("01002006.msg", alias));
		}
	}

}
