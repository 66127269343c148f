package com.zalrevio.library_photo.option;

import com.zalrevio.library_photo.util.CommonUtils;

import java.util.List;

/**
 * imageProcess options, built by Gson from the JS object. Unless keepOrigin, the image is scaled
 * to fit a width x height box (1080 x 1920 when not given). ratio is the JPEG quality / 100
 * (0.8 when not given; values outside (0, 1] read as 1, which keeps the quality). A missing
 * watermarkConfig draws no watermark.
 */
public class ImageProcessOption {

    private boolean keepOrigin = false;

    private int width = 1080;

    private int height = 1920;

    private float ratio = 0.8f;

    private boolean saveToAlbum = false;

    private WatermarkConfig watermarkConfig;

    public boolean isKeepOrigin() {
        return keepOrigin;
    }

    public int getWidth() {
        return width <= 0 ? 1080 : width;
    }

    public int getHeight() {
        return height <= 0 ? 1920 : height;
    }

    public float getRatio() {
        return ratio <= 0 || ratio > 1 ? 1.0f : ratio;
    }

    public boolean isSaveToAlbum() {
        return saveToAlbum;
    }

    public WatermarkConfig getWatermarkConfig() {
        return watermarkConfig;
    }

    /**
     * A strip of text lines (each with an optional icon) drawn across the image. Alignment and
     * position are kept as the raw strings and read as enums, falling back to left / bottom.
     */
    public static class WatermarkConfig {

        public enum TextAlignment {
            left,
            center,
            right,
        }

        public enum BoardPosition {
            top,
            center,
            bottom,
        }

        private List<TextColumn> textColumns;

        private String textAlignment;

        private String boardPosition;

        private String textBackground = "#80000000";

        public List<TextColumn> getTextColumns() {
            return textColumns;
        }

        public TextAlignment getTextAlignment() {
            try {
                return TextAlignment.valueOf(textAlignment);
            } catch (RuntimeException e) {
                return TextAlignment.left;
            }
        }

        public BoardPosition getBoardPosition() {
            try {
                return BoardPosition.valueOf(boardPosition);
            } catch (RuntimeException e) {
                return BoardPosition.bottom;
            }
        }

        public String getTextBackground() {
            return CommonUtils.isEmpty(textBackground) ? "#80000000" : textBackground;
        }

        /** One line of the strip: text in textColor (white when not given), icon file before it. */
        public static class TextColumn {

            private String text;

            private String textColor;

            private String iconPath;

            public String getText() {
                return text == null ? "" : text;
            }

            public String getTextColor() {
                return CommonUtils.isEmpty(textColor) ? "#FFFFFF" : textColor;
            }

            public String getIconPath() {
                return CommonUtils.parsePath(iconPath);
            }
        }
    }
}
