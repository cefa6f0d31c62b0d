/*
 * Holds the data for one scheduled event and extends the generic Item with dates, times, location,
 * schedule source and My Schedule state. It has only plain getters and setters and no logic, so
 * nothing keeps the string and Date forms of the start and end in agreement. Whoever fills an
 * Event must set each form the reader needs.
 */
package com.zenvevia.amp.lib.schedule;

import com.zenvevia.amp.lib.item.Item;

import java.util.Date;

public class Event extends Item {
    
	/**
	 * This fixed serialization id stays the same when fields are added or removed, even though the
	 * stored form changes.
	 */
	private static final long serialVersionUID = 7788606204208581443L;
	private String startDateString;
    private String endTimeString;
    private String startTimeString;
    /**
     * A separate number from both itemId and the id inherited from Item; each is set on its own.
     */
    private int eventId;
    private boolean mySchedule;
    /**
     * Distinct from the inherited id; EventFragment builds the share link from this value.
     */
    private int itemId;
    /**
     * A numeric time value whose unit this class does not fix; it is only stored and returned.
     */
    private long epoch;
    private int locationId;
    private String locationName;
    /**
     * Stored as a long with no unit fixed by this class.
     */
    private long eventLength;
    private int scheduleSourceId;
    private boolean isGrouped;
    private Date startDate;
    private Date endDate;
    private boolean expiredEvent;
    private String shortStartDateString;
    
    /**
     * Leaves every field at its default: null strings and dates, zero numbers and false flags.
     */
    public Event(){
    	
    }
    
    /**
     * Only what the Item constructor copies is carried over; all the event-specific fields start
     * at their defaults.
     */
    public Event(Item item){
    	super(item);
    }
    
    public int getItemId(){
    	return itemId;
    }
    
    public void setItemId(int itemId){
    	this.itemId = itemId;
    }
    
    public long getEpoch()
    {
    	return epoch;
    }
    
    public void setEpoch(long epoch)
    {
    	this.epoch = epoch;
    }
    
    public String getStartDateString(){
    	return startDateString;
    }
    
    public void setStartDateString(String date){
    	this.startDateString = date;
    }
    
    public String getStartTimeString(){
    	return this.startTimeString;
    }
    
    public void setStartTimeString(String time){
    	this.startTimeString = time;
    }
    
    public String getEndTimeString(){
    	return this.endTimeString;
    }
    
    public void setEndTimeString(String endtime){
    	this.endTimeString = endtime;
    }
    
    public int getEventId(){
    	return this.eventId;
    }
    
    public void setEventId(int eventId){
    	this.eventId = eventId;
    }
    
    /**
     * Returns only the stored flag; EventFragment asks the service, not this field, for the
     * current membership.
     */
    public boolean getMySchedule(){
    	return this.mySchedule;
    }
    
    public void setMySchedule(boolean mySchedule){
    	this.mySchedule = mySchedule;
    }
    
    public void setLocationName(String locationName){
    	this.locationName = locationName;
    }
    
    public String getLocationName(){
    	return this.locationName;
    }
    
    public void setLocationId(int locationId){
    	this.locationId = locationId;
    }
    
    public int getLocationId(){
    	return this.locationId;
    }
    
    public void setEventLength(long length){
    	this.eventLength = length;
    }
    
    public long getEventLength(){
    	return this.eventLength;
    }
    
    public int getScheduleSourceId(){
    	return this.scheduleSourceId;
    }
    
    public void setScheduleSourceId(int id){
    	this.scheduleSourceId = id;
    }
    
    public void setGrouped(boolean grouped){
    	this.isGrouped = grouped;
    }
    
    public boolean isGrouped(){
    	return this.isGrouped;
    }
    
    public void setStartDate(Date dt){
    	this.startDate = dt;
    }
    
    public Date getStartDate(){
    	return this.startDate;
    }
    
    public void setEndDate(Date endDate){
    	this.endDate = endDate;
    }
    
    public Date getEndDate(){
    	return this.endDate;
    }
    
    public void setExpired(boolean exp){
    	this.expiredEvent = exp;
    }
    
    public boolean isExpired(){
    	return this.expiredEvent;
    }
    
    public String getShortStartDateString()
    {
    	return shortStartDateString;
    }
    
    public void setShortStartDateString(String shortStartDateString)
    {
    	this.shortStartDateString = shortStartDateString;
    }
}
