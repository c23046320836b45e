/*
 * Keeps a named, ordered list of Channel entries with index access and a case-insensitive lookup
 * by url. The constructor and reset both build state through initialize, so the list exists from
 * construction on. reset first calls clearItems(true) on every entry, then starts a new list and
 * sets the name to "".
 */
package unnamed;

import java.util.Vector;

public final class ItemRegistry {

    public String name;
    private Vector items;

    public ItemRegistry() {
        initialize();
    }

    public final void reset() {
        // clear must run before initialize, since initialize swaps in a new Vector and the old
        // entries would then never get clearItems.
        clear();
        initialize();
    }

    public final int count() {
        return items.size();
    }

    public final boolean add(Channel entity) {
        // Nulls and duplicates are stored as given, and the result is always true.
        items.addElement(entity);
        return true;
    }

    public final void remove(int index) {
        items.removeElementAt(index);
    }

    public final Channel get(int index) {
        // On an empty list count() - 1 is -1, so every index returns null rather than throwing.
        if ((index < 0) || (index > (count() - 1))) {
            return null;
        }
        Channel obj = (Channel) items.elementAt(index);
        return obj;
    }

    public final boolean matchesName(String name2) {
        if (name2 == null) {
            return false;
        }
        if (name.equalsIgnoreCase(name2)) {
            return true;
        }
        return false;
    }

    public final Channel findByUrl(String url) {
        Channel obj = null;
        for (int i = 0; i < items.size(); i++) {
            obj = (Channel) items.elementAt(i);
            if (obj != null) {
                // The first match in list order wins, comparing without case, so "FEED" matches
                // "feed".
                if (obj.url.equalsIgnoreCase(url)) {
                    return obj;
                }
            }
        }
        return null;
    }

    private void initialize() {
        name = "";
        items = new Vector();
    }

    private void clear() {
        releaseAll();
    }

    /**
     * Calls clearItems(true) on each non-null entry before dropping them all, so entries are handed
     * that call before the registry forgets them. Null slots are skipped.
     */
    private void releaseAll() {
        for (int i = 0; i < items.size(); i++) {
            Channel obj = (Channel) items.elementAt(i);
            if (obj != null) {
                obj.clearItems(true);
            }
        }
        items.removeAllElements();
    }
}
