/*
 * Parcelable request for image editing: a list of source and destination path pairs plus an
 * EditConfig. Getters substitute an empty list or a fresh EditConfig for null fields, so callers
 * need no null checks. Those substitutes are never stored, so changing them has no effect. Each
 * PathGroup resolves its paths through CommonUtils.parsePath on every read and validates itself
 * with checkValid.
 */
package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.library_photo.util.Checker;
import com.zalrevio.library_photo.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.EditConfig;

public class EditImageOption implements Parcelable {

    private List<PathGroup> pathGroups;

    private EditConfig option;

    /**
     * When unset, this returns a new empty list each call, and items added to it are lost; use
     * setPathGroups to keep a list.
     */
    public List<PathGroup> getPathGroups() {
        return pathGroups == null ? new ArrayList<PathGroup>() : pathGroups;
    }

    public void setPathGroups(List<PathGroup> pathGroups) {
        this.pathGroups = pathGroups;
    }

    public EditConfig getOption() {
        return option == null ? new EditConfig() : option;
    }

    public void setOption(EditConfig option) {
        this.option = option;
    }

    public EditImageOption() {
    }

    /**
     * Field order here must match the Parcel constructor: pathGroups first, then option.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.pathGroups);
        dest.writeParcelable(this.option, flags);
    }

    protected EditImageOption(Parcel in) {
        // A null list written by writeTypedList comes back as null here, which getPathGroups then
        // hides behind an empty list.
        this.pathGroups = in.createTypedArrayList(PathGroup.CREATOR);
        this.option = in.readParcelable(EditConfig.class.getClassLoader());
    }

    public static final Parcelable.Creator<EditImageOption> CREATOR = new Parcelable.Creator<EditImageOption>() {
        @Override
        public EditImageOption createFromParcel(Parcel source) {
            return new EditImageOption(source);
        }

        @Override
        public EditImageOption[] newArray(int size) {
            return new EditImageOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public static class PathGroup implements Parcelable {

        private String srcPath; // 待处理图片的路径

        private String destPath; // 处理后保存到的路径

        /**
         * Returns the stored path as rewritten by CommonUtils.parsePath, while the raw value is
         * what gets parcelled.
         */
        public String getSrcPath() {
            return CommonUtils.parsePath(srcPath);
        }

        public void setSrcPath(String srcPath) {
            this.srcPath = srcPath;
        }

        public String getDestPath() {
            return CommonUtils.parsePath(destPath);
        }

        public void setDestPath(String destPath) {
            this.destPath = destPath;
        }

        /**
         * Returns an error message for the caller to report, or null when the pair is usable; the
         * checks run on the parsed paths, not the raw fields.
         */
        public String checkValid() {
            String srcPath = getSrcPath();
            String destPath = getDestPath();
            if (CommonUtils.isEmpty(srcPath) || CommonUtils.isEmpty(destPath)) {
                return "srcPath或destPath不能为空";
            }
            if (!Checker.isValidPath(srcPath)) {
                return "srcPath文件不存在";
            }
            // Only srcPath has to exist already; destPath is just handed to Checker.checkValid.
            Checker.checkValid(destPath);
            return null;
        }

        /**
         * Writes the raw paths, so parsing happens again through the getters after unparcelling.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.srcPath);
            dest.writeString(this.destPath);
        }

        public PathGroup() {
        }

        protected PathGroup(Parcel in) {
            this.srcPath = in.readString();
            this.destPath = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<PathGroup> CREATOR = new Parcelable.Creator<PathGroup>() {
            @Override
            public PathGroup createFromParcel(Parcel source) {
                return new PathGroup(source);
            }

            @Override
            public PathGroup[] newArray(int size) {
                return new PathGroup[size];
            }
        };
    }
}
