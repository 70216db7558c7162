/*
 * Holds the localized strings used for camera and library choices, float-view alerts, permission
 * tips and save-image prompts, and passes them across Android Parcels. I18nManager fills a new
 * instance from a language JSON file and stores it as its shared copy. The Parcel constructor and
 * writeToParcel handle the same 21 string fields in one fixed order, which differs from the order
 * they are declared in. That order is the only layout the parcel has, so each side must match the
 * other field for field.
 */
package com.netease.unisdk.gmbridge5.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * All fields are public and mutable, and none is checked for null or empty.
 */
public class I18nInfo implements Parcelable {
    /**
     * loadData fills these two from the JSON keys ASButtonTitleCamera and ASButtonTitleLibrary.
     */
    public String mASButtonTitleCamera;
    public String mASButtonTitleLibrary;

    /**
     * loadData fills these from the JSON keys float_alert_tittle1 and float_alert_tittle2, keeping
     * the double-t spelling.
     */
    public String mFloatAlertTittle1;
    public String mFloatAlertTittle2;

    /**
     * 需要保存图片确认弹窗标题
     */
    public String mSaveImageTittle;

    /**
     * 保存图片取消按钮文本
     */
    public String mSaveImageCancel;

    /**
     * 保存图片确认按钮文本
     */
    public String mSaveImageOk;

    /**
     * loadData fills these from float_alert_cancel and float_alert_ok, and mFloatClose from
     * float_view_close, which does not follow the field name.
     */
    public String mFloatAlertCancel;
    public String mFloatAlertOk;
    public String mFloatClose;

    /**
     * android_set_camera_permission_tip
     */
    public String mSetCameraPermissionInAppTip;

    /**
     * android_camera_permission_tip
     */
    public String mCameraPermissionInAppTip;

    /**
     * need_camera_permission
     */
    public String mNeedCameraPermission;

    /**
     * need_storage_permission
     */
    public String mNeedStoragePermission;

    /**
     * android_set_record_permission_tip
     */
    public String mSetRecordPermissionInAppTip;

    /**
     * android_set_storage_permission_tip
     */
    public String mSetStoragePermissionInAppTip;

    /**
     * android_record_permission_tip
     */
    public String mRecordPermissionInAppTip;

    /**
     * android_storage_permission_tip
     */
    public String mStoragePermissionInAppTip;

    /**
     * need_record_permission
     */
    public String mNeedRecordPermission;


    /**
     * 保存图片成功 toast 提示文本
     */
    public String mSaveImageSuccessTip;

    /**
     * 保存图片失败 toast 提示文本
     */
    public String mSaveImageFailTip;

    /**
     * Prints every field as name='value', so an unset field shows as 'null' and one loaded from a
     * missing key shows as ''. Its order is neither the parcel order nor the declaration order, so
     * it tells nothing about the wire layout.
     */
    @Override
    public String toString() {
        return "I18nInfo{" +
                "mASButtonTitleCamera='" + mASButtonTitleCamera + '\'' +
                ", mASButtonTitleLibrary='" + mASButtonTitleLibrary + '\'' +
                ", mFloatAlertTittle1='" + mFloatAlertTittle1 + '\'' +
                ", mFloatAlertTittle2='" + mFloatAlertTittle2 + '\'' +
                ", mFloatAlertCancel='" + mFloatAlertCancel + '\'' +
                ", mFloatAlertOk='" + mFloatAlertOk + '\'' +
                ", mFloatClose='" + mFloatClose + '\'' +
                ", mSaveImageTittle='" + mSaveImageTittle + '\'' +
                ", mSaveImageCancel='" + mSaveImageCancel + '\'' +
                ", mSaveImageOk='" + mSaveImageOk + '\'' +
                ", mSetCameraPermissionInAppTip='" + mSetCameraPermissionInAppTip + '\'' +
                ", mCameraPermissionInAppTip='" + mCameraPermissionInAppTip + '\'' +
                ", mRecordPermissionInAppTip='" + mRecordPermissionInAppTip + '\'' +
                ", mStoragePermissionInAppTip='" + mStoragePermissionInAppTip + '\'' +
                ", mNeedCameraPermission='" + mNeedCameraPermission + '\'' +
                ", mNeedStoragePermission='" + mNeedStoragePermission + '\'' +
                ", mNeedRecordPermission='" + mNeedRecordPermission + '\'' +
                ", mSetRecordPermissionInAppTip='" + mSetRecordPermissionInAppTip + '\'' +
                ", mSetStoragePermissionInAppTip='" + mSetStoragePermissionInAppTip + '\'' +
                ", mSaveImageSuccessTip='" + mSaveImageSuccessTip + '\'' +
                ", mSaveImageFailTip='" + mSaveImageFailTip + '\'' +
                '}';
    }

    /**
     * Android's Parcelable contract looks up this public static field by name. createFromParcel
     * hands off to the protected constructor, and newArray returns an array of nulls of the
     * requested size.
     */
    public static final Creator<I18nInfo> CREATOR = new Creator<I18nInfo>() {
        @Override
        public I18nInfo createFromParcel(Parcel source) {
            return new I18nInfo(source);
        }

        @Override
        public I18nInfo[] newArray(int size) {
            return new I18nInfo[size];
        }
    };

    /**
     * Reads 21 strings in exactly the order writeToParcel writes them. Reordering, adding or
     * dropping a read here without the same change there shifts every later value into the wrong
     * field.
     */
    protected I18nInfo(Parcel in) {
        mASButtonTitleCamera = in.readString();
        mASButtonTitleLibrary = in.readString();
        mFloatAlertTittle1 = in.readString();
        mFloatAlertTittle2 = in.readString();
        // The save-image title is read fifth, between the float titles and the float cancel text,
        // and not in its declaration position.
        mSaveImageTittle = in.readString();
        mFloatAlertCancel = in.readString();
        mFloatAlertOk = in.readString();
        mSaveImageCancel = in.readString();
        mSaveImageOk = in.readString();
        mFloatClose = in.readString();
        mSetCameraPermissionInAppTip = in.readString();
        mCameraPermissionInAppTip = in.readString();
        mNeedCameraPermission = in.readString();
        mNeedStoragePermission = in.readString();
        mSetRecordPermissionInAppTip = in.readString();
        mSetStoragePermissionInAppTip = in.readString();
        mRecordPermissionInAppTip = in.readString();
        mStoragePermissionInAppTip = in.readString();
        mNeedRecordPermission = in.readString();
        mSaveImageSuccessTip = in.readString();
        mSaveImageFailTip = in.readString();
    }

    /**
     * Leaves every field null; loadData creates an instance this way and then assigns each field.
     */
    public I18nInfo() {
    }

    /**
     * flags is ignored. Parcel.writeString accepts null, and readString returns it as null, so
     * unset fields survive the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mASButtonTitleCamera);
        dest.writeString(this.mASButtonTitleLibrary);
        dest.writeString(this.mFloatAlertTittle1);
        dest.writeString(this.mFloatAlertTittle2);
        dest.writeString(this.mSaveImageTittle);
        dest.writeString(this.mFloatAlertCancel);
        dest.writeString(this.mFloatAlertOk);
        dest.writeString(this.mSaveImageCancel);
        dest.writeString(this.mSaveImageOk);
        dest.writeString(this.mFloatClose);
        dest.writeString(this.mSetCameraPermissionInAppTip);
        dest.writeString(this.mCameraPermissionInAppTip);
        dest.writeString(this.mNeedCameraPermission);
        dest.writeString(this.mNeedStoragePermission);
        dest.writeString(this.mSetRecordPermissionInAppTip);
        dest.writeString(this.mSetStoragePermissionInAppTip);
        dest.writeString(this.mRecordPermissionInAppTip);
        dest.writeString(this.mStoragePermissionInAppTip);
        dest.writeString(this.mNeedRecordPermission);
        dest.writeString(this.mSaveImageSuccessTip);
        dest.writeString(this.mSaveImageFailTip);
    }

    /**
     * Returns 0 because the parcel carries only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
