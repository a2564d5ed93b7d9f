/*
 * Carries the title, place, description, start and end of a calendar event. Every field starts
 * null, and nothing here checks that the end comes after the start.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

import java.util.Date;

/**
 * Offers to add an event to the device calendar.
 */
public class AddEventToCalendarAction extends BaseCatalogAction {

	private String title;
	private String eventAddress;
	private String eventDescription;
	/**
	 * Date is mutable and the getters return the stored instance, so changing a returned date
	 * changes the action.
	 */
	private Date startDate;
	private Date endDate;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEventAddress() {
		return eventAddress;
	}

	public void setEventAddress(String eventAddress) {
		this.eventAddress = eventAddress;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
