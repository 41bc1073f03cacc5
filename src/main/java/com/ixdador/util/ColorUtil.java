package com.ixdador.util;

import java.util.regex.Pattern;

/**
 * Turns the '&' colour and format codes used in the config into the section-sign codes the client
 * shows.
 */
public final class ColorUtil {
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private ColorUtil() {
    }

    public static String color(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("\u00a7$1");
    }
}
