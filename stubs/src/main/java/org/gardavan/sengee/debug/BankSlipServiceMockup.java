// Plain stand-in for the platform's billing service: each usage record is written to the node's log.
package org.gardavan.sengee.debug;

import org.gardavan.sengee.op.GeneralBankSlipRecord;
import org.gardavan.sengee.service.BankSlipService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs "Bank slip: ..." with the record's fields; nothing is charged.
 */
public class BankSlipServiceMockup implements BankSlipService {
    private static final Logger logger = LoggerFactory.getLogger(BankSlipServiceMockup.class);

    @Override
    public void recordBankSlip(GeneralBankSlipRecord record) {
        logger.info("Bank slip: job={}, task={}, consumer={}, accountId={}, account={}, amount={}, unit={}",
                record.getJobId(), record.getTaskId(), record.getConsumer(), record.getAccountId(),
                record.getAccount(), record.getAmount(), record.getUnit());
    }
}
