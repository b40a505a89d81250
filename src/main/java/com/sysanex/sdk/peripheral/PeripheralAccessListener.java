package com.sysanex.sdk.peripheral;

/**
 * Callbacks reporting results of changes and authentication on a peripheral.
 */
public interface PeripheralAccessListener {	
	
	void onChangingCompleted(Peripheral peripheral, PeripheralChangeEvent event);
	
	void onChangingFailed(Peripheral peripheral, PeripheralChangeEvent event);
	
	void onAuthenticatingCompleted(Peripheral peripheral);
	
	void onAuthenticatingFailed(Peripheral peripheral);
	
	@Deprecated
	void onPasswordChangingCompleted(Peripheral peripheral);

	@Deprecated
	void onPasswordChangingFailed(Peripheral peripheral);

	/**
	 * Called when a read has completed; the event carries its READ_ code and the value read.
	 */
	void onReadingCompleted(Peripheral peripheral, PeripheralEvent event);

	void onReadingFailed(Peripheral peripheral, PeripheralEvent event);
}
