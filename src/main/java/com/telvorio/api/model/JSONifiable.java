/*
 * Base class that maps an object's public fields to and from org.json objects by reflection, and
 * persists objects and their linked fields through a NetworkCache. Field metadata is discovered
 * lazily for each concrete class and kept in two static maps shared by all instances. Public
 * fields become JsonKey entries, which parseAllKeys fills from incoming keys and
 * serializeJsonVariables writes out. Fields annotated JsonLink and declared on the class itself
 * are kept apart as links. Persistence stores the object's JSON under a key built from its parent
 * chain, class name and id, and saves, loads or clears each link according to whether it is a
 * JSONifiableArray, a JSONifiableMap or a Bitmap.
 */
package com.telvorio.api.model;

import android.annotation.TargetApi;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.persist.NetworkCache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The goal of this is to create a single place that handles all of the
 * nuances of Json <--> Objects.
 *
 */
public abstract class JSONifiable {

    ///////////////////////////////////////////////////////////////////////////
    // Annotation for indicating a variable is being linked to
    ///////////////////////////////////////////////////////////////////////////

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface JsonLink { }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface DiskOnlyJsonLink { }

    ///////////////////////////////////////////////////////////////////////////
    // Static Members
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Public fields per class that are not annotated with JsonLink
     */
    private static Map<Class, Map<String, JsonKey>> jsonKeys = new HashMap<Class, Map<String, JsonKey>>();

    /**
     * Fields per class annotated with JsonLink, including non-public ones
     */
    private static Map<Class, Map<String, JsonKey>> jsonLinks = new HashMap<>();

    /**
     * One Gson instance serves every pojo fallback in parsing and the pojo branch of
     * serialization, across all subclasses.
     */
    private static Gson gson = new Gson();

    /**
     * Called for a link once it has been loaded; here it fires directly only for a non-null
     * Bitmap, while array and map links receive it to pass on.
     */
    public interface OnLinkLoaded {
        void onLinkLoaded(JSONifiable parentObject, Object link);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Property Helpers
    ///////////////////////////////////////////////////////////////////////////

    protected interface JsonObjectParser<T> {
        /**
         * When a JsonKey has a parser set, it replaces the whole type-based switch for that field,
         * including the handling of missing and null values.
         */
        T parseObject(Object scope, JSONObject obj, String key) throws ParseException;
    }

    /**
     * Pairs one reflected field with a Type fixed at construction from its declared class; because
     * it lives in the static per-class maps, the same instance serves every object of that class.
     */
    protected static class JsonKey {
        enum Type {
            Boolean, Integer, Long, Double, String, Enum, JSONArray, JSONObject, JSONList
        };

        final Field field;
        final Type type;
        /**
         * Null unless setJsonParser is called; see parseObject for how it takes precedence.
         */
        JsonObjectParser parser;

        public JsonKey(Field field) {
            this.field = field;
            this.type = parseType(field.getType());
        }

        public void setJsonParser(JsonObjectParser parser) {
            this.parser = parser;
        }

        /**
         * Writes whatever parseObject produced straight into the field, null included; for a
         * primitive field a null result makes Field.set throw IllegalArgumentException, which
         * parseAllKeys catches and logs, so the field keeps its old value.
         */
        public void parseKey(Object scope, JSONObject json, String key, String logTag) throws IllegalAccessException, ParseException {
            final Object val = parseObject(scope, json, key);

            field.set(scope, val);

            if(Log.doJ) { Log.v(logTag, "Parse result: " + key + "=" + val); }
        }

        private Object parseObject(Object scope, JSONObject json, String key) throws ParseException {
            if(parser != null) {
                return parser.parseObject(scope, json, key);
            }
            else {
                // Enum has no case here, and a JSONException in the list or array case breaks out
                // of the switch. Both reach the Gson fallback below, which reads the value under
                // key.
                switch (type) {
                    case Boolean:
                        // isNull is true both for a missing key and for JSON null, so either case
                        // yields null rather than false.
                        return json.isNull(key) ? null : json.optBoolean(key);
                    case Integer:
                        return json.isNull(key) ? null : Integer.valueOf(json.optInt(key));
                    case Long:
                        return json.isNull(key) ? null : Long.valueOf(json.optLong(key));
                    case Double:
                        // optDouble gives NaN when the key is missing or not numeric, and NaN is
                        // mapped to null.
                        Double val = json.optDouble(key);
                        return val.isNaN() ? null : val;
                    case String:
                        // optString returns an empty string for a missing key and the text "null"
                        // for JSON null, so only the latter, or a real "null" string, becomes
                        // null; keys fed in by parseAllKeys are always present in the object.
                        String sVal = json.optString(key);
                        return "null".equals(sVal) ? null : sVal;
                    case JSONList:
                        // The element class comes from the field's declared type argument, e.g.
                        // List<String> gives String; a raw List field fails this cast with
                        // ClassCastException, which parseAllKeys does not catch.
                        final Class itemClass = (Class) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                        final JSONArray jsonArray = json.optJSONArray(key);
                        if (jsonArray == null) {
                            return null;
                        }

                        try {
                            List result = null;

                            final int N = jsonArray.length();
                            result = new ArrayList();
                            for (int i = 0; i < N; i++) {
                                Object item = jsonArray.get(i);
                                // Values that org.json already produced as the right class, such
                                // as strings for a List<String>, are kept as they are.
                                if (itemClass.isAssignableFrom(item.getClass())) {
                                    result.add(item);
                                } else if (itemClass == int.class) {
                                    result.add(item);
                                } else if (JSONifiable.class.isAssignableFrom(itemClass) && item instanceof JSONObject) {
                                    // parseJsonObjectType's first choice reads the list field
                                    // itself, which is not a JSONifiable, so each element is built
                                    // through a constructor or Gson.
                                    result.add(parseJsonObjectType(scope, (JSONObject) item, key, itemClass));
                                } else {
                                    // serialize pojos as is
                                    result.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), itemClass));
                                }
                            }
                            return result;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case JSONArray:
                        // Element class of the array field, e.g. Foo[] gives Foo; the result array
                        // is created with exactly the JSON array's length.
                        final Class returnTypeClassType = field.getType().getComponentType();
                        final JSONArray jsonArray2 = json.optJSONArray(key);
                        if (jsonArray2 == null) {
                            return null;
                        }

                        try {
                            Object result = null;

                            final int N = jsonArray2.length();
                            result = java.lang.reflect.Array.newInstance(returnTypeClassType, N);
                            for (int i = 0; i < N; i++) {
                                Object item = jsonArray2.get(i);
                                if (returnTypeClassType.isAssignableFrom(item.getClass())) {
                                    java.lang.reflect.Array.set(result, i, item);
                                } else if (returnTypeClassType == int.class) {
                                    java.lang.reflect.Array.set(result, i, item);
                                } else if (JSONifiable.class.isAssignableFrom(returnTypeClassType)) {
                                    // Elements must be JSON objects here: each is cast to
                                    // JSONObject and then built like a single nested object.
                                    java.lang.reflect.Array.set(result, i, parseJsonObjectType(scope, (JSONObject) item, key, returnTypeClassType));
                                } else {
                                    // serialize pojos as is
                                    java.lang.reflect.Array.set(result, i, gson.fromJson(item.toString(), returnTypeClassType));
                                }
                            }
                            return result;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case JSONObject:
                        final JSONObject obj = json.optJSONObject(key);
                        // Type.JSONObject is the catch-all for every field class not listed in
                        // parseType, so this handles nested JSONifiables and plain pojos alike; a
                        // value that is not a JSON object, such as a string, yields null.
                        return obj != null ? parseJsonObjectType(scope, obj, key, field.getType()) : null;
                }

                // handle pojos as a fallback
                final Object value = json.opt(key);
                return gson.fromJson(value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value), field.getType());
            }
        }


        /**
         * Tries four ways in order and swallows each reflective failure: refill the instance
         * already held in the field, so its identity and any members absent from the JSON survive;
         * a public (JSONifiable, JSONObject) constructor, with scope passed as the parent; a
         * public (JSONObject) constructor; and finally a fresh Gson.
         */
        private Object parseJsonObjectType(Object scope, JSONObject obj, String key, Class fieldType) {
            Object subItem;
            try {
                // first choice is a member variable of this instance that is JSONifiable and do NOT instantiate
                subItem = field.get(scope);
                if (subItem instanceof JSONifiable) {
                    ((JSONifiable) subItem).parseAllKeys(obj);
                    return subItem;
                }
            } catch (Exception e) {
                // noop
            }

            try {
                // second choice is the 2 param constructor
                return fieldType.getConstructor(JSONifiable.class, JSONObject.class).newInstance(scope, obj);
            } catch (Exception e) {
                try {
                    // otherwise try the "json" only ctor
                    return fieldType.getConstructor(JSONObject.class).newInstance(obj);
                } catch (Exception e3) {
                    // serialize pojos as is
                    return (new Gson()).fromJson(obj.toString(), fieldType);
                }
            }
        }

        /**
         * Order matters: arrays are tested before List, and any class not matched, including Map,
         * other JSONifiables and pojos, falls to JSONObject; Enum has no branch in parseObject and
         * goes to the Gson fallback.
         */
        private Type parseType(Class clazz) {
            if(clazz == Boolean.class || clazz == boolean.class) {
                return Type.Boolean;
            }
            else if(clazz == Integer.class || clazz == int.class) {
                return Type.Integer;
            }
            else if(clazz == Long.class || clazz == long.class) {
                return Type.Long;
            }
            else if(clazz == Double.class || clazz == double.class) {
                return Type.Double;
            }
            else if(clazz == String.class) {
                return Type.String;
            }
            else if(clazz.isArray()) {
                return Type.JSONArray;
            }
            else if(List.class.isAssignableFrom(clazz)) {
                return Type.JSONList;
            }
            else if(clazz.isEnum()) {
                return Type.Enum;
            }
            else {
                return Type.JSONObject;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Construction
    ///////////////////////////////////////////////////////////////////////////

    // Reflection over the class fields; registers the keys of the given class
    protected static void generateJsonVariables(final Class clazz, final Set<String> blackListFields) {
        // Installs a fresh key map for the class, replacing any earlier one. getJsonKeyArray only
        // builds a map when none exists, so calling this before the class is first used is how its
        // blacklist takes effect. Link fields are not registered here.
        final Map<String, JsonKey> keys = new HashMap<>();
        jsonKeys.put(clazz, keys);

        generateJsonVariables(clazz, keys, null, blackListFields);
    }

    /** register additional class only **/
    protected static void generateJsonVariables(final Class clazz, final Map<String, JsonKey> keys, final Set<String> blackListFields) {
        // Adds the public fields of clazz into a map the caller already holds, without touching
        // either static map.
        generateJsonVariables(clazz, keys, null, blackListFields);
    }

    protected static void generateJsonVariables(final Class clazz, final Map<String, JsonKey> keys, final Map<String, JsonKey> jsonLinkArray, final Set<String> blackListFields) {

        if(keys != null) {
            // getFields returns public fields only, inherited ones included, so non-public fields
            // are never parsed or serialized; a field whose name is already in the map replaces
            // the earlier entry.
            final Field[] fields = clazz.getFields();
            for (final Field field : fields) {
                boolean skip = false;
                if (blackListFields != null && blackListFields.contains(field.getName())) {
                    skip = true;
                }
                if (field.getAnnotation(JsonLink.class) != null) {
                    skip = true;
                }

                if (!skip) {
                    final JsonKey key = new JsonKey(field);
                    keys.put(field.getName(), key);
                }
            }
        }

        if(jsonLinkArray != null) {
            // getDeclaredFields covers every visibility but only the class's own declarations, so
            // link fields declared on a superclass, prefParent among them, are not collected for
            // subclasses.
            final Field[] fieldsIncludingPrivate = clazz.getDeclaredFields();
            for (final Field field : fieldsIncludingPrivate) {
                boolean skip = false;
                if (blackListFields != null && blackListFields.contains(field.getName())) {
                    skip = true;
                }
                if (!field.isAnnotationPresent(JsonLink.class)) {
                    skip = true;
                }

                if (!skip) {
                    final JsonKey key = new JsonKey(field);
                    // Lets private and protected link fields be read and written by the reflective
                    // get and set calls in the link methods.
                    field.setAccessible(true);
                    jsonLinkArray.put(field.getName(), key);
                }
            }
        }
    }

    /**
     * Parent whose pref key prefixes this object's key. Being protected, it is never returned by
     * getFields, and being declared here, it is not found by a subclass's getDeclaredFields, so it
     * is neither serialized nor handled as a link.
     */
    @JsonLink
    protected JSONifiable prefParent;

    public JSONifiable() {}

    /**
     * Parsing runs inside this superclass constructor, before a subclass's field initializers
     * execute, so a subclass field with an explicit initializer is reset to that value after
     * parsing.
     */
    public JSONifiable(JSONObject o) {
        if(o != null) {
            parseAllKeys(o);
        }
    }

    public JSONifiable(JSONifiable parent, JSONObject json) {
        // The parent is set before parsing, so it is already in place while nested objects are
        // built with this object as scope.
        this.prefParent = parent;
        if(json != null) {
            parseAllKeys(json);
        }
    }

    @Override
    public String toString() {
        // Uses the flag value false, the same value save uses.
        return toJsonString(false);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Json Parsing
    ///////////////////////////////////////////////////////////////////////////

    public String toJsonString() {
        return toJson(true).toString();
    }
    public String toJsonString(boolean saveLinks) {
        return toJson(saveLinks).toString();
    }
    public JSONObject toJson() { return toJson(true); }

    /**
     *
     * @param saveLinks
     * @return A json object; throws a RuntimeException if serialization fails
     */
    public JSONObject toJson(boolean saveLinks) {

        // serialize
        try {
            final JSONObject jsonObj = new JSONObject();
            serializeToJson(jsonObj, saveLinks);
            return jsonObj;
        } catch (final JSONException e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new RuntimeException("Error writing to json: " + e.getMessage());
        } catch (final IllegalAccessException e) {
            throw new RuntimeException("Error writing to json (field should be public): " + e.getMessage());
        }
    }

    public JSONifiable getPrefParent() {
        return prefParent;
    }

    public String getPrefKey() { return getPrefKey(getId()); }
    /**
     * Prefixes the parent's own key recursively, e.g. an Answer with id 42 under a parentless
     * Survey with id 7 gives Survey_7_Answer_42, or Survey_7_Answer when useIdForPrefKey is false.
     * The no-argument overload calls getId before this check, so it still needs an id member.
     */
    public String getPrefKey(String id) {
        String parentStr = "";
        if(prefParent != null) {
            parentStr = prefParent.getPrefKey() + "_";    // Note: Changing this would invalidate everyone's previous data
        }

        String str;
        if(useIdForPrefKey()) {
            str = parentStr + getClass().getSimpleName() + "_" + id;
        } else {
            str = parentStr + getClass().getSimpleName();
        }

        return str;
    }

    /**
     * Returning false drops the id from the key, so all instances of the class under one parent
     * share a single key.
     */
    protected boolean useIdForPrefKey() {
        return true;
    }

    public String getId() {
        Map<String, JsonKey> jsonKeys = getJsonKeyArray();
        try {
            if (jsonKeys.containsKey("id")) {
                final JsonKey key = jsonKeys.get("id");
                // The id field must be declared as a String; any other type makes this cast fail.
                String val = (String) key.field.get(this);
                return val;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Reached when the class has no public field named id, including when id was blacklisted,
        // or after an access failure.
        throw new UnsupportedOperationException("Object must have an id member.");
    }
    public void setId(String id) {
        Map<String, JsonKey> jsonKeys = getJsonKeyArray();
        try {
            if (jsonKeys.containsKey("id")) {
                final JsonKey key = jsonKeys.get("id");
                key.field.set(this, id);
                return;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        throw new UnsupportedOperationException("Object must have an id member.");
    }

    public void initGraph(final JsonGraphBase graph) { }

    ///////////////////////////////////////////////////////////////////////////
    // Data Persistence
    ///////////////////////////////////////////////////////////////////////////

    public void loadLinksFromPrefs(final NetworkCache cache, final boolean loadChildren, OnLinkLoaded callback) {
        // Iterates the link fields declared on the concrete class; an access failure is rethrown
        // unchecked.
        final Map<String, JsonKey> jsonLinkArray = getJsonLinkArray();
        if(jsonLinkArray == null) {
            return;
        }

        for(final Map.Entry<String, JsonKey> entry : jsonLinkArray.entrySet()) {
            final Field f = entry.getValue().field;

            try {
                loadSingleLinkFromPrefs(f, cache, loadChildren, callback);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Field needs to be accessible: ", e);
            }
        }
    }

    @TargetApi(12)
    protected void loadSingleLinkFromPrefs(Field field, final NetworkCache cache, final boolean loadChildren, OnLinkLoaded callback) throws IllegalAccessException {
        Object link = null;
        try {
            link = field.get(this);
        } catch (IllegalAccessException e) {
            // noop
        }

        // Arrays and maps are matched by their current value, so those fields must already hold an
        // instance; a Bitmap field is matched by its declared type and may be null. Anything else,
        // including a null array or map field, throws.
        if (link instanceof JSONifiableArray) {
            ((JSONifiableArray) link).load(cache, loadChildren, callback);
        } else if (link instanceof JSONifiableMap) {
            ((JSONifiableMap) link).load(cache, loadChildren, callback);
        } else if (field.getType() == Bitmap.class) {
            // Same key scheme as saveSingleLinkToPrefs and clearSingleLink, e.g. Foo_42_photo for
            // a field named photo on an object keyed Foo_42.
            final String key = getPrefKey() + "_" + field.getName();
            final Bitmap val = cache.getBitmapCache().get(key);
            field.set(this, val);

            if (callback != null && val != null) {
                callback.onLinkLoaded(this, val);
            }
        } else {
            throw new UnsupportedOperationException("Cannot load link type of link: " + link);
        }

        // Runs after every successfully dispatched link, whether or not a value was found.
        onLinkLoaded(field);
    }

    /**
     * Empty hook for subclasses to react to each loaded link field.
     */
    protected void onLinkLoaded(Field field) throws IllegalAccessException {

    }


    /**
     * Copies fields that are linked to on the passed in instance to this object.
     *
     * @param from
     */
    public void loadLinks(JSONifiable from) {
        // Copies references only, so both objects then share the same link instances. from must be
        // an instance of the class declaring the fields; otherwise Field.get throws
        // IllegalArgumentException, which is not caught.
        if(from == null) {
            return;
        }

        final Map<String, JsonKey> jsonLinkArray = getJsonLinkArray();
        if(jsonLinkArray == null) {
            return;
        }

        for(final Map.Entry<String, JsonKey> entry : jsonLinkArray.entrySet()) {
            // foreach link, merge the fields
            final Field f = entry.getValue().field;
            try {
                f.set(this, f.get(from));
            }
            catch(IllegalAccessException e) {
                throw new RuntimeException("Field needs to be accessible: ", e);
            }
        }
    }

    public void load(final NetworkCache cache) {
        final String key = getPrefKey();

        try {
            final String jsonStr = cache.getPrefs().getString(key, null);
            // A missing entry leaves the object unchanged, and because parseAllKeys merges, fields
            // absent from the stored JSON keep their current values.
            if(jsonStr != null) {
                final JSONObject jsonObj = new JSONObject(jsonStr);
                parseAllKeys(jsonObj);
            }
        } catch(final JSONException e) {
            throw new RuntimeException("Bad json trying to load from prefs.");
        }
    }

    public void save(final NetworkCache cache) {
        save(cache, false);
    }

    public void save(final NetworkCache cache, final boolean applyToDisk) {
        final String key = getPrefKey();

        // The object itself is written with the flag value false; link fields are stored
        // separately, only when applyToDisk is true, and then deeply.
        final String jsonStr = this.toJsonString(false);
        cache.putString(key, jsonStr);

        if(applyToDisk) {
            saveLinks(cache, true);
        }
    }

    public void saveLinks(final NetworkCache cache) {
        saveLinks(cache, false);
    }

    public void saveLinks(final NetworkCache cache, final boolean deep) {
        final Map<String, JsonKey> jsonLinkArray = getJsonLinkArray();
        if(jsonLinkArray == null) {
            return;
        }

        for(final Map.Entry<String, JsonKey> entry : jsonLinkArray.entrySet()) {
            final Field f = entry.getValue().field;
            saveSingleLinkToPrefs(f, cache, deep);
        }
    }

    protected void saveSingleLinkToPrefs(Field field, final NetworkCache cache, final boolean deep) {
        Object link = null;
        try {
            link = field.get(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Error, field was not made public.");
        }

        // As in loading, arrays and maps are matched by their current value, so a null link of
        // those kinds throws below; a Bitmap is matched by declared type and stored under a key
        // built from this object's pref key.
        if (link instanceof JSONifiableArray) {
            ((JSONifiableArray) link).save(cache, deep);
        } else if (link instanceof JSONifiableMap) {
            ((JSONifiableMap) link).save(cache, deep);
        } else if (field.getType() == Bitmap.class) {
            final String key = getPrefKey() + "_" + field.getName();
            cache.getBitmapCache().saveBitmap((Bitmap) link, key);
        } else {
            throw new UnsupportedOperationException("Cannot save link type of link: " + link);
        }
    }

    public void clear(final NetworkCache cache) {
        clear(cache, true);
    }

    public void clear(final NetworkCache cache, final boolean removeLinksToo) {
        final String key = getPrefKey();

        // The object's own entry is removed first, then by default every link, with deep set.
        cache.remove(key);

        if(removeLinksToo) {
            clearLinks(cache, true);
        }
    }

    public void clearLinks(final NetworkCache cache, final boolean deep) {
        final Map<String, JsonKey> jsonLinkArray = getJsonLinkArray();
        if(jsonLinkArray == null) {
            return;
        }

        for(final Map.Entry<String, JsonKey> entry : jsonLinkArray.entrySet()) {
            final Field f = entry.getValue().field;
            clearSingleLink(f, cache, deep);
        }
    }

    protected void clearSingleLink(Field field, final NetworkCache cache, final boolean deep)
    {
        Object link = null;
        try
        {
            link = field.get(this);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException("Error, field was not made public.");
        }

        if (link instanceof JSONifiableArray)
        {
            JSONifiableArray jsonifiableArray = ((JSONifiableArray) link);
            jsonifiableArray.removePrefs(cache);
        }
        else if (link instanceof JSONifiableMap)
        {
            JSONifiableMap jsonifiableMap = ((JSONifiableMap) link);
            jsonifiableMap.removePrefs(cache);
        }
        else if (field.getType() == Bitmap.class)
        {
            final String key = getPrefKey() + "_" + field.getName();
            cache.getBitmapCache().remove(key);
        }
        else
        {
            throw new UnsupportedOperationException("Cannot save link type of link: " + link);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // JSON Serializer
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Writes key/values in this object to the passed JSONObject object passed in
     * @param jsonObj Json object to write too
     */
    protected void serializeToJson(JSONObject jsonObj) throws JSONException, IllegalAccessException {
        // Subclasses override the two-argument version to add or change entries, since toJson
        // always goes through it.
        serializeToJson(jsonObj, false);
    }

    protected void serializeToJson(JSONObject jsonObj, boolean saveLinks) throws JSONException, IllegalAccessException {
        serializeJsonVariables(jsonObj, saveLinks);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Json Deserialization
    ///////////////////////////////////////////////////////////////////////////

    protected Map<String, JsonKey> getJsonKeyArray() {
        // Built lazily once per concrete class and cached in a static map shared by all instances,
        // with the empty map stored before it is filled. A map installed earlier by
        // generateJsonVariables with a blacklist is found here and used as is.
        if(!jsonKeys.containsKey(this.getClass())) {
            Map<String, JsonKey> keys = new HashMap<String, JsonKey>();
            jsonKeys.put(this.getClass(), keys);

            generateJsonVariables(this.getClass(), keys, null);
        }

        return jsonKeys.get(this.getClass());
    }

    protected Map<String, JsonKey> getJsonLinkArray() {
        if(!jsonLinks.containsKey(this.getClass())) {
            Map<String, JsonKey> keys = new HashMap<String, JsonKey>();
            jsonLinks.put(this.getClass(), keys);

            // Only the link map is filled; passing null for keys skips registering public fields.
            generateJsonVariables(this.getClass(), null, keys, null);
        }

        return jsonLinks.get(this.getClass());
    }

    /**
     * @param jsonObj
     * @return Returning an object here allows a child class to override
     * each parseJsonKey call and handle the value and it's parsing. For example,
     * you could create your own object that was a JSONifiable and parse that, etc.
     */
    public synchronized JSONifiable parseAllKeys(final JSONObject jsonObj) {
        // Only keys present in the JSON are visited, so fields with no matching key keep their
        // values. A failure on one key is logged and parsing moves on to the next; other runtime
        // exceptions, such as ClassCastException, propagate. Synchronized on this object.
        if(jsonObj != null) {
            final Iterator<String> it = jsonObj.keys();
            while (it.hasNext()) {
                final String key = it.next();
                try {
                    final boolean parsedKey = parseJsonKey(jsonObj, key);
                    if (!parsedKey && Log.doK) {
                        Log.i(getLogTag(), "Unhandled json key: " + key);
                    }
                } catch (final IllegalArgumentException e) {
                    if (Log.isE) {
                        Log.e(getLogTag(), "Error parsing json: " + e.getMessage(), e);
                    }
                } catch (final IllegalAccessException e) {
                    if (Log.isE) {
                        Log.e(getLogTag(), "Error parsing json (field should be public): " + e.getMessage(), e);
                    }
                } catch (final ParseException e) {
                    if (Log.isE) {
                        Log.e(getLogTag(), "Error parsing json: " + e.getMessage(), e);
                    }
                }
            }
        }

        return this;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////

    public boolean parseJsonKey(final JSONObject jsonObj, final String key) throws IllegalArgumentException, IllegalAccessException, ParseException {
        // Subclasses can override this to handle a key themselves; false means no registered field
        // matched, and the key is only logged.
        if(getJsonKeyArray().containsKey(key)) {
            final JsonKey myKey = getJsonKeyArray().get(key);
            myKey.parseKey(this, jsonObj, key, getLogTag());
            return true;
        }
        return false;
    }

    protected void serializeJsonVariables(final JSONObject jsonObj, boolean skipLinks) throws IllegalAccessException, JSONException {
        final Map<String, JsonKey> jsonKeyArray = getJsonKeyArray();
        final Map<String, JsonKey> linkArray = getJsonLinkArray();

        if(jsonKeyArray == null) {
            return;
        }

        for(final Map.Entry<String, JsonKey> entry : jsonKeyArray.entrySet()) {
            final JsonKey.Type type = entry.getValue().type;
            final String key = entry.getKey();
            // The value is read before the skip check, so an access error surfaces even for a key
            // that would be skipped.
            final Object object = entry.getValue().field.get(this);

            // When the flag is true, a public field is skipped if a link field of the same name is
            // registered for the class.
            if(skipLinks && linkArray != null && linkArray.containsKey(key)) {
                if(Log.JSON_SUCCESS) { Log.v(getLogTag(), "Not saving key: " + key); }
                continue;
            }

            if(object instanceof JSONifiable) {
                // Nested objects are written with toJson(), i.e. the flag value true, whatever
                // flag this call received.
                jsonObj.put(entry.getKey(), ((JSONifiable) object).toJson());
            }
            else if(object != null && object.getClass().isArray()) {
                // JSONifiable items are written as JSON objects, and any other element as it is.
                JSONArray newArray = new JSONArray();
                int arrayLoopCount = java.lang.reflect.Array.getLength(object);

                for(int i = 0; i < arrayLoopCount; ++i) {
                    Object item = java.lang.reflect.Array.get(object, i);

                    if(item instanceof JSONifiable) {
                        newArray.put(((JSONifiable)item).toJson());
                    } else {
                        // Other elements go in as they are; for a primitive array Array.get boxes
                        // each one, e.g. an int[] of {1, 2} becomes [1,2].
                        newArray.put(item);
                    }
                }

                jsonObj.put(entry.getKey(), newArray);
            }
            else if(type == JsonKey.Type.JSONObject && object != null) {
                // perform a pojo serialization as a new json object
                jsonObj.put(entry.getKey(), new JSONObject(gson.toJson(object)));
            }
            else if(type == JsonKey.Type.JSONList && object != null) {

                final List list = (List)object;
                final JSONArray newArray = new JSONArray();
                // JSONifiable items are written as JSON objects, and any other item as it is.
                for(Object item : list) {
                    newArray.put(item instanceof JSONifiable ? ((JSONifiable) item).toJson() : item);
                }
                jsonObj.put(entry.getKey(), newArray);
            }
            else {
                // Covers primitives, strings, enums and nulls; putting null removes the key, so
                // null fields are left out of the output.
                jsonObj.put(entry.getKey(), object);
            }
        }
    }

    /**
     * Override to tag this class's parse and serialize log lines.
     */
    protected String getLogTag() {
        return "JSONifiable";
    }


}
