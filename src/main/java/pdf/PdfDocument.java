/*
 * Collects drawing operators as content-stream text for each page and images as compressed
 * XObjects. build() then numbers the objects in a fixed layout and writes the header, the objects,
 * the cross-reference table and the trailer. Calls depend on order: drawText, drawLine and
 * drawImage write to the last page, newPage starts another, and the constructor opens the first.
 */
package pdf;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * A small PDF writer: pages of a fixed size in points (origin bottom-left), text in the standard
 * Helvetica font (WinAnsi), 1-point black lines and RGB images. build() returns the whole file as a
 * String with one char per byte, for the caller to write with ISO-8859-1.
 */
public class PdfDocument {

    private final int width;
    private final int height;
    /**
     * One content stream per page; the last one is the page being drawn on.
     */
    private final List<StringBuilder> pages = new ArrayList<>();
    /** Image XObjects: dictionary head and the compressed pixel bytes, one char per byte. */
    private final List<String[]> images = new ArrayList<>();

    public PdfDocument(int width, int height) {
        this.width = width;
        this.height = height;
        newPage();
    }

    private StringBuilder page() {
        // The list is never empty, because the constructor adds the first page.
        return pages.get(pages.size() - 1);
    }

    /** Closes the current page and opens a new one of the same size. */
    public void newPage() {
        pages.add(new StringBuilder());
    }

    /** One line of text with its baseline starting at (x, y). */
    public void drawText(int x, int y, int size, String text) {
        StringBuilder s = new StringBuilder();
        // WinAnsi bytes, as windows-1252 encodes them; what it cannot hold becomes '?'
        for (byte b : text.getBytes(Charset.forName("windows-1252"))) {
            // Masking to 0..255 turns each byte into exactly one char of the output.
            char c = (char) (b & 0xFF);
            // Backslash and parentheses delimit PDF literal strings and must be escaped: a(b)
            // becomes (a\(b\)).
            if (c == '\\' || c == '(' || c == ')') s.append('\\');
            s.append(c);
        }
        // BT and ET open and close a text object, Tf selects font F1 at the given size, and Td
        // moves to (x, y).
        page().append("BT /F1 ").append(size).append(" Tf ").append(x).append(' ').append(y)
              .append(" Td (").append(s).append(") Tj ET\n");
    }

    /** A 1-point black line. */
    public void drawLine(int x1, int y1, int x2, int y2) {
        // w sets a line width of 1, G sets the stroke gray to 0 (black), m and l build the path,
        // and S strokes it.
        page().append("1 w 0 G ").append(x1).append(' ').append(y1).append(" m ")
              .append(x2).append(' ').append(y2).append(" l S\n");
    }

    /** The bitmap with its lower-left corner at (x, y), one point per pixel. The pixels are copied now. */
    public void drawImage(int x, int y, Bitmap bmp) {
        if (bmp == null) return;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < px.length; i++) {
            // Alpha is dropped and only the red, green and blue bytes are kept: 0xFF8040C0 gives
            // 0x80, 0x40, 0xC0.
            rgb[i * 3] = (byte) (px[i] >> 16);
            rgb[i * 3 + 1] = (byte) (px[i] >> 8);
            rgb[i * 3 + 2] = (byte) px[i];
        }
        // Because the data holds one char per byte, data.length() is the compressed byte count
        // that /Length requires.
        String data = latin1(deflate(rgb));
        images.add(new String[]{"<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length "
                + data.length() + " >>", data});
        // The cm matrix scales the unit image square to w by h points and moves it to (x, y); /ImN
        // uses the image's 1-based index, the same name build() gives it.
        page().append("q ").append(w).append(" 0 0 ").append(h).append(' ').append(x).append(' ')
              .append(y).append(" cm /Im").append(images.size()).append(" Do Q\n");
    }

    /** The complete PDF file, one char per byte. */
    public String build() {
        // 1 catalog, 2 page tree, 3 font, 4 resources, then the images, then page + content pairs.
        int firstPage = 5 + images.size();
        List<String> objs = new ArrayList<>();
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        // Page i is object firstPage+2i and its content is the next object: with one image
        // firstPage is 6, so the pages are 6 and 8 and their contents 7 and 9.
        for (int i = 0; i < pages.size(); i++) kids.append(firstPage + 2 * i).append(" 0 R ");
        objs.add("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        StringBuilder xobj = new StringBuilder();
        // Image i, counting from 1, is object 4+i, placed right after the resources dictionary.
        for (int i = 1; i <= images.size(); i++) xobj.append("/Im").append(i).append(' ').append(4 + i).append(" 0 R ");
        objs.add("<< /Font << /F1 3 0 R >> /XObject << " + xobj + ">> >>");
        for (String[] img : images) objs.add(img[0] + "\nstream\n" + img[1] + "\nendstream");
        for (int i = 0; i < pages.size(); i++) {
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
                    + "] /Resources 4 0 R /Contents " + (firstPage + 2 * i + 1) + " 0 R >>");
            String c = pages.get(i).toString();
            // Length counts chars, which equals the byte count only because the content holds
            // single-byte chars.
            objs.add("<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream");
        }

        // The second header line holds bytes above 127, which marks the file as binary.
        StringBuilder out = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        int[] offsets = new int[objs.size()];
        for (int i = 0; i < objs.size(); i++) {
            // Byte offset of each object, correct as long as every char is later written as one
            // byte.
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        // Entry 0 is the required free head of the list, which is why both sizes are the object
        // count plus one.
        out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        // Each entry is exactly 20 bytes (10-digit offset, space, generation, space, n, space,
        // newline); Locale.US keeps the digits ASCII.
        for (int off : offsets) out.append(String.format(java.util.Locale.US, "%010d 00000 n \n", off));
        out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
           .append(xref).append("\n%%EOF\n");
        return out.toString();
    }

    private static byte[] deflate(byte[] in) {
        Deflater d = new Deflater();
        d.setInput(in);
        d.finish();
        byte[] buf = new byte[8192];
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        // end releases the Deflater's native memory.
        d.end();
        return out.toByteArray();
    }

    private static String latin1(byte[] b) {
        char[] c = new char[b.length];
        // Each byte 0..255 becomes the char with the same value, so encoding the String as
        // ISO-8859-1 gives back the original bytes.
        for (int i = 0; i < b.length; i++) c[i] = (char) (b[i] & 0xFF);
        return new String(c);
    }
}
