/*
 * Carries one news image reference, fixed when the object is built.
 */
package com.lanritro.pstvcm;

public class NewsModel {

    private final String image;

    public NewsModel(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
