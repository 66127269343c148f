/*
 * Holds the settings for opening a web page: the target URL, optional share data, navigation bar
 * styling, a refresh button, the progress bar and several flags. It carries them between
 * components as a Parcelable. The nested Share, NavBar and Refresh types each parcel their own
 * fields, and the outer class writes them with writeParcelable in a fixed order that its Parcel
 * constructor reads back. vaild checks the URL and the share block and returns a message, or null
 * when every check passes. Several color, size and position getters substitute a default when the
 * stored value is empty, zero or out of range.
 */
package com.zalrevio.library_webview.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: web页面的数据
 */
public class WebConfig implements Parcelable {

    private String url;
    /**
     * Optional; when null, vaild skips all share checks.
     */
    private Share share;
    private NavBar navBar;
    private boolean isShowRefresh;
    private String bindCallMethod;
    private Refresh refresh;
    private boolean showFloatReturn;
    /**
     * Field defaults apply only to the no-arg constructor. The Parcel constructor overwrites every
     * field with whatever was written, which may be null.
     */
    private String floatReturnColor = "#000000";
    /**
     * Cookie clearing is on unless turned off.
     */
    private boolean clearCookie = true;
    private boolean progressHide = false;
    private String progressColor = "#1CBD27";
    private boolean forceLandSpace;
    private boolean addImageLongPress;
    private boolean showLoadFailView;

    /**
     * @return 有效性判断，非法就返回方便提示的信息
     */
    public String vaild() {
        if (TextUtils.isEmpty(url) || !(url.startsWith("http") || url.startsWith("file"))) {
            return "打开网页地址不合法";
        }
        // When share is present, its link must start with "http", so a "file" link fails here even
        // though it is allowed for url. A title is required. Description, thumbnail and sortOrder
        // are not checked.
        if (share != null) {
            //分享参数合法性验证
            String webpageUrl = share.getWebpageUrl();
            if (TextUtils.isEmpty(webpageUrl) || !webpageUrl.startsWith("http")) {
                return "网页或分享链接地址不合法";
            }
            if (TextUtils.isEmpty(share.getTitle())) {
                return "分享标题不能为空";
            }
        }
        // Null means every check passed. Otherwise the first failing check's message is returned
        // and later checks are not reached.
        return null;
    }

    public WebConfig() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A field added to one method
     * must be added at the same position in the other, or every later field is read from the wrong
     * bytes.
     */
    protected WebConfig(Parcel in) {
        url = in.readString();
        // A nested object written as null reads back as null, so absent share, navBar or refresh
        // stay absent after the round trip.
        share = in.readParcelable(Share.class.getClassLoader());
        navBar = in.readParcelable(NavBar.class.getClassLoader());
        // Booleans travel as a single byte: 1 for true, 0 for false, and any nonzero value reads
        // as true.
        isShowRefresh = in.readByte() != 0;
        bindCallMethod = in.readString();
        refresh = in.readParcelable(Refresh.class.getClassLoader());
        showFloatReturn = in.readByte() != 0;
        floatReturnColor = in.readString();
        clearCookie = in.readByte() != 0;
        progressHide = in.readByte() != 0;
        progressColor = in.readString();
        forceLandSpace = in.readByte() != 0;
        addImageLongPress = in.readByte() != 0;
        showLoadFailView = in.readByte() != 0;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeParcelable(share, flags);
        dest.writeParcelable(navBar, flags);
        // The byte encoding here must match the readByte() != 0 checks in the Parcel constructor.
        dest.writeByte((byte) (isShowRefresh ? 1 : 0));
        dest.writeString(bindCallMethod);
        dest.writeParcelable(refresh, flags);
        dest.writeByte((byte) (showFloatReturn ? 1 : 0));
        dest.writeString(floatReturnColor);
        dest.writeByte((byte) (clearCookie ? 1 : 0));
        dest.writeByte((byte) (progressHide ? 1 : 0));
        dest.writeString(progressColor);
        dest.writeByte((byte) (forceLandSpace ? 1 : 0));
        dest.writeByte((byte) (addImageLongPress ? 1 : 0));
        dest.writeByte((byte) (showLoadFailView ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR. It rebuilds instances through the protected Parcel
     * constructor.
     */
    public static final Creator<WebConfig> CREATOR = new Creator<WebConfig>() {
        @Override
        public WebConfig createFromParcel(Parcel in) {
            return new WebConfig(in);
        }

        @Override
        public WebConfig[] newArray(int size) {
            return new WebConfig[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Share getShare() {
        return share;
    }

    public void setShare(Share share) {
        this.share = share;
    }

    public NavBar getNavBar() {
        return navBar;
    }

    public void setNavBar(NavBar navBar) {
        this.navBar = navBar;
    }

    public boolean isShowRefresh() {
        return isShowRefresh;
    }

    public void setShowRefresh(boolean showRefresh) {
        isShowRefresh = showRefresh;
    }

    public String getBindCallMethod() {
        return bindCallMethod;
    }

    public void setBindCallMethod(String bindCallMethod) {
        this.bindCallMethod = bindCallMethod;
    }

    public Refresh getRefresh() {
        return refresh;
    }

    public void setRefresh(Refresh refresh) {
        this.refresh = refresh;
    }

    public boolean isShowFloatReturn() {
        return showFloatReturn;
    }

    public void setShowFloatReturn(boolean showFloatReturn) {
        this.showFloatReturn = showFloatReturn;
    }

    public String getFloatReturnColor() {
        // A null or empty value falls back to black, the same as the field default. So a null
        // carried through a parcel still gives a usable color string.
        return TextUtils.isEmpty(floatReturnColor) ? "#000000" : floatReturnColor;
    }

    public void setFloatReturnColor(String floatReturnColor) {
        this.floatReturnColor = floatReturnColor;
    }

    public boolean isClearCookie() {
        return clearCookie;
    }

    public void setClearCookie(boolean clearCookie) {
        this.clearCookie = clearCookie;
    }

    public boolean isProgressHide() {
        return progressHide;
    }

    public void setProgressHide(boolean progressHide) {
        this.progressHide = progressHide;
    }

    public String getProgressColor() {
        // Same fallback as the float-return color, using the field's default green.
        return TextUtils.isEmpty(progressColor) ? "#1CBD27" : progressColor;
    }

    public void setProgressColor(String progressColor) {
        this.progressColor = progressColor;
    }

    public boolean isForceLandSpace() {
        return forceLandSpace;
    }

    public void setForceLandSpace(boolean forceLandSpace) {
        this.forceLandSpace = forceLandSpace;
    }

    public boolean isAddImageLongPress() {
        return addImageLongPress;
    }

    public void setAddImageLongPress(boolean addImageLongPress) {
        this.addImageLongPress = addImageLongPress;
    }

    public boolean isShowLoadFailView() {
        return showLoadFailView;
    }

    public void setShowLoadFailView(boolean showLoadFailView) {
        this.showLoadFailView = showLoadFailView;
    }

    public static class Share implements Parcelable {

        private String title;
        private String webpageUrl;
        private String description;
        private String thumbData;
        /**
         * Holds share type codes from ShareItem; its order is the order of the returned share
         * items. It is null on a Share built with the no-arg constructor until set.
         */
        private List<Integer> sortOrder;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getWebpageUrl() {
            return webpageUrl;
        }

        public void setWebpageUrl(String webpageUrl) {
            this.webpageUrl = webpageUrl;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getThumbData() {
            return thumbData;
        }

        public void setThumbData(String thumbData) {
            this.thumbData = thumbData;
        }

        public List<Integer> getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(List<Integer> sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(webpageUrl);
            dest.writeString(description);
            dest.writeString(thumbData);
            // sortOrder is written last, after the four strings, matching the read order in the
            // Share Parcel constructor.
            dest.writeList(sortOrder);
        }

        public Share() {

        }

        protected Share(Parcel in) {
            title = in.readString();
            webpageUrl = in.readString();
            description = in.readString();
            thumbData = in.readString();
            // A fresh list is assigned before readList fills it, because readList appends into an
            // existing list rather than creating one.
            sortOrder = new ArrayList<>();
            in.readList(sortOrder, Integer.class.getClassLoader());
        }

        public static final Creator<Share> CREATOR = new Creator<Share>() {
            @Override
            public Share createFromParcel(Parcel in) {
                return new Share(in);
            }

            @Override
            public Share[] newArray(int size) {
                return new Share[size];
            }
        };
    }

    public static class NavBar implements Parcelable {
        /**
         * Defaults used when the page sets no style. The getters fall back to these same values
         * when a stored string is empty.
         */
        private String barColor = "#FFFFFF";
        private String barButtonColor = "#7D7D7D";
        private String barTitle = "";
        private String barTitleColor = "#000000";
        private int barPosition = 0;
        private int barFontSize = 18;

        public NavBar() {

        }

        /**
         * Same field order as NavBar.writeToParcel: four strings, then position and font size as
         * ints.
         */
        protected NavBar(Parcel in) {
            barColor = in.readString();
            barButtonColor = in.readString();
            barTitle = in.readString();
            barTitleColor = in.readString();
            barPosition = in.readInt();
            barFontSize = in.readInt();
        }

        public static final Creator<NavBar> CREATOR = new Creator<NavBar>() {
            @Override
            public NavBar createFromParcel(Parcel in) {
                return new NavBar(in);
            }

            @Override
            public NavBar[] newArray(int size) {
                return new NavBar[size];
            }
        };

        public String getBarColor() {
            return TextUtils.isEmpty(barColor) ? "#FFFFFF" : barColor;
        }

        public void setBarColor(String barColor) {
            this.barColor = barColor;
        }

        public String getBarButtonColor() {
            return TextUtils.isEmpty(barButtonColor) ? "#7D7D7D" : barButtonColor;
        }

        public void setBarButtonColor(String barButtonColor) {
            this.barButtonColor = barButtonColor;
        }

        public String getBarTitle() {
            // Unlike the color getters, this has no fallback, so a null title read from a parcel
            // is returned as null.
            return barTitle;
        }

        public void setBarTitle(String barTitle) {
            this.barTitle = barTitle;
        }

        public String getBarTitleColor() {
            return TextUtils.isEmpty(barTitleColor) ? "#000000" : barTitleColor;
        }

        public void setBarTitleColor(String barTitleColor) {
            this.barTitleColor = barTitleColor;
        }

        public int getBarPosition() {
            // Only 0 and 1 are accepted. Any other stored value, for example 5 or -1, reads as 0.
            return barPosition == 0 || barPosition == 1 ? barPosition : 0;
        }

        public void setBarPosition(int barPosition) {
            this.barPosition = barPosition;
        }

        public int getBarFontSize() {
            // Only zero is replaced, giving 18. Negative sizes pass through unchanged.
            return barFontSize == 0 ? 18 : barFontSize;
        }

        public void setBarFontSize(int barFontSize) {
            this.barFontSize = barFontSize;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the raw fields rather than the getter results. An out-of-range position or a
            // zero font size survives the round trip and is corrected only when read through the
            // getters.
            dest.writeString(barColor);
            dest.writeString(barButtonColor);
            dest.writeString(barTitle);
            dest.writeString(barTitleColor);
            dest.writeInt(barPosition);
            dest.writeInt(barFontSize);
        }
    }

    public static class Refresh implements Parcelable {

        private String iconPath;
        private String title = "";
        private String titleColor = "#000000";
        private String url;
        private int fontSize = 16;
        /**
         * Default target is 2; getTarget also maps invalid values to 2.
         */
        private int target = 2;

        public Refresh() {
        }

        /**
         * Same order as Refresh.writeToParcel: four strings, then font size and target.
         */
        protected Refresh(Parcel in) {
            iconPath = in.readString();
            title = in.readString();
            titleColor = in.readString();
            url = in.readString();
            fontSize = in.readInt();
            target = in.readInt();
        }

        public static final Creator<Refresh> CREATOR = new Creator<Refresh>() {
            @Override
            public Refresh createFromParcel(Parcel in) {
                return new Refresh(in);
            }

            @Override
            public Refresh[] newArray(int size) {
                return new Refresh[size];
            }
        };

        public String getIconPath() {
            return iconPath;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitleColor() {
            // A null or empty color falls back to black, matching the field default.
            return TextUtils.isEmpty(titleColor) ? "#000000" : titleColor;
        }

        public void setTitleColor(String titleColor) {
            this.titleColor = titleColor;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getFontSize() {
            // Zero reads as 16, the field default. Other values, including negatives, are returned
            // as stored.
            return fontSize == 0 ? 16 : fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public int getTarget() {
            // Only 1 and 2 are accepted. For example, a stored 0 or 3 reads as 2.
            return target == 1 || target == 2 ? target : 2;
        }

        public void setTarget(int target) {
            this.target = target;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Raw values are written, so getter defaults are applied again after unparceling.
            dest.writeString(iconPath);
            dest.writeString(title);
            dest.writeString(titleColor);
            dest.writeString(url);
            dest.writeInt(fontSize);
            dest.writeInt(target);
        }
    }

}
