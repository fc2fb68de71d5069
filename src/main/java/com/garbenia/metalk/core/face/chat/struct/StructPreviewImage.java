package com.garbenia.metalk.core.face.chat.struct;

/**
 * Preview of an image link in a message: the original image url, its preview url and the preview's
 * size in px. Made from the url alone while the preview is not known yet ("" and 0).
 */
public class StructPreviewImage {
    public String originalUrl;
    public String previewUrl;
    public int previewWidth;
    public int previewHeight;

    public StructPreviewImage(String originalUrl, String previewUrl, int previewWidth, int previewHeight) {
        this.originalUrl = originalUrl;
        this.previewUrl = previewUrl == null ? "" : previewUrl;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    public StructPreviewImage(String originalUrl) {
        this(originalUrl, "", 0, 0);
    }
}
