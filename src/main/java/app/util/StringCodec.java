package app.util;

public class StringCodec {

    // Hands its argument back unchanged: keys, paths and messages stay as written.
    public static String decode(String s) {
        return s;
    }
}
