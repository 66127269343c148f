package com.zalrevio.plugin.sqlite;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnicodeConverter {

    /**
     * 将带\\u的unicode字符串转解码成字符串
     */
    public static String mixToString(String unicodeString) {
        int unicodeStringLength = unicodeString.length();
        Pattern pattern = Pattern.compile("\\\\u[a-f0-9A-F]{1,4}");
        Matcher matcher = pattern.matcher(unicodeString);
        int prePos = 0;
        StringBuilder retBuilder = new StringBuilder();
        while (matcher.find()) {
            String group = matcher.group();
            String replacement = decodeUnicodeEscape(group);
            int currentPos = matcher.start();
            // Copies the plain text between matches, then the decoded character.
            retBuilder.append(unicodeString, prePos, currentPos);
            retBuilder.append(replacement);
            prePos = currentPos + group.length();
        }
        retBuilder.append(unicodeString, prePos, unicodeStringLength);
        return retBuilder.toString();
    }

    private static String decodeUnicodeEscape(String unicodeEscapeLiteral) {
        StringBuilder retBuilder = new StringBuilder();
        String[] tmp = unicodeEscapeLiteral.split("\\\\u");
        for (int i = 1; i < tmp.length; i++) {
            retBuilder.append((char) Integer.parseInt(tmp[i], 16));
        }
        return retBuilder.toString();
    }

    /**
     * 消除不可见字符
     */
    private static String removeInvisibleChars(String s) {
        StringBuilder dest = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char tmp = s.charAt(i);
            // Converting to hex and parsing back yields the char's own value, so the switch
            // compares code points; listed values are dropped and all others kept.
            Integer integer = Integer.valueOf(Integer.toHexString(tmp), 16);
            switch (integer) {
                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                case 160:
                case 8232:
                case 8233:
                case 65279:
                    dest.append("");
                    break;
                default:
                    dest.append(tmp);
            }
        }
        return dest.toString();
    }
}
