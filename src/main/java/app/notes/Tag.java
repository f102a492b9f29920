/*
 * Models a tag with a name and a position, each carrying its own modification time. Setters stamp
 * the clock only on a change, or when never stamped, and only while timestamps are enabled. merge
 * decides the deleted state first and then picks the newer name and position; a tie goes to a, and
 * a tie with different values is bumped by one. A deleted result keeps the default name and
 * position.
 */
package app.notes;

import app.json.JsonCodec;
import app.util.Logger2;

public class Tag extends SyncItem {
    private String name = "";
    private int position = 0;
    private long nameModified = 0;
    private long positionModified = 0;
    
    /**
     * Called only for equal timestamps with different values.
     */
    private static void logConflict(String property) {
        Logger2.logDebug("Tag.merge - equal times but no values - " + property);
    }
    
    /**
     * Returns a new tag with a's id and leaves both inputs untouched. Example: a has position 2 at
     * 50 and b has position 5 at 50. The tie keeps 2, and positionModified becomes 51.
     */
    public static Tag merge(Tag a, Tag b) {
        Tag result = new Tag();
        
        // Keeps the value setters from stamping the clock; each winning time is copied right after
        // its value, and stamping is restored at the end.
        result.disableTimestamps();
        result.setId(a.getId());
        
        // Strictly greater: equal deletion times keep a's state.
        if (b.getDeletedTimestamp() > a.getDeletedTimestamp()) {
            result.setDeleted(b.isDeleted());
            result.setDeletedTimestamp(b.getDeletedTimestamp());
        }
        else {
            result.setDeleted(a.isDeleted());
            result.setDeletedTimestamp(a.getDeletedTimestamp());
            
            if (a.getDeletedTimestamp() == b.getDeletedTimestamp() && a.isDeleted() != b.isDeleted()) {
                // The bump makes the kept deletion state newer than either input, so merging the
                // result again with either input keeps it.
                result.setDeletedTimestamp(result.getDeletedTimestamp() + 1);
                
                logConflict("isDeleted");
            }
        }
        
        // A deleted result keeps name "" and position 0, each with time 0.
        if (!result.isDeleted()) {
            // Tag properties
            
            if (b.getNameModified() > a.getNameModified()) {
                result.setName(b.getName());
                result.setNameModified(b.getNameModified()); 
            }
            else {
                result.setName(a.getName());
                result.setNameModified(a.getNameModified());
                
                if (a.getNameModified() == b.getNameModified() && !a.getName().equals(b.getName())) {
                    result.setNameModified(result.getNameModified() + 1);
                    
                    logConflict("name");
                }
            }
            
            if (b.getPositionModified() > a.getPositionModified()) {
                result.setPosition(b.getPosition());
                result.setPositionModified(b.getPositionModified());
            }
            else {
                result.setPosition(a.getPosition());
                result.setPositionModified(a.getPositionModified());
                
                if (a.getPositionModified() == b.getPositionModified() && a.getPosition() != b.getPosition()) {
                    result.setPositionModified(result.getPositionModified() + 1);
                    
                    logConflict("position");
                }
            }
        }
        
        result.enableTimestamps();
        
        return result;
    }
    
    
    /**
     * The super call compares id and deleted flag. Name and position are compared only when the
     * two tags are not both deleted.
     */
    @Override
    public boolean isSameContent(SyncItem syncItem) {
        // First do checks for base class properties
        boolean match = super.isSameContent(syncItem);
        
        // Do instanceof check
        match = match && syncItem instanceof Tag;
        
        // Ignore other properties if both are deleted
        if (match && !bothDeleted(this, syncItem)) {
            Tag tag = (Tag)syncItem;
            
            // Tag properties
            match = getName().equals(tag.getName()) && getPosition() == tag.getPosition();
        }
        
        return match;
    }
    
    
    public String getName() {
        return name;
    }
    
    
    public int getPosition() {
        return position;
    }
    
    
    public long getNameModified() {
        return nameModified;
    }

    
    public long getPositionModified() {
        return positionModified;
    }
    
    
    public void setName(String name) {
        // A repeated identical name keeps its old time. The first set always stamps, because
        // nameModified is still 0.
        if (!this.name.equals(name) || nameModified == 0) {
            this.name = name;
            
            if (timestampsEnabled) {
                nameModified = currentTime();
            }
        }
    }
    
    
    @Override
    public String toString() {
        return JsonCodec.taskToString(this);
    }
    
    
    public void setPosition(int position) {
        // Same rule for position: a change, or a never-stamped field, triggers a new stamp.
        if (this.position != position || positionModified == 0) {
            this.position = position;
        
            if (timestampsEnabled) {
                positionModified = currentTime();
            }
        }
    }
    
    
    /**
     * Writes the time as given, with no change check; merge uses it to copy or bump a winning
     * time.
     */
    public void setNameModified(long nameModified) {
        this.nameModified = nameModified;
    }
    
    
    public void setPositionModified(long positionModified) {
        this.positionModified = positionModified;
    }
}
