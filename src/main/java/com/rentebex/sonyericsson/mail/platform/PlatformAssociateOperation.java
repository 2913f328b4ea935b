package com.rentebex.sonyericsson.mail.platform;

/**
 * Hooks for tracing sync operations; the default implementations do nothing.
 */
public class PlatformAssociateOperation {
    /**
     * Hook for a 'sync-add' operation.
     *
     * @param rowId The rowId of the new insert record.
     */
    public void syncInsertOperation(long rowId) {
    }

    /**
     * Hook for a 'sync-update' operation.
     *
     * @param selection The selection
     * @param selectionArgs The selection arguments
     */
    public void syncUpdateOperation(String selection, String[] selectionArgs) {
    }

    /**
     * Hook for a 'sync-delete' operation.
     *
     * @param selection The selection
     * @param selectionArgs The selection arguments
     */
    public void syncDeleteOperation(String selection, String[] selectionArgs) {
    }
}
