package com.appnext.core;

/**
 * The module's images as base64 PNGs: "close" (a dark disc with a white cross) and "loader" (a
 * white ring), 24x24 placeholders.
 */
public class Data {

    private static final String CLOSE = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAgUlEQVR42s2Wyw3AMAhDGYf95+kutKeqB3Cd8Gkt5YaeE0ggIoRU9fCWZBRBS8xW4Usmu3DKJAuHJlVw1yQKsktvIBQDDewhBEcx1AkiALMBKvceiIHfJkzBLBBVbPZW7MD/Y9CaonSR26/p5w+tpFW0N7uRdj0ycEZG5sjQr/y2nEVL8n+au09xAAAAAElFTkSuQmCC";
    private static final String LOADER = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAWUlEQVR42u1WwREAIAhy/6VtgkwT6JH8lTwJNEvAN7AOvAhq8xKJN0FtHpLcjp2q6y7uWI+QYIkAJW3Y68MphuADArpMn3w0uFXQzU5i15LAkUSmJPSRZ8sCUl9L7SMZ9CUAAAAASUVORK5CYII=";

    public static String getImage(String key) {
        if (key.equals("close")) {
            return CLOSE;
        }
        if (key.equals("loader")) {
            return LOADER;
        }
        return null;
    }
}
