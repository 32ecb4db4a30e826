/*
 * Immutable pair of a preview image URL and a larger image URL for one search result.
 */
package com.pelmelix.fotomontaje.model;

public class ImageWeb {

    private final String thumb, urlWeb;

    public ImageWeb(String thumb, String urlWeb) {
        this.thumb = thumb;
        this.urlWeb = urlWeb;
    }

    public String getThumb() {
        return thumb;
    }
    public String getUrlWeb() {
        return urlWeb;
    }
}
