/*
 * Callback base for BleController events; each hook is an empty default, so subclasses override
 * only those they need.
 */
package com.galvabex.sport.signals.hal;

import java.util.UUID;

public abstract class BleReceiver {

	public void onReady(BleController bleCtrl) {
	}

	public void onRead(UUID chrUUID, byte[] value) {
	}

	public void onAccessDeny(BleAccess access) {
	}

	public void onNotify(UUID chrUUID, byte[] value) {
	}

	public void onBeforeClose() {
	}
	
	public void onClose() {
	}

	public void onMissingConnection() {
	}
	
	public void onServiceUnavailable() {
	}
}
