/*
 * Acts as an input operator with no input ports that opens an Elasticsearch REST client and hands
 * it downstream. operatorInitialize fetches the settings and auth services from the engine
 * context. innerOperate then builds the client, keeps it in a field and writes a one-row resource
 * row set holding it to the output port. operatorDestroy closes it, so the client stays open for
 * downstream operators until then.
 */
package org.gardavan.oyez.op.res.db;

import java.io.IOException;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.elasticsearch.BracketEsConnectionFactory;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.footstone.auth.AuthSettingsService;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.op.utils.EsUtils;
import org.gardavan.sengee.service.SettingsService;
import org.elasticsearch.client.RestHighLevelClient;

@OpDefiner(name = "EsConn", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1,
        inputPorts = {}, outputPorts =
        {@Port(name = "connOut", flowDataType = "/res/rdbconn/elasticsearch", option = false)},
        parameters = "", compoxes = {}
)
public class EsConn extends AbstractRdbConn {

    protected AuthSettingsService authSettingsService;

    // Kept after innerOperate writes it out so operatorDestroy can close it.
    protected RestHighLevelClient client;

    public EsConn(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void operatorDestroy() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException ioException) {

            }
            // Cleared so a repeated destroy call skips the close.
            client = null;
        }
    }

    @Override
    protected void innerOperate() {
        ColumnSetMetadata columnSetMetadata = ColumnSetMetadataLibrary.createResMetadata("/res/rdbconn/elasticsearch");
        PlRowSet plRowSet = createRowSet(columnSetMetadata);
        client = buildClient();
        // Values follow the column order of the metadata built from the same type path, and the
        // live client itself is the last value.
        plRowSet.addRow(new Object[]{"/res/rdbconn/elasticsearch", dbType, "elasticsearch", client});
        outputPort.write(plRowSet);
    }

    @Override
    protected void operatorInitialize() {
        settingsService = getEngineContext().lookupService(SettingsService.class);
        authSettingsService = getEngineContext().lookupService(AuthSettingsService.class);
    }

    protected RestHighLevelClient buildClient() {
        // Relies on both services set in operatorInitialize.
        BracketDBConnectionSettings connectionSettings = EsUtils.getConnectionSettings(settingsService, authSettingsService, settingServiceParameter);
        return BracketEsConnectionFactory.createConnection(connectionSettings);
    }
}
