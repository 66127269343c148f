/*
 * Builds 7-Zip command lines with every path single-quoted, runs them through P7ZipApi and returns
 * its integer result, passing the elapsed milliseconds to L.d. compress adds the sources to a 7z
 * archive at compression level 3, and deCompress extracts an archive into extraPath, overwriting
 * existing files.
 */
package com.zalrevio.plugin.sevenzip;

import com.hzy.libp7zip.P7ZipApi;
import com.zalrevio.core.L;

public class SevenZipCommand {

    private static final String TAG = "SevenZipCommand";

    public static int compress(String target, String[] source) {
        StringBuilder builder = new StringBuilder();
        builder.append("7z a -t7z ");
        // Quoting keeps a path with spaces as one argument; a'b becomes 'a'"'"'b'.
        String sCompressFile = quote(target) + " ";
        builder.append(sCompressFile);
        for (String s : source) {
            String sSourceFile = quote(s) + " ";
            builder.append(sSourceFile);
        }
        builder.append("-mx=3");
        return executeCommand(builder.toString());
    }

    public static int deCompress(String target, String extraPath) {
        String sCompressFile = quote(target) + " ";
        // The -o switch and its path are quoted together so they form a single token.
        String sOutFile = quote("-o" + extraPath) + " ";
        String cmd = "7z x " + sCompressFile + sOutFile + "-aoa ";
        return executeCommand(cmd);
    }

    /** One argument in single quotes; a quote inside it is closed, given in double quotes and reopened. */
    private static String quote(String arg) {
        return "'" + arg.replace("'", "'\"'\"'") + "'";
    }

    private static int executeCommand(String cmd) {
        long time = System.currentTimeMillis();
        int result = P7ZipApi.executeCommand(cmd);
        L.d(TAG, "executeCommand() called cost time = " + (System.currentTimeMillis() - time) + "ms");
        return result;

    }

}
