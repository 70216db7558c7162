/*
 * At class load, records whether the androidx RecyclerView and ViewPager classes are present and
 * whether RecyclerView declares getChildAdapterPosition. The type checks use these flags first.
 * initItemFields resolves ViewPager's private item list and the object and position fields of each
 * item when first needed, and sets initialized only after all of them succeed.
 */
package com.netease.mcount.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class WidgetReflector {

    /**
     * These flags start true and are cleared by the static block when a lookup fails.
     */
    public static boolean hasRecyclerView = true;
    public static boolean hasChildAdapterPosition = true;
    public static boolean hasViewPager = true;

    // Detect which optional support widgets are available at runtime
    static {
        try {
            Class recyclerViewClass = Class.forName("androidx.recyclerview.widget.RecyclerView");
            // Only checks that the method exists; the Method object is discarded.
            recyclerViewClass.getDeclaredMethod("getChildAdapterPosition", View.class);
        } catch (ClassNotFoundException e) {
            hasRecyclerView = false;
            hasChildAdapterPosition = false;
        }catch (NoSuchMethodException e) {
            // The class was found but the method is missing, so RecyclerView support stays on
            // while adapter-position support is turned off.
            hasChildAdapterPosition = false;
        }

        try{
            viewPagerClass = Class.forName("androidx.viewpager.widget.ViewPager");
        }catch (ClassNotFoundException e){
            hasViewPager = false;
            viewPagerClass = null;
        }
    }

    public static boolean initialized = false;

    public static Class viewPagerClass;
    public static Field itemsField = null;
    public static Field itemObjectField = null;
    public static Field itemPositionField = null;

    public static void initItemFields() {
        // Retries the class lookup in case the static block could not find it.
        if(viewPagerClass == null) {
            try {
                viewPagerClass = Class.forName("androidx.viewpager.widget.ViewPager");
            } catch (ClassNotFoundException e) {
                SdkUtils.handleError(e);
            }
        }
        // After success, later calls do nothing. After a failure, fields resolved before the
        // failing step stay set and the next call retries the whole sequence.
        if (!initialized && viewPagerClass != null) {
            try {
                itemsField = viewPagerClass.getDeclaredField("mItems");
                itemsField.setAccessible(true);
                Class itemInfoClass = Class.forName("androidx.viewpager.widget.ViewPager$ItemInfo");
                itemObjectField = itemInfoClass.getDeclaredField("object");
                itemPositionField = itemInfoClass.getDeclaredField("position");
                itemObjectField.setAccessible(true);
                itemPositionField.setAccessible(true);
                initialized = true;
            } catch (Exception e) {
                SdkUtils.handleError(e);
            }
        }
    }

    public static boolean isRecyclerView(Object obj) {
        // The flag is tested first, so the instanceof check runs only when the class was found at
        // load.
        return hasRecyclerView && obj instanceof RecyclerView;
    }

    public static boolean isViewPager(Object obj) {
        return hasViewPager && obj instanceof ViewPager;
    }
}
