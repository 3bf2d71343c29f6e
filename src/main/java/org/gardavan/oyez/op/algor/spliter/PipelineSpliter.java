/*
 * Contract for operators that split one row set into train and test outputs exposed as ports.
 */
package org.gardavan.oyez.op.algor.spliter;

import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.oyez.op.OyezOperator;
import org.gardavan.oyez.port.OyezOutputPort;

public interface PipelineSpliter extends OyezOperator {
    void split(PlRowSet rowSet);

    OyezOutputPort getTrainOut();

    OyezOutputPort getTestOut();
}
