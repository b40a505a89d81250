package com.sysanex.sdk.peripheral;

/**
 * Notify result of multiple property changes.
 */
public interface OnChangeMultiplePropertyListener {

    /**
     * Called if changing multiple properties completed.
     * @param builder MultiplePropertyChangeBuilder
     */
    void onChangeMultiplePropertyCompleted(MultiplePropertyChangeBuilder builder);

    /**
     * Called if changing multiple properties failed.
     * @param builder MultiplePropertyChangeBuilder
     * @param rollbackIndex Rollback index.
     * @param reason Failed reason code.
     */
    void onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder builder, int rollbackIndex, int reason);
}
