/*
 * Describes one block of a page as Gson decodes it: a type string, a raw content string, a format
 * string and a nested Options object. Options groups the block's settings, such as link url and
 * target, image and placeholder urls, caption, size and source url; any key absent from the JSON
 * leaves its field null or 0.
 */
package com.melneto.edp.models;

import com.google.gson.annotations.SerializedName;

public class CmsPageContent {

    @SerializedName("id")
    private int mId;

    @SerializedName("type")
    private String mType;

    /**
     * The content is kept as an unparsed string and the format is stored beside it; nothing here
     * interprets either one.
     */
    @SerializedName("content")
    private String mContent;

    @SerializedName("format")
    private String mFormat;

    @SerializedName("options")
    private Options mOptions;

    public int getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getContent() {
        return mContent;
    }

    public String getFormat() {
        return mFormat;
    }

    public Options getOptions() {
        return mOptions;
    }

    public class Options {

        @SerializedName("url")
        private String mUrl;

        @SerializedName("target")
        private String mTarget;

        @SerializedName("image_url")
        private String mImageUrl;

        @SerializedName("caption")
        private String mCaption;

        /**
         * Height and width are ints that read as 0 when the JSON omits them, so a caller cannot
         * tell a missing size from a size of zero.
         */
        @SerializedName("height")
        private int mHeight;

        @SerializedName("width")
        private int mWidth;

        @SerializedName("placeholder_url")
        private String mPlaceholderUrl;

        @SerializedName("source_url")
        private String mSourceUrl;

        public String getUrl() {
            return mUrl;
        }

        public String getTarget() {
            return mTarget;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public String getCaption() {
            return mCaption;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getWidth() {
            return mWidth;
        }

        public String getPlaceholderUrl() {
            return mPlaceholderUrl;
        }

        public String getSourceUrl() {
            return mSourceUrl;
        }
    }
}
