/*
 * Each setter stores its value in a Java field for the getters and in number fields 0 to 2 of the
 * engine record; a field that is never set reads back as 0.
 */
package com.pelvifen;

/**
 * Capture parameters for dvcSetVideoParams. A zero field keeps the previous value.
 */
public class VideoData extends PelvifenData {
    private int width_;
    private int height_;
    private int framerate_;

    public int getWidth()     { return width_; }
    public int getHeight()    { return height_; }
    public int getFramerate() { return framerate_; }

    public void setWidth(int width)         { width_ = width; setNumber(0, width); }
    public void setHeight(int height)       { height_ = height; setNumber(1, height); }
    public void setFramerate(int framerate) { framerate_ = framerate; setNumber(2, framerate); }
}
