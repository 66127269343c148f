/*
 * Results are built through the two factories, which copy both paths from a PathGroup, and are
 * written to a Parcel and read back field by field.
 */
package com.zalrevio.library_photo.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.library_photo.option.EditImageOption;

/**
 * One path group of editImage: code 0 when the edited image is at destPath, or an error code
 * with the reason. Parcelable, as pending results are kept in the saved instance state.
 */
public class EditImageResult implements Parcelable {

    private int code;

    private String srcPath;

    private String destPath;

    private String message;

    public static EditImageResult success(EditImageOption.PathGroup pathGroup) {
        // A success is an error with code 0 and no message. pathGroup must not be null in either
        // factory.
        return error(0, pathGroup, null);
    }

    public static EditImageResult error(int code, EditImageOption.PathGroup pathGroup, String message) {
        EditImageResult result = new EditImageResult();
        result.code = code;
        result.srcPath = pathGroup.getSrcPath();
        result.destPath = pathGroup.getDestPath();
        result.message = message;
        return result;
    }

    /**
     * The constructor is private, so results come only from the factories or from a Parcel.
     */
    private EditImageResult() {
    }

    /**
     * Fields are read in the order writeToParcel writes them: code, srcPath, destPath, message.
     * Changing one order without the other would swap the fields.
     */
    protected EditImageResult(Parcel in) {
        code = in.readInt();
        srcPath = in.readString();
        destPath = in.readString();
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(srcPath);
        dest.writeString(destPath);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this CREATOR field to rebuild results, and arrays of them, from a Parcel.
     */
    public static final Creator<EditImageResult> CREATOR = new Creator<EditImageResult>() {
        @Override
        public EditImageResult createFromParcel(Parcel source) {
            return new EditImageResult(source);
        }

        @Override
        public EditImageResult[] newArray(int size) {
            return new EditImageResult[size];
        }
    };
}
