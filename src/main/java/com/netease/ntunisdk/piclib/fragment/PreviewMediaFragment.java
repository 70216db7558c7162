/*
 * Shows a full-screen pager of media items to preview, with a horizontal strip of the currently
 * selected items below it and controls to go back, send, toggle selection and open the editor. All
 * state is shared through the activity-scoped ViewModelPicLib: the preview list and its start
 * position, the observable selection holder, and LiveData fields that other screens react to.
 * Changing the page updates the selection badge, the strip highlight and the edit button, while
 * clicking a strip item moves the pager. Weak references to the adapters showing each selected
 * entity are kept so their rows can be redrawn whenever this fragment becomes visible again.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.netease.ntunisdk.piclib.adapter.PrevListAdapter;
import com.netease.ntunisdk.piclib.adapter.PrevPagerAdapter;
import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.EntityInfoWithAdapter;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.observer.AdapterRefreshObserver;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PreviewMediaFragment extends HiddenStateChangedFragment {

    /**
     * Layout name resolved to a resource id by ResUtil at runtime instead of through a generated R
     * constant.
     */
    private final String theLayout = "fragment_us_preview_media";
    private PrevPagerAdapter prevPagerAdapter;
    /**
     * Index into the pager adapter's data, updated in onPageSelected; the selection toggle and
     * edit click both read the item at this index.
     */
    private int currentPagerPosition;
    /**
     * Start index taken from previewMediaData; it positions the pager and, when it is within the
     * strip's size, also marks the strip item to highlight.
     */
    private int initPosition;

    private TextView tvSelectedIndex, tvEdit;
    private ViewModelPicLib viewModelPicLib;
    private PrevListAdapter prevListAdapter;
    /**
     * -1 means the editor was never opened from here, so onHiddenChanged has no pager page to
     * refresh.
     */
    private int toEditPosition = -1;

    /**
     * Values hold weak references so tracking an adapter here does not keep it alive; entries are
     * added in init and when an unselected item is selected, and read in onHiddenChanged.
     */
    private HashMap<MediaInfoEntity, List<WeakReference<SelNumBaseAdapter<?>>>> entitiesWithAdapter = new HashMap<>();

    public static PreviewMediaFragment newInstance() {
        return new PreviewMediaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResUtil.getLayoutId(getContext(), theLayout), container, false);
        init(rootView);
        return rootView;
    }

    /**
     * In right-to-left mode the back arrow is mirrored horizontally by a negative X scale.
     */
    private void handleArabLayout(View rootView) {
        if (viewModelPicLib.arabFlag)
            ((ImageView) rootView.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_preview_return"))).setScaleX(-1f);
    }

    private void init(View rootView) {
        tvSelectedIndex = rootView.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_preview_pager_selected_index"));
        FrameLayout flSelected = rootView.findViewById(ResUtil.getIdId(getContext(), "fl_us_pic_lib_preview_pager_selected"));
        Button btSend = rootView.findViewById(ResUtil.getIdId(getContext(), "bt_us_pic_lib_preview_send"));
        tvEdit = rootView.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_edit"));
        ViewPager2 vpPager = rootView.findViewById(ResUtil.getIdId(getContext(), "vp_us_pic_lib_preview_pager"));
        RecyclerView rvList = rootView.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_preview_list"));

        LinearLayout llBack = rootView.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_preview_back"));
        RelativeLayout rlFunc = rootView.findViewById(ResUtil.getIdId(getContext(), "rl_us_pic_lib_preview_func"));
        RelativeLayout rlTop = rootView.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_preview_top"));
        RelativeLayout rlBg = rootView.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_preview_bg"));
        View vFuncTop = rootView.findViewById(ResUtil.getIdId(getContext(), "v_us_pic_lib_preview_func_top"));
        FrameLayout flRvBg = rootView.findViewById(ResUtil.getIdId(getContext(), "fl_us_pic_lib_preview_rv_bg"));

        // Scoped to the activity, so every fragment of that activity sees the same ViewModelPicLib
        // instance and its selection.
        viewModelPicLib = new ViewModelProvider(getActivity(), ConstLegacy.VMPFactory).get(ViewModelPicLib.class);

        handleArabLayout(rootView);

        initPosition = viewModelPicLib.previewMediaData.position;

        // Sets the starting visibility of the strip before the selection observer first runs.
        if (viewModelPicLib.selectedHolder.selectedList.size() > 0) {
            flRvBg.setVisibility(View.VISIBLE);
            vFuncTop.setVisibility(View.INVISIBLE);
        }

        // Back and send share one LiveData: false means leave without sending, true means send the
        // selection.
        llBack.setOnClickListener(v -> {
            viewModelPicLib.sendSelected.setValue(false);
        });

        btSend.setOnClickListener(v -> {
            // Send does nothing while the selection is empty; otherwise the label changes to the
            // sending text until processing resets it.
            if (viewModelPicLib.selectedHolder.selectedList.size() <= 0)
                return;

            btSend.setText(ResUtil.getString(getContext(), "picedit_sending"));
            viewModelPicLib.sendSelected.setValue(true);
        });

        int drawableNotOver = ResUtil.getDrawableId(getContext(), "shape_us_picedit_not_over");
        int drawableOver = ResUtil.getDrawableId(getContext(), "shape_us_picedit_over");

        // Restyles the send button and strip on every selection change; for example three selected
        // items give the finish string followed by "(3)", the enabled colours, a visible strip and
        // a hidden top divider.
        viewModelPicLib.selectedHolder.observe(getViewLifecycleOwner(), mediaInfoEntities -> {
            if (mediaInfoEntities.size() > 0) {
                btSend.setTextColor(ResUtil.getColorId(getContext(), "pic_lib_white"));
                btSend.setBackgroundResource(drawableOver);
                btSend.setText(ResUtil.getString(getContext(), "picedit_finish") + "(" + viewModelPicLib.selectedHolder.selectedList.size() + ")");

                if (flRvBg.getVisibility() != View.VISIBLE) {
                    flRvBg.setVisibility(View.VISIBLE);
                }

                if (vFuncTop.getVisibility() == View.VISIBLE) {
                    vFuncTop.setVisibility(View.INVISIBLE);
                }

            } else {
                btSend.setTextColor(ResUtil.getColorId(getContext(), "pic_lib_white_alpha"));
                btSend.setBackgroundResource(drawableNotOver);
                btSend.setText(ResUtil.getString(getContext(), "picedit_finish"));
                if (flRvBg.getVisibility() == View.VISIBLE) {
                    flRvBg.setVisibility(View.INVISIBLE);
                }

                if (vFuncTop.getVisibility() != View.VISIBLE) {
                    vFuncTop.setVisibility(View.VISIBLE);
                }
            }
        });

        prevPagerAdapter = new PrevPagerAdapter(this, viewModelPicLib.previewMediaData.list);

        // Precondition: the preview list must be non-empty and initPosition in range, or this get
        // throws IndexOutOfBoundsException.
        setEditVisibility(viewModelPicLib.previewMediaData.list.get(initPosition).mediaType == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE);

        vpPager.setAdapter(prevPagerAdapter);
        vpPager.setCurrentItem(initPosition);
        currentPagerPosition = initPosition;
        // A selectedIndex above zero means the item is selected and is shown as that number; zero
        // or less leaves the badge empty.
        int index = prevPagerAdapter.getData().get(initPosition).selectedIndex;
        updateSelectedState(index > 0, String.valueOf(index));
        vpPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the badge, the current position, the strip highlight and scroll, and the
                // edit button in step with the page now shown.
                MediaInfoEntity temp = prevPagerAdapter.getData().get(position);
                int index = temp.selectedIndex;
                updateSelectedState(index > 0, String.valueOf(index));
                currentPagerPosition = position;
                prevListAdapter.updateItem(temp);
                rvList.smoothScrollToPosition(position);
                setEditVisibility(temp.mediaType == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE);
            }
        });
        // Tapping the media toggles an immersive view: with the controls visible they are hidden
        // on a black background, otherwise shown again; the return value reports whether they are
        // now visible, and the state is passed to sysStatusController keyed by this class name.
        prevPagerAdapter.setOnItemClickListener(() -> {
            if (rlFunc.getVisibility() == View.VISIBLE) {
                rlFunc.setVisibility(View.GONE);
                rlTop.setVisibility(View.GONE);
                flRvBg.setVisibility(View.GONE);
                rlBg.setBackgroundColor(ResUtil.getColorId(getContext(), "pic_lib_black"));
                viewModelPicLib.sysStatusController.updateState(getClass().getName(), false);
                return false;
            } else {
                rlFunc.setVisibility(View.VISIBLE);
                rlTop.setVisibility(View.VISIBLE);
                // On restore, the strip returns only if something is selected, and is hidden if
                // the selection became empty meanwhile.
                if (viewModelPicLib.selectedHolder.selectedList.size() > 0 && flRvBg.getVisibility() != View.VISIBLE) {
                    flRvBg.setVisibility(View.VISIBLE);
                } else if (viewModelPicLib.selectedHolder.selectedList.size() == 0 && flRvBg.getVisibility() == View.VISIBLE) {
                    flRvBg.setVisibility(View.GONE);
                }
                rlBg.setBackgroundColor(ResUtil.getColorId(getContext(), "pic_lib_white"));
                viewModelPicLib.sysStatusController.updateState(getClass().getName(), true);
                return true;
            }
        });

        rvList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        OtherUtils.cancelItemAnimator(rvList);
        // The strip works on a copy of the current selection, with each entity's
        // previewListSelected flag cleared so that at most one item is highlighted.
        List<MediaInfoEntity> previewList = new ArrayList<>(viewModelPicLib.selectedHolder.selectedList.size());

        for (MediaInfoEntity ent : viewModelPicLib.selectedHolder.selectedList) {
            ent.previewListSelected = false;
            previewList.add(ent);
        }

        if (previewList.size() > 0 && initPosition < previewList.size())
            previewList.get(initPosition).previewListSelected = true;

        prevListAdapter = new PrevListAdapter(this, previewList, viewModelPicLib.selectedHolder, getContext());

        // Registers the strip adapter with the holder for every strip row, under the UPDATE state,
        // so selection changes can refresh these rows.
        for (int i = 0; i < previewList.size(); i++) {
            MediaInfoEntity ent = previewList.get(i);
            viewModelPicLib.selectedHolder.addAdapter(ent, prevListAdapter, i, prevListAdapter.getCurrentDataTag(), SelectedHolder.SelectedEntityState.UPDATE, false);
        }

        prevListAdapter.setOnItemTouchListener(new SelNumBaseAdapter.OnItemTouchListener() {
            @Override
            public void onItemSelected(MediaInfoEntity data, SelNumBaseAdapter<?> adapter, int position) {

            }

            @Override
            public void onItemClick(MediaInfoEntity data, SelNumBaseAdapter<?> adapter, int position) {
                // Maps a strip item to its pager page; an item missing from the pager list (-1) or
                // already on screen is ignored.
                int index = prevPagerAdapter.getData().indexOf(data);
                if (currentPagerPosition != index && index >= 0) {
                    prevPagerAdapter.notifyItemChanged(index);
                    vpPager.setCurrentItem(index);
                }
            }
        });
        // When an item is appended to the strip, it scrolls to the new last row.
        prevListAdapter.setOnAddedListener(() -> rvList.smoothScrollToPosition(prevListAdapter.getItemCount() - 1));
        rvList.setAdapter(prevListAdapter);
        rvList.smoothScrollToPosition(initPosition);

        //observer for this class
        addObserver(new AdapterRefreshObserver(prevListAdapter));

        ArrayMap<MediaInfoEntity, LinkedList<EntityInfoWithAdapter>> map = viewModelPicLib.selectedHolder.getMap();

        // remember which adapters show each selected entity so they can be refreshed when this page is shown again
        for (MediaInfoEntity ent : map.keySet()) {
            // An entity whose references have all been cleared still gets an empty list here, so
            // the null check in the selection click does not add the strip adapter for it later.
            List<WeakReference<SelNumBaseAdapter<?>>> entityAdapters = entitiesWithAdapter.get(ent);
            if (entityAdapters == null) {
                entityAdapters = new LinkedList<>();
                entitiesWithAdapter.put(ent, entityAdapters);
            }

            LinkedList<EntityInfoWithAdapter> selAdapters = map.get(ent);
            if (selAdapters != null) {
                for (EntityInfoWithAdapter entityInfo : selAdapters) {
                    if (entityInfo.adapterRef.get() != null)
                        entityAdapters.add(entityInfo.adapterRef);
                }
            }
        }

        // Toggles the selection of the item on screen: a selected item is removed from the holder,
        // an unselected one is added through the strip adapter at position -1 with the ADD state.
        flSelected.setOnClickListener(v -> {
            MediaInfoEntity ent = prevPagerAdapter.getData().get(currentPagerPosition);
            if (ent.selectedIndex > 0) {
                viewModelPicLib.selectedHolder.removeEntity(ent);
            } else {

                List<WeakReference<SelNumBaseAdapter<?>>> entityAdapters = entitiesWithAdapter.get(ent);
                // The strip adapter is tracked for this entity only if no list exists for it yet.
                if (entityAdapters == null) {
                    entityAdapters = new LinkedList<>();
                    entityAdapters.add(new WeakReference<>(prevListAdapter));
                    entitiesWithAdapter.put(ent, entityAdapters);
                }

                viewModelPicLib.selectedHolder.addEntity(ent, prevListAdapter, -1, prevListAdapter.getCurrentDataTag(),
                        SelectedHolder.SelectedEntityState.ADD);
            }
            // The badge is refreshed from the entity's selectedIndex as it stands after the holder
            // call.
            updateSelectedState(ent.selectedIndex > 0, String.valueOf(ent.selectedIndex));
        });

        tvEdit.setOnClickListener(v -> {
            // Stores the on-screen entity for the editor and remembers its page so onHiddenChanged
            // can redraw it; the next fragment is requested by class name.
            viewModelPicLib.targetEditEntity = prevPagerAdapter.getData().get(currentPagerPosition);
            toEditPosition = currentPagerPosition;
            viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.EditMediaFragment");
        });

        // Any processing update, whatever its value, resets the send label from the sending text
        // back to the finish text.
        viewModelPicLib.processing.observe(getViewLifecycleOwner(), aBoolean -> btSend.setText(ResUtil.getString(getContext(), "picedit_finish")));
        viewModelPicLib.configuration.observe(getViewLifecycleOwner(), configuration -> {
            // Configuration changes are forwarded to the pager adapter so its pages can react.
            prevPagerAdapter.configurationChanged();
        });
    }

    /**
     * The edit button is shown only for single-frame images and only when image editing is
     * supported; visibility is written only when it actually changes.
     */
    private void setEditVisibility(boolean isPhoto) {
        if(!viewModelPicLib.supportImageEdit)
            isPhoto = false;
        if (tvEdit.getVisibility() == View.VISIBLE && !isPhoto)
            tvEdit.setVisibility(View.GONE);
        else if (tvEdit.getVisibility() != View.VISIBLE && isPhoto)
            tvEdit.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (toEditPosition >= 0)
                prevPagerAdapter.notifyItemChanged(toEditPosition);
        }
        //update selected list
        if (!hidden && entitiesWithAdapter.size() > 0) {
            for (MediaInfoEntity ent : entitiesWithAdapter.keySet()) {
                List<WeakReference<SelNumBaseAdapter<?>>> list = entitiesWithAdapter.get(ent);
                if (list != null) {
                    for (WeakReference<SelNumBaseAdapter<?>> ref : list) {
                        SelNumBaseAdapter<?> adapter = ref.get();
                        if (adapter != null) {
                            int index = adapter.getData().indexOf(ent);
                            if (index >= 0)
                                adapter.notifyItemChanged(index);
                        }
                    }
                }
            }
        }

    }

    /**
     * An unselected state shows an empty badge whatever number is passed in.
     */
    public void updateSelectedState(boolean isSelected, String num) {
        tvSelectedIndex.setSelected(isSelected);
        tvSelectedIndex.setText(isSelected ? num : "");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped on pause, and the pager adapter's media player is released when the
        // view is destroyed.
        prevPagerAdapter.stopMediaPlayer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        prevPagerAdapter.destroyMediaPlayer();
    }
}
