/*
 * Renders one or more lines of text into an ARGB bitmap sized to a requested area, width or
 * height. renderText parses a JSON option string and hands off to renderTextWithOptions. That
 * method builds a Paint from the options and calls layoutLines once at a base size to measure the
 * block. It then scales the font to meet the constraint, lays the lines out again and draws them.
 * For text with emoji-like characters, the size is capped by findMaxEmojiSize, which probes once
 * how large an emoji still renders and caches the result in static fields.
 */
package torvinor.cutout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import com.renmelio.Raster;
import com.renmelio.util.Font;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TextRenderer
{
    /**
     * Per-line layout filled by layoutLines: x is the horizontal offset chosen by alignment,
     * leftBearing shifts the glyphs so their ink starts at x, and baseline is the y at which
     * drawText places the line.
     */
    private static class TextLine
    {
        String text;
        int width;
        int height;
        int leftBearing;
        int baseline;
        int x;
        boolean dirty;

        TextLine(String txt)
        {
            text = txt;
            dirty = false;
        }
    }

    /**
     * Returns null without touching the passed bitmap when optionString is null or is not valid
     * JSON.
     */
    public static Bitmap renderText(String text, String optionString, int constraint, int value, Bitmap bitmap)
    {
        Bitmap result = null;
        if (optionString != null)
        {
            try {
                result = renderTextWithOptions(text, new JSONObject(optionString), constraint, value, bitmap);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Empty option set used when null options are passed, which gives left-aligned, opaque black,
     * regular text with no inversion.
     */
    public static final JSONObject defaultOptions = new JSONObject();

    //-----------------------------------------------------------------------------
    // constraint effect
    // 0          value = image area
    // 1          value = image width
    // 2          value = image height
    public static Bitmap renderTextWithOptions(String text, JSONObject options, int constraint, int value, Bitmap bitmap)
    {
        // Base size for the first, measuring layout. The final size is this value times the
        // constraint scale.
        final float textSize = 16f;

        Bitmap bmDest = null;

        // Null or empty text yields null, and the passed bitmap is recycled since nothing replaces
        // it.
        if (text == null || text.length() == 0)
        {
            if (bitmap != null)
            {
                bitmap.recycle();
            }
        }
        else
        {
            if (options == null)
            {
                options = defaultOptions;
            }

            // split lines
            String[] linesOfText = text.split("\\r?\\n");
            // The split accepts both \n and \r\n endings and drops trailing empty strings. Text
            // made only of line breaks, such as "\n", therefore gives no lines and later takes the
            // missing-text branch.
            List<TextLine> lines = new ArrayList<>(linesOfText.length);
            for (String t : linesOfText)
            {
                lines.add(new TextLine(t));
            }

            // evaluate parameters from options
            int style = Typeface.NORMAL;
            // has() is checked first so an absent key keeps the normal style. The bold and italic
            // bits combine, so both give BOLD_ITALIC.
            if (options.has("bold") && options.optBoolean("bold"))
            {
                style |= Typeface.BOLD;
            }
            if (options.has("italic") && options.optBoolean("italic"))
            {
                style |= Typeface.ITALIC;
            }
            Typeface typeface = null;
            // The font option holds a JSON object encoded as a string. A family is used only when
            // all its files exist, and a parse error is logged and falls back to the default
            // typeface.
            if (options.has("font"))
            {
                try
                {
                    Font.Family family = Font.Family.fromJson(new JSONObject(options.optString("font")));
                    if (family != null && family.allFilesExist())
                    {
                        typeface = family.createTypeface(style);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            // Without a usable family, bold or italic still apply through the default typeface.
            // Plain style keeps the Paint's own default.
            if (typeface == null && style != Typeface.NORMAL)
            {
                typeface = Typeface.create((Typeface)null, style);
            }
            int color = 0xFF000000;
            if (options.has("color"))
            {
                color = options.optInt("color");
            }
            String align = "left";
            if (options.has("align"))
            {
                align = options.optString("align");
            }
            // Inversion counts lines from 1, so "odd" means the first, third and so on lines. Any
            // value other than the four names throws before the bitmap is touched.
            boolean invertEven = false;
            boolean invertOdd = false;
            if (options.has("invert"))
            {
                String invert = options.optString("invert");
                switch (invert)
                {
                case "none":
                    break;
                case "even":
                    invertEven = true;
                    break;
                case "odd":
                    invertOdd = true;
                    break;
                case "all":
                    invertEven = true;
                    invertOdd = true;
                    break;
                default:
                    throw new IllegalArgumentException("invert parameter " + invert + " is not valid");
                }
            }

            Paint paint = new Paint();
            if (typeface != null)
            {
                paint.setTypeface(typeface);
            }
            paint.setTextSize(textSize);
            paint.setColor(color);
            paint.setAlpha(255);
            // With XOR, glyphs drawn over an opaque row rectangle clear those pixels instead of
            // covering them, so inverted rows show the text as transparent cut-outs in a filled
            // band.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            Paint borderPaint = new Paint();
            borderPaint.setColor(0xFFFF0000);
            borderPaint.setStyle(Paint.Style.STROKE);

            Rect bounds = null;
            // compute bounds
            bounds = layoutLines(lines, paint, align, bounds);

            // bounds is null only when there are no lines. In that case the passed bitmap is
            // recycled and null is returned.
            if (bounds == null || bounds.width() == 0 || bounds.height() == 0)
            {
                Log.d("TextRenderer", "text is missing");
                if (bitmap != null)
                {
                    bitmap.recycle();
                }
            }
            else
            {
                double scale = 1;
                // Example: a 100x40 block at size 16 with constraint 0 and value 40000 gives scale
                // sqrt(40000/4000) ≈ 3.16 and size round(50.6) = 51. Constraint 1 with value 300
                // gives scale 3 and size 48.
                switch (constraint)
                {
                case 0: // area
                    scale = Math.sqrt((double) value / (bounds.width() * bounds.height()));
                    break;

                case 1: // width
                    scale = (double) value / bounds.width();
                    break;

                case 2: // height
                    scale = (double) value / bounds.height();
                    break;

                default:
                    throw new IllegalArgumentException("constraint "+ constraint + " is not valid.");
                }

                // apply scaling to the text
                int newFontSize = (int)Math.round(scale * textSize);

                // limit font size
                if (containsEmoji(text))
                {
                    // limit to maximum size of emojis
                    newFontSize = clampSize(newFontSize);
                    // After clampSize the size is also capped at maxFontSize, a cap that clampSize
                    // skips when the probe reached that maximum.
                    if (newFontSize > maxFontSize)
                    {
                        newFontSize = maxFontSize;
                    }
                }

                // The layout is measured again at the final size instead of scaling the first
                // bounds, so the bitmap fits the glyphs as measured at that size.
                paint.setTextSize(newFontSize);

                // compute bounds again with the scaled text
                bounds = layoutLines(lines, paint, align, bounds);

                // A size that rounds to 0 can leave empty bounds; as for missing text, null is
                // returned and the passed bitmap recycled.
                if (bounds.width() == 0 || bounds.height() == 0)
                {
                    if (bitmap != null)
                    {
                        bitmap.recycle();
                    }
                    return null;
                }

                // check if we can reuse the current bitmap
                // if the size is different we have to create a new one
                if (bitmap == null || bitmap.getWidth() != bounds.width() || bitmap.getHeight() != bounds.height())
                {
                    if (bitmap != null)
                    {
                        bitmap.recycle();
                    }
                    bitmap = null;
                }

                // A bitmap of exactly the bounds size is reused and cleared below. Otherwise a new
                // one of that size is allocated.
                bmDest = bitmap;
                if (bmDest == null)
                {
                    bmDest = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                }

                Canvas canvas;
                // Inverting every line fills the whole bitmap with the text colour once and then
                // draws only the glyphs, which XOR out of the fill. The flags are cleared so no
                // per-row rectangles are drawn on top.
                if (invertEven && invertOdd)
                {
                    bmDest.eraseColor(color);
                    invertEven = invertOdd = false;
                }
                else
                {
                    bmDest.eraseColor(0);
                }
                canvas = new Canvas(bmDest);
                paint.setAntiAlias(true);

                // draw text
                int lineHeight = bounds.height() / lines.size();
                // lineHeight equals the dy used by layoutLines, because the bounds height is the
                // line count times dy. Row i therefore spans from (i-1)*lineHeight to
                // i*lineHeight.
                int i = 0;
                for (TextLine line : lines)
                {
                    ++i;
                    boolean isOddLine = i % 2 == 1;
                    if (isOddLine && invertOdd || !isOddLine && invertEven)
                    {
                        canvas.drawRect(0, (i - 1) * lineHeight, bounds.right, i * lineHeight, paint);
                    }
                    // Empty lines still occupy a row and can be inverted, but have no text to
                    // draw.
                    if (!line.text.isEmpty())
                    {
                        // Adding leftBearing moves the glyphs so their leftmost ink lands at
                        // line.x.
                        canvas.drawText(line.text, line.x + line.leftBearing, line.baseline, paint);
                    }
                }
            }
        }
        return bmDest;
    }

    /**
     * Measures each line with the paint, places baselines one line spacing apart and sets x
     * offsets by alignment. It then writes the block size into bounds, which is reused and
     * returned, or created if null. Returns null for a null or empty list. An align value other
     * than left, center or right leaves each x as it was.
     */
    static Rect layoutLines(List<TextLine> lines, Paint paint, String align, Rect bounds)
    {
        if (lines == null || lines.size() == 0)
        {
            bounds = null;
        }
        else
        {
            if (bounds == null)
                bounds = new Rect();

            // get space width
            paint.getTextBounds("A", 0, 1, bounds);
            // A third of the width of the letter A, at least 1, serves as horizontal padding on
            // each side of a line.
            int spaceWidth = bounds.width() / 3;
            if (spaceWidth < 1)
            {
                spaceWidth = 1;
            }

            // measure lines
            int dy = (int) (paint.descent() - paint.ascent());
            // dy is the full line spacing from ascent to descent. The first baseline sits one
            // ascent below the top so the first line's ascenders fit.
            int y = (int) (-paint.ascent());
            int maxWidth = 0;
            for (TextLine line : lines)
            {
                // An empty line keeps its row in the height but adds no width.
                if (line.text.isEmpty())
                {
                    line.width = 0;
                    line.baseline = 0;
                    line.leftBearing = 0;
                }
                else
                {
                    paint.getTextBounds(line.text, 0, line.text.length(), bounds);
                    line.leftBearing = -bounds.left;
                    line.baseline = y;
                    line.width = bounds.width();
                    int w = line.width + 2 * spaceWidth;   // plus some padding
                    if (w > maxWidth)
                    {
                        maxWidth = w;
                    }
                    line.height = bounds.height();
                }
                y += dy;
            }

            // horizontal alignment
            if (align.equals("left"))
            {
                for (TextLine line : lines)
                {
                    line.x = spaceWidth;
                }
            }
            else if (align.equals("center"))
            {
                for (TextLine line : lines)
                {
                    line.x = (maxWidth - line.width) / 2;
                }
            }
            else if (align.equals("right"))
            {
                for (TextLine line : lines)
                {
                    line.x = maxWidth - line.width - spaceWidth;
                }
            }

            // Height counts every line, empty ones included, at dy each. Width is the widest
            // padded line, or 0 if all lines are empty.
            bounds.set(0, 0, maxWidth, lines.size() * dy);
        }

        return bounds;
    }

    static int[] emojiCodePoints = {
            // ********************************** Code Points 2000 block  **************************
            0x2002,0x2003,0x2005,0x203C,0x2049,0x20E3,0x2122,0x2139,0x2194,0x2195,0x2196,0x2197,
            0x2198,0x2199,0x21A9,0x21AA,
            // ********************************** Code Points 2300 block  **************************
            0x231A,0x231B,0x23E9,0x23EA,0x23EB,0x23EC,0x23F0,0x23F3,
            // ********************************** Code Points 2400 block  **************************
            0x24C2,
            // ********************************** Code Points 2500 block  **************************
            0x25AA,0x25AB,0x25B6,0x25C0,0x25FB,0x25FC,0x25FD,0x25FE,
            // ********************************** Code Points 2600 block  **************************
            0x2600,0x2601,0x260E,0x2611,0x2615,0x2668,0x267F,0x26A0,0x26A1,0x2614,0x261D,0x263A,
            0x2648,0x2649,0x264A,0x264B,0x264C,0x264D,0x264E,0x264F,0x2650,0x2651,0x2652,0x2653,
            0x26CE,0x2660,0x2663,0x2665,0x2666,0x267B,0x2693,0x26AA,0x26AB,0x26BD,0x26BE,0x26C4,
            0x26C5,0x26D4,0x26EA,0x26F2,0x26F3,0x26F5,0x26FA,0x26FD,
            // ********************************** Code Points 2700 block  **************************
            0x2702,0x2705,0x2708,0x2709,0x270A,0x270B,0x270C,0x270F,0x2712,0x2714,0x2716,0x274C,
            0x274E,0x2753,0x2754,0x2755,0x2757,0x27B0,0x27BF,0x2728,0x2733,0x2734,0x2744,0x2747,
            0x2764,0x2795,0x2796,0x2797,0x27A1,
            // ********************************** Code Points 2900 block  **************************
            0x2934,0x2935,
            // ********************************** Code Points 2B00 block  **************************
            0x2B05,0x2B06,0x2B07,0x2B1B,0x2B1C,0x2B50,0x2B55,
            // ********************************** Code Points 3000 block  **************************
            0x3030,0x303D,0x3297,0x3299
    };

    /**
     * Scans UTF-16 chars and flags the first hit. A hit is any char containing all the bits of
     * 0xd800, which includes every surrogate half; the chars 0xA9 and 0xAE; or a char from 0x2000
     * to 0x32FF that appears in emojiCodePoints.
     */
    static boolean containsEmoji(String text)
    {
        boolean found = false;
        if (text.length() != 0)
        {
            char[] arrayChar = text.toCharArray();
            int i = 0;
            while (i < arrayChar.length)
            {
                char c0 = arrayChar[i++];
                if ((c0 & 0xd800) == 0xd800)
                {
                    // two chars Code Point mapping encountered
                    found = true;
                    break;
                }
                if (c0 == 0xA9 || c0 == 0xAE)
                {
                    found = true;
                    break;
                }
                if (c0 >= 0x2000 && c0 < 0x3300)
                {
                    for (int code : emojiCodePoints)
                    {
                        // The break leaves only the table search. The outer scan keeps going, but
                        // found stays true, so the result is the same.
                        if (code == c0)
                        {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        return found;
    }

    // returns the largest font size (from 200 in steps of 50) at which
    // the emoji still renders visible pixels into the test bitmap
    static int findMaxEmojiSize()
    {
        // The probe runs only while no size is cached. If even size 200 draws nothing, the cache
        // stays 0, the probe repeats on the next call, and 0 is returned.
        if (cachedMaxSize <= 0)
        {
            int iFontSize = 200;
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            String smileyEmoji = "\uD83D\uDE08";
            while (iFontSize <= maxFontSize)
            {
                bitmap.eraseColor(0);
                paint.setTextSize(iFontSize);
                // The glyph is offset by half the font size around the bitmap centre (100,100).
                // Sizes tried are 200, 250 and so on up to maxFontSize.
                canvas.drawText(smileyEmoji, -iFontSize / 2 + 100, iFontSize / 2 + 100, paint);
                if (!Raster.hasOpaquePixel(bitmap))
                {
                    break;
                }
                else
                {
                    cachedMaxSize = iFontSize;
                }
                iFontSize += 50;
            }
            bitmap.recycle();
        }
        return cachedMaxSize;
    }

    // clamps the font size to the maximum size found for emojis,
    // unless that maximum equals maxFontSize
    static int clampSize(int iFontSize)
    {
        // Example: a probe result of 350 turns a requested 480 into 350, while a requested 300
        // passes through. A probe result of 0 turns any positive size into 0.
        int iMaxSize = findMaxEmojiSize();
        if (iMaxSize != maxFontSize && iFontSize > iMaxSize)
        {
            iFontSize = iMaxSize;
        }
        return iFontSize;
    }

    /**
     * Upper bound for the emoji probe and for the size of text containing emoji-like characters.
     */
    static int maxFontSize = 500;
    static // cached font size for emojis
    int cachedMaxSize = 0;

}
