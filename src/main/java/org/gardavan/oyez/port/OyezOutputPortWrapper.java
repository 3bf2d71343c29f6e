/*
 * Collects single rows, given as arrays or column-name maps, into a row set for one OyezOutputPort
 * and writes them through that port in chunks. Full chunks go out untagged through the port's
 * plain write. flush sends the remainder tagged with the caller's watermark. Equality and hash
 * follow the wrapped port.
 */
package org.gardavan.oyez.port;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;

public class OyezOutputPortWrapper implements Serializable
{
    protected OyezOutputPort outputPort;

    protected ColumnSetMetadata columnSetMetadata;

    protected int batchSize = 0;

    protected PlRowSet cacheSet = null;

    public OyezOutputPortWrapper(OyezOutputPort oyezOutputPort, ColumnSetMetadata columnSetMetadata, int batchSize)
    {
        Validate.notNull(oyezOutputPort, "oyezOutputPort is null!");
        Validate.notNull(columnSetMetadata, "columnSetMetadata is null!");
        Validate.isTrue(batchSize > 0, "Invalid batchSize!");
        this.outputPort = oyezOutputPort;
        this.columnSetMetadata = columnSetMetadata;
        this.batchSize = batchSize;
    }

    public OyezOutputPort getOutputPort()
    {
        return outputPort;
    }

    public void write(Object[] row)
    {
        if (cacheSet == null)
        {
            cacheSet = new GeneralPlRowSet(outputPort.getName(), columnSetMetadata);
        }
        cacheSet.addRow(row);
        checkAndWriteOut();
    }

    public void write(Map<String,Object> row)
    {
        if (cacheSet == null)
        {
            cacheSet = new GeneralPlRowSet(outputPort.getName(), columnSetMetadata);
        }
        cacheSet.addRowAsMap(row);
        checkAndWriteOut();
    }

    protected void checkAndWriteOut()
    {
        // The test is strictly greater: with batchSize 100 the write happens on the 101st row, and
        // a new empty row set replaces the one handed to the port.
        if (cacheSet.getRowsCount() > batchSize)
        {
            outputPort.write(cacheSet);
            cacheSet = new GeneralPlRowSet(outputPort.getName(), columnSetMetadata);
        }
    }

    public void flush(String waterMark)
    {
        // An empty or never-created cache sends nothing, so two flush calls in a row write at most
        // once.
        if (cacheSet != null && cacheSet.getRowsCount() > 0)
        {
            outputPort.write(cacheSet, waterMark);
            cacheSet = null;
        }
    }

    public ColumnSetMetadata getColumnSetMetadata()
    {
        return columnSetMetadata;
    }

    public int getBatchSize()
    {
        return batchSize;
    }

    /**
     * Two wrappers around the same port are equal, so a set or map keyed by wrappers holds one
     * entry per port.
     */
    @Override
    public int hashCode()
    {
        return outputPort.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof OyezOutputPortWrapper))
        {
            return false;
        }
        return outputPort.equals(((OyezOutputPortWrapper) obj).outputPort);
    }
}
