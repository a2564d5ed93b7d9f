/*
 * Two callbacks, one per outcome, with no data passed along with either.
 */
package com.zenmeren.cointeractiveviewer.webservice.adddevice;

/**
 * Outcome of linking this device; called on the service's worker thread.
 */
public interface IAddDeviceResultListener {

	void deviceAdded();

	void errorAddingDevice();
}
