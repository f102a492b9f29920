/*
 * Gives model objects an identity that rests only on a numeric id. If no id was set, one is
 * generated the first time it is read. equals and hashCode compare ids alone, while isSameAs lets
 * subclasses compare more.
 */
package app.notes;

import app.util.IdGenerator;

public abstract class Entity {
    /**
     * -1 marks an id that is not yet assigned; getId replaces it on first use.
     */
    private long id = -1;

    public static boolean equalsNullSafe(Entity a, Entity b) {
        // Two nulls count as equal. The non-null side's isSameAs decides, so subclass overrides
        // apply.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(Entity entity) {
        return equals(entity);
    }

    public long getId() {
        if (id == -1) {
            // Reading has a side effect: the first call to equals, hashCode or getId on a fresh
            // entity fixes its id.
            id = IdGenerator.generateId();
        }
        
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj == null || !(obj instanceof Entity)) {
            return false;
        }
        
        Entity entity = (Entity)obj;
        
        return getId() == entity.getId();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getId()).hashCode();
    }
}
