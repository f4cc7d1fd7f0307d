/*
 * Adds to ListItem the start and end dates, hour and city of an event as plain fields with getters
 * and setters; nothing here fills or checks them, so each may be null. Their names match the Event
 * column constants eventDateStart, eventDateEnd, eventHour and eventCity.
 */
package com.tellario.moboff.object;

import java.util.Date;

/**
 * Class that represents an event list item.
 * <p/>
 */
public class EventListItem extends ListItem {

    private Date eventDateStart;
    private Date eventDateEnd;
    private String eventHour;
    private String eventCity;

    public Date getEventDateStart() {
        return eventDateStart;
    }

    public void setEventDateStart(Date eventDateStart) {
        this.eventDateStart = eventDateStart;
    }

    public Date getEventDateEnd() {
        return eventDateEnd;
    }

    public void setEventDateEnd(Date eventDateEnd) {
        this.eventDateEnd = eventDateEnd;
    }

    public String getEventHour() {
        return eventHour;
    }

    public void setEventHour(String eventHour) {
        this.eventHour = eventHour;
    }

    public String getEventCity() {
        return eventCity;
    }

    public void setEventCity(String eventCity) {
        this.eventCity = eventCity;
    }

}
