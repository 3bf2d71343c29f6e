/*
 * Supplies generated rows for the model graph tests. ChatContexts builds a row set with a single
 * list-typed column. Each row holds a one-message user chat whose number comes from a counter kept
 * across calls, so a later generate call continues the sequence instead of restarting it.
 */
package org.gardavan.oyez.modelweb;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.moo.opa.LLMMessage;
import org.gardavan.oyez.op.debug.DataGenerationOperator;

/** Row sources for the model web graphs, named in a DataGenerator node's "generator" parameter. */
public final class ModelWebGenerators {
    private ModelWebGenerators() {
    }

    /** /chatContext rows {chat}: a user question whose words come from the row number. */
    public static class ChatContexts implements DataGenerationOperator.DataGenerator {
        /**
         * Lives as long as the generator object and is never reset, so a first generate(3) asks
         * about 2, 3 and 4 spiders and the next call starts at 5.
         */
        protected int count = 0;

        public PlRowSet generate(int size) {
            GeneralColumnSetMetadata metadata = new GeneralColumnSetMetadata("/chatContext");
            GeneralColumnMetadata column = new GeneralColumnMetadata("chat");
            // Cells are lists of messages rather than scalars, so the column is declared as an
            // Object type carrying List as its class.
            column.setType(new DataType(DataTypeName.Object, List.class));
            metadata.addColumn(column);
            PlRowSet rowSet = new GeneralPlRowSet("chat", metadata);
            // i bounds this batch while count advances with it; size 0 returns an empty row set
            // that still has its column defined.
            for (int i = 0; i < size; i++, count++) {
                LLMMessage message = new LLMMessage();
                message.setRole("user");
                message.setMessage("How many legs have " + (count + 2) + " spiders?");
                List<LLMMessage> chat = new LinkedList<LLMMessage>();
                chat.add(message);
                rowSet.addRow(new Object[] {chat});
            }
            return rowSet;
        }
    }
}
