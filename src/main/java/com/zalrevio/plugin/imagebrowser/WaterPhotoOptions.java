/*
 * Holds an immutable watermark description. The Builder collects values through chained setters,
 * and build() copies them into public final fields, so a built instance does not change when the
 * Builder is used again. A setter that is never called leaves null for a string and 0 for an
 * orientation.
 */
package com.zalrevio.plugin.imagebrowser;

/**
 * The watermark a saved picture gets: its text, colours ("#RRGGBB" / "#AARRGGBB") and where it
 * sits (each orientation 1 = left/top, 2 = centre, 3 = right/bottom).
 */
public class WaterPhotoOptions {
    public final String text;
    public final String textColor;
    public final String textBackground;
    public final int text_horizontal_orient;
    public final int text_vertical_orient;

    private WaterPhotoOptions(Builder builder) {
        this.text = builder.text;
        this.textColor = builder.textColor;
        this.textBackground = builder.textBackground;
        this.text_horizontal_orient = builder.horizontalOrient;
        this.text_vertical_orient = builder.verticalOrient;
    }

    public static class Builder {
        private String text;
        private String textColor;
        private String textBackground;
        private int horizontalOrient;
        private int verticalOrient;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(String textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setTextBackgroundColor(String textBackground) {
            this.textBackground = textBackground;
            return this;
        }

        /**
         * The value is stored as given; nothing here checks that it is 1, 2 or 3.
         */
        public Builder setTextHorizontalOrient(int orient) {
            this.horizontalOrient = orient;
            return this;
        }

        public Builder setTextVerticalOrient(int orient) {
            this.verticalOrient = orient;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several option sets.
         */
        public WaterPhotoOptions build() {
            return new WaterPhotoOptions(this);
        }
    }
}
