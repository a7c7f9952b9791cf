// Stand-in for the streaming SDK's Size: a picture size in pixels.
package com.streamaxia.android.utils;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
