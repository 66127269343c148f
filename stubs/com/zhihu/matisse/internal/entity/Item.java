/*
 * Stand-in for the Matisse image picker library (com.zhihu.matisse, used here as the app's fork;
 * no registry serves it): only the members the app calls.
 */
package com.zhihu.matisse.internal.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/** One image of the album or preview, and the path of its edited copy once it has one. */
public class Item implements Parcelable {

    public final Uri uri;

    private String editedPath;

    public Item(String path) {
        uri = Uri.fromFile(new File(path));
    }

    protected Item(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        editedPath = in.readString();
    }

    public Uri getContentUri() {
        return uri;
    }

    public String getEditedPath() {
        return editedPath;
    }

    public void setEditedPath(String editedPath) {
        this.editedPath = editedPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(editedPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
