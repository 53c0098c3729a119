// Stand-in for the host's transaction template. The stand-in keeps its data in memory, so a
// transaction only runs the callback; a checked exception comes out wrapped.
package com.atlassian.fisheye.spi;

import com.atlassian.crucible.spi.TxCallback;

import org.springframework.transaction.support.SimpleTransactionStatus;

public class TxTemplate {
    public <T> T execute(TxCallback<T> callback) {
        try {
            return callback.doInTransaction(new SimpleTransactionStatus());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
