/*
 * Callback invoked with each peripheral a Central reports from scanning.
 */
package com.sysanex.sdk.peripheral;

import com.sysanex.sdk.central.Central;

public interface PeripheralScanListener {

	void onPeripheralScan(Central central, Peripheral peripheral);

}
