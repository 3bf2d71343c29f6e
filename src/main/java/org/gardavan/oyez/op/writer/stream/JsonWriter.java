/*
 * Turns incoming row sets into Gson JSON elements and serializes them as pretty-printed UTF-8
 * bytes. toObjects either passes single-column JsonElement values through unchanged or builds one
 * object per row through the inherited dataSetter, which createDataSetter makes a JsonSetter.
 * toBytes writes a list as one JSON array and a single element as itself.
 */
package org.gardavan.oyez.op.writer.stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.datax.setter.StructureDataSetter;
import org.gardavan.sengee.datax.setter.json.JsonSetter;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.op.SengeeOperatorConstants;

@OpDefiner(name = "JsonWriter", type = "Writer", version = "1.0", portrait = "", computionFramework = "oyez", inputPorts = {
	@Port(name = "dataIn", flowDataType = "/", option = true) }, outputPorts = {
		@Port(name = "bytesOut", flowDataType = "/dataBytes", option = false) }, parameters = "<parameters></parameters>", compoxes = {})
public class JsonWriter extends AbstractSemiStructedWriter
{
    // One pretty-printing Gson instance serves both toBytes overloads.
    protected Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public JsonWriter(FlowNodeMetadata operatorMetadata, FlowNode parent,
	    EngineContext engineContext)
    {
	super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected StructureDataSetter createDataSetter()
    {
	return new JsonSetter();
    }

    @Override
    protected String getEntityType()
    {
	return SengeeOperatorConstants.ET_JSON;
    }

    @Override
    protected List<Object> toObjects(PlRowSet plRowSet)
    {
	List<Object> objects = new LinkedList<Object>();
	String[] columns = getColumnNames(plRowSet.getColumnSetMetadata());
	// Pass-through is decided from the first row only. With one column whose first value is a
	// JsonObject, every row's first value is added as is and the setter is never used.
	boolean directOut = false;
	if (columns.length == 1) {
	    // An empty single-column set returns here, before getRow(0) is read. With more columns, an
	    // empty set just skips the loop.
	    if (plRowSet.getRowsCount() == 0) {
		return objects;
	    }
	    Object[] row = plRowSet.getRow(0);
	    if (row[0] instanceof JsonElement) {
		directOut = true;
	    }
	}
	for (Object[] row : plRowSet.getRows()) {
	    if (directOut) {
		objects.add(row[0]);
	    } else {
		try {
		    for (int i = 0; i < row.length; i++) {
			dataSetter.setField(columns[i], row[i]);
		    }
		    objects.add(dataSetter.getStructureObject());
		    // Reset after taking the object so the next row starts from an empty structure.
		    dataSetter.reset();
		} catch (Throwable t) {
		    // If reportErrorAndRun returns true, the failing row is dropped and the loop goes on.
		    // Otherwise processing stops with the cause wrapped.
		    if (!reportErrorAndRun(row, t)) {
			throw new OperationInterruptionException(t);
		    }
		}
	    }
	}
	return objects;
    }

    @Override
    protected byte[] toBytes(List objects)
    {
	StringBuffer sbuf = new StringBuffer();
	sbuf.append("[");
	int i = 0;
	// Elements are joined with commas inside brackets. For example, {"a":1} and {"b":2} give "[",
	// the pretty form of the first, ",", the second, then "]"; an empty list gives "[]".
	for (Object obj : objects) {
	    if (i > 0) {
		sbuf.append(",");
	    }
	    JsonElement je = (JsonElement) obj;
	    sbuf.append(gson.toJson(je));
	    i++;
	}
	sbuf.append("]");
	// The text is encoded as UTF-8.
	return sbuf.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected byte[] toBytes(Object object)
    {
	// A single element is written without surrounding brackets.
	return gson.toJson((JsonElement) object).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected void buildFeatureStates()
    {
    }

}
