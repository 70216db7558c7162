/*
 * Shared picker state that ViewModel keeps across configuration changes: the loaded buckets, the
 * selection, request options, preview data and per-entity edits.
 */
package com.netease.ntunisdk.piclib.dataholder;

import android.content.res.Configuration;

import androidx.collection.ArrayMap;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.netease.ntunisdk.piclib.utils.FragmentControl;
import com.netease.ntunisdk.piclib.utils.SysStatusController;

import java.util.ArrayList;
import java.util.List;

public class ViewModelPicLib extends ViewModel {

    public MediaInfoEntity targetEditEntity;

    /**
     * None of the MutableLiveData fields are created here; they stay null until assigned.
     */
    public MutableLiveData<String> newFragment;

    public FragmentControl fragmentControl = new FragmentControl();
    public List<MediaBucketEntity> localMediaDataList = new ArrayList<>();
    /**
     * One SelectedHolder serves every screen that uses this model, so they share one selection and
     * its numbering.
     */
    public SelectedHolder selectedHolder = new SelectedHolder();
    public MediaRequestOptions mediaRequestOptions = new MediaRequestOptions();
    // 预览列表数据
    public PreviewData previewMediaData = new PreviewData();
    public MutableLiveData<MediaInfoEntity> notifyShowingDataUpdate;
    public MutableLiveData<Boolean> sendSelected;
    public MutableLiveData<Boolean> showBucket;
    public MutableLiveData<Integer> editState;
    public MutableLiveData<Boolean> loadingCover;
    public MutableLiveData<Boolean> processing;

    public MutableLiveData<Configuration> configuration;
    public SysStatusController sysStatusController;

    public boolean supportImageEdit;
    public int currentActivity;
    public boolean singleJumpClip;
    public boolean arabFlag = false;
    public float density;
    public int scaleX;
    public int scaleY;
    /**
     * Keyed by entity identity, so edits are found only through the exact instance used as the
     * key.
     */
    public ArrayMap<MediaInfoEntity, EditedInfo> editedInfoMap = new ArrayMap<>();
}
