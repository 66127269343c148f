package com.zalrevio.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * String helpers shared by the plugins.
 */
public class StrUtils {

    /**
     * True for null, "" and text made only of whitespace.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * The throwable's stack trace as text, for error answers sent to JS; "" for null.
     */
    public static String transformThrowable(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }
}
