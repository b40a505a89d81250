package com.sysanex.sdk.peripheral;

/**
 * Supplies the peripheral an object works on.
 */
public interface PeripheralProvider {

	public Peripheral getPeripheral();

	/**
	 * The password the peripheral last accepted, or null before it has accepted one.
	 */
	public String getPassword();
}
