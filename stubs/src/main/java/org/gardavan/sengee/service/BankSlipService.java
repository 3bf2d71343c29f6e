// Stand-in for the maker's BankSlipService: only the members this project calls.
package org.gardavan.sengee.service;

import org.gardavan.sengee.op.GeneralBankSlipRecord;

/**
 * Records the charges operators report.
 */
public interface BankSlipService {
    void recordBankSlip(GeneralBankSlipRecord bankSlipRecord);
}
