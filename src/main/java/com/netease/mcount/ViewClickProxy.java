/*
 * Names clicked views and reports each click to a ViewClickListener as a track name, a view name
 * and properties. The track name and properties come from the ITrackerHelper that TrackerManager
 * finds for the view's Context; without a track name nothing is reported. A view name comes from
 * tags, from item-name lists on list containers, or from EventMapping "click" entries matched by
 * view path. Focus gained by an EditText is treated as a click. Each intercept method returns
 * false in every case.
 */
package com.netease.mcount;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mcount.listener.ClickInterceptor;
import com.netease.mcount.listener.CombinedEventInterceptor;
import com.netease.mcount.listener.FocusInterceptor;
import com.netease.mcount.listener.ITrackerHelper;
import com.netease.mcount.util.SdkUtils;
import com.netease.mcount.util.ViewUtil;
import com.netease.mcount.util.WidgetReflector;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewClickProxy implements CombinedEventInterceptor {
    /**
     * The name prefix that set by call {@link View#setTag(Object)}
     */
    private String tagPrefix = "mcount_";

    /**
     * When no listener is set, names are still resolved but nothing is reported.
     */
    private ViewClickListener viewClickListener;
    private String appKey;
    private String appSecret;
    public ViewClickProxy(String appKey,String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * Set the view name
     */
    public void setViewName(View view, String viewName) {
        if (view == null || TextUtils.isEmpty(viewName)) {
            return;
        }
        // resolveViewName reads this key after the prefixed plain tag, so a plain "mcount_" tag on
        // the same view wins.
        view.setTag(-65534, viewName);
    }

    /**
     * Set the item names of AdapterView.
     */
    public void setAdapterItemNames(AdapterView view, List<String> itemNames) {
        // The list is kept only if its size equals the adapter's count now. At click time the
        // sizes are checked again, so a list that no longer matches is ignored.
        if (view == null || itemNames == null || itemNames.isEmpty()
            || itemNames.size() != view.getCount()) {
            SdkUtils.logWithTag(appKey,appSecret,"AdapterView的item数量和List的大小不一致或为Null");
            return;
        }
        view.setTag(-65533, itemNames);
    }

    /**
     * Set the item names of RecyclerView.
     */
    public void setRecyclerItemNames(RecyclerView view, List<String> itemNames) {
        // A RecyclerView without an adapter is rejected as well, because its item count cannot be
        // compared.
        if (view == null || itemNames == null || itemNames.isEmpty() || view.getAdapter() == null
            || itemNames.size() != view.getAdapter().getItemCount()) {
            SdkUtils.logWithTag(appKey,appSecret,"RecyclerView的item数量和List的大小不一致或为Null");
            return;
        }
        view.setTag(-65533, itemNames);
    }

    /**
     * Set the callback of view click
     */
    public void setViewClickListener(ViewClickListener listener) {
        viewClickListener = listener;
    }

    private String resolveTrackName(Context context) {
        ITrackerHelper helper = TrackerManager.getInstance().getHelper(context);
        String trackName = helper != null ? helper.getTrackName(context) : null;
        return trackName;
    }

    private Map<String, Object> resolveTrackProperties(Context context) {
        ITrackerHelper helper = TrackerManager.getInstance().getHelper(context);
        Map<String, Object> trackProps = helper != null ? helper.getTrackProperties(context) : null;
        return trackProps;
    }

    /**
     * Tries four sources in order and stops at the first name: a plain tag such as "mcount_buy",
     * which gives "buy"; the setViewName tag; the item-name list of the nearest AdapterView or
     * RecyclerView ancestor; and the mapping file entry for the view path.
     */
    private String resolveViewName(View view, String trackName) {

        Object tag = view.getTag();
        if (tag != null && tag.toString().startsWith(tagPrefix)) {
            return tag.toString().substring(tagPrefix.length());
        }

        Object nameObj = view.getTag(-65534);
        if (nameObj instanceof String) {
            String name = (String) nameObj;
            return name;
        }

        // A list item whose name cannot be found still falls through to the mapping-file lookup.
        ParentChildPair parentChildPair = findItemParent(view);
        if (parentChildPair != null) {
            String name = null;
            if (parentChildPair.parent instanceof AdapterView) {
                name = getAdapterItemName((AdapterView) parentChildPair.parent, parentChildPair.child);
            } else if (WidgetReflector.isRecyclerView(parentChildPair.parent)) {
                name = getRecyclerItemName((RecyclerView) parentChildPair.parent, parentChildPair.child);
            }
            if (name != null) {
                return name;
            }
        }

        return findConfiguredClickName(view, trackName);
    }

    /**
     * Looks up the "click" entries for trackName and returns the clickName of the first entry
     * whose viewPath equals this view's path or passes ViewUtil.matchPath. An entry missing either
     * key is logged and skipped. It returns null when nothing matches.
     */
    private String findConfiguredClickName(View view, String trackName) {
        String viewPath = ViewUtil.getViewPath(view);
        Map<String, JSONArray> types = EventMapping.getInstance(appKey,appSecret).getEventConfigs().get(trackName);
        if (types != null) {
            JSONArray configs = types.get("click");
            if (configs != null) {
                for (int i = 0; i < configs.length(); ++i) {
                    try {
                        JSONObject config = configs.getJSONObject(i);
                        String jsonPath = config.getString("viewPath");
                        if (viewPath.equals(jsonPath) || ViewUtil.matchPath(viewPath, jsonPath)) {
                            return config.getString("clickName");
                        }
                    } catch (JSONException e) {
                        SdkUtils.handleError(e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks up the view tree. The child returned is the ancestor directly under the list
     * container, so for a TextView in a LinearLayout in a RecyclerView the result is
     * (RecyclerView, LinearLayout). It returns null when no container is found before the root.
     */
    private ParentChildPair findItemParent(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            View child = view;
            ViewGroup group = (ViewGroup) parent;
            if (group instanceof AdapterView || WidgetReflector.isRecyclerView(group)) {
                return new ParentChildPair(group, child);
            }
            return findItemParent(group);
        }
        return null;
    }

    /**
     * A negative position, a tag that is not a List, a missing adapter or a count that differs
     * from the list size all give null, and the caller then falls back to the mapping file.
     */
    private String getAdapterItemName(AdapterView view, View item) {
        int position = view.getPositionForView(item);
        if (position >= 0) {
            Object namesObj = view.getTag(-65533);
            if (namesObj instanceof List) {
                List<?> names = (List<?>) namesObj;
                Adapter adapter = view.getAdapter();
                if (adapter != null && adapter.getCount() == names.size()) {
                    if (names.get(position) != null) {
                        return names.get(position).toString();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the position supplied by the item-click callback rather than searching for it. The
     * prefixed and setViewName tags are not checked on this path, and a missing name falls back to
     * the mapping file for the item view.
     */
    private String getAdapterItemNameOrFallback(AdapterView<?> view, View item, int position, String trackName) {
        Object namesObj = view.getTag(-65533);
        if (namesObj instanceof List) {
            List<?> names = (List<?>) namesObj;
            if (view.getCount() == names.size()) {
                if (names.get(position) != null) {
                    return names.get(position).toString();
                }
            }
        }

        return findConfiguredClickName(item, trackName);
    }

    /**
     * Works like getAdapterItemName, but the position comes from ViewUtil.getRecyclerPosition and
     * the count comes from the RecyclerView adapter.
     */
    private String getRecyclerItemName(RecyclerView view, View item) {
        int position = ViewUtil.getRecyclerPosition(item, view);
        if (position >= 0) {
            Object namesObj = view.getTag(-65533);
            if (namesObj instanceof List) {
                List<?> names = (List<?>) namesObj;
                RecyclerView.Adapter adapter = view.getAdapter();
                if (adapter != null && adapter.getItemCount() == names.size()) {
                    if (names.get(position) != null) {
                        return names.get(position).toString();
                    }
                }
            }
        }
        return null;
    }
    /**
     * Resolves the track data before the view name, and resolves the view name only when a track
     * name exists. The listener may receive null properties when the helper supplies none.
     */
    @Override
    public boolean interceptViewClick(ClickInterceptor.ViewClickWrapper method, View view) {
        SdkUtils.logWithTag(appKey,appSecret,"onProxyClick: " + ViewUtil.getViewPath(view));

        Context context = view.getContext();
        String trackName = resolveTrackName(context);
        Map<String, Object> trackProps = resolveTrackProperties(context);
        if (trackName != null) {
            String viewName = resolveViewName(view, trackName);
            if (viewName != null && viewClickListener != null) {
                viewClickListener.onViewClicked(trackName, viewName, trackProps);
            }
        }

        return false;
    }

    /**
     * Works like interceptViewClick but names the item through the parent AdapterView's item-name
     * list and the position given with the click.
     */
    @Override
    public boolean interceptItemClick(ClickInterceptor.ItemClickWrapper method, AdapterView<?> parent, View view, int position) {
        SdkUtils.logWithTag(appKey,appSecret,"onProxyItemClick: " + ViewUtil.getViewPath(view));
        Context context = view.getContext();
        String trackName = resolveTrackName(context);
        Map<String, Object> trackProps = resolveTrackProperties(context);
        if (trackName != null) {
            String viewName = getAdapterItemNameOrFallback(parent, view, position, trackName);
            if (viewName != null && viewClickListener != null) {
                viewClickListener.onViewClicked(trackName, viewName, trackProps);
            }
        }

        return false;
    }

    /**
     * Only gaining focus counts, and losing focus is ignored. interceptViewClick never reads its
     * wrapper argument, so passing null is harmless.
     */
    @Override
    public boolean interceptFocusChange(FocusInterceptor.FocusWrapper method, View view, boolean hasFocus) {
        if (view instanceof EditText && hasFocus) {
            return interceptViewClick(null, view);
        }
        return false;
    }

    /**
     * Holds the list container and its direct child on the path to the clicked view, so both can
     * be returned from findItemParent as one value.
     */
    private class ParentChildPair {
        ViewGroup parent;
        View child;

        public ParentChildPair(ViewGroup parent, View child) {
            this.parent = parent;
            this.child = child;
        }
    }
}
