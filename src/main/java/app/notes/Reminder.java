/*
 * Holds a reminder's date, last-fired time, repeat interval and two int codes. The codes are drawn
 * lazily from NotificationScheduler the first time they are read. isSameAs compares these fields
 * beyond the id that equals uses, and copy duplicates them into new Calendar objects.
 */
package app.notes;

import app.about.NotificationScheduler;
import app.json.JsonCodec;

import java.io.Serializable;
import java.util.Calendar;

public class Reminder extends Entity implements Serializable {
    /**
     * -1 means no code yet; the getters replace it on first read.
     */
    private int pattern = -1;
    private int priority = -1;

    private Calendar date = Calendar.getInstance();
    private Calendar lastFired;

    private long repeatInterval = -1;
    
    /**
     * Date and last-fired both start at epoch 0; a last-fired time of 0 means the reminder has not
     * fired.
     */
    public Reminder() {
        date.setTimeInMillis(0);
        
        lastFired = Calendar.getInstance();        
        lastFired.setTimeInMillis(0);
    }
    
    
    /**
     * First checks id equality through Entity, then compares date, last-fired time, pattern and
     * priority; the repeat interval is not compared. Reading pattern or priority can assign codes
     * on either reminder.
     */
    @Override
    public boolean isSameAs(Entity reminder) {
        // First do checks for base class properties
        boolean match = super.isSameAs(reminder);
        
        // Do instanceof check
        match = match && reminder instanceof Reminder;
        
        if (match) {
            Reminder r = (Reminder)reminder;
            match = getDate().getTimeInMillis() == r.getDate().getTimeInMillis() &&
                    getLastFired().getTimeInMillis() == r.getLastFired().getTimeInMillis() &&
                    getPattern() == r.getPattern() &&
                    getPriority() == r.getPriority();
        }
        
        return match;
    }
    

    /**
     * The copy gets its own Calendar objects, so changing one reminder's dates leaves the other
     * unchanged. Reading the getters first forces the id and both codes to be assigned on the
     * original, so the copy carries the same values.
     */
    public Reminder copy() {
        Reminder copy = new Reminder();
        
        copy.setId(this.getId());
        copy.setRepeatInterval(this.getRepeatInterval());
        copy.setDate(this.getDate().getTimeInMillis());
        copy.setLastFired(this.getLastFired().getTimeInMillis());
        copy.setPattern(this.getPattern());
        copy.setPriority(this.getPriority());
        
        return copy;
    }
    
    
    /**
     * Reading has a side effect: the first call draws NotificationScheduler.nextRequestCode and
     * keeps it.
     */
    public int getPattern() {
        if (pattern == -1) {
            pattern = NotificationScheduler.nextRequestCode();
        }
        
        return pattern;
    }
    
    
    public boolean hasFired() {
        // True once last-fired holds any positive time.
        return getLastFired().getTimeInMillis() > 0;
    }


    public Calendar getLastFired() {
        return lastFired;
    }


    public long getRepeatInterval() {
        return repeatInterval;
    }


    /**
     * The first read draws NotificationScheduler.nextAlarmRequestCode and keeps it.
     */
    public int getPriority() {
        if (priority == -1) {
            priority = NotificationScheduler.nextAlarmRequestCode();
        }
        
        return priority;
    }


    public Calendar getDate() {
        return date;
    }


    public void setPattern(int pattern) {
        this.pattern = pattern;
    }
    
    
    public void setLastFired(long lastFired) {
        this.lastFired.setTimeInMillis(lastFired);
    }


    public void setRepeatInterval(long repeatInterval) {
        this.repeatInterval = repeatInterval;
    }


    public void setPriority(int priority) {
        this.priority = priority;
    }


    public void setDate(long date) {
        this.date.setTimeInMillis(date);
    }
    
    
    /**
     * true records the current time as the last firing; false resets it to 0, so hasFired returns
     * false.
     */
    public void setFired(boolean fired) {
        if (fired) {
            getLastFired().setTimeInMillis(System.currentTimeMillis());
        }
        else {
            getLastFired().setTimeInMillis(0);
        }
    }
    

    @Override
    public String toString() {
        return JsonCodec.reminderToString(this);
    }
}
