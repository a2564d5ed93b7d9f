/*
 * Callback for the availability check, told whether the application may be used or is blocked with
 * a message.
 */
package com.zenmeren.cointeractiveviewer.cds.webservice.checkavailability;

public interface ICDSCheckAvailabilityListener {

    public void applicationAvailable();

    public void applicationBlocked(String errorMessage);

}
