/*
 * Turns resource names into integer ids at run time by reflection, so callers can refer to
 * layouts, views, drawables and the like by string. Every getter loads the nested class for its
 * kind, such as <package>.R$layout built from the context's package name, reads the public static
 * field with the given name, and returns its value. Nothing is cached, so each call repeats the
 * class and field lookup. On any failure the stack trace is printed and the getter returns 0, or
 * null for getStyleables.
 */
package com.jalvirix.shuanglu.utils;

import android.content.Context;

import java.lang.reflect.Field;

public class LoadResId {
    private Context context;

    /**
     * Only getPackageName is read from the context; it sets the package in which every lookup
     * searches.
     */
    public LoadResId(Context context) {
        this.context = context;
    }

    public int getStringId(String str) {
        Class clazz = null;
        Field field = null;
        int r_id = 0;
        try {
            // For example, getStringId("app_name") reads the static int field app_name of
            // <package>.R$string.
            clazz = Class.forName(context.getPackageName() + ".R$string");
            field = clazz.getField(str);
            // getInt ignores its object argument when the field is static, so passing the name
            // string has no effect.
            r_id = field.getInt(str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;
    }

    public int getLayoutId(String str) {
        Class clazz = null;
        Field field = null;
        int r_id = 0;
        try {
            clazz = Class.forName(context.getPackageName() + ".R$layout");
            field = clazz.getField(str);
            r_id = field.getInt(str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;
    }

    public int getId(String str) {
        Class clazz = null;
        Field field = null;
        int r_id = 0;
        try {
            clazz = Class.forName(context.getPackageName() + ".R$id");
            field = clazz.getField(str);
            r_id = field.getInt(str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;
    }

    public int getDrawableId(String str) {
        Class clazz = null;
        Field field = null;
        int r_id = 0;
        try {
            clazz = Class.forName(context.getPackageName() + ".R$drawable");
            field = clazz.getField(str);
            r_id = field.getInt(str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;

    }

    public int getAnim(String str) {
        Class clazz = null;
        Field field = null;
        int r_id = 0;
        try {
            clazz = Class.forName(context.getPackageName() + ".R$anim");
            field = clazz.getField(str);
            r_id = field.getInt(str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;

    }

    /**
     * Returns the id of the color resource, not the color value; that still has to be read through
     * Resources.
     */
    public int getColor(String color) {
        Class clazz = null;
        Field field = null;
        int r_id = 0;
        try {
            clazz = Class.forName(context.getPackageName() + ".R$color");
            field = clazz.getField(color);
            r_id = field.getInt(color);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;

    }

    /**
     * Returns the dimension resource id, not a size in pixels.
     */
    public int getDimen(String dimen) {
        Class clazz = null;
        Field field = null;
        int r_id = 0;
        try {
            clazz = Class.forName(context.getPackageName() + ".R$dimen");
            field = clazz.getField(dimen);
            r_id = field.getInt(dimen);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;

    }

    public int getStyle(String style) {

        Class clazz = null;
        Field field = null;
        int r_id = 0;
        try {
            clazz = Class.forName(context.getPackageName() + ".R$style");
            field = clazz.getField(style);
            r_id = field.getInt(style);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return r_id;

    }

    public int getAttr(String str) {
        Class clazz = null;
        Field field = null;
        int r_id = 0;
        try {
            clazz = Class.forName(context.getPackageName() + ".R$attr");
            field = clazz.getField(str);
            r_id = field.getInt(str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;

    }

    public int getRaw(String str) {
        Class clazz = null;
        Field field = null;
        int r_id = 0;
        try {
            clazz = Class.forName(context.getPackageName() + ".R$raw");
            field = clazz.getField(str);
            r_id = field.getInt(str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;

    }

    /**
     * Reads an int field of R$styleable. For an int[] field, getInt throws and this method returns
     * 0, so array fields need getStyleables.
     */
    public int getStyleable(String str) {
        Class clazz = null;
        Field field = null;
        int r_id = 0;
        try {
            clazz = Class.forName(context.getPackageName() + ".R$styleable");
            field = clazz.getField(str);
            r_id = field.getInt(str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;

    }

    /**
     * Reads the field with get and casts it to int[]. The result is null when the class or name is
     * not found, so callers must check it.
     */
    public int[] getStyleables(String str) {
        Class clazz = null;
        Field field = null;
        int[] r_id = null;
        try {
            clazz = Class.forName(context.getPackageName() + ".R$styleable");
            field = clazz.getField(str);
            r_id = (int[]) field.get(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;

    }

    public int getArray(String str) {
        Class clazz = null;
        Field field = null;
        int r_id = 0;
        try {
            clazz = Class.forName(context.getPackageName() + ".R$array");
            field = clazz.getField(str);
            r_id = field.getInt(str);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r_id;

    }
}
