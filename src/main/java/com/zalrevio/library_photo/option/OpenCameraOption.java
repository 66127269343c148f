/*
 * Parcelable options for opening the camera: a source type kept as a raw string, plus separate
 * photo and video sub-configs. Reads are lenient: an empty or unknown source type falls back to
 * photo, missing sub-configs come back as fresh defaults, and a non-positive record duration
 * becomes 10. Each writeToParcel and its Parcel constructor share one field order, and nested
 * configs are written as parcelables so a null survives the round trip.
 */
package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.library_photo.util.CommonUtils;

import me.alnerix.imaging.EditConfig;

public class OpenCameraOption implements Parcelable {

    /**
     * valueOf matches constant names exactly, so the raw string must be lowercase: "video" gives
     * video, but "Video" falls back to photo.
     */
    public enum SourceType {
        photo,
        video,
    }

    /**
     * Kept as a String so any value can be set and parcelled unchanged; getSourceType does the
     * conversion.
     */
    private String sourceType;

    private PhotoConfig photoConfig;

    private VideoConfig videoConfig;

    /**
     * Null, empty or unmatched strings all resolve to photo, so this never returns null.
     */
    public SourceType getSourceType() {
        if (CommonUtils.isEmpty(sourceType)) {
            return SourceType.photo;
        }
        // valueOf throws IllegalArgumentException for a name matching no constant; that case maps
        // to photo instead of propagating.
        try {
            return SourceType.valueOf(sourceType);
        } catch (IllegalArgumentException e) {
            return SourceType.photo;
        }
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * When unset, a new default PhotoConfig is returned each call and not stored, so changes to it
     * are lost.
     */
    public PhotoConfig getPhotoConfig() {
        return photoConfig == null ? new PhotoConfig() : photoConfig;
    }

    public void setPhotoConfig(PhotoConfig photoConfig) {
        this.photoConfig = photoConfig;
    }

    /**
     * Same as getPhotoConfig: an unset field yields an unstored default VideoConfig with a
     * duration of 10.
     */
    public VideoConfig getVideoConfig() {
        return videoConfig == null ? new VideoConfig() : videoConfig;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public OpenCameraOption() {
    }

    /**
     * Order must match the Parcel constructor: sourceType, photoConfig, then videoConfig.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sourceType);
        dest.writeParcelable(this.photoConfig, flags);
        dest.writeParcelable(this.videoConfig, flags);
    }

    protected OpenCameraOption(Parcel in) {
        this.sourceType = in.readString();
        // Each nested type's own class loader is passed so readParcelable can locate its CREATOR.
        this.photoConfig = in.readParcelable(PhotoConfig.class.getClassLoader());
        this.videoConfig = in.readParcelable(VideoConfig.class.getClassLoader());
    }

    public static final Parcelable.Creator<OpenCameraOption> CREATOR = new Parcelable.Creator<OpenCameraOption>() {
        @Override
        public OpenCameraOption createFromParcel(Parcel source) {
            return new OpenCameraOption(source);
        }

        @Override
        public OpenCameraOption[] newArray(int size) {
            return new OpenCameraOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public static class PhotoConfig implements Parcelable {

        private boolean edit = false; // 是否开启编辑

        private EditConfig editConfig; // 编辑的配置

        public boolean isEdit() {
            return edit;
        }

        public void setEdit(boolean edit) {
            this.edit = edit;
        }

        /**
         * When unset, a new EditConfig comes back each call without being stored.
         */
        public EditConfig getEditConfig() {
            return editConfig == null ? new EditConfig() : editConfig;
        }

        public void setEditConfig(EditConfig editConfig) {
            this.editConfig = editConfig;
        }

        public PhotoConfig() {
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The edit flag is written as one byte, 1 or 0, ahead of editConfig, matching the read
            // order below.
            dest.writeByte(this.edit ? (byte) 1 : (byte) 0);
            dest.writeParcelable(this.editConfig, flags);
        }

        protected PhotoConfig(Parcel in) {
            this.edit = in.readByte() != 0;
            this.editConfig = in.readParcelable(EditConfig.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<PhotoConfig> CREATOR = new Parcelable.Creator<PhotoConfig>() {
            @Override
            public PhotoConfig createFromParcel(Parcel source) {
                return new PhotoConfig(source);
            }

            @Override
            public PhotoConfig[] newArray(int size) {
                return new PhotoConfig[size];
            }
        };
    }

    public static class VideoConfig implements Parcelable {

        private int recordDuration = 10; // 视频录制时长

        /**
         * Non-positive values read as 10: a stored 0 or -5 gives 10, while 15 gives 15.
         */
        public int getRecordDuration() {
            return this.recordDuration <= 0 ? 10 : this.recordDuration;
        }

        public void setRecordDuration(int recordDuration) {
            this.recordDuration = recordDuration;
        }

        public VideoConfig() {
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The raw value is parcelled, so a non-positive setting survives the round trip and is
            // only corrected by the getter.
            dest.writeInt(this.recordDuration);
        }

        protected VideoConfig(Parcel in) {
            this.recordDuration = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<VideoConfig> CREATOR = new Parcelable.Creator<VideoConfig>() {
            @Override
            public VideoConfig createFromParcel(Parcel source) {
                return new VideoConfig(source);
            }

            @Override
            public VideoConfig[] newArray(int size) {
                return new VideoConfig[size];
            }
        };
    }
}
