/*
 * Two fixed four-entry colour tables of ARGB values with full alpha.
 */
package torvinor.cutout;

public class Palette
{
    public static final int[] whiteColors = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    public static final int[] panelColors = {0xFFF0F0F0, 0xFFF0F080, 0xFFF080F0, 0xFF80F0F0};
}
