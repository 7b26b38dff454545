/*
 * Holds one colour choice as packed ARGB ints: a swatch colour for the picker, a background
 * colour, and three colours for the clock's form shapes. The string constructor parses hex strings
 * with Color.parseColor. getAllColors builds the fixed list of choices, and its array indices are
 * the values stored as the selected colour index.
 */
package fr.pelrovik.clockdaydream.model;

import android.graphics.Color;

public class FormColor {
    public int displayColor;
    public int backgroundColor;
    public int formColor1;
    public int formColor2;
    public int formColor3;

    /**
     * Takes colours that are already packed as ints, with no checks.
     */
    public FormColor(int displayColor, int backgroundColor, int formColor1, int formColor2, int formColor3) {
        this.displayColor = displayColor;
        this.backgroundColor = backgroundColor;
        this.formColor1 = formColor1;
        this.formColor2 = formColor2;
        this.formColor3 = formColor3;
    }

    /**
     * displayColor and backgroundColor are parsed outside the try block, so a bad string in either
     * one makes Color.parseColor's IllegalArgumentException escape the constructor.
     */
    public FormColor(String displayColor, String backgroundColor, String formColor1, String formColor2, String formColor3) {
        this.displayColor = Color.parseColor(displayColor);
        this.backgroundColor = Color.parseColor(backgroundColor);
        // On a parse failure, the form colours before the bad one are kept and the rest stay 0;
        // for example, if formColor2 fails, formColor1 is set while formColor2 and formColor3 are
        // 0.
        try {
            this.formColor1 = Color.parseColor(formColor1);
            this.formColor2 = Color.parseColor(formColor2);
            this.formColor3 = Color.parseColor(formColor3);
        } catch (Exception e) {
            // Form colors that can't be parsed are left unset
        }
    }

    /**
     * Builds a new array of new objects on each call, so a caller can change its entries without
     * affecting any other caller; the 20 entries make 20 the wallpaper index that WidgetClock and
     * ColorsAdapter use.
     */
    public static FormColor[] getAllColors() {
        FormColor[] _colors = new FormColor[] {
                new FormColor("#f44336", "#b71c1c", "#ffebee", "#e57373", "#e53935")
                , new FormColor("#e91e63", "#880e4f", "#fce4ec", "#f06292", "#d81b60")
                , new FormColor("#9c27b0", "#4a148c", "#f3e5f5", "#ba68c8", "#8e24aa")
                , new FormColor("#673ab7", "#311b92", "#ede7f6", "#9575cd", "#5e35b1")
                , new FormColor("#3f51b5", "#1a237e", "#e8eaf6", "#7986cb", "#3949ab")
                , new FormColor("#2196f3", "#0d47a1", "#e3f2fd", "#64b5f6", "#1e88e5")
                , new FormColor("#03a9f4", "#01579b", "#e1f5fe", "#4fc3f7", "#039be5")
                , new FormColor("#00bcd4", "#006064", "#e0f7fa", "#4dd0e1", "#00acc1")
                , new FormColor("#009688", "#004d40", "#e0f2f1", "#4db6ac", "#00897b")
                , new FormColor("#4caf50", "#1b5e20", "#e8f5e9", "#81c784", "#43a047")
                , new FormColor("#8bc34a", "#33691e", "#f1f8e9", "#aed581", "#7cb342")
                , new FormColor("#cddc39", "#827717", "#f9fbe7", "#dce775", "#c0ca33")
                , new FormColor("#ffeb3b", "#f57f17", "#fffde7", "#fff176", "#fdd835")
                , new FormColor("#ffc107", "#ff6f00", "#fff8e1", "#ffd54f", "#ffb300")
                , new FormColor("#ff9800", "#e65100", "#fff3e0", "#ffb74d", "#fb8c00")
                , new FormColor("#ff5722", "#bf360c", "#fbe9e7", "#ff8a65", "#f4511e")
                , new FormColor("#795548", "#3e2723", "#efebe9", "#a1887f", "#6d4c41")
                , new FormColor("#9e9e9e", "#212121", "#fafafa", "#e0e0e0", "#757575")
                , new FormColor("#607d8b", "#263238", "#eceff1", "#90a4ae", "#546e7a")
                , new FormColor("#000000", "#000000", "#fafafa", "#e0e0e0", "#757575")
        };
        return _colors;
    }
}
