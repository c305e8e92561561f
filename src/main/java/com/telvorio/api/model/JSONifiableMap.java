package com.telvorio.api.model;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.persist.NetworkCache;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Id-keyed collection of JSONifiable items, persisted like JSONifiableArray. Single reads and
 * writes are lock-free; compound updates and saves hold getLock().
 */
public class JSONifiableMap<T extends JSONifiable>
{
    private static final String TAG = "JSONifiableArray";
    Map<String,T> map  = new ConcurrentHashMap<String,T>();
    final Object lock = new Object();
    JSONifiable prefParent;
    final Class<T> myClass;

    public JSONifiableMap(JSONifiable prefParent, Class myClass)
    {
        this.prefParent = prefParent;
        this.myClass = myClass;
    }

    public Object getLock() {
        return lock;
    }

    public Class getMapClass()
    {
        return myClass;
    }

    public int size()
    {
        return map.size();
    }

    public T get(String id)
    {
        //ID can be null, but in that case there will be no match.
        if (id == null)
            return null;

        return map.get(id);
    }

    public Map<String, T> get()
    {
        return map;
    }

    public JSONifiable getPrefParent ()
    {
        return prefParent;
    }

    /**
     * Same key scheme as JSONifiableArray, e.g. "job_7_Answer_ids".
     */
    private String getPrefIdKeys ()
    {
        String prefix = prefParent != null ? prefParent.getPrefKey() + "_" : "";
        return prefix + myClass.getSimpleName() + "_ids";
    }

    public void load (NetworkCache networkCache, boolean loadLinks, JSONifiable.OnLinkLoaded onLinkLoaded, final JsonGraphBase evaluator)
    {
        // The whole cache read holds the lock so parse calls cannot interleave with it; the
        // callback and link loading run outside the lock.
        synchronized (getLock()) {
            loadFromCache(networkCache, getPrefIdKeys(), evaluator);
        }

        // Fires even when nothing was loaded, unlike JSONifiableArray.
        if (onLinkLoaded != null) {
            onLinkLoaded.onLinkLoaded(getPrefParent(), this);
        }
        if (loadLinks)
        {
            loadLinksFromPrefs(networkCache, loadLinks, onLinkLoaded);
        }
    }

    public void load (NetworkCache networkCache, boolean loadLinks, JSONifiable.OnLinkLoaded onLinkLoaded)
    {
        load(networkCache, loadLinks, onLinkLoaded, null);
    }

    /**
     * Finds the item with specified id and returns it.  If it is not found, a new instance is created,
     * placed into the map under that id and returned.
     */
    public T getOrCreateEmpty(String id, InstanceHelper<T> instanceHelper) {

        // Lock-free fast path. The check is repeated under the lock so two threads asking for the
        // same missing id cannot both create an instance.
        if (map.containsKey(id)) {
            return get(id);
        }

        synchronized (getLock()) {
            if (map.containsKey(id)) {
                return get(id);
            }

            // instanceHelper must accept a null JSONObject here; the id is set only afterwards.
            T newItem = instanceHelper.newInstance(null);
            newItem.setId(id);
            map.put(id, newItem);
            return newItem;
        }
    }

    /**
     * Parse the jsonObject content into its corresponding map object and place it into the map (If not there already, it is created).
     * This is thread safe.
     */
    public T parseIntoMap (JSONObject jsonObject, InstanceHelper<T> instanceHelper)
    {
        String id = jsonObject.optString("id");
        synchronized (getLock()) {
            T t;
            if (map.containsKey(id)) {
                T existing = map.get(id);
                t = (T) existing.parseAllKeys(jsonObject);
            } else {
                t = instanceHelper.newInstance(jsonObject);
            }
            // Stored under the id the item reports after parsing, which need not equal the lookup
            // id.
            map.put(t.getId(), t);
            return t;
        }
    }

    /**
     * Parse the jsonArray into the corresponding map of JSONifiable objects.  If those objects exist in the map already, overwrite their
     * data, else create new instances.
     * @throws JSONException
     */
    public void parseIntoMap (JSONArray jsonArray, InstanceHelper<T> instanceHelper)
            throws JSONException
    {
        synchronized (getLock()) {
            int count = jsonArray.length();

            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.optString("id");
                // An InstanceIdProvider replaces the "id" field as the lookup key.
                if(instanceHelper instanceof InstanceIdProvider) {
                    id = ((InstanceIdProvider)instanceHelper).getId(jsonObject);
                }
                T t;

                if (map.containsKey(id)) {
                    T existing = map.get(id);
                    t = (T) existing.parseAllKeys(jsonObject);
                } else {
                    t = instanceHelper.newInstance(jsonObject);
                }

                map.put(t.getId(), t);
            }
        }

    }

    /**
     * Parse the jsonArray into the corresponding map of JSONifiable objects.  If those objects exist in the map already, overwrite their
     * data, else create new instances.  Entries whose ids are not in the jsonArray are removed from the map and the cache.
     * @throws JSONException
     */
    public void parseIntoMapPurgeOldValues (JSONArray jsonArray, InstanceHelper<T> instanceHelper, NetworkCache networkCache)
            throws JSONException
    {
        synchronized (getLock()) {
            int count = jsonArray.length();

            Set<String> incomingKeys = new HashSet<String>(count);
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.optString("id");
                if(instanceHelper instanceof InstanceIdProvider) {
                    id = ((InstanceIdProvider)instanceHelper).getId(jsonObject);
                }
                T t;

                if (map.containsKey(id)) {
                    T existing = map.get(id);
                    t = (T) existing.parseAllKeys(jsonObject);
                } else {
                    t = instanceHelper.newInstance(jsonObject);
                }

                map.put(t.getId(), t);
                incomingKeys.add(t.getId());
            }

            // ConcurrentHashMap's key set tolerates removal during iteration, so stale entries are
            // dropped in the same pass. Matching uses the id the item reports, which is its map key.
            Set<String> currentKeys = map.keySet();
            for(String key : currentKeys)
            {
                // The stale item's own cache entry is deleted before it leaves the map; the stored
                // id list is not rewritten here.
                if(!incomingKeys.contains(key)) {
                    //we're not in the incoming array so remove the cache
                    networkCache.remove(map.get(key).getPrefKey());
                    map.remove(key);
                }
            }
        }

    }

    public void loadLinksFromPrefs (NetworkCache networkCache, boolean loadExtras, JSONifiable.OnLinkLoaded onLinkLoaded)
    {
        // Runs without the lock over a weakly consistent view of the values.
        for (T arrayItem : map.values())
        {
            arrayItem.loadLinksFromPrefs(networkCache, loadExtras, onLinkLoaded);
        }
    }

    /** Starts at the current map's saveToPrefs() call which propagates all other calls up until all links have been saved **/
    public void save (NetworkCache networkCache, boolean saveLinks)
    {
        saveToPrefs(networkCache, getPrefIdKeys());
        // Links are saved outside the lock; values() iteration is weakly consistent and may or may
        // not see concurrent changes.
        if (saveLinks)
        {
            for (T arrayItem : map.values())
            {
                arrayItem.saveLinks(networkCache, saveLinks);
            }
        }
    }

    /**
     * Removes the shared preferences from disk.  Does not remove the entries from the map.
     * @param networkCache cache to remove the preferences from
     */
    public void removePrefs (NetworkCache networkCache)
    {
        removePrefs(networkCache, getPrefIdKeys());
    }

    public void removePrefs (NetworkCache networkCache, String idsKey)
    {
        //get all ids from saved prefs
        List<String> ids = loadIdsFromPrefs(networkCache, idsKey);
        // If the id list is missing or cannot be parsed, nothing is removed.
        if (ids == null)
            return;

        for (String id : ids)
        {
            networkCache.remove(id);
        }

        //remove ids from prefs as well
        networkCache.remove(idsKey);
    }

    /**
     * Writes only the id list; item entries are not saved.
     */
    public void saveIds (NetworkCache networkCache)
    {
        saveIds(networkCache, getPrefIdKeys());
    }
    private void saveIds (NetworkCache networkCache, String idsKey)
    {
        synchronized (getLock()) {
            if (Log.doCS)
                Log.v(TAG, "saving ids: " + idsKey + "  count: " + map.size());
            //save list of IDs so it can be reconstituted (save each 'link' with id as well)
            JSONArray jsonArray = new JSONArray();
            Collection<T> all = map.values();
            for (T current : all) {
                final String id = current.getId();
                String cacheId = current.getPrefKey(id);
                jsonArray.put(cacheId);
            }
            if (Log.doCS)
                Log.v(TAG, "saving ids: " + jsonArray.toString());
            networkCache.putString(idsKey, jsonArray.toString());
        }
    }
    private void saveToPrefs (NetworkCache networkCache, String idsKey)
    {
        // Java monitors are reentrant, so saveIds and removePrefs can take the same lock again. An
        // empty map clears the stored ids and entries instead of writing an empty list.
        synchronized (getLock()) {
            if (map.isEmpty()) {
                removePrefs(networkCache, idsKey);
                return;
            }

            // Ids are written before the items; each id entry is the item's prefKey for its id.
            saveIds(networkCache, idsKey);

            Collection<T> all = map.values();
            for (T current : all) {
                current.save(networkCache);
            }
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
            return null;
        }

        if (Log.doCS)
            Log.v(TAG, "loading ids " + idsKey + " " + ids.size() + " keys found.");
        return ids;
    }

    @SuppressWarnings("unchecked")
    private void loadFromCache (NetworkCache networkCache, String idsKey, final JsonGraphBase evaluator)
    {
        List<String> ids = loadIdsFromPrefs(networkCache, idsKey);
        if (ids == null)
            return;


        for (String id : ids)
        {
            JSONObject jsonObject;
            try
            {
                jsonObject = loadJsonObjectFromPrefs(networkCache, id);
                // An entry already in the map is updated in place so existing references stay
                // valid. Entries not in the cache are left alone, so loading merges rather than
                // replaces.
                T t = findByPrefKey(id);
                if(t != null) {
                    t.parseAllKeys(jsonObject);
                } else if (prefParent != null)
                {
                    //note, when using constructor, it is responsible for doing a full parse
                    Constructor<T> constructor = myClass.getConstructor(new Class[]{JSONifiable.class, JSONObject.class});
                    t = constructor.newInstance(prefParent, jsonObject);
                }
                else {
                    Constructor<T> constructor = myClass.getConstructor(new Class[]{JSONObject.class});
                    t = constructor.newInstance(jsonObject);
                }
                // initGraph runs on reused and newly built items alike, before they are put back.
                if(evaluator != null){
                    t.initGraph(evaluator);
                }
                map.put(t.getId(), t);

            }
            catch (NoSuchMethodException e)
            {
                // A missing or inaccessible constructor aborts the load with an unchecked
                // exception; other per-item failures are logged and skip that item.
                throw new RuntimeException("No such method.  Create a valid constructor in order to load from prefs.", e);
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
                throw new RuntimeException("No such method.  Create a valid constructor in order to load from prefs.", e);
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
    }

    private T findByPrefKey (String prefKey)
    {
        for (T current : map.values()) {
            if (prefKey.equals(current.getPrefKey()))
                return current;
        }
        return null;
    }

    private static JSONObject loadJsonObjectFromPrefs (NetworkCache networkCache, String id)
            throws JSONException, IOException
    {
        String json = networkCache.getPrefs().getString(id, null);
        if (json == null)
            throw new IOException("Preference id not found in preferences.");
        return new JSONObject(json);
    }

    public static interface InstanceHelper<T>
    {
        public T newInstance(JSONObject jsonObject);
        public Class getInstanceType();
    }

    public static interface InstanceIdProvider<T>
    {
        public String getId(JSONObject jsonObject) throws JSONException;
    }
}
