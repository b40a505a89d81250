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
}
