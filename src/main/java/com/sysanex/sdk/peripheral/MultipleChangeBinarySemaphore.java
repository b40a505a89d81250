/*
 * Lets changes share one semaphore and check or clear a flag recording that a change failed.
 */
package com.sysanex.sdk.peripheral;

import java.util.concurrent.Semaphore;

public interface MultipleChangeBinarySemaphore {
    public Semaphore getBinarySemaphore();

    public void setBinarySemaphore(Semaphore semaphore);

    public boolean changeFailed();

    public void resetChangeFailFlag();
}
