/*
 * Tags each outgoing row set with the writing operator's id and, when one is given, a watermark,
 * and can merge small writes into batches. The writeWithRowBatch overloads fill one pending batch,
 * batchCache, that belongs to a single watermark. A change of watermark, or reaching batchSize,
 * sends that batch out through flush, which writes it with its watermark. Rows still below
 * batchSize stay pending until flush is called.
 */
package org.gardavan.oyez.port;

import java.util.List;
import java.util.Objects;

import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowPortMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.OutputPort;
import org.gardavan.oyez.op.OutputColumnSetMetadataCreator;

public class OyezOutputPort extends OutputPort<PlRowSet>
{
    protected String waterMark;
    protected long lastWriteTime;
    protected String lastWaterMark;

    // For row batch
    protected PlRowSet batchCache;
    /**
     * Watermark shared by every row in batchCache; null both for an untagged batch and when
     * nothing is pending.
     */
    protected String batchWaterMark;

    public OyezOutputPort(FlowPortMetadata flowPortMetadata, FlowNode owner)
    {
        super(flowPortMetadata, owner);
    }

    public OyezOutputPort(String name, FlowNode owner)
    {
        super(name, owner);
    }

    public void write(PlRowSet rowSet, String waterMark)
    {
        // A null watermark adds no tag and leaves lastWaterMark unchanged, yet the waterMark field
        // below is still set to null.
        if (waterMark != null) {
            lastWaterMark = waterMark;
            OyezPortHelper.insertWaterMark(rowSet, waterMark);
        }
        this.waterMark = waterMark;
        lastWriteTime = System.currentTimeMillis();
        // Every outgoing row set carries the owner's id as its fromOp tag, which
        // OyezPortHelper.getFromOperatorId reads back.
        OyezPortHelper.setFromOperatorId(rowSet, getOwner().getId());
        super.write(rowSet);
    }

    @Override
	public void write(PlRowSet rowSet)
	{
        waterMark = null;
        lastWriteTime = System.currentTimeMillis();
        OyezPortHelper.setFromOperatorId(rowSet, getOwner().getId());
        super.write(rowSet);
	}

    public synchronized void writeWithRowBatch(PlRowSet rowSet, String waterMark, int batchSize)
    {
        lastWriteTime = System.currentTimeMillis();
        // A row set already at batchSize goes straight out, but pending rows are flushed first so
        // output order matches call order.
        if (rowSet.getRowsCount() >= batchSize)
        {
            flush();
            write(rowSet, waterMark);
        } else
        {
            // Objects.equals treats two nulls as equal, so untagged row sets batch with each other
            // instead of each starting a new batch.
            if (!Objects.equals(batchWaterMark, waterMark))
            {
                // closes the last batch
                flush();
                // sets current rowSet as batchCache
                batchCache = rowSet;
                batchWaterMark = waterMark;
            } else
            {
                if (batchCache != null)
                {
                    // The first row set of a batch becomes the cache itself and later rows are
                    // appended into it; with batchSize 100 and one watermark, row sets of 40, 40
                    // and 30 rows grow the cache to 40, 80, then 110, which goes out as one row
                    // set.
                    batchCache.addRows(rowSet.getRows());
                    if (batchCache.getRowsCount() >= batchSize)
                    {
                        // flushs batchCache
                        flush();
                    }
                } else
                {
                    // sets current rowSet as batchCache
                    batchCache = rowSet;
                    batchWaterMark = waterMark;
                }
            }
        }
    }

    /**
     * Row-level variant that builds each new batch from the creator's column metadata for this
     * port's name; with batchSize 3, the third row under one watermark sends the batch out.
     */
    public synchronized void writeWithRowBatch(OutputColumnSetMetadataCreator columnSetMetadataCreator, Object[] row, String waterMark, int batchSize)
    {
        lastWriteTime = System.currentTimeMillis();
        if (!Objects.equals(batchWaterMark, waterMark))
        {
            // closes the last batch
            flush();
            // sets current row as batchCache
            batchCache = new GeneralPlRowSet(getName(), columnSetMetadataCreator.createColumnSetMetadata(getName()));
            batchCache.addRow(row);
            batchWaterMark = waterMark;
        } else
        {
            if (batchCache == null)
            {
                batchCache = new GeneralPlRowSet(getName(), columnSetMetadataCreator.createColumnSetMetadata(getName()));
            }
            batchCache.addRow(row);
            batchWaterMark = waterMark;
            if (batchCache.getRowsCount() >= batchSize)
            {
                // flushs batchCache
                flush();
            }
        }
    }

    /**
     * Appends a whole list at once, so a batch can exceed batchSize: 2 pending rows plus a list of
     * 5 with batchSize 4 flushes 7 rows.
     */
    public synchronized void writeWithRowBatch(OutputColumnSetMetadataCreator columnSetMetadataCreator, List<Object[]> rows,
                                String waterMark, int batchSize)
    {
        lastWriteTime = System.currentTimeMillis();
        if (!Objects.equals(batchWaterMark, waterMark))
        {
            // closes the last batch
            flush();
            // sets current rows as batchCache
            batchCache = new GeneralPlRowSet(getName(), columnSetMetadataCreator.createColumnSetMetadata(getName()));
            batchCache.addRows(rows);
            batchWaterMark = waterMark;
        } else
        {
           if (batchCache == null)
           {
               batchCache = new GeneralPlRowSet(getName(), columnSetMetadataCreator.createColumnSetMetadata(getName()));
           }
            batchCache.addRows(rows);
            batchWaterMark = waterMark;
            if (batchCache.getRowsCount() >= batchSize)
            {
                // flushs batchCache
                flush();
            }
        }
    }

    @Override
    public synchronized void flush()
    {
        // Writes the pending batch tagged with its own watermark, then clears both fields so the
        // next batched write starts a new batch; with nothing pending it does nothing.
        if (batchCache != null)
        {
            write(batchCache, batchWaterMark);
            batchCache = null;
            batchWaterMark = null;
        }
    }

    public String getWaterMark()
    {
        return waterMark;
    }

    public String getLastWaterMark()
    {
        return lastWaterMark;
    }

    public long getLastWriteTime()
    {
        return lastWriteTime;
    }
}
