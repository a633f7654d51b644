package util;

public final class Strings {

    private Strings() {}

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }
}
