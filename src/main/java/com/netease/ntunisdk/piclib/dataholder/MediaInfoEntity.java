/*
 * Describes one media item and carries it between components as a Parcelable. The copy constructor
 * duplicates an entity, and so does the parcel round trip. equals and hashCode are not overridden,
 * so a copy is a different key in the holders' maps. editedEntity can nest another entity, which
 * is parcelled recursively.
 */
package com.netease.ntunisdk.piclib.dataholder;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;

public class MediaInfoEntity implements Parcelable {

    public String name;
    public Uri uri;
    public String absolutePath;
    public String mimeType;
    public String bucketName;
    public int width;
    public int height;
    public int duration;
    public long size;
    public int orientation;
    public ConstLegacy.MediaType mediaType;
    public String mediaTypeString;
    public int resId;

    public String suffix;
    public int selectedIndex;
    public MediaInfoEntity editedEntity;

    public boolean previewListSelected;


    public MediaInfoEntity() {

    }

    /**
     * Makes a shallow copy: uri and editedEntity are shared with the source, and
     * previewListSelected is left false.
     */
    public MediaInfoEntity(MediaInfoEntity entity) {
        this.name = entity.name;
        this.uri = entity.uri;
        this.resId = entity.resId;
        this.absolutePath = entity.absolutePath;
        this.mimeType = entity.mimeType;
        this.bucketName = entity.bucketName;
        this.width = entity.width;
        this.height = entity.height;
        this.duration = entity.duration;
        this.size = entity.size;
        this.selectedIndex = entity.selectedIndex;
        this.mediaType = entity.mediaType;
        this.mediaTypeString = entity.mediaTypeString;
        this.orientation = entity.orientation;
        this.suffix = entity.suffix;
        this.editedEntity = entity.editedEntity;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; if one side changes without the
     * other, every later field is misread. mediaType is not in the parcel, so it stays null here
     * and only mediaTypeString arrives.
     */
    protected MediaInfoEntity(Parcel in) {
        name = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        resId = in.readInt();
        absolutePath = in.readString();
        mimeType = in.readString();
        bucketName = in.readString();
        width = in.readInt();
        height = in.readInt();
        duration = in.readInt();
        size = in.readLong();
        selectedIndex = in.readInt();
        mediaTypeString = in.readString();
        orientation = in.readInt();
        suffix = in.readString();
        editedEntity = in.readParcelable(MediaInfoEntity.class.getClassLoader());
        previewListSelected = in.readByte()!=0;
    }

    public static final Creator<MediaInfoEntity> CREATOR = new Creator<MediaInfoEntity>() {
        @Override
        public MediaInfoEntity createFromParcel(Parcel in) {
            return new MediaInfoEntity(in);
        }

        @Override
        public MediaInfoEntity[] newArray(int size) {
            return new MediaInfoEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(uri, flags);
        dest.writeInt(resId);
        dest.writeString(absolutePath);
        dest.writeString(mimeType);
        dest.writeString(bucketName);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(duration);
        dest.writeLong(size);
        dest.writeInt(selectedIndex);
        dest.writeString(mediaTypeString);
        dest.writeInt(orientation);
        dest.writeString(suffix);
        // writeParcelable also accepts a null editedEntity, which the reader gets back as null.
        dest.writeParcelable(editedEntity, flags);
        // The flag goes as one byte, 1 for true and 0 for false, to match the reader's != 0 test.
        dest.writeByte(previewListSelected ? (byte) 1 : (byte) 0);
    }


}
