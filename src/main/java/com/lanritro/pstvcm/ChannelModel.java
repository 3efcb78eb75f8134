/*
 * Holds one channel entry as six strings fixed at construction: id, name, image, two color values
 * and a text color. Nothing is validated or parsed, so callers get back exactly what was passed
 * in, null included.
 */
package com.lanritro.pstvcm;

public class ChannelModel {

    private final String id;
    private final String name;
    private final String image;
    private final String color;
    private final String color2;
    private final String textcolor;

    public ChannelModel(String id, String name, String image, String color, String color2, String textcolor) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.color = color;
        this.color2 = color2;
        this.textcolor = textcolor;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getColor() {
        return color;
    }

    public String getColor2() {
        return color2;
    }

    /**
     * Returns the same field as getTextcolor.
     */
    public String textcolor() {
        return textcolor;
    }

    public String getTextcolor() {
        return textcolor;
    }
}
