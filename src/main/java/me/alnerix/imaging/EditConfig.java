/*
 * Parcelable settings for image editing: a list of integers, an int autoSelected defaulting to -1,
 * and a crop aspect ratio written as "w:h". convertCropRatio turns that ratio into a
 * height-to-width float, or -1 when it is unset or malformed.
 */
package me.alnerix.imaging;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class EditConfig implements Parcelable {

	private List<Integer> limits;

	private int autoSelected = -1;

	private String cropAspectRatio = "";

	public EditConfig() {
	}


	protected EditConfig(Parcel in) {
		limits = new ArrayList<>();
		// Fields must be read in the order writeToParcel writes them: limits, then autoSelected,
		// then cropAspectRatio.
		in.readList(limits,Integer.class.getClassLoader());
		autoSelected = in.readInt();
		cropAspectRatio = in.readString();
	}

	public List<Integer> getLimits() {
		// When unset, a new empty list is returned on each call, so additions to it are not
		// stored.
		return limits == null ? new ArrayList<>() : limits;
	}

	public void setLimits(List<Integer> limits) {
		this.limits = limits;
	}

	public int getAutoSelected() {
		return autoSelected;
	}

	public void setAutoSelected(int autoSelected) {
		this.autoSelected = autoSelected;
	}

	public String getCropAspectRatio() {
		return cropAspectRatio;
	}

	/**
	 * 设置裁剪框的默认宽高比 格式：w:h 例如，16:9，4:3
	 *
	 * @param cropAspectRatio
	 */
	public void setCropAspectRatio(String cropAspectRatio) {
		this.cropAspectRatio = cropAspectRatio;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(limits);
		dest.writeInt(autoSelected);
		dest.writeString(this.cropAspectRatio);
	}

	public static final Creator<EditConfig> CREATOR = new Creator<EditConfig>() {
		@Override
		public EditConfig createFromParcel(Parcel in) {
			return new EditConfig(in);
		}

		@Override
		public EditConfig[] newArray(int size) {
			return new EditConfig[size];
		}
	};

	public float convertCropRatio(){
		if (!TextUtils.isEmpty(cropAspectRatio)){
			// Example: "16:9" splits into "16" and "9", giving 9 / 16 = 0.5625, which is height
			// over width. "1:2:3" has three parts and gives -1.
			String[] parts = cropAspectRatio.split(":");
			if (parts.length == 2){
				try {
					String w = parts[0];
					String h = parts[1];
					if (!TextUtils.isEmpty(w) && !TextUtils.isEmpty(h)) {
						int width = Integer.parseInt(w);
						int height = Integer.parseInt(h);
						// A zero on either side returns -1, which also avoids dividing by zero.
						// The 1.0f factor forces float division, since integer 9 / 16 would be 0.
						// Non-numeric parts throw NumberFormatException, which is caught and
						// logged, and the method falls through to -1.
						if (width != 0 && height != 0)
							return (height * 1.0f) / width;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return -1f;
	}
}
