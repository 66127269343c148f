/*
 * Parcelable options for opening the album: custom-mode and edit flags, both off by default, plus
 * the EditConfig used for editing. A missing EditConfig reads back as a fresh default instance
 * that is not stored.
 */
package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import me.alnerix.imaging.EditConfig;

public class OpenAlbumOption implements Parcelable {

    private boolean customMode = false; // 是否开启自定义模式

    private boolean edit = false; // 是否开启编辑

    private EditConfig editConfig; // 编辑的配置

    public boolean isCustomMode() {
        return customMode;
    }

    public void setCustomMode(boolean customMode) {
        this.customMode = customMode;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    /**
     * When unset, each call builds a new EditConfig, so changes to it are lost unless passed to
     * setEditConfig.
     */
    public EditConfig getEditConfig() {
        return editConfig == null ? new EditConfig() : editConfig;
    }

    public void setEditConfig(EditConfig editConfig) {
        this.editConfig = editConfig;
    }

    public OpenAlbumOption() {
    }

    /**
     * Booleans are written as bytes, 1 for true and 0 for false; the constructor below reads them
     * in the same order and takes any nonzero byte as true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.customMode ? (byte) 1 : (byte) 0);
        dest.writeByte(this.edit ? (byte) 1 : (byte) 0);
        // A null editConfig is written as a null parcelable and reads back as null, which the
        // getter then replaces.
        dest.writeParcelable(this.editConfig, flags);
    }

    protected OpenAlbumOption(Parcel in) {
        this.customMode = in.readByte() != 0;
        this.edit = in.readByte() != 0;
        this.editConfig = in.readParcelable(EditConfig.class.getClassLoader());
    }

    public static final Parcelable.Creator<OpenAlbumOption> CREATOR = new Parcelable.Creator<OpenAlbumOption>() {
        @Override
        public OpenAlbumOption createFromParcel(Parcel source) {
            return new OpenAlbumOption(source);
        }

        @Override
        public OpenAlbumOption[] newArray(int size) {
            return new OpenAlbumOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
