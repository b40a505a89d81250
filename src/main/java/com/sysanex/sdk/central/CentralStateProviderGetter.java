package com.sysanex.sdk.central;

/**
 * Provides access to a {@link CentralStateProvider}.
 *
 */
public interface CentralStateProviderGetter {
    /**
     * This returns the object that holds the connection state and its fixed state instances.
     */
    CentralStateProvider getCentralStateProvider();
}
