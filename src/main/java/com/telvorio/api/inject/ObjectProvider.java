package com.telvorio.api.inject;

import java.util.HashMap;

public class ObjectProvider<T>
{
    /**
     * Maps a requested class to the class actually built. Classes without an entry are built as
     * themselves.
     */
    static HashMap<Class, Class> injectMap = new HashMap<>();
    static OnNewInstance onNewInstance;

    /**
     * Registers a class to be instantiated in place of another one whenever the
     * other one is requested.
     * @param requested the requested class
     * @param replacement the class instantiated instead
     */
    public static void injectClass(Class requested, Class replacement)
    {
        injectMap.put(requested, replacement);
    }

    /**
     * Add any post-instantiation steps here for all objects you want to initialize.
     */
    public static void setOnNewInstance(OnNewInstance onNewInstance)
    {
        ObjectProvider.onNewInstance = onNewInstance;
    }

    public T newInstance(Class<T> clazz)
    {
        // The chosen class needs a public no-argument constructor and must be assignable to T. The
        // cast is unchecked, so a mismatch only shows where the caller uses the result.
        Class<?> c = (injectMap.containsKey(clazz) ? injectMap.get(clazz) : clazz);

        T obj;
        try
        {
            obj = (T) c.newInstance();
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException("Empty constructor does not exist.");
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException("Empty constructor is not public.");
        }

        // Runs after every creation, replacements included, so one hook can initialize all
        // provided objects.
        if (onNewInstance != null) onNewInstance.onNewInstance(obj);

        return obj;
    }

    public interface OnNewInstance
    {
        void onNewInstance(Object object);
    }
}
