/*
 * Base for synced items. It holds a deleted flag with its own timestamp, a protected switch that
 * subclass setters check before stamping the clock, and the first step of the content comparison
 * chain. disableTimestamps and enableTimestamps bracket merges so copied times are kept as given.
 */
package app.notes;

public abstract class SyncItem extends Entity {
    // The deleted state keeps its own timestamp, so that the newer value wins when merging.
    private boolean deleted = false;
    /**
     * 0 means never stamped; setDeleted then stamps even if the flag is unchanged.
     */
    private long deletedTimestamp = 0;
    
    /**
     * Read by every stamping setter in the subclasses; while false, values change but their times
     * do not.
     */
    protected boolean timestampsEnabled = true;
    
    public static boolean bothDeleted(SyncItem a, SyncItem b) {
        return a.isDeleted() && b.isDeleted();
    }
    
    public void disableTimestamps() {
        timestampsEnabled = false;
    }
    
    /**
     * Every stamping setter in this hierarchy gets its time from here.
     */
    protected long currentTime() {
        return System.currentTimeMillis();
    }
    
    /**
     * Skips any subclass isSameAs and uses Entity's check, which compares ids only. It then adds
     * the deleted flag.
     */
    public boolean isSameContent(SyncItem syncItem) {
        // First do checks for base class properties
        boolean match = super.isSameAs(syncItem);
        
        // SyncItem properties
        match = match && isDeleted() == syncItem.isDeleted();
        
        return match;
    }
    
    public void enableTimestamps() {
        timestampsEnabled = true;
    }
    
    public boolean isDeleted() {
        return deleted;
    }
    
    public long getDeletedTimestamp() {
        return deletedTimestamp;
    }
    
    public void setDeleted(boolean deleted) {
        // The flag is stamped only when it changes, or when it was never stamped, as in the
        // subclass setters.
        if (this.deleted != deleted || deletedTimestamp == 0) {
            this.deleted = deleted;
            
            if (timestampsEnabled) {
                deletedTimestamp = currentTime();
            }
        }
    }
    
    /**
     * Writes the time directly, with no change check; merge uses it to copy or bump the winning
     * time.
     */
    public void setDeletedTimestamp(long deletedTimestamp) {
        this.deletedTimestamp = deletedTimestamp;
    }
}
