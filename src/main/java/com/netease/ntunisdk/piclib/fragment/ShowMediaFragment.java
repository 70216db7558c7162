/*
 * Shows the device's local images and videos in a grid and lets the user select items, switch
 * albums through an animated drop-down panel, preview, send, or open the system content picker.
 * onCreateView binds the views and gets the activity-scoped ViewModelPicLib, and init then wires
 * the adapter, observers and buttons, loading media only if the view model holds none yet.
 * initShowLocalMedia fills the grid from the first bucket and calls initBucket, which creates the
 * three animators that showBucket and hideBucket rely on. Navigation and sending go through view
 * model values: newFragment receives a fragment class name, and sendSelected receives true or
 * false.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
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

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.adapter.BucketRecAdapter;
import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;
import com.netease.ntunisdk.piclib.adapter.ShowLocalRecAdapter;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.loader.MediaLoader;
import com.netease.ntunisdk.piclib.observer.AdapterRefreshObserver;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.ScreenAdaptation;
import com.netease.ntunisdk.piclib.view.ChooseDialog;

import java.util.LinkedList;

public class ShowMediaFragment extends HiddenStateChangedFragment {
    private static final String TAG = "ShowMediaFragment";

    private final String theLayout = "fragment_us_show_media";

    private GridLayoutManager rvLocalLayoutManager;
    private GridLayoutManager rvBucketLayoutManager;
    private RecyclerView rvLocal;
    private RecyclerView rvBucket;
    private LinearLayout llChooseBucket;
    private TextView tvChosenBucket;
    private TextView tvPreview;
    private Button btSend;
    /**
     * Panel height in pixels, set by setRvBucketLayout; it is also used as the negative top margin
     * and as the translationY that fully opens the panel.
     */
    private int rvBucketHeight;
    private View vCover;
    private ImageView ivBucketShowFlag;
    private ObjectAnimator bucketAnimator;
    private ObjectAnimator coverAnimator;
    private ObjectAnimator bucketShowFlagAnimator;
    /**
     * Last values reported by the three animators; each new run starts from them, and a value of 0
     * means the panel, cover or arrow is at its closed state.
     */
    private float currentTranslationY;
    private float currentAlpha;
    private float currentRotation;
    /**
     * Bucket currently loaded in the grid; the grid is reloaded only when this differs from
     * currentBucketPosition at the end of a close animation.
     */
    private int lastBucketPosition;
    private int currentBucketPosition;
    private ShowLocalRecAdapter adapterLocal;
    /**
     * Drawable ids resolved once in init and applied by updateFuncVisibility.
     */
    int rippleDefaultId;
    int notOverId;
    int overId;
    /**
     * Request code for the content picker, masked with 0xffff so it fits in the lower 16 bits that
     * request codes are limited to.
     */
    public static final int TO_OTHER = Math.abs(-1343182281) & 0xffff;
    private RelativeLayout rlFunc;
    private ImageView ivCancel;
    private ImageView ivOther;
    private ViewModelPicLib viewModelPicLib;

    /**
     * Grid position of the item last opened for edit, or for preview while unselected; -1 means
     * none, and onHiddenChanged refreshes that item when the grid shows again.
     */
    private int clickPosition = -1;
    /**
     * Arrow rotation when the panel is open; init flips it to 180 when arabFlag is set.
     */
    private float targetRotation = -180f;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of ShowMediaFragment.
     */
    public static ShowMediaFragment newInstance() {
        ShowMediaFragment fragment = new ShowMediaFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        UniSdkUtils.d(TAG, "onCreateView");
        // Layout and view ids are looked up by resource name through ResUtil.
        View view = inflater.inflate(ResUtil.getLayoutId(getContext(), theLayout), container, false);

        rvLocal = view.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_local_media"));
        rvBucket = view.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_bucket"));
        llChooseBucket = view.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_choose_bucket"));
        tvChosenBucket = view.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_bucket_name_show"));
        tvPreview = view.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_preview"));
        btSend = view.findViewById(ResUtil.getIdId(getContext(), "bt_us_pic_lib_show_send"));
        vCover = view.findViewById(ResUtil.getIdId(getContext(), "v_us_pic_lib_show_cover"));
        ivBucketShowFlag = view.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_bucket_show_flag"));
        ivCancel = view.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_show_cancel"));
        ivOther = view.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_show_other"));
        rlFunc = view.findViewById(ResUtil.getIdId(getContext(), "rl_us_pic_lib_func"));

        // Scoped to the activity so every fragment of the picker shares one instance; init reads
        // it and must run after this.
        viewModelPicLib = new ViewModelProvider(getActivity(), ConstLegacy.VMPFactory).get(ViewModelPicLib.class);
        init();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The bounds check keeps the call valid if the grid data changed while the fragment was
        // hidden.
        if (!hidden && clickPosition >= 0 && clickPosition < adapterLocal.getItemCount()) {
            adapterLocal.notifyItemChanged(clickPosition);
            // Re-registers the clicked item in UPDATE state so its selection badge reflects
            // choices made in the preview or edit screen.
            viewModelPicLib.selectedHolder.addAdapter((MediaInfoEntity) adapterLocal.getData().get(clickPosition),
                    adapterLocal, clickPosition, adapterLocal.getCurrentDataTag(), SelectedHolder.SelectedEntityState.UPDATE, false);
        }
    }

    private void init() {
        if (viewModelPicLib.arabFlag) {
            targetRotation = 180f;
        }
        if (viewModelPicLib.singleJumpClip) {
            rlFunc.setVisibility(View.GONE);
        }
        // Column count comes from ScreenAdaptation, and the configuration observer reapplies it on
        // rotation.
        int itemCount = ScreenAdaptation.getItemCount(getResources());
        rvLocalLayoutManager = new GridLayoutManager(getContext(), itemCount);
        rvLocal.setLayoutManager(rvLocalLayoutManager);
        adapterLocal = new ShowLocalRecAdapter(this, ScreenAdaptation.getItemHeight(getResources()), viewModelPicLib.mediaRequestOptions.supportCamera,
                viewModelPicLib.mediaRequestOptions.maxNum, viewModelPicLib.selectedHolder, getContext(), viewModelPicLib.singleJumpClip);
        adapterLocal.setOnItemTouchListener(new SelNumBaseAdapter.OnItemTouchListener() {
            @Override
            public void onItemClick(MediaInfoEntity selNumEntity, SelNumBaseAdapter<?> adapter, int pos) {
                UniSdkUtils.d(TAG, "onItemClick sel index: " + selNumEntity.selectedIndex);
                // With supportCamera, position 0 is the camera tile, so clicking it opens capture
                // instead of preview.
                if (viewModelPicLib.mediaRequestOptions.supportCamera && pos == 0) {
                    viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.TakeMediaFragment");
                } else if (viewModelPicLib.singleJumpClip) {
                    clickPosition = pos;
                    viewModelPicLib.targetEditEntity = (MediaInfoEntity) adapterLocal.getData().get(pos);
                    viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.EditMediaFragment");
                } else {
                    // The preview list is the current selection, with the clicked item appended if
                    // it is unselected. Example: selection [A, B] and a click on unselected C
                    // gives [A, B, C] at position 2; a click on selected B gives [A, B] at
                    // position 1.
                    viewModelPicLib.previewMediaData.list.clear();
                    viewModelPicLib.previewMediaData.list.addAll(viewModelPicLib.selectedHolder.selectedList);
                    if (selNumEntity.selectedIndex <= 0) {
                        clickPosition = pos;
                        viewModelPicLib.previewMediaData.list.add(selNumEntity);
                    } else {
                        clickPosition = -1;
                    }
                    viewModelPicLib.previewMediaData.position = viewModelPicLib.previewMediaData.list.indexOf(selNumEntity);
                    UniSdkUtils.d(TAG, "onItemClick position: " + viewModelPicLib.previewMediaData.position);
                    viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.PreviewMediaFragment");
                }
            }

            @Override
            public void onItemSelected(MediaInfoEntity selNumEntity, SelNumBaseAdapter<?> adapter, int pos) {
                // Toggles selection: index 0 adds the item to the holder, and any other index
                // removes it.
                if (selNumEntity.selectedIndex == 0) {
                    viewModelPicLib.selectedHolder.addEntity(selNumEntity, adapter, pos, adapter.getCurrentDataTag(), SelectedHolder.SelectedEntityState.UPDATE);
                } else {
                    viewModelPicLib.selectedHolder.removeEntity(selNumEntity);
                }
            }
        });
        rvLocal.setAdapter(adapterLocal);
        addObserver(new AdapterRefreshObserver(adapterLocal));
        // Only this observer opens or closes the panel; every other path just sets showBucket.
        viewModelPicLib.showBucket.observe(getViewLifecycleOwner(), aBoolean -> {
            if (aBoolean) {
                showBucket();
            } else {
                hideBucket();
            }
        });
        OtherUtils.cancelItemAnimator(rvLocal);
        rippleDefaultId = ResUtil.getDrawableId(getContext(), "ripple_us_picedit_default");
        notOverId = ResUtil.getDrawableId(getContext(), "shape_us_picedit_not_over");
        overId = ResUtil.getDrawableId(getContext(), "shape_us_picedit_over");
        viewModelPicLib.selectedHolder.observe(getViewLifecycleOwner(), list -> updateFuncVisibility(list));
        // Media is loaded only once per view model, so a recreated view reuses the cached buckets;
        // a null loader result leaves the grid empty.
        if (viewModelPicLib.localMediaDataList.size() == 0) {
            UniSdkUtils.d(TAG, "load local");
            MediaLoader loader = new MediaLoader(getContext());
                    loader.loadMedia(viewModelPicLib.mediaRequestOptions.type, ResUtil.getString(getContext(), "picedit_recent_projects")
                            , viewModelPicLib.mediaRequestOptions.supportGif, mediaInfoEntities -> {
                        if (mediaInfoEntities == null) return;
                        viewModelPicLib.localMediaDataList = mediaInfoEntities;
                        initShowLocalMedia();
                    });
        } else {
            initShowLocalMedia();
            if (viewModelPicLib.selectedHolder != null) {
                updateFuncVisibility(viewModelPicLib.selectedHolder.selectedList);
            }
        }
        // A newly captured item is put at the front of every bucket, and each bucket's offset
        // grows by one to count it.
        viewModelPicLib.notifyShowingDataUpdate.observe(getViewLifecycleOwner(), mediaInfoEntity -> {
            for (MediaBucketEntity mediaBucketEntity : viewModelPicLib.localMediaDataList) {
                mediaBucketEntity.mediaList.add(0, mediaInfoEntity);
                mediaBucketEntity.offset++;
            }
            // The item is inserted after the camera tile when there is one, so its index is 1,
            // otherwise 0.
            adapterLocal.getData().add(viewModelPicLib.mediaRequestOptions.supportCamera ? 1 : 0, mediaInfoEntity);
            // In single-clip mode or with a full selection, the item is only inserted; otherwise
            // the holder adds it as selected, and the holder takes care of refreshing the adapter.
            if (viewModelPicLib.singleJumpClip || viewModelPicLib.selectedHolder.selectedList.size() >= viewModelPicLib.mediaRequestOptions.maxNum) {
                adapterLocal.notifyItemInserted(viewModelPicLib.mediaRequestOptions.supportCamera ? 1 : 0);
            } else {
                viewModelPicLib.selectedHolder.addEntity(mediaInfoEntity, adapterLocal, viewModelPicLib.mediaRequestOptions.supportCamera ? 1 : 0,
                        adapterLocal.getCurrentDataTag(), SelectedHolder.SelectedEntityState.ADD);
            }
        });
        tvPreview.setOnClickListener(v -> {
            // Preview of the whole selection, starting at its first item; does nothing when
            // nothing is selected.
            if (viewModelPicLib.selectedHolder.selectedList.size() > 0) {
                viewModelPicLib.previewMediaData.list.clear();
                viewModelPicLib.previewMediaData.list.addAll(viewModelPicLib.selectedHolder.selectedList);
                viewModelPicLib.previewMediaData.position = 0;
                viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.PreviewMediaFragment");
            }
        });
        ivCancel.setOnClickListener(v -> {
            viewModelPicLib.sendSelected.setValue(false);
        });
        btSend.setOnClickListener(v -> {
            // Sending needs at least one selected item; the label shows "sending" until the
            // processing observer resets it.
            if (viewModelPicLib.selectedHolder.selectedList.size() <= 0) {
                return;
            }
            btSend.setText(ResUtil.getString(getContext(), "picedit_sending"));
            viewModelPicLib.sendSelected.setValue(true);
        });
        // The external picker button is wired only on API 19 and above and is hidden below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ivOther.setOnClickListener(v -> {
                // A null type means both kinds are allowed, so a dialog asks which one to browse.
                if (viewModelPicLib.mediaRequestOptions.type == null) {
                    new ChooseDialog(getContext(), false, mediaType -> {
                        if (mediaType == ChooseDialog.ChooseClickListener.ClickType.IMAGE) {
                            toOther(ConstLegacy.MediaType.SINGLE_FRAME_IMAGE);
                        } else if (mediaType == ChooseDialog.ChooseClickListener.ClickType.VIDEO) {
                            toOther(ConstLegacy.MediaType.VIDEO);
                        }
                    }).show();
                } else {
                    toOther(viewModelPicLib.mediaRequestOptions.type);
                }
            });
        } else {
            ivOther.setVisibility(View.GONE);
        }
        viewModelPicLib.processing.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // Any non-null processing value puts back the plain finish label.
                if (aBoolean == null) return;
                btSend.setText(ResUtil.getString(getContext(), "picedit_finish"));
            }
        });
        viewModelPicLib.configuration.observe(getViewLifecycleOwner(), configuration -> {
            try {
                // Rotation to either orientation closes the panel before spans and heights are
                // recomputed for the new screen size.
                if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation) {
                    viewModelPicLib.showBucket.setValue(false);
                } else if (Configuration.ORIENTATION_PORTRAIT == configuration.orientation) {
                    viewModelPicLib.showBucket.setValue(false);
                }
                rvLocalLayoutManager.setSpanCount(ScreenAdaptation.getItemCount(getResources()));
                rvBucketLayoutManager.setSpanCount(ScreenAdaptation.getBucketCount(getResources(), configuration.orientation));
                setRvBucketLayout(configuration.orientation);
                adapterLocal.setShowHeight(ScreenAdaptation.getItemHeight(getResources()));
            } catch (Exception e) {
                if (UniSdkUtils.isDebug) e.printStackTrace();
                UniSdkUtils.e(TAG, "onConfigurationChanged -> e: " + e.getMessage());
            }
        });
    }

    /**
     * Restyles the preview text and send button from the selection size, and is called whenever
     * the selected holder reports a change.
     */
    private void updateFuncVisibility(LinkedList<MediaInfoEntity> selectedList) {
        // An empty selection gives grey text, the plain finish label and the not-over background;
        // otherwise the label ends with the count, so three items give the finish string followed
        // by "(3)".
        if (selectedList.size() == 0) {
            tvPreview.setTextColor(ResUtil.getColorId(getContext(), "pic_lib_minor_color"));
            String strFinish = ResUtil.getString(getContext(), "picedit_finish");
            btSend.setText(strFinish);
            btSend.setTextColor(ResUtil.getColorId(getContext(), "pic_lib_white_alpha"));
            btSend.setBackgroundResource(notOverId);
            tvPreview.setBackground(null);
        } else {
            tvPreview.setTextColor(ResUtil.getColorId(getContext(), "pic_lib_main_color"));
            // The ripple background is applied only on API 21 and above.
            if (Build.VERSION.SDK_INT >= 21) {
                tvPreview.setBackgroundResource(rippleDefaultId);
            }
            String strFinish = ResUtil.getString(getContext(), "picedit_finish");
            btSend.setText(strFinish + "(" + selectedList.size() + ")");
            btSend.setTextColor(ResUtil.getColorId(getContext(), "pic_lib_white"));
            btSend.setBackgroundResource(overId);
        }
    }

    private void toOther(ConstLegacy.MediaType type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (type == ConstLegacy.MediaType.VIDEO) {
            intent.setType("video/*");
        } else {
            intent.setType("image/*");
        }
        getActivity().startActivityForResult(intent, TO_OTHER);
    }

    /**
     * The grid always starts on the first bucket, and the album panel is built only if that bucket
     * has media.
     */
    public void initShowLocalMedia() {
        UniSdkUtils.d(TAG, "initShowLocalMedia");
        adapterLocal.resetData(viewModelPicLib.localMediaDataList.get(0));
        if (viewModelPicLib.localMediaDataList.get(0).mediaList.size() > 0) {
            initBucket();
        }
    }

    /**
     * Sizes and positions the panel for the given orientation and returns its column count, which
     * initBucket uses as the span.
     */
    public int setRvBucketLayout(int orientation) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rvBucket.getLayoutParams();
        int bucketCount = ScreenAdaptation.getBucketCount(getResources(), orientation);
        // the bucket list takes at most two thirds of the screen height
        int maxHeightBucket = (int) ((float) ScreenAdaptation.getDisplayMetrics(getResources())[1] / 3 * 2);
        // Each panel row is 90 dp, converted to pixels with the view model's density.
        float bucketHeight = 90 * viewModelPicLib.density;
        int maxBucket = (int) (maxHeightBucket / bucketHeight);
        // Rows needed, rounded up. Example: a 1920 px tall screen at density 3 with 2 columns and
        // 9 buckets gives a 1280 px cap and 270 px rows, so 4 rows fit while 5 are needed; the
        // height is 4 × 270 = 1080.
        int currentBucket = (int) Math.ceil((float) viewModelPicLib.localMediaDataList.size() / bucketCount);
        layoutParams.height = rvBucketHeight = (int) (bucketHeight * Math.min(maxBucket, currentBucket));
        // The negative top margin puts the panel just above its spot, so a translationY equal to
        // its height slides it fully into view.
        layoutParams.setMargins(0, -rvBucketHeight, 0, 0);
        rvBucket.setLayoutParams(layoutParams);
        return bucketCount;
    }

    public void initBucket() {
        int bucketCount = setRvBucketLayout(getResources().getConfiguration().orientation);
        OtherUtils.cancelItemAnimator(rvBucket);
        rvBucketLayoutManager = new GridLayoutManager(getContext(), bucketCount);
        rvBucket.setLayoutManager(rvBucketLayoutManager);
        // The end value 0 is only an initial value; showBucket and hideBucket set the real range
        // before each run.
        bucketAnimator = ObjectAnimator.ofFloat(rvBucket, "translationY", 0);
        bucketAnimator.setDuration(300);
        bucketAnimator.addUpdateListener(animation -> {
            currentTranslationY = (float) animation.getAnimatedValue();
        });
        bucketAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Ending at 0 means the panel has just closed; only then is the chosen bucket
                // loaded into the grid and scrolled to the top, so switching albums waits for the
                // close animation.
                if (currentTranslationY == 0) {
                    rvBucket.setVisibility(View.GONE);
                    if (lastBucketPosition != currentBucketPosition) {
                        adapterLocal.resetData(viewModelPicLib.localMediaDataList.get(currentBucketPosition));
                        rvLocal.scrollToPosition(0);
                        lastBucketPosition = currentBucketPosition;
                    }
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Starting from 0 means the panel is opening, so it becomes visible before it
                // slides in.
                if (currentTranslationY == 0) {
                    rvBucket.setVisibility(View.VISIBLE);
                }
            }
        });
        coverAnimator = ObjectAnimator.ofFloat(vCover, "alpha", 0);
        coverAnimator.setDuration(300);
        coverAnimator.addUpdateListener(animation -> {
            currentAlpha = (float) animation.getAnimatedValue();
        });
        coverAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The cover is removed once it fades fully out, so it no longer catches taps while
                // the panel is closed.
                if (currentAlpha == 0) {
                    vCover.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (currentAlpha == 0) {
                    vCover.setVisibility(View.VISIBLE);
                }
            }
        });
        bucketShowFlagAnimator = ObjectAnimator.ofFloat(ivBucketShowFlag, "rotation", 0);
        bucketShowFlagAnimator.setDuration(300);
        bucketShowFlagAnimator.addUpdateListener(animation -> {
            currentRotation = (float) animation.getAnimatedValue();
        });
        vCover.setOnClickListener(v -> {
            Boolean showBucketRes = viewModelPicLib.showBucket.getValue();
            // Tapping the cover closes the panel when it is open or its state is still unset.
            if (showBucketRes == null || showBucketRes)
                viewModelPicLib.showBucket.setValue(false);
        });
        llChooseBucket.setOnClickListener(v -> {
            Boolean showBucket = viewModelPicLib.showBucket.getValue();
            // An unset state counts as closed, so the first tap opens the panel.
            if (showBucket == null) showBucket = false;
            viewModelPicLib.showBucket.setValue(!showBucket);
        });
        BucketRecAdapter adapterBucket = new BucketRecAdapter(this, viewModelPicLib.localMediaDataList,
                pos -> {
                    // Records the picked bucket and updates the label; closing the visible panel
                    // then lets the close-animation callback swap the grid data.
                    currentBucketPosition = pos;
                    tvChosenBucket.setText(viewModelPicLib.localMediaDataList.get(currentBucketPosition).bucketName);
                    if (rvBucket.getVisibility() == View.VISIBLE) {
                        viewModelPicLib.showBucket.setValue(false);
                    }
                });
        rvBucket.setAdapter(adapterBucket);
    }

    public void showBucket() {
        // Cancelling stops all three animators at their current values, which the current* fields
        // hold, so a reversal midway starts from where the panel stopped. Example: a close stopped
        // at 300 of 600 px opens again from 300 to 600.
        if (bucketAnimator.isRunning()) {
            bucketAnimator.cancel();
            coverAnimator.cancel();
            bucketShowFlagAnimator.cancel();
        }
        bucketAnimator.setFloatValues(currentTranslationY, rvBucketHeight);
        coverAnimator.setFloatValues(currentAlpha, 1);
        bucketShowFlagAnimator.setFloatValues(currentRotation, targetRotation);
        bucketAnimator.start();
        coverAnimator.start();
        bucketShowFlagAnimator.start();
    }

    public void hideBucket() {
        if (bucketAnimator.isRunning()) {
            bucketAnimator.cancel();
            coverAnimator.cancel();
            bucketShowFlagAnimator.cancel();
        }
        // Same as showBucket but toward the closed values; a cancelled run ends away from 0, so
        // its end callback does not hide the panel or swap data.
        bucketAnimator.setFloatValues(currentTranslationY, 0);
        coverAnimator.setFloatValues(currentAlpha, 0);
        bucketShowFlagAnimator.setFloatValues(currentRotation, 0);
        bucketAnimator.start();
        coverAnimator.start();
        bucketShowFlagAnimator.start();
    }

    @Override
    public void onDestroy() {
        // The null checks cover the case where initBucket never ran, since the animators are
        // created only there.
        if (bucketAnimator != null && bucketAnimator.isRunning()) {
            bucketAnimator.cancel();
        }
        if (coverAnimator != null && coverAnimator.isRunning()) {
            coverAnimator.cancel();
        }
        if (bucketShowFlagAnimator != null && bucketShowFlagAnimator.isRunning()) {
            bucketShowFlagAnimator.cancel();
        }
        super.onDestroy();
    }
}
