/*
 * Stores and reads single values in one private preferences file. The typed put or get is chosen
 * by the simple class name of the value or default passed in, and only String, Integer, Boolean,
 * Float and Long are handled. The clear methods remove either all entries in the file or one fixed
 * key.
 */
package com.welrinor.medical.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    private static final String FILE_NAME = "share_date";

    public static void setParam(Context context, String key, Object object){

        // A null object throws NullPointerException here; types other than the five handled below
        // match no branch, so nothing is stored, but the edit is still written.
        String type = object.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if ("String".equals(type)){
            editor.putString(key, (String)object);
        }
        else if ("Integer".equals(type)){
            editor.putInt(key, (Integer)object);
        }
        else if ("Boolean".equals(type)){
            editor.putBoolean(key, (Boolean)object);
        }
        else if ("Float".equals(type)){
            editor.putFloat(key, (Float)object);
        }
        else if ("Long".equals(type)){
            editor.putLong(key, (Long)object);
        }

        // apply queues an asynchronous write; the commit that follows writes the same edits
        // synchronously and blocks the calling thread.
        editor.apply();
        editor.commit();
    }
    /**
     * 得到保存数据的方法
     * @param context
     * @param key
     * @param defaultObject
     * @return
     */
    public static Object getParam(Context context, String key, Object defaultObject){
        // The class of the default picks the getter: getParam(ctx, key, 0) reads an int and
        // returns an Integer. If the key holds a value of another type, SharedPreferences throws
        // ClassCastException.
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        if ("String".equals(type)){
            return sp.getString(key, (String)defaultObject);
        }
        else if ("Integer".equals(type)){
            return sp.getInt(key, (Integer)defaultObject);
        }
        else if ("Boolean".equals(type)){
            return sp.getBoolean(key, (Boolean)defaultObject);
        }
        else if ("Float".equals(type)){
            return sp.getFloat(key, (Float)defaultObject);
        }
        else if ("Long".equals(type)){
            return sp.getLong(key, (Long)defaultObject);
        }
        // Defaults of unsupported types give null, not the default itself.
        return null;
    }
    /**
     * 清除所有数据
     * @param context
     */
    public static void clear(Context context){
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread.
        sp.edit().clear().commit();
    }

    /**
     * 清除指定数据
     * @param context
     */
    public static void clearAll(Context context){
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes only this one literal key; all other entries stay.
        editor.remove("定义的键名");
        editor.apply();
        editor.commit();
    }
}
