/*
 * Runs Font's parser against an installed TrueType file, a text file with a .ttf name and a
 * truncated copy of the real font. getFontNames returns a JSON object of family, sub and alt names
 * read from the name table, or null when the file is not a font. testFontFile accepts a file only
 * when its tables fit inside it.
 */
package com.renmelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The font scan: which files count as fonts, and the names families are grouped by. */
@RunWith(RobolectricTestRunner.class)
public class FontTest {
  // fonts-dejavu-core; .ci/run installs it when missing.
  private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

  @Test
  public void fontNamesComeFromTheNameTable() {
    JSONObject names = Font.getFontNames(DEJAVU);
    assertEquals("DejaVu Sans", names.optString("family"));
    assertEquals("Book", names.optString("sub"));
    // optString yields "" both for an absent key and for an empty value, so this accepts either.
    assertEquals("", names.optString("alt"));
  }

  @Test
  public void onlyWholeFontFilesPass() throws Exception {
    assertTrue(Font.testFontFile(DEJAVU));

    File text = File.createTempFile("font", ".ttf");
    FileOutputStream out = new FileOutputStream(text);
    out.write("not a font at all".getBytes("UTF-8"));
    out.close();
    assertFalse(Font.testFontFile(text.getPath()));
    assertNull(Font.getFontNames(text.getPath()));

    // A cut-off copy keeps the header, but its tables run past the end.
    File cut = File.createTempFile("font", ".ttf");
    // Assumes the font file is longer than 4096 bytes; readFully throws an EOFException otherwise.
    byte[] head = new byte[4096];
    RandomAccessFile in = new RandomAccessFile(DEJAVU, "r");
    in.readFully(head);
    in.close();
    out = new FileOutputStream(cut);
    out.write(head);
    out.close();
    // The same bytes that begin a valid font are rejected here, so the check must reach past the
    // header.
    assertFalse(Font.testFontFile(cut.getPath()));
    text.delete();
    cut.delete();
  }
}
