/*
 * Holds a map from int keys to arbitrary values, plus a label, several status flags and a level.
 * Mutators report their outcome as an int code instead of throwing: 0 for success, 1 when the map
 * is null, and, for removal only, 2 when the key is absent.
 */
package settings;

import java.util.HashMap;
import java.util.Map;

public class KeyedStore
{

    public static final int codes[] = new int[] {
        0, 2, 3, 1, 4, 5, 9, 10, 40, 12
    };
    String label;
    boolean locked;
    boolean dirty;
    boolean closed;
    boolean active;
    boolean userDefined;
    int level;
    /**
     * Raw map keyed by boxed Integer; the methods below check it for null before use.
     */
    Map entries;

    public KeyedStore()
    {
        locked = false;
        dirty = false;
        closed = false;
        active = true;
        level = 0;
        entries = new HashMap();
        entries.clear();
    }

    /**
     * An existing key has its value replaced. Returns 0, or 1 when entries is null, in which case
     * nothing is stored.
     */
    public int putValue(int key, Object value)
    {
        int errorCode = 0;
        if(entries == null)
            errorCode = 1;
        else
            entries.put(Integer.valueOf(key), value);
        return errorCode;
    }

    /**
     * Returns a shallow copy of the entries, or null instead of an empty map when there are none,
     * so callers must check for null.
     */
    public Map snapshot()
    {
        Map snap = new HashMap();
        snap.clear();
        if(entries != null && entries.size() > 0)
            snap.putAll(entries);
        else
            snap = null;
        return snap;
    }

    public boolean hasKey(int key)
    {
        boolean result = false;
        if(entries != null && entries.containsKey(Integer.valueOf(key)))
            result = true;
        return result;
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value; use hasKey to
     * tell them apart.
     */
    public Object getValue(int key)
    {
        Object value = null;
        if(entries != null && entries.containsKey(Integer.valueOf(key)))
            value = entries.get(Integer.valueOf(key));
        return value;
    }

    /**
     * Example: removing a key that was never stored returns 2 and leaves the map unchanged.
     */
    public int removeValue(int key)
    {
        int errorCode = 0;
        if(entries == null)
            errorCode = 1;
        else
        if(!entries.containsKey(Integer.valueOf(key)))
        {
            errorCode = 2;
        } else
        {
            entries.remove(Integer.valueOf(key));
        }
        return errorCode;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public void setClosed(boolean closed)
    {
        this.closed = closed;
    }

    /**
     * True for a profile the user made, which may be deleted; false for a built-in one.
     */
    public boolean isUserDefined()
    {
        return userDefined;
    }

    public void setUserDefined(boolean userDefined)
    {
        this.userDefined = userDefined;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

}
