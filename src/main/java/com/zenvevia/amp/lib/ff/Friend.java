/*
 * Holds one friend's name, position, pin and log time, usually built from a FriendStatusTo whose
 * log time is a string with milliseconds wrapped in parentheses. The main constructor extracts the
 * millisecond digits, and setTime parses them into a Date and an "h:mm:ss a" display string.
 * setLogTime re-derives all three time fields. setLogDate and setLogTimeString change only their
 * own field, so the time fields can disagree after those calls.
 */
package com.zenvevia.amp.lib.ff;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Friend {

    private static final String TAG = "Friend";
    private double latitude;
    private double longitude;
    private int pin;
    private String name;
    private boolean sessionTimedOut;
    private String logTimeSeconds;
    private String logTimeString;
    private String imageUrl;
    private Date logDate;
    
    public Friend(FriendStatusTo friendStatus, int pin) {
        this.name = friendStatus.getName();
        this.latitude = friendStatus.getLatitude();
        this.longitude = friendStatus.getLongitude();
        this.pin = pin;
        setTime(getRealTimestamp(friendStatus.getLogTime()));
    }
    
    /**
     * For "/Date(1700000000000+0100)/", "(" is at 5, so sPos is 6. No "-" occurs from index 7 on,
     * "+" is found at 19, and the result is "1700000000000". Starting the "-" search at 7 skips a
     * sign directly after "(" in this layout.
     */
    private String getRealTimestamp(String phpTimestamp) {

        int sPos = phpTimestamp.indexOf("(") + 1;
        int endPos = phpTimestamp.indexOf("-", 7);

        if (endPos == -1)
            endPos = phpTimestamp.indexOf("+");
        if (endPos == -1)
            endPos = phpTimestamp.indexOf(")");
        if (sPos > -1 && endPos > -1)
            return phpTimestamp.substring(sPos, endPos);
        else {
            return null;
        }
    }
    
    /**
     * A null or non-numeric input makes Long.parseLong throw NumberFormatException, which is
     * logged. logTimeSeconds has already been assigned by then, while logDate and logTimeString
     * keep their previous values. Formatting uses the default locale and time zone.
     */
    private void setTime(String timeMills) {
        try {
            DateFormat df = new SimpleDateFormat("h:mm:ss a");
            logTimeSeconds = timeMills;
            logDate = new Date(Long.parseLong(timeMills));
            logTimeString = df.format(logDate);
        } catch (NumberFormatException e) {
            Log.e(TAG, "unable to parse number:" + timeMills, e);
            
        }
        
    }
    
    /**
     * Coordinates and pin stay 0, and all time fields stay null.
     */
    public Friend(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude( double latitude ) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude( double longitude ) {
        this.longitude = longitude;
    }

    public int getPin() {
        return pin;
    }

    public void setPin( int pin ) {
        this.pin = pin;
    }

    public boolean getSessionTimedOut() {
        return sessionTimedOut;
    }

    public void setSessionTimedOut( boolean sessionTimedOut ) {
        this.sessionTimedOut = sessionTimedOut;
    }
    
    public String getLogTime() {
        return this.logTimeSeconds;
    }
    
    public void setLogTime( String logTime ) {
        this.logTimeSeconds = logTime;
        setTime(logTimeSeconds);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl( String imageUrl ) {
        this.imageUrl = imageUrl;
    }

    public Date getLogDate() {
        return logDate;
    }

    /**
     * Does not update logTimeSeconds or logTimeString.
     */
    public void setLogDate( Date logDate ) {
        this.logDate = logDate;
    }

    public String getLogTimeString() {
        return logTimeString;
    }

    public void setLogTimeString( String logTimeString ) {
        this.logTimeString = logTimeString;
    }

    @Override
    public String toString() {
        return "Friend [name=" + name + ", latitude=" + latitude + ", longitude=" + longitude + ", pin=" + pin + ", sessionTimedOut=" + sessionTimedOut + ", logTimeSeconds="
                + logTimeSeconds + ", logTimeString=" + logTimeString + ", imageUrl=" + imageUrl + ", logDate=" + logDate + "]";
    }
    
}
