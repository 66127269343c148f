package com.zalrevio.plugin.imagebrowser;

import java.util.Arrays;

/**
 * The options of the latest browser opened, shared by its pages: the watermark, long-press save
 * and the toolbar. The plugin's Builder.build() replaces them before the browser starts.
 */
public class GlobalImageBrowserParams {
    private static volatile GlobalImageBrowserParams instance = new GlobalImageBrowserParams();

    private WaterPhotoOptions waterPhotoOptions;
    private boolean saveOnLongPress;
    private ToolbarParams toolbarParams;

    public static GlobalImageBrowserParams getInstance() {
        return instance;
    }

    public WaterPhotoOptions getWaterPhotoOptions() {
        return waterPhotoOptions;
    }

    public boolean isSaveOnLongPress() {
        return saveOnLongPress;
    }

    /** Null when the browser shows no toolbar. */
    public ToolbarParams getToolbarParams() {
        return toolbarParams;
    }

    public static class Builder {
        private final GlobalImageBrowserParams params = new GlobalImageBrowserParams();

        public Builder setWaterOptions(WaterPhotoOptions options) {
            params.waterPhotoOptions = options;
            return this;
        }

        public Builder setSaveOnLongPress(boolean saveOnLongPress) {
            params.saveOnLongPress = saveOnLongPress;
            return this;
        }

        public Builder setToolbarParams(ToolbarParams toolbarParams) {
            params.toolbarParams = toolbarParams;
            return this;
        }

        /** Makes these the shared options. */
        public GlobalImageBrowserParams build() {
            instance = params;
            return params;
        }
    }

    /** The image pages' bottom toolbar (set only when shown): its "change picture" button and that button's choices (1 camera, 2 album). */
    public static class ToolbarParams {
        private boolean show;
        private boolean showChange;
        private int[] changeOptions = new int[0];

        public void setShow(boolean show) {
            this.show = show;
        }

        public boolean showChange() {
            return showChange;
        }

        public void setShowChange(boolean showChange) {
            this.showChange = showChange;
        }

        public int[] getChangeOptions() {
            return changeOptions;
        }

        public void setChangeOptions(int[] changeOptions) {
            this.changeOptions = changeOptions;
        }

        @Override public String toString() {
            return "ToolbarParams{show=" + show + ", showChange=" + showChange
                + ", changeOption=" + Arrays.toString(changeOptions) + '}';
        }
    }
}
