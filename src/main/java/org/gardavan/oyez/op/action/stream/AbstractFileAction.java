/*
 * Turns each input row into one file operation and one result row: the row's named column is
 * parsed as a UFL, its broker is looked up, and the file is deleted, copied or moved.
 * presetAttributes reads and checks the settings. preBindColumnSetMetadata resolves the column
 * index, and innerOperate reads each row at that index. Any I/O failure, including a missing file,
 * surfaces as an IllegalStateException that names the action and the file.
 */
package org.gardavan.oyez.op.action.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.brackets.ufl.UFL;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.BaseProcessOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.util.EngineContextUtils;
import org.gardavan.util.io.PathUtils;

/**
 * Acts on the files named by the incoming rows: the column "columnName" (default "streamName",
 * as a file traversal writes it) holds a file's UFL, whose broker is the one published in the
 * engine context under the UFL's broker URL. "action" is DELETE, COPY or MOVE; COPY and MOVE put
 * the file, under its own name, into the folder "targetPath" of the same broker. Each file acted
 * on gives one "/behavior" row: the file, the action and the target (null for DELETE).
 */
public abstract class AbstractFileAction extends BaseProcessOperator {
    public enum Action {
        DELETE, COPY, MOVE
    }

    protected Action action;
    protected String columnName;
    protected String targetPath;
    /**
     * Stays -1 until preBindColumnSetMetadata finds the column; innerOperate relies on it being
     * set.
     */
    protected int columnIndex = -1;

    public AbstractFileAction(FlowNodeMetadata operatorMetadata, FlowNode parent,
            EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        // The value is trimmed and upper-cased, so " copy " works; a missing or unknown action
        // makes valueOf throw IllegalArgumentException.
        action = Action.valueOf(parameters.getParameterValue("action", "").trim().toUpperCase());
        columnName = parameters.getParameterValue("columnName", "streamName");
        targetPath = parameters.getParameterValue("targetPath", "");
        // COPY and MOVE need a folder to write into; DELETE never reads targetPath, so only DELETE
        // may leave it empty.
        if (action != Action.DELETE && targetPath.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' needs a targetPath to %s files!", alias, action));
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
    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // Fails at binding time when the configured column is absent, before any row is processed.
        columnIndex = columnSetMetadata.getColumnIndex(columnName);
        if (columnIndex < 0) {
            throw new IllegalArgumentException(String.format(
                    "Operator '%s' has no input column '%s'!", alias, columnName));
        }
    }

    @Override
    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // The output ignores the input columns: every result row has these three string columns,
        // in the order innerOperate fills its array.
        ColumnSetMetadata behavior = new GeneralColumnSetMetadata("behavior");
        for (String name : new String[] {"streamName", "action", "target"}) {
            GeneralColumnMetadata column = new GeneralColumnMetadata(name);
            column.setType(DataTypeUtils.STRING_TYPE);
            behavior.addColumn(column);
        }
        return behavior;
    }

    @Override
    protected Object[] innerOperate(ColumnSetMetadata columnSetMetadata, int rowOffset, Object[] row) {
        // The cell is cast to String, so the column must hold UFL text; the broker is found in the
        // engine context by the UFL's broker URL.
        UFL ufl = new UFL((String) row[columnIndex]);
        UniformFileBroker broker = EngineContextUtils.getFileBroker(getEngineContext(), ufl.getBrokerUrl());
        if (broker == null) {
            throw new IllegalArgumentException(String.format("There is no file system '%s'!", ufl.getBrokerUrl()));
        }
        try {
            // Checked before any copy or delete, so a missing file is reported by name; this
            // IOException is wrapped like the others below.
            if (!broker.exist(ufl)) {
                throw new IOException(String.format("File '%s' does not exist!", ufl));
            }
            String target = null;
            if (action != Action.DELETE) {
                // Trailing slashes are stripped so the join has one separator: targetPath "/out//"
                // and source "/in/a.csv" give "/out/a.csv".
                UFL targetUfl = broker.buildUfl(String.format("%s/%s", targetPath.replaceAll("/+$", ""),
                        PathUtils.getFileName(ufl.getPath())));
                // Both streams are closed by try-with-resources before the delete step, so a MOVE
                // removes the source only after the copy has finished without an exception.
                try (InputStream is = broker.openFile(ufl).getInputStream();
                        OutputStream os = broker.createFile(targetUfl).getOutputStream()) {
                    is.transferTo(os);
                }
                target = targetUfl.getUfl();
            }
            // This runs for DELETE and MOVE, so MOVE is the copy above followed by this delete. A
            // false return from delete counts as a failure.
            if (action != Action.COPY && !broker.delete(ufl.getPath())) {
                throw new IOException(String.format("Delete file '%s' failed!", ufl));
            }
            // action.name() is the upper-case enum name, and target stays null for DELETE.
            return new Object[] {ufl.getUfl(), action.name(), target};
        } catch (IOException e) {
            // Wrapping into an unchecked exception lets the failure leave this row method, which
            // declares no checked exceptions.
            throw new IllegalStateException(String.format("%s '%s' failed!", action, ufl), e);
        }
    }
}
