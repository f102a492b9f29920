/*
 * Indexes sync items by entity id in a HashMap, casting each item to Entity. A later item with the
 * same id replaces an earlier one, and null input yields an empty map.
 */
package app.about;

import app.notes.Entity;
import app.notes.SyncItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IdMapBuilder {

    public static Map toMapById(List<? extends SyncItem> items) {
        if (items != null) {
            Map map = new HashMap(items.size());
            for (SyncItem syncItem : items) {
                Entity entity = (Entity) syncItem;
                map.put(entity.getId(), entity);
            }
            return map;
        }
        return new HashMap();
    }
}
