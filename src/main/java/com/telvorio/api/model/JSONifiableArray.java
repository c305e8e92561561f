/*
 * Keeps a typed array of JSONifiable items and persists it through a NetworkCache. An ids entry
 * lists each item's cache key, and each item stores its own JSON under that key. load reads the
 * list, rebuilds the items by reflection and can then walk each item's links. save writes the list
 * and every item, or deletes both when there is nothing to store. parseIntoArray replaces the
 * array from incoming JSON, updating existing items whose ids match instead of creating new ones.
 */
package com.telvorio.api.model;

import com.telvorio.api.logging.Log;
import com.telvorio.api.persist.NetworkCache;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONifiableArray<T extends JSONifiable>
{
    private static final String TAG = "JSONifiableArray";
    /**
     * Null until set or load succeeds; size, save and loadLinksFromPrefs accept null, but
     * get(String) iterates it directly and needs it non-null.
     */
    T[] array;
    JSONifiable prefParent;
    /**
     * Supplies both the simple name used in the ids key and the constructors used to rebuild items
     * from the cache.
     */
    final Class<T> myClass;

    public JSONifiableArray (JSONifiable prefParent, Class myClass)
    {
        this.prefParent = prefParent;
        this.myClass = myClass;
    }

    /**
     * Return the length of the internal array.
     * Also safe to call when array is null (prevents nested null checks).
     * @return length or 0 if array is null
     */
    public int size ()
    {
        return array != null ? array.length : 0;
    }

    public T[] get ()
    {
        return array;
    }

    public synchronized void set (T[] array)
    {
        this.array = array;
    }

    /**
     * Linear scan returning the first item whose getId equals id, or null; id must be non-null
     * because equals is called on it.
     */
    public T get (String id)
    {
        for (JSONifiable currentItem : array) {
            if (id.equals(currentItem.getId()))
            {
                return (T)currentItem;
            }
        }
        return null;
    }

    public JSONifiable getPrefParent ()
    {
        return prefParent;
    }

    private String getPrefIdKeys ()
    {
        // With a parent whose pref key is "p1" and element class Item the key is "p1_Item_ids";
        // without a parent it is "Item_ids", so arrays of the same class under different parents
        // do not collide.
        String prefix = prefParent != null ? prefParent.getPrefKey() + "_" : "";
        return prefix + myClass.getSimpleName() + "_ids";
    }

    public void load (NetworkCache networkCache, boolean loadLinks, JSONifiable.OnLinkLoaded onLinkLoaded)
    {
        set(loadFromCache(networkCache, getPrefIdKeys()));
        // Fires only when the cache produced at least one item, because loadFromCache returns null
        // for an absent, malformed or fully failed list.
        if (onLinkLoaded != null && array != null) {
            onLinkLoaded.onLinkLoaded(getPrefParent(), this);
        }
        if (loadLinks)
        {
            // The same flag is passed on as loadExtras, so asking for links also asks each item
            // for its extras.
            loadLinksFromPrefs(networkCache, loadLinks, onLinkLoaded);
        }
    }

    public void loadLinksFromPrefs (NetworkCache networkCache, boolean loadExtras, JSONifiable.OnLinkLoaded onLinkLoaded)
    {
        if (array != null)
        {
            for (T arrayItem : array)
            {
                arrayItem.loadLinksFromPrefs(networkCache, loadExtras, onLinkLoaded);
            }
        }
    }

    private HashMap<String, T> getHash ()
    {
        T[] array = get();
        HashMap<String, T> hash = new HashMap<String, T>();
        if (array != null)
        {
            for (T item : array)
            {
                hash.put(item.getId(), item);
            }
        }
        return hash;
    }

    /**
     * Builds a fresh array in JSON order; an item missing from the JSON drops out, and an object
     * without "id" is looked up under the empty string. Locking on this matches the synchronized
     * set.
     */
    public void parseIntoArray (JSONArray array, ArrayInstanceHelper<T> helper) throws JSONException
    {
        synchronized (this) {
            // Snapshot of current items by id; if two current items share an id, the later one
            // wins the lookup.
            HashMap<String, T> hash = getHash();
            int count = array.length();
            T[] newArray = helper.newArrayInstance(count);
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String id = jsonObject.optString("id");
                if (hash.containsKey(id)) {
                    // The value parseAllKeys returns is what gets stored, so the reused slot holds
                    // that result rather than necessarily the old reference.
                    newArray[i] = (T) hash.get(id).parseAllKeys(jsonObject);
                } else {
                    newArray[i] = helper.newInstance(jsonObject);
                }
            }
            set(newArray);
        }
    }

    /** Starts at the current array's saveToPrefs() call which propagates all other calls up until all links have been saved **/
    public void save (NetworkCache networkCache, boolean saveLinks)
    {
        // Items and the ids list are written before any links, so each link is saved after its
        // owner.
        saveToPrefs(networkCache, getPrefIdKeys());
        if (saveLinks && array != null)
        {
            for (T arrayItem : array)
            {
                arrayItem.saveLinks(networkCache, saveLinks);
            }
        }
    }

    /**
     * Removes the shared preferences from disk.  Does not remove the array entirely.
     * If necessary, make sure to call set(null) or set(new T[]) then save manually.
     * @param networkCache cache to remove the preferences from
     */
    public void removePrefs (NetworkCache networkCache)
    {
        removePrefs(networkCache, getPrefIdKeys());
    }

    /**
     * Deletes every cache key named in the stored list and then the list itself; when the list is
     * absent or unparsable nothing is removed.
     */
    private void removePrefs (NetworkCache networkCache, String idsKey)
    {
        //get all ids from saved prefs
        List<String> ids = loadIdsFromPrefs(networkCache, idsKey);
        if (ids == null)
            return;

        for (String id : ids)
        {
            networkCache.remove(id);
        }

        //remove ids from prefs as well
        networkCache.remove(idsKey);
    }

    private void saveIds (NetworkCache networkCache, String idsKey)
    {
        if (Log.doCS)
            Log.v(TAG, "saving ids: " + idsKey + "  count: " + array.length);

        //save list of IDs so it can be reconstituted (save each 'link' with id as well)
        JSONArray jsonArray = new JSONArray();
        int count = array.length;
        for (int i = 0; i < count; i++)
        {
            final String id = array[i].getId();
            // The list stores each item's derived pref key rather than its raw id, and
            // loadFromCache reads item JSON directly under these keys.
            String cacheId = array[i].getPrefKey(id);
            jsonArray.put(cacheId);
        }
        if (Log.doCS)
            Log.v(TAG, "saving ids: " + jsonArray.toString());
        networkCache.putString(idsKey, jsonArray.toString());
    }
    private void saveToPrefs (NetworkCache networkCache, String idsKey)
    {
        // An empty or null array clears the stored entries instead of writing an empty list, so a
        // later load sees no key and yields null.
        if (array == null || array.length == 0)
        {
            removePrefs(networkCache, idsKey);
            return;
        }

        saveIds(networkCache, idsKey);

        int count = array.length;
        for (int i = 0; i < count; i++)
        {
            array[i].save(networkCache);
        }

    }

    private List<String> loadIdsFromPrefs (NetworkCache networkCache, String idsKey)
    {
        if (Log.doCS)
            Log.v(TAG, "loading ids: " + idsKey);
        String idsJson = networkCache.getPrefs().getString(idsKey, null);
        if (idsJson == null)
        {
            if (Log.doCS)
                Log.v(TAG, "loading ids " + idsKey + " no key found");
            return null;
        }

        List<String> ids = new ArrayList<String>();
        try
        {
            JSONArray idsArray = new JSONArray(idsJson);
            for (int i = 0; i < idsArray.length(); i++)
            {
                ids.add(idsArray.getString(i));
            }
        }
        catch (JSONException e)
        {
            if (Log.isE)
                Log.e(TAG, 	"Could not parse position ids: ", e);
            // A malformed list is treated exactly like a missing one by both callers.
            return null;
        }

        if (Log.doCS)
            Log.v(TAG, "loading ids " + idsKey + " " + ids.size() + " keys found.");
        return ids;
    }

    @SuppressWarnings("unchecked")
    private T[] loadFromCache (NetworkCache networkCache, String idsKey)
    {
        List<String> ids = loadIdsFromPrefs(networkCache, idsKey);
        if (ids == null)
            return null;


        List<T> array = new ArrayList<T>(); //must re-create this dynamically since we don't know the object type
        for (String id : ids)
        {
            JSONObject jsonObject = null;
            try
            {
                jsonObject = loadJsonObjectFromPrefs(networkCache, id);

                T item;
                // Items with a parent are built through a public (JSONifiable, JSONObject)
                // constructor, others through a public (JSONObject) one; getConstructor only finds
                // public constructors.
                if (prefParent != null)
                {
                    //note, when using constructor, it is responsible for doing a full parse
                    Constructor<T> constructor = myClass.getConstructor(new Class[]{JSONifiable.class, JSONObject.class});
                    item = constructor.newInstance(prefParent, jsonObject);
                }
                else {
                    Constructor<T> constructor = myClass.getConstructor(new Class[]{JSONObject.class});
                    item = constructor.newInstance(jsonObject);
                }
                array.add(item);
            }
            catch (NoSuchMethodException e)
            {
                // A missing constructor aborts the whole load, while per-item read, parse and
                // instantiation failures are only logged and that item is skipped.
                throw new RuntimeException("No such method.  Create a valid constructor in order to load from prefs.");
            }
            catch (InvocationTargetException e)
            {
                if (Log.isE)
                    Log.e(TAG, "Could not invoke constructor (1): " + id, e);
            }
            catch (InstantiationException e)
            {
                if (Log.isE)
                    Log.e(TAG, "Could not invoke constructor (2): " + id, e);
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException("No such method.  Create a valid constructor in order to load from prefs.");
            }
            catch (JSONException e)
            {
                if (Log.isE)
                    Log.e(TAG, "Could not parse json: " + id, e);

            }
            catch (IOException e)
            {
                if (Log.isE)
                    Log.w(TAG, "Could not read preferences: " + id, e);
            }
        }
        // If every entry failed, the result is null rather than an empty array, matching the
        // absent-list case.
        if (array.size() == 0)
            return null;

        // Array.newInstance with myClass is needed because a generic T[] cannot be created
        // directly under erasure.
        return array.toArray((T[])Array.newInstance(myClass, array.size()));

    }

    /**
     * A missing entry is reported as IOException so loadFromCache logs it and moves on to the next
     * id.
     */
    private static JSONObject loadJsonObjectFromPrefs (NetworkCache networkCache, String id)
            throws JSONException, IOException
    {
        String json = networkCache.getPrefs().getString(id, null);
        if (json == null)
            throw new IOException("Preference id not found in preferences: " + id);
        return new JSONObject(json);
    }

    /**
     * Creating both elements and typed arrays here lets parseIntoArray build a T[] without
     * reflection.
     */
    public static interface ArrayInstanceHelper<T> {
        public T newInstance (JSONObject jsonObject);
        /** Creates an array of type T with a length of count **/
        public T[] newArrayInstance (int count);
    }
}
