/*
 * Hosts the picture-editing screen: it builds a MatrixImageView over the image selected in the
 * shared ViewModelPicLib and lets the user switch between doodling, mosaic, text and cropping,
 * then hands the result to a background save task. switchFunc is the single entry for mode
 * changes. It records the mode in currentEditState and the view model's editState, configures the
 * image view, and shows or hides the tool panels, the text input and the crop bar.
 * createNewMatrixImage rebuilds the image view on each configuration change, carrying graffiti,
 * mosaic and text history over from the old view, or on first build from the edits stored in the
 * view model. editComplete stores those histories in the view model before starting the save task.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.EditedInfo;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.loader.ImageLoader;
import com.netease.ntunisdk.piclib.loader.SaveEditedBitmapTask;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;
import com.netease.ntunisdk.piclib.unit.PaintPathUnit;
import com.netease.ntunisdk.piclib.unit.PicUnit;
import com.netease.ntunisdk.piclib.unit.TextUnit;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.ViewFuncManager;
import com.netease.ntunisdk.piclib.view.ColorMagazineView;
import com.netease.ntunisdk.piclib.view.EditTextInputManager;
import com.netease.ntunisdk.piclib.view.MatrixImageView;

import java.util.Stack;

public class EditMediaFragment extends Fragment {
    private static final String TAG = "EditMediaFragment";

    private ViewModelPicLib viewModelPicLib;
    public static EditMediaFragment newInstance() {
        return new EditMediaFragment();
    }

    RelativeLayout rlCropB;
    ImageView ivCropCancel;
    ImageView ivCropRevert;
    ImageView ivCropDone;

    FrameLayout flImageRecreateContainer;
    LinearLayout llCancel;

    ImageView ivGraffiti;

    ImageView ivMosaic; // 编辑 ->马赛克
    LinearLayout llFunc;
    ImageView ivEditText; // 编辑 ->文字效果
    ImageView ivCrop; // 编辑 ->裁剪按钮

    View drawingToolsView; // 绘画相关工具
    ImageView ivDrawRevoke; // 绘画，撤回
    View mosaicToolsView;
    ImageView ivMosaicRevoke;

    Button btEditComplete;
    private final String theLayout = "fragment_us_edit_media";

    /**
     * Drawable Glide delivered on the first load; once set, later rebuilds of the image view reuse
     * it instead of loading the uri again.
     */
    Drawable mResource;

    /**
     * Mode codes passed to both MatrixImageView.setState and the view model's editState; EDIT_TXT
     * (3) and CROP (4) below extend the same range.
     */
    private final int NOTHING = 0;
    private final int DRAW = 1;
    private final int MOSAICS = 2;

    private MatrixImageView mView;
    private PicUnit picUnit;
    private Uri targetUri;
    /**
     * Text unit being edited, handed over by the view's setEditText callback so the next text
     * output updates it instead of adding a new one; cleared after every output.
     */
    private TextUnit tu;

    Handler delayHandler;
    EditTextInputManager editTextInputManager;

    SaveEditedBitmapTask saveEditedBitmapTask;

    /**
     * Highlight color for the active tool icon; 0 means not yet looked up, so the first switch to
     * DRAW or MOSAICS fills it from the pic_lib_main_color lookup.
     */
    int selectedColor;
    ViewFuncManager viewFuncManager;

    /**
     * Keys under which the two tool panels are registered with viewFuncManager and later shown by
     * setTools.
     */
    String drawTag = "draw";
    String mosaicTag = "mosaic";

    /**
     * The layout is resolved by name through ResUtil, then every view is bound and wired by init
     * before the root is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(ResUtil.getLayoutId(getContext(), theLayout), container, false);
        init(inflate);
        return inflate;
    }

    private void initDrawTools() {
        // Inflated without a parent and registered with viewFuncManager, which was built around
        // the drawing tools container, so the panel is only attached when shown.
        drawingToolsView = LayoutInflater.from(getContext()).inflate(ResUtil.getLayoutId(getContext(), "view_edit_drawing_tools"), null, false);
        ivDrawRevoke = drawingToolsView.findViewById(ResUtil.getIdId(getContext(),
                "iv_us_pic_lib_edit_draw_revoke"));
        // When arabFlag is set the undo arrow is mirrored horizontally.
        if (viewModelPicLib.arabFlag) {
            ivDrawRevoke.setScaleX(-1);
        }
        ivDrawRevoke.setOnClickListener(view -> mView.undo());

        ColorMagazineView colorMagazineView = drawingToolsView.findViewById(ResUtil.getIdId(getContext(),
                "cmv_us_pic_lib_edit_draw_color_magazine"));
        // A palette choice goes straight to the image view's paint color.
        colorMagazineView.setOnColorChangedListener((int color) -> mView.setColor(color));
        viewFuncManager.addView(drawTag, drawingToolsView);
    }

    private void initMosaicTools() {
        mosaicToolsView = LayoutInflater.from(getContext()).inflate(ResUtil.getLayoutId(getContext(), "view_edit_mosaic_tools"), null, false);
        ivMosaicRevoke = mosaicToolsView.findViewById(ResUtil.getIdId(getContext(),
                "iv_us_pic_lib_edit_mosaic_revoke"));
        if (viewModelPicLib.arabFlag) {
            ivMosaicRevoke.setScaleX(-1);
        }
        ivMosaicRevoke.setOnClickListener(view -> mView.mosaicUndo());

        viewFuncManager.addView(mosaicTag, mosaicToolsView);
    }

    public void init(View inflate) {
        // The view model is scoped to the activity, so its state is shared with the activity's
        // other fragments. Without a target entity init returns here, leaving every view unbound
        // and no listener set.
        viewModelPicLib = new ViewModelProvider(getActivity(), ConstLegacy.VMPFactory).get(ViewModelPicLib.class);
        if (viewModelPicLib.targetEditEntity == null) {
            return;
        }
        // 20 dp converted to pixels, e.g. density 3 gives 60.
        croppingMargin = (int) (20 * viewModelPicLib.density); // 裁剪不能超出的范围
        llCancel = inflate.findViewById(ResUtil.getIdId(getContext(),
                "ll_us_pic_lib_edit_cancel"
        ));

        ivGraffiti = inflate.findViewById(ResUtil.getIdId(getContext(),
                "iv_us_pic_lib_edit_command_graffiti"
        ));
        ivMosaic = inflate.findViewById(ResUtil.getIdId(getContext(),
                "iv_us_pic_lib_edit_command_mosaic"
        ));
        ivEditText = inflate.findViewById(ResUtil.getIdId(getContext(),
                "iv_us_pic_lib_edit_command_edit_text"
        ));
        ivCrop = inflate.findViewById(ResUtil.getIdId(getContext(),
                "iv_us_pic_lib_edit_command_crop"
        ));
        llFunc = inflate.findViewById(ResUtil.getIdId(getContext(),
                "ll_us_pic_lib_edit_func"
        ));


        btEditComplete = inflate.findViewById(ResUtil.getIdId(getContext(),
                "bt_us_pic_lib_edit_complete"
        ));
        FrameLayout flDrawingToolsContainer = inflate.findViewById(ResUtil.getIdId(getContext(),
                "fl_us_pic_lib_edit_drawing_tools_container"));

        flImageRecreateContainer = inflate.findViewById(ResUtil.getIdId(getContext(),
                "fl_us_pic_lib_edit_image_recreate_container"));

        rlCropB = inflate.findViewById(ResUtil.getIdId(getContext(),
                "rl_us_pic_lib_edit_crop_func_b"));
        ivCropCancel = inflate.findViewById(ResUtil.getIdId(getContext(),
                "iv_us_pic_lib_edit_crop_cancel"));
        ivCropRevert = inflate.findViewById(ResUtil.getIdId(getContext(),
                "iv_us_pic_lib_edit_crop_revert"));
        ivCropDone = inflate.findViewById(ResUtil.getIdId(getContext(),
                "iv_us_pic_lib_edit_crop_done"));

        // Must exist before initDrawTools and initMosaicTools, which register their panels with
        // it.
        viewFuncManager = new ViewFuncManager(flDrawingToolsContainer);
        initDrawTools();
        initMosaicTools();

        targetUri = viewModelPicLib.targetEditEntity.uri;
        delayHandler = new Handler();
        // Cancel only posts false to sendSelected; the fragment does nothing else itself.
        llCancel.setOnClickListener(view -> viewModelPicLib.sendSelected.setValue(false));
        if (viewModelPicLib.arabFlag) {
            ivCropRevert.setScaleX(-1);
            ImageView ivReturn = inflate.findViewById(ResUtil.getIdId(getContext(),
                    "iv_us_pic_lib_edit_return"));
            ivReturn.setScaleX(-1);
        }
        // In singleJumpClip mode only cropping is offered, so the function bar and cancel row are
        // hidden from the start.
        if (viewModelPicLib.singleJumpClip) {
            llFunc.setVisibility(View.GONE);
            switchFuncVisibility(false);
        }
        // Tapping the active tool again drops back to NOTHING.
        ivGraffiti.setOnClickListener(v -> {
            if (currentEditState != DRAW) {
                switchFunc(DRAW);
            } else {
                switchFunc(NOTHING);
            }
        });

        ivMosaic.setOnClickListener(v -> {
            if (currentEditState != MOSAICS) {
                switchFunc(MOSAICS);
            } else {
                switchFunc(NOTHING);
            }
        });

        editTextInputManager = new EditTextInputManager((ViewGroup) inflate, getActivity().getWindow());
        // Showing the input enters EDIT_TXT and dismissing it returns to NOTHING; below Android 11
        // (R) the system status state is also refreshed after dismissal.
        editTextInputManager.setOnShowOrDismissListener(new EditTextInputManager.OnShowOrDismissListener() {
            @Override
            public void onShow() {
                switchFunc(EDIT_TXT);
            }
            @Override
            public void onDismiss() {
                switchFunc(NOTHING);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    viewModelPicLib.sysStatusController.refreshCurrentState();
                }
            }
        });
        // Null text is ignored. With no tu a new text unit is added; otherwise the unit handed
        // over by setEditText is updated in place. tu is then cleared so the next output creates a
        // fresh unit unless the view hands over another.
        editTextInputManager.setOnOutputListener((text, color) -> {
            if (text != null) {
                if (tu == null) {
                    tu = new TextUnit();
                    tu.setText(text);
                    tu.setColor(color);
                    mView.addText(tu);
                } else {
                    tu.setText(text);
                    tu.setColor(color);
                    mView.updateText(tu);
                }
                UniSdkUtils.i("Emoji", "containsEmoji: " + OtherUtils.containsEmoji(tu.getText()));
                tu = null;
                mView.postInvalidate();
            }
        });
        // The input is cleared to empty text with a transparent color before toggling; a second
        // tap while in EDIT_TXT goes to DRAW, not NOTHING.
        ivEditText.setOnClickListener(v -> {
            editTextInputManager.setText("");
            editTextInputManager.setColor(Color.TRANSPARENT);
            if (currentEditState != EDIT_TXT) {
                switchFunc(EDIT_TXT);
            } else {
                switchFunc(DRAW);
            }
        });

        ivCrop.setOnClickListener(v -> {
            if (currentEditState != CROP) {
                switchFunc(CROP);
            } else {
                switchFunc(NOTHING);
            }
        });

        // Revert only acts while a crop box is active.
        ivCropRevert.setOnClickListener(v -> {
            if (mView.isCropping()) {
                mView.resetCrop();
            }
        });
        // In singleJumpClip mode cropping is the whole edit, so cancelling it cancels the edit;
        // otherwise it just leaves crop mode.
        ivCropCancel.setOnClickListener(v -> {
            if (viewModelPicLib.singleJumpClip) {
                viewModelPicLib.sendSelected.setValue(false);
            } else {
                switchFunc(NOTHING);
            }
        });
        // If a crop is active it is applied and the flag flips off (true becomes false); if none
        // was active the flag flips on. In singleJumpClip mode the edit is then completed and
        // saved at once.
        ivCropDone.setOnClickListener(v -> {
            boolean isCrop = mView.isCropping();
            if (isCrop) {
                mView.setRealCrop();
                mView.setCropImage();
                if (!viewModelPicLib.singleJumpClip) {
                    switchFunc(NOTHING);
                }
            }
            mView.setIsCrop(!isCrop);
            if (viewModelPicLib.singleJumpClip) {
                editComplete();
            }
        });
        // When editState is reset to 0 from outside while a mode is active, the fragment drops to
        // NOTHING. switchFunc writes editState itself, so after switchFunc(NOTHING)
        // currentEditState is already 0 and the check blocks a repeated switch.
        viewModelPicLib.editState.observe(getViewLifecycleOwner(), state -> {
            if (state == 0 && currentEditState > 0) {
                switchFunc(NOTHING);
            }
        });
        // On a configuration change the text input and crop bar are reset and the image view is
        // rebuilt, keeping the edits made so far.
        viewModelPicLib.configuration.observe(getViewLifecycleOwner(), configuration -> {
            editTextInputManager.reset();
            switchCropFuncVisibility(false);
            createNewMatrixImage();
        });


        btEditComplete.setOnClickListener(v -> editComplete());
        createNewMatrixImage();
    }
    /**
     * Current mode, from NOTHING (0) to CROP (4); written only by switchFunc.
     */
    int currentEditState;
    private static final int EDIT_TXT = 3;
    private static final int CROP = 4;
    int croppingMargin;

    /**
     * DRAW and MOSAICS highlight their icon, enable painting and show their tool panel; every
     * other mode disables painting, clears both highlights and dismisses the panel. The text input
     * is then shown only in EDIT_TXT and crop entered only in CROP. The cancel row and function
     * bar stay visible only for NOTHING, DRAW and MOSAICS.
     */
    private void switchFunc(int func) {
        currentEditState = func;
        // This triggers the editState observer set up in init.
        viewModelPicLib.editState.setValue(func);
        if (func == DRAW || func == MOSAICS) {
            if (selectedColor == 0) {
                selectedColor = ResUtil.getColorId(getContext(), "pic_lib_main_color");
            }
            if (func == DRAW) {
                ivMosaic.clearColorFilter();
                mView.setState(DRAW);
                ivGraffiti.setColorFilter(selectedColor);
            } else {
                ivGraffiti.clearColorFilter();
                mView.setState(MOSAICS);
                ivMosaic.setColorFilter(selectedColor);
            }
            mView.enablePaint(true);
            // mView.getState() was just set above, so this shows the matching panel.
            setTools(mView.getState());
        } else {
            mView.setState(NOTHING);
            mView.enablePaint(false);
            ivGraffiti.clearColorFilter();
            ivMosaic.clearColorFilter();
            if (viewFuncManager.isShowing()) {
                viewFuncManager.dismiss();
            }
        }
        if (func == EDIT_TXT&&!editTextInputManager.isShowing()) {
            editTextInputManager.show();
        }
        if (func != EDIT_TXT&&editTextInputManager.isShowing()) {
            editTextInputManager.dismiss();
        }
        if (func == CROP&& !mView.isCropping()) {
               mView.setIsCrop(true);
               switchCropFuncVisibility(true);
        }
        // Leaving CROP without confirming discards the pending crop box and restores the crop
        // image.
        if (func != CROP&& mView.isCropping()) {
            mView.setIsCrop(false);
            mView.resetCrop();
            mView.setCropImage();
            switchCropFuncVisibility(false);
        }
        switchFuncVisibility(func == NOTHING || func == DRAW || func == MOSAICS);
    }

    /**
     * Shows the loading cover and, outside singleJumpClip, leaves any mode, which also discards an
     * unconfirmed crop. The three histories are stored in editedInfoMap under the target entity so
     * a later image build can restore them. The save task is then run on TaskExecutor and kept so
     * onDestroy can cancel it.
     */
    private void editComplete() {
        viewModelPicLib.loadingCover.setValue(true);
        if (!viewModelPicLib.singleJumpClip) {
            switchFunc(NOTHING);
        }
        EditedInfo editedInfo = new EditedInfo();
        editedInfo.graffitiHistory = mView.getHistory();
        editedInfo.mosaicHistory = mView.getMosaicHistory();
        editedInfo.textUnitMap = mView.getTextUnitMap();
        viewModelPicLib.editedInfoMap.put(viewModelPicLib.targetEditEntity, editedInfo);
        saveEditedBitmapTask = new SaveEditedBitmapTask(mView, viewModelPicLib, getContext(), viewModelPicLib.targetEditEntity, btEditComplete);
        TaskExecutor.execute(saveEditedBitmapTask);
    }


    private void switchCropFuncVisibility(boolean show) {
        if (show) {
            rlCropB.setVisibility(View.VISIBLE);
        } else {
            rlCropB.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the image view with a new MatrixImageView carrying over the existing edits, then
     * loads or reuses the drawable and applies its matrix after a short delay.
     */
    private void createNewMatrixImage() {
        flImageRecreateContainer.removeAllViews();
        Stack graffitiHistory = null;
        Stack<PaintPathUnit> mosaicHistory = null;
        ArrayMap textUnitMap = null;
        // A live view means a rebuild, so its histories win; stored edits are read only on the
        // first build, when mView is still null.
        if (mView != null) {
            graffitiHistory = mView.getHistory();
            mosaicHistory = mView.getMosaicHistory();
            textUnitMap = mView.getTextUnitMap();
        } else {
            EditedInfo editedInfo = viewModelPicLib.editedInfoMap.get(viewModelPicLib.targetEditEntity);
            if (editedInfo != null) {
                if (editedInfo.graffitiHistory != null) {
                    graffitiHistory = editedInfo.graffitiHistory;
                }
                if (editedInfo.mosaicHistory != null) {
                    mosaicHistory = editedInfo.mosaicHistory;
                }
                if (editedInfo.textUnitMap != null) {
                    textUnitMap = editedInfo.textUnitMap;
                }
            }
        }
        mView = new MatrixImageView(getContext());
        // A nonzero scaleX equal to scaleY (e.g. 1 and 1) locks the crop box; a scaleX of 0 skips
        // this.
        if (viewModelPicLib.scaleX != 0 && viewModelPicLib.scaleX == viewModelPicLib.scaleY) {
            mView.setStableCropBox(true);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mView.setLayoutParams(layoutParams);
        // Each build gets a fresh PicUnit, snapshotted before it is attached to the view.
        picUnit = new PicUnit();
        picUnit.snapshotHistory();
        mView.setPicUnit(picUnit);
        if (graffitiHistory != null) {
            mView.setHistory(graffitiHistory);
        }
        if (mosaicHistory != null) {
            mView.setMosaicHistory(mosaicHistory);
        }
        if (textUnitMap != null) {
            mView.setTextUnitMap(textUnitMap);
        }
        flImageRecreateContainer.addView(mView);

        // First build: Glide loads the uri at a size fitted to twice the screen and to the image's
        // size and orientation; later builds take the cached mResource branch.
        if (mResource == null) {
            int[] reqWH = OtherUtils.getShowSize(getContext(), ImageLoader.SizeType.REAL_DOUBLE_SCREEN);
            int[] realShowWH = OtherUtils.getRealShowWH(reqWH[0], reqWH[1], viewModelPicLib.targetEditEntity.width, viewModelPicLib.targetEditEntity.height, viewModelPicLib.targetEditEntity.orientation);
            UniSdkUtils.d(TAG, "createNewMatrixImage -> realShowWH w: " + realShowWH[0] + "  ; h: " + realShowWH[1]);
            Glide.with(getContext()).load(targetUri).override(realShowWH[0], realShowWH[1])
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        // Caches the drawable and applies the matrix after 100 ms; the null check
                        // skips it if onDestroy has cleared mView. Returning false lets Glide
                        // still set the drawable into mView itself.
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mResource = resource;
                            delayHandler.postDelayed(() -> {
                                // the fragment may have been destroyed during the delay
                                if (mView == null) {
                                    return;
                                }
                                if (picUnit.getmImageMatrix() != null) {
                                    mView.setScaleType(ImageView.ScaleType.MATRIX);
                                }
                                mView.doMatrix();
                                if (viewModelPicLib.singleJumpClip) {
                                    mView.setIsCrop(true);
                                    switchCropFuncVisibility(true);
                                }
                            }, 100);
                            return false;
                        }

                    }).into(mView);
        } else {
            // Reuse path: the cached drawable is set directly, then the same matrix and
            // singleJumpClip crop steps run after the same 100 ms delay.
            delayHandler.postDelayed(() -> {
                if (mView != null) {
                    mView.setImageDrawable(mResource);
                    if (picUnit.getmImageMatrix() != null) {
                        mView.setScaleType(ImageView.ScaleType.MATRIX);
                    }
                    mView.doMatrix();
                    if (viewModelPicLib.singleJumpClip) {
                        mView.setIsCrop(true);
                        switchCropFuncVisibility(true);
                    }
                }
            }, 100);
        }
        mView.setDrawCallback(new MatrixImageView.DrawingCallback() {
            // Filters repeated reports so the bars toggle only on a change: drawing starts hide
            // them, drawing ends show them.
            public boolean lastDrawing = false;
            @Override
            public void callback(boolean isDrawing) {
                if (lastDrawing == isDrawing) {
                    return;
                }
                lastDrawing = isDrawing;
                switchFuncVisibility(!isDrawing);
            }

            // Tapping existing text loads its text and color into the input, then toggles text
            // mode like the text button does.
            @Override
            public void EditTextCallBack(String text, int color) {

                editTextInputManager.setText(text);
                editTextInputManager.setColor(color);
                if (currentEditState != EDIT_TXT) {
                    switchFunc(EDIT_TXT);
                } else {
                    switchFunc(DRAW);
                }
            }

            @Override
            public void setEditText(TextUnit textUnit) {
                tu = textUnit;
            }

            @Override
            public void setUndoEnable(boolean isEnable) {
                // The undo icon is dimmed to 0.6 alpha when nothing can be undone.
                ivDrawRevoke.setAlpha(isEnable?1f:0.6f);
            }
        });

        // Resets the mode after each rebuild, dismissing panels and leaving crop; skipped in
        // singleJumpClip, where the delayed step enters crop instead.
        if (!viewModelPicLib.singleJumpClip) {
            switchFunc(NOTHING);
        }
    }

    /**
     * Shows the panel for DRAW or MOSAICS and dims its undo icon to 0.6 when the view reports an
     * empty history; any other state dismisses the panel.
     */
    private void setTools(int currentState) {
        if (currentState == DRAW) {
            viewFuncManager.show(drawTag);
            ivDrawRevoke.setAlpha(mView.isHistoryEmpty() ? 0.6f : 1f);
        } else if (currentState == MOSAICS) {
            viewFuncManager.show(mosaicTag);
            ivMosaicRevoke.setAlpha(mView.isHistoryEmpty() ? 0.6f : 1f);
        } else {
            viewFuncManager.dismiss();
        }
    }

    /**
     * Null toggles from the cancel row's current visibility; otherwise nothing changes unless the
     * state differs. Hiding uses INVISIBLE, so both rows keep their layout space.
     */
    private void switchFuncVisibility(Boolean isShow) {
        if (isShow == null) {
            isShow = llCancel.getVisibility() != View.VISIBLE;
        }
        if (isShow && llCancel.getVisibility() != View.VISIBLE) {
            llCancel.setVisibility(View.VISIBLE);
            llFunc.setVisibility(View.VISIBLE);
        } else if (!isShow && llCancel.getVisibility() == View.VISIBLE) {
            llCancel.setVisibility(View.INVISIBLE);
            llFunc.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Cancels any pending save task, clears mView so the delayed image steps return early, and
     * releases the input manager; the null checks cover init having returned early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (saveEditedBitmapTask != null) {
            saveEditedBitmapTask.cancel();
        }
        mView = null;
        if (editTextInputManager != null) {
            editTextInputManager.release();
        }
    }
}
