/*
 * Builds and reads the one-row row sets that carry trigger messages. All of them share one static
 * column layout: operator id, watermark, success flag and error message, in that order. The
 * readers take those positions from row 0. One creator reports a run outcome with no watermark;
 * the other reports a watermark with success set to true and no error message.
 */
package org.gardavan.oyez.trigger;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.wangee.job.RunningState;

public abstract class OperationTriggerUtils
{
    /**
     * Built once at class load and shared by every trigger row set, so the column order here must
     * match the row indexes used below.
     */
    protected static ColumnSetMetadata triggerColumnSetMetadata = createTriggerColumnSetMetadata();

    public static ColumnSetMetadata createTriggerColumnSetMetadata()
    {
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata("trigger");
        ColumnMetadata columnMetadata = new GeneralColumnMetadata();
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        columnMetadata.setName(TriggerConstants.COLN_OPERATOR_ID);
        columnSetMetadata.addColumn(columnMetadata);
        columnMetadata = new GeneralColumnMetadata();
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        columnMetadata.setName(TriggerConstants.COLN_WATERMARK);
        columnSetMetadata.addColumn(columnMetadata);
        columnMetadata = new GeneralColumnMetadata();
        columnMetadata.setType(DataTypeUtils.BOOLEAN_TYPE);
        columnMetadata.setName(TriggerConstants.COLN_RUNNING_SUCCESS);
        columnSetMetadata.addColumn(columnMetadata);
        columnMetadata = new GeneralColumnMetadata();
        columnMetadata.setType(DataTypeUtils.STRING_TYPE);
        columnMetadata.setName(TriggerConstants.COLN_ERROR_MESSAGE);
        columnSetMetadata.addColumn(columnMetadata);
        return columnSetMetadata;
    }

    public static PlRowSet createTriggerRowSet(String operatorId, RunningState runningState, String errorMessage)
    {
        PlRowSet plRowSet = new GeneralPlRowSet(operatorId, triggerColumnSetMetadata);
        Object[] row = new Object[4];
        row[0] = operatorId;
        row[1] = null;
        // Only the FINISHED state counts as success; any other state, including null, gives false.
        row[2] = runningState == RunningState.FINISHED;
        row[3] = errorMessage;
        plRowSet.addRow(row);
        return plRowSet;
    }

    public static PlRowSet createTriggerRowSet(String operatorId, String waterMark)
    {
        PlRowSet plRowSet = new GeneralPlRowSet(operatorId, triggerColumnSetMetadata);
        Object[] row = new Object[4];
        row[0] = operatorId;
        row[1] = waterMark;
        row[2] = true;
        plRowSet.addRow(row);
        return plRowSet;
    }

    public static String getDestOperatorId(PlRowSet plRowSet)
    {
        return (String)plRowSet.getRow(0)[0];
    }

    public static String getWatermark(PlRowSet plRowSet)
    {
        return (String) plRowSet.getRow(0)[1];
    }

    public static boolean isSuccess(PlRowSet plRowSet)
    {
        // Unboxing would throw NullPointerException if the flag were null, but both creators set
        // it.
        return (Boolean)plRowSet.getRow(0)[2];
    }

    public static String getErrorMessage(PlRowSet plRowSet)
    {
        return (String)plRowSet.getRow(0)[3];
    }
}
