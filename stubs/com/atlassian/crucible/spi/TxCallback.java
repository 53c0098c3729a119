// Stand-in for the host's transaction callback.
package com.atlassian.crucible.spi;

import org.springframework.transaction.TransactionStatus;

public interface TxCallback<T> {
    T doInTransaction(TransactionStatus transactionStatus) throws Exception;
}
