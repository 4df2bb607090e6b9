/*
 * Stand-in for the storage-system data store's transactions: the stand-in data store is read
 * only, so a transaction only marks the current thread.
 */
package com.tpd.inform.datastore.immutable;

public class TransactionManager {
    private static final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

    public static void startTransaction() {
        inTransaction.set(Boolean.TRUE);
    }

    public static void commit() {
        inTransaction.remove();
    }
}
