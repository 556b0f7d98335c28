/*
 * Three image format names, each returned by toString as the same text as its constant.
 */
package com.example.uniplugin_img;

public enum OutputImageFormat  {
    I420("I420"),
    NV21("NV21"),
    JPEG("JPEG");

    private String friendlyName;

    OutputImageFormat(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    @Override
    public String toString() {
        return friendlyName;
    }
    
}
