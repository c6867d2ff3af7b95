/*
 * Formats one G-code-style line from stored numbers. It writes a G word, then M, X, Y, S and F
 * words, skipping any whose value is a sentinel, and ends the line with a newline.
 */
package com.rendadex.voidmicrobt.GCode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GCodeBuffer {

    double mg;
    double mx;
    double my;
    double ms;
    double mf;
    double mm;
    boolean mstate;
    /**
     * Locale.US keeps '.' as the decimal separator on any device locale, and every coordinate gets
     * exactly four decimals.
     */
    DecimalFormat df1 = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));

    public GCodeBuffer(double g, double x, double y, double s, double f, double m, boolean state) {
        mg = g;
        mx = x;
        my = y;
        ms = s;
        mf = f;
        mm = m;
        mstate = state;
    }
    @Override
    public String toString() {
        String Gcode = "";
        // -1 writes no G word, -2 writes G00, and -3 returns a bare newline with no other words.
        // Any other value is cast to int, so 1.7 becomes G1.
        if (mg == -1) {
            Gcode = "";
        } else if (mg == -2) {
            Gcode = "G00";
        } else if (mg == -3) {
            return "\n";
        } else {
            Gcode = "G" + String.valueOf((int) mg);
        }

        if (mm != -1) Gcode += "M" + String.valueOf((int) mm);

        // The flag sets which value hides X and Y: 0 when false, -1 when true. For example, g=1,
        // x=1.5, y=0, m=s=-1, f=100 and false give G1X1.5000F100.0000.
        if (!mstate) {
            if (mx != 0) Gcode += "X" + df1.format(mx);
            if (my != 0) Gcode += "Y" + df1.format(my);
        }
        else
        {
            if (mx != -1) Gcode += "X" + df1.format(mx);
            if (my != -1) Gcode += "Y" + df1.format(my);
        }
        if (ms != -1) Gcode += "S" + df1.format(ms);
        if (mf != -1) Gcode += "F" + df1.format(mf);

        Gcode += "\n";
        return Gcode;
    }
}
