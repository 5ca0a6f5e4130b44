/*
 * Plain mutable holder for one do-not-disturb row: an id plus the four strings. Its constructors
 * give an empty object, an object that carries only an id, and an object with the four values but
 * no id. CallJobsTest and ScreensTest pass the four-value form to DBHandler.addTimeDate and read
 * rows back through getAllRows.
 */
package com.melsavik.caller.name.announcer.model;

/**
 * One do-not-disturb period as stored by DBHandler: times as "h:mm a", dates as "yyyy-M-d".
 */
public class DateTimeModel extends Base {

    /**
     * Left at 0 by the four-string constructor; rows read back from getAllRows are what the tests
     * hand to deleteSingleRow.
     */
    private int id;
    private String timeFrom;
    private String timeTo;
    private String dateFrom;
    private String dateTo;

    public DateTimeModel() {
    }

    public DateTimeModel(int id) {
        this.id = id;
    }

    public DateTimeModel(String timeFrom, String timeTo, String dateFrom, String dateTo) {
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }
}
