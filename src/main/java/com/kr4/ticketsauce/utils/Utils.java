/*
 * Static helpers that capitalise the first letter of each space-separated word, and that convert
 * the screen's pixel height or width into density-independent units using the display metrics of a
 * Context's resources.
 */
package com.kr4.ticketsauce.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class Utils {

    public static String toTitleCase(String str) {

        if (str == null || str.trim().equals("")) {
            return str;
        }

        // Splitting on a single space gives empty pieces for runs of spaces; these are skipped
        // below, so "a  bc" becomes "A Bc".
        String[] strArray = str.split(" ");
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < strArray.length; i++) {
            if (strArray[i].length() != 0) {
                if (strArray[i].length() == 1) {
                    buffer.append(Character.toUpperCase(strArray[i].charAt(0))).append(" ");
                } else {
                    buffer.append(Character.toUpperCase(strArray[i].charAt(0)))
                            .append(strArray[i].substring(1)).append(" ");
                }
            }
        }
        // Trimming drops the space appended after the last word.
        return buffer.toString().trim();
    }

    public static float getHeightDp(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Example: a height of 1920 pixels at density 3.0 gives 640.
        return displayMetrics.heightPixels / displayMetrics.density;
    }

    public static float getWidthDp(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.density;
    }
}
