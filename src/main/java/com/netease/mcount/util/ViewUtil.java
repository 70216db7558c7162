/*
 * Builds a text path that locates a View in its window, so views can be matched against regular
 * expressions. getViewPath walks up from the view through each ViewGroup parent and prepends one
 * segment per level. It chooses the index form by container type: adapter position for AdapterView
 * and RecyclerView, the current page for ViewPager, and a count of same-type siblings otherwise.
 * Resource entry names are appended where present, and class canonical names are kept in a shared
 * LRU cache.
 */
package com.netease.mcount.util;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.regex.Pattern;

public class ViewUtil {

    /**
     * Maps classes to their canonical names, holding at most 255 entries and computing misses
     * through ClassNameCache.create.
     */
    private static final ClassNameCache classNameCache = new ClassNameCache(255);

    /**
     * Returns -1 unless the RecyclerView library is available and parent is a RecyclerView; uses
     * getChildAdapterPosition when WidgetReflector reports it exists, else the older
     * getChildPosition.
     */
    public static int getRecyclerPosition(View child, ViewGroup parent) {
        if (WidgetReflector.hasRecyclerView && (parent instanceof RecyclerView)) {
            RecyclerView rcView = (RecyclerView) parent;
            return WidgetReflector.hasChildAdapterPosition ? rcView.getChildAdapterPosition(child) : rcView.getChildPosition(child);
        } else {
            return -1;
        }
    }

    /**
     * Any child with a resolvable id gets index 0, since the id already tells it apart. Otherwise
     * the method counts earlier siblings whose class hierarchy contains the child's class: in
     * [TextView, Button, Button(target)] the TextView is skipped and the target gets 1. A TextView
     * target would also count Button siblings, because Button extends TextView. Returns -1 if the
     * child is not found.
     */
    private static int findChildIndex(ViewGroup parent, View child) {
        if (null == parent) {
            return -1;
        }

        final String childId = getResourceEntryName2(child);
        if (!TextUtils.isEmpty(childId)) {//如果childId 不为空，说明可以通过id检索到，那么index为0
            return 0;
        }

        int index = 0;
        final String childWidgetType = classNameCache.get(child.getClass());
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            if (hasClassInHierarchy(childView, childWidgetType)) {
                String temId = getResourceEntryName2(childView);
                if (null == childId || childId.equals(temId)) {
                    if (childView == child) {
                        return index;
                    } else {
                        index++;
                    }
                }
            }
        }
        return -1;
    }

    public static String getResourceEntryName2(View view) {
        int resourceId = view.getId();
        // A view without an id (-1, View.NO_ID) has no entry name.
        if (-1 == resourceId) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(resourceId);
        } catch (Resources.NotFoundException e) {
            // fall back to the application context's resources
            try {
                // Retried with the application's resources when the view's own resources lack the
                // id; null is returned if both lookups fail.
                return view.getContext().getApplicationContext().getResources().getResourceEntryName(resourceId);
            } catch (Resources.NotFoundException ex) {
                SdkUtils.handleError(ex);
                return null;
            }
        }
    }

    /**
     * Reads the ViewPager's internal item list by reflection to find the index of the current item.
     */
    private static String getPagerItemPath(View view, ViewPager parent) {
        int selectedIndex = -1;

        try {
            // The reflective field handles for the pager's private item records are set up lazily,
            // once; if setup fails, initialized stays false and the fallback below is used.
            if (!WidgetReflector.initialized) {
                WidgetReflector.initItemFields();
            }

            if (WidgetReflector.initialized) {
                final List items = (List) WidgetReflector.itemsField.get(parent);
                int currentItem = parent.getCurrentItem();
                for (int i = 0; items != null && i < items.size(); ++i) {
                    Object item = items.get(i);
                    // Only the record at the pager's current item is considered, and it counts
                    // only if the adapter confirms that record's object belongs to this view; e.g.
                    // currentItem 2 matching the view gives "[2]".
                    final int itemPos = ((Integer) WidgetReflector.itemPositionField.get(item)).intValue();
                    if (itemPos == currentItem) {
                        Object itemObject = WidgetReflector.itemObjectField.get(item);
                        PagerAdapter adapter = parent.getAdapter();
                        if (adapter != null && adapter.isViewFromObject(view, itemObject)) {
                            selectedIndex = currentItem;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SdkUtils.handleError(ex);
        }

        if (selectedIndex == -1) {
            // When the view is not the current page or reflection fails, the sibling-count index
            // is used instead, giving "[-1]" if the view is not found.
            selectedIndex = findChildIndex(parent, view);
        }
        return "[" + selectedIndex + "]";
    }

    public static boolean hasClassInHierarchy(Object instance, String className) {
        // Climbs the superclasses comparing canonical names; a class with no canonical name, such
        // as an anonymous class, ends the search with false.
        for (Class cls = instance.getClass(); cls != null && cls.getCanonicalName() != null; cls = cls.getSuperclass()) {
            if (cls.getCanonicalName().equals(className)) {
                return true;
            }
            if (cls == Object.class) {
                break;
            }
        }
        return false;
    }

    /**
     * Requires the regex to match the whole candidate, not just a substring; an empty input or an
     * invalid pattern yields false. The pattern is compiled anew on each call.
     */
    public static boolean matchPath(String candidate, String regex) {
        if (TextUtils.isEmpty(candidate) || TextUtils.isEmpty(regex)) {
            return false;
        }
        try {
            Pattern filterPattern = Pattern.compile(regex);
            return filterPattern.matcher(candidate).matches();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static String getViewPath(View view) {
        if (view == null) {
            return "";
        }

        StringBuilder buf = new StringBuilder();
        // Each iteration places the current view within its parent, then moves up one level; the
        // walk ends when the parent is not a ViewGroup.
        for (ViewParent parent = view.getParent(); parent instanceof ViewGroup; view = (View) parent, parent = view.getParent()) {
            final ViewGroup group = (ViewGroup) parent;
            int index = -1;
            final String indexStr;
            if (group instanceof AdapterView) {
                String itemIndex = getAdapterViewPath(view, group);
                indexStr = itemIndex;
            } else if (WidgetReflector.isRecyclerView(group)) {
                String itemIndex = getChildIndexPath(view, group);
                indexStr = itemIndex;
            } else if (WidgetReflector.isViewPager(group)) {
                indexStr = getPagerItemPath(view, (ViewPager) group);
            } else {
                index = findChildIndex(group, view);
                // Here a missing index is shown as "[-]", unlike the other container types, which
                // print -1.
                final String i = index == -1 ? "-" : String.valueOf(index);
                indexStr = "[" + i + "]";
            }

            StringBuilder viewPathPart = new StringBuilder();
            // Segment format is "/" plus the simple class name, the index, and an optional "#"
            // with the entry name, e.g. "/Button[0]#ok"; segments are prepended, so the final path
            // reads from the top-most ancestor down to the view.
            viewPathPart.append("/").append(view.getClass().getSimpleName()).append(indexStr);

            String resourceEntryName = getResourceEntryName2(view);

            if (resourceEntryName != null) {
                viewPathPart.append("#").append(resourceEntryName);
            }
            buf.insert(0, viewPathPart.toString());

            if ("android:content".equals(resourceEntryName)) {
                break;
            }
        }

        return buf.toString();
    }

    /**
     * Takes the adapter position of the view; for ExpandableListView that flat position is
     * converted to a packed group and child position.
     */
    private static String getAdapterViewPath(View view, ViewGroup group) {
        final int index = ((AdapterView) group).getPositionForView(view);
        if (group instanceof ExpandableListView) {
            final ExpandableListView expandableListView = (ExpandableListView) group;
            long expandableListPosition = expandableListView.getExpandableListPosition(index);

            String exListIndicator;

            // A null packed type means a header or footer row. Positions below the header count
            // are headers; the rest are footers numbered from the first footer, e.g. a count of 10
            // with 2 footers and position 9 gives "[footer:1]".
            if (ExpandableListView.getPackedPositionType(expandableListPosition) == ExpandableListView.PACKED_POSITION_TYPE_NULL) {
                int headerCnt = expandableListView.getHeaderViewsCount();
                if (index < headerCnt) {
                    exListIndicator = String.format("[header:%d]", index);
                } else {
                    int footerIndex = index - (expandableListView.getCount() - expandableListView.getFooterViewsCount());
                    exListIndicator = String.format("[footer:%d]", footerIndex);
                }
            } else {
                int packedPositionGroup = ExpandableListView.getPackedPositionGroup(expandableListPosition);
                int packedPositionChild = ExpandableListView.getPackedPositionChild(expandableListPosition);

                // A child index of -1 means the view is the group row itself.
                if (packedPositionChild != -1) {
                    exListIndicator = String.format("[group:%d,child:%d]", packedPositionGroup, packedPositionChild);
                } else {
                    exListIndicator = String.format("[group:%d]", packedPositionGroup);
                }

            }

            SdkUtils.logMessage(String.format("ExpandableListViewItem: @index = %d, @exListIndicator = %s", index, exListIndicator));
            return exListIndicator;

        } else {
            // getPositionForView gives -1 when the view is not in the list, which produces "[-1]".
            return "[" + index + "]";
        }
    }

    private static String getChildIndexPath(View view, ViewGroup group) {
        int index = getRecyclerPosition(view, group);
        return "[" + index + "]";
    }

    /**
     * LRU cache whose misses are filled by create, so get never needs a separate put.
     */
    @SuppressLint("NewApi")
    private static class ClassNameCache extends LruCache<Class<?>, String> {
        public ClassNameCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected String create(Class<?> key) {
            return getClassName(key);
        }

        /**
         * Canonical names can be null for anonymous or local classes; LruCache does not store a
         * null returned from create and returns null for that key.
         */
        protected String getClassName(Class<?> cls) {
            return cls.getCanonicalName();
        }
    }
}
