/*
 * Shows a bottom-anchored scrolling list of regions and reports the one the user settles on to a
 * listener. The caller's list is padded with blank entries at both ends. Because of this,
 * currentPosition, the adapter position of the top visible row, doubles as the index into the
 * caller's list, and selectedPosition, columnCount rows further down, is the padded index of the
 * highlighted region. Scrolling updates both positions and the selected label; the confirm button
 * and the back key both dismiss and report the current pick.
 */
package com.netease.mpay.oversea.protection.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.loginpage.CountryCode;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.ViewUtil;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;

public class RegionPickerDialog extends Dialog {

    /**
     * Static, so every instance shares it and each constructor overwrites it: 2 when the landscape
     * resource is true, otherwise 3. It is both the number of blank pad rows per end and the
     * offset from the top row to the selected row.
     */
    private static int columnCount = 2;
    private final ArrayList<CountryCode> regionItems;
    private final RegionPickerDialog.OnRegionSelectedListener listener;
    private int selectedPosition = columnCount;
    private int currentPosition;
    private RecyclerView regionList;
    private TextView confirmButton;
    private TextView selectedText;

    public interface OnRegionSelectedListener {
        public void onRegionSelected(int position, CountryCode pick);
    }

    public RegionPickerDialog(Context context, int currentPosition, ArrayList<CountryCode> regions,
                              OnRegionSelectedListener listener) {
        super(context);
        setCancelable(true);
        // Touches outside are ignored, but the back key still cancels through onBackPressed below.
        setCanceledOnTouchOutside(false);
        Resources resources = context.getResources();
        columnCount = resources.getBoolean(R.bool.netease_mpay_oversea__orientation_landscape) ? 2 : 3;
        this.listener = listener;
        regionItems = new ArrayList<CountryCode>();
        // pad both ends of the list with blank entries
        for (int i = 0; i < columnCount; i++) {
            regionItems.add(new CountryCode("", ""));
        }
        regionItems.addAll(regions);
        for (int i = 0; i < columnCount; i++) {
            regionItems.add(new CountryCode("", ""));
        }
        this.currentPosition = currentPosition;
        // Example: with columnCount 3 and currentPosition 0, selectedPosition is 3, the first real
        // region after three blanks; the entry at padded index p + columnCount is regions.get(p).
        this.selectedPosition = currentPosition + columnCount;
        Logger.debug("currentPosition:" + this.currentPosition + ", selectedPosition:" + this.selectedPosition);
    }

    @Override
    public void onBackPressed() {
        // The base call dismisses the cancelable dialog; the listener is still told the current
        // pick, so backing out commits the selection just as confirm does.
        super.onBackPressed();
        if (listener != null) {
            listener.onRegionSelected(currentPosition, regionItems.get(selectedPosition));
        }
        MCountTracker.getInstance().logViewClicked(getContext(), "change_region");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.requestFeature(Window.FEATURE_NO_TITLE);
            ViewUtil.enableImmersiveMode(window);
            window.setGravity(Gravity.BOTTOM);
            int regionPanelHeight = getContext().getResources()
                    .getDimensionPixelOffset(R.dimen.netease_mpay_oversea__lvu_region_panel_height);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, regionPanelHeight - 2);
        }
        // Dialog wraps the context it was given, so this unwraps it to reach the original, which
        // must be an Activity or the cast fails.
        Activity activity = (Activity) ((ContextWrapper) getContext()).getBaseContext();
        LayoutInflater inflater = activity.getLayoutInflater();
        View content = inflater.inflate(R.layout.netease_mpay_oversea__lvu_region_picker, null, false);
        setContentView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        regionList = (RecyclerView) content.findViewById(R.id.netease_mpay_oversea__lvu_region);
        regionList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        confirmButton = (TextView) content.findViewById(R.id.netease_mpay_oversea__lvu_region_confirm);
        selectedText = (TextView) content.findViewById(R.id.netease_mpay_oversea__lvu_region_selected);
        // Shows the initial pick before any scroll event fires.
        selectedText.setText(regionItems.get(selectedPosition).name);
        confirmButton.setText(PluginHelper.getStringById(getContext(), R.string.netease_mpay_oversea__confirm_sure));
        regionList.setAdapter(new RegionAdapter(getContext(), regionItems));
        regionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When a drag or fling stops, the list scrolls smoothly back to the row now at the
                // top, settling on the current pick.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    selectedPosition = currentPosition + columnCount;
                    recyclerView.smoothScrollToPosition(currentPosition);
                    Logger.debug("onScrollStateChanged,currentPosition:" + currentPosition + ",selectedPosition:" + selectedPosition);
                }
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reads the adapter position of the first attached child; only a change of that
                // row moves both positions and rewrites the label, so scrolling within one row
                // leaves them untouched.
                int position = ((RecyclerView.LayoutParams) recyclerView.getChildAt(0).getLayoutParams()).getViewAdapterPosition();
                Logger.debug("position:" + position + ",currentPosition:" + currentPosition);
                if (position != currentPosition) {
                    currentPosition = position;
                    selectedPosition = currentPosition + columnCount;
                    selectedText.setText(regionItems.get(selectedPosition).name);
                }
            }
        });
        regionList.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                // Scrolls back to the current top row when a hover ends; returning false lets the
                // view handle the event as usual.
                if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                    regionList.smoothScrollToPosition(currentPosition);
                    Logger.debug("smoothScrollToPosition:" + currentPosition);
                }
                return false;
            }
        });
        confirmButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Dismisses first, then reports currentPosition as the caller's index together
                // with the region at the padded selectedPosition.
                dismiss();
                if (listener != null) {
                    listener.onRegionSelected(currentPosition, regionItems.get(selectedPosition));
                }
                MCountTracker.getInstance().logViewClicked(getContext(), "change_region");
            }
        });
        // Brings the starting row into view; onScrolled then derives both positions from whichever
        // row ends up first.
        regionList.scrollToPosition(currentPosition);
    }

    @Override
    public void show() {
        // Marks the window not focusable around the show call and restores focusability after
        // immersive mode is applied.
        ViewUtil.setNotFocusable(getWindow());
        super.show();
        ViewUtil.enableImmersiveMode(getWindow());
        ViewUtil.clearNotFocusable(getWindow());
    }

    /**
     * Binds one row's title; the blank pad entries show an empty name.
     */
    public static class RegionItemHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        public RegionItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.netease_mpay_oversea__lvu_pop_title);
        }

        public void bind(CountryCode item) {
            titleView.setText(item.name);
        }
    }

    /**
     * Used with the padded list, so its count includes both pad runs. Like onCreate, it unwraps
     * its context and needs an Activity underneath.
     */
    public static class RegionAdapter extends RecyclerView.Adapter<RegionItemHolder> {

        private final ArrayList<CountryCode> items;
        private final Context context;

        public RegionAdapter(Context context, ArrayList<CountryCode> items) {
            this.items = items;
            this.context = context;
        }

        @Override
        public RegionItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Activity activity = (Activity) ((ContextWrapper) this.context).getBaseContext();
            LayoutInflater inflater = activity.getLayoutInflater();
            View content = inflater.inflate(R.layout.netease_mpay_oversea__lvu_region_item, parent, false);
            return new RegionItemHolder(content);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RegionItemHolder holder, int position) {
            holder.bind(items.get(position));
        }
    }
}
