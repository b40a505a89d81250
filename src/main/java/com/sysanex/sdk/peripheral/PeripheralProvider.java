package com.sysanex.sdk.peripheral;

/**
 * Supplies the peripheral an object works on.
 */
public interface PeripheralProvider {

	public Peripheral getPeripheral();
}
