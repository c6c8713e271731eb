/*
 * Turns the reader settings held in GlobalVariable into inline CSS fragments and pixel numbers for
 * EPUB pages. It uses fixed tables for font size, side margin and day/night colors. Every method
 * reads the current setting at call time, so results follow whatever was last stored, for example
 * by EPUBSettingManager.
 */
package com.galmebex.dp.books.android.reader.epub;

import com.galmebex.dp.books.android.global.GlobalVariable;

public class Css {
    private static Integer[] TextSize = {12, 15, 18, 20};
    private static Integer[] Padding = {30, 50, 70};
    private static String[] ModeNight = {"white", "black"};
    private static String[] ModeDay = {"#535353", "#eeeeee"};

    public static Boolean isHorizon(GlobalVariable global) {
        return global.getEpubPageIsHorizon();
    }

    public static String getTextSize(GlobalVariable global) {
        // The setting index picks from the table: 0 gives 12px, 1 gives 15px, 2 gives 18px, and
        // any other value, negatives included, gives 20px. For example, setting 2 yields
        // "font-size: 18px;".
        int textSize = TextSize[1];
        switch (global.getEpubSettingTextSize()) {
            case 0:
                textSize = TextSize[0];
                break;
            case 1:
                textSize = TextSize[1];
                break;
            case 2:
                textSize = TextSize[2];
                break;
            default:
                textSize = TextSize[3];
                break;
        }

        return "font-size: " + textSize + "px;";
    }

    public static String getPadding(GlobalVariable global) {
        // The index maps as 0 to 30, 1 to 50 and anything else to 70, applied to both sides. For
        // example, setting 1 gives "margin-left: 50px;margin-right: 50px;".
        int padding = Padding[1];
        switch (global.getEpubPadding()) {
            case 0:
                padding = Padding[0];
                break;
            case 1:
                padding = Padding[1];
                break;
            default:
                padding = Padding[2];
                break;
        }

        return "margin-left: " + padding + "px;margin-right: " + padding + "px;";
    }

    public static String getColor(GlobalVariable global) {
        // The night pair is the default, and only a true day flag swaps in the ModeDay pair.
        String btnColor = ModeNight[0];
        String bkColor = ModeNight[1];

        if (global.getEpubModeIsDay()) {
            btnColor = ModeDay[0];
            bkColor = ModeDay[1];
        }

        return "color: " + btnColor + ";background-color: " + bkColor + ";";
    }


    public static int getRatioMargin(GlobalVariable global) {
        // Uses the same index-to-pixel choice as getPadding, but returns the bare number for
        // layout math.
        int padding = Padding[1];
        switch (global.getEpubPadding()) {
            case 0:
                padding = Padding[0];
                break;
            case 1:
                padding = Padding[1];
                break;
            default:
                padding = Padding[2];
                break;
        }

        return padding;
    }

    public static int getNotePadding(GlobalVariable global) {
        // Each margin is multiplied by its own factor: 0 gives 30*30=900, 1 gives 50*26=1300, and
        // any other value gives 70*22=1540.
        int padding = Padding[1];
        switch (global.getEpubPadding()) {
            case 0:
                padding = Padding[0] * 30;
                break;
            case 1:
                padding = Padding[1] * 26;
                break;
            default:
                padding = Padding[2] * 22;
                break;
        }

        return padding;
    }

}
