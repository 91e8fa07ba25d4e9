/*
 * Holds shape outlines as SVG path strings, each drawn in a box about 100 units across, and turns
 * them into android.graphics.Path objects. parsePath does the work. A regex splits the string into
 * command letters and numbers, and a small state machine feeds complete coordinate groups to
 * moveTo, lineTo and cubicTo, tracking the pen for relative commands. The other three methods
 * differ only in whether a Path is reused or made new.
 */
package com.renmelio.util;

import android.graphics.Path;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shapes as SVG path data, in the form of ImageFrame.SHAPE_PATHS, and the parser that turns them
 * into Paths. Only the commands the data uses are read: M, L, C and Z, absolute or relative,
 * with implicit repeats.
 */
public class BorderShapes {

    /**
     * The pattern and shape-cut shapes. BorderRenderer's per-shape tables hold 24 entries, so
     * there may be at most 24.
     */
    public static final String[] SHAPES = {
        "m 0,0 100,0 0,100 -100,0 z",
        "m 50,0 c 27.6,0 50,22.4 50,50 0,27.6 -22.4,50 -50,50 -27.6,0 -50,-22.4 -50,-50 0,-27.6 22.4,-50 50,-50 z",
        "m 50,0 50,87 -100,0 z",
        "m 50,0 50,50 -50,50 -50,-50 z",
        "m 50,0 11.8,36.2 38.2,0 -30.9,22.4 11.8,36.3 -30.9,-22.4 -30.9,22.4 11.8,-36.3 -30.9,-22.4 38.2,0 z",
        "m 25,0 50,0 25,43.3 -25,43.3 -50,0 -25,-43.3 z",
        "m 50,25 c 10,-25 50,-25 50,5 0,30 -35,45 -50,70 -15,-25 -50,-40 -50,-70 0,-30 40,-30 50,-5 z",
        "m 35,0 30,0 0,35 35,0 0,30 -35,0 0,35 -30,0 0,-35 -35,0 0,-30 35,0 z",
        "m 0,30 60,0 0,-30 40,50 -40,50 0,-30 -60,0 z",
        "m 50,0 c 0,30 20,50 50,50 -30,0 -50,20 -50,50 0,-30 -20,-50 -50,-50 30,0 50,-20 50,-50 z",
    };

    /** The shapes the editor adds as objects. */
    public static final String[] shapeNames = SHAPES;

    /**
     * Matches one command letter, or one number with an optional sign, decimal point and exponent.
     * Commas and spaces are never matched, so they only split tokens: "10-25" yields 10 then -25.
     */
    private static final Pattern TOKEN =
            Pattern.compile("[MmLlCcZz]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    /**
     * Resets reuse, or makes a new Path when it is null, and fills it with the shape.
     */
    public static Path parsePath(String svg, Path reuse) {
        // Reset runs on a reused Path too, so nothing from its earlier contents survives.
        Path path = reuse == null ? new Path() : reuse;
        path.reset();

        Matcher m = TOKEN.matcher(svg);
        float[] args = new float[6];
        int count = 0;
        char cmd = 'M';
        float x = 0, y = 0, startX = 0, startY = 0;
        while (m.find()) {
            String token = m.group();
            char c = token.charAt(0);
            // A letter only switches the command and drops any half-read arguments.
            if (Character.isLetter(c)) {
                cmd = c;
                count = 0;
                // After z the pen returns to the subpath's start, so a following relative m is
                // measured from there.
                if (c == 'z' || c == 'Z') {
                    path.close();
                    x = startX;
                    y = startY;
                }
                continue;
            }
            // args needs only six slots, because count is reset whenever two or six values
            // complete a group.
            args[count++] = Float.parseFloat(token);
            boolean rel = Character.isLowerCase(cmd);
            // Offsets use the pen as it stood before the group, since x and y change only when a
            // group completes. All six values of a relative c therefore share the same origin.
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(cmd)) {
            // Example "m 50,0 50,87 -100,0 z": moveTo(50,0), then the pairs become linetos to
            // (100,87) and (0,87), and z closes the triangle and returns the pen to (50,0).
            case 'M':
                if (count < 2) break;
                x = ox + args[0];
                y = oy + args[1];
                path.moveTo(x, y);
                startX = x;
                startY = y;
                // Further pairs after a moveto are linetos.
                cmd = rel ? 'l' : 'L';
                count = 0;
                break;
            case 'L':
                if (count < 2) break;
                x = ox + args[0];
                y = oy + args[1];
                path.lineTo(x, y);
                count = 0;
                break;
            case 'C':
                if (count < 6) break;
                path.cubicTo(ox + args[0], oy + args[1], ox + args[2], oy + args[3],
                        ox + args[4], oy + args[5]);
                x = ox + args[4];
                y = oy + args[5];
                count = 0;
                break;
            default:
                // Numbers that follow z land here and are dropped one at a time.
                count = 0;
            }
        }
        return path;
    }

    /** The Path holds only this shape, as ShapeListView draws and measures each one alone. */
    public static Path appendShape(String svg, Path reuse) {
        return parsePath(svg, reuse);
    }

    public static Path getShape(String svg) {
        return parsePath(svg, null);
    }

    public static Path shapePath(String svg) {
        return parsePath(svg, null);
    }
}
