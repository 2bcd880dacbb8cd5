/*
 * Builds a PDF with PDFBox by keeping one open text object per page and moving a cursor with
 * relative offsets. Each print first applies any pending line feed, and that line feed opens a new
 * page when the cursor falls below the bottom margin plus the footer height. When newPage moves
 * on, it draws the footer of the old page and closes its stream, then opens a new stream, places
 * the cursor at the top-left margin and draws the header. The fields xPos and yPos track the
 * absolute position, and hPos tracks the offset from the left margin, which centring and right
 * alignment use. Margin, header and footer must be set before the first page. save draws the last
 * footer, then writes and closes the document.
 */
package drarevio;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class ElvisPdf {
    /* formati pagina */
    public static final int PAGESIZE_A0 = 0;
    public static final int PAGESIZE_A1 = 1;
    public static final int PAGESIZE_A2 = 2;
    public static final int PAGESIZE_A3 = 3;
    public static final int PAGESIZE_A4 = 4;
    public static final int PAGESIZE_A5 = 5;
    public static final int PAGESIZE_A6 = 6;
    public static final int PAGESIZE_LETTER = 7;
    public static final int PAGESIZE_LEGAL = 8;
    public static final int PAGESIZE_A4_LANDSCAPE = 9;

    /* allineamento testo */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    /* fonts */
    public static final int NUMFONTS = 6;
    public static final int FONT_COURIER = 0;
    public static final int FONT_COURIERBOLD = 1;
    public static final int FONT_HELVETICA = 2;
    public static final int FONT_HELVETICABOLD = 3;
    public static final int FONT_REGULAR = 4;
    public static final int FONT_BOLD = 5;

    /* eccezioni */
    private static final String IOEXCEPTION_MSG = "caused by IOException: ";

    /* parti di pagina */
    private static final int PAGE_HEADER = 0;
    private static final int PAGE_BODY = 1;
    private static final int PAGE_FOOTER = 2;

    /* oggetti base */
    private PDRectangle pageRect;
    /**
     * Written to by every page; pdfNewPage replaces it with a fresh document when it opens the
     * first page.
     */
    private PDDocument document = new PDDocument();
    /**
     * Null until start, newPage or pdfNewPage opens a page, so every method that writes text,
     * fonts or colours needs a page opened first.
     */
    private PDPageContentStream contentStream;
    private PDFont[] pdFonts = new PDFont[NUMFONTS];

    /**
     * Returns the live stream, which is inside a text object between page opening and save.
     */
    public PDPageContentStream getStream() {
        return contentStream;
    }

    /* posizione di stampa */
    private float xPos = 0;
    private float yPos = 0;
    /**
     * Horizontal distance from the left margin, which lineFeed subtracts to return to the start of
     * the line.
     */
    private float hPos = 0;

    /* variabili per header e footer */
    private boolean headerSet = false;
    private String headerLeft = null;
    private String headerCenter = null;
    private String headerRight = null;
    private float headerSize = 12;
    private PDFont headerFont;
    private boolean footerSet = false;
    private String footerLeft = null;
    private String footerCenter = null;
    private String footerRight = null;
    private float footerSize = 12;
    private PDFont footerFont;

    /* variabili di stampa della pagina */
    private float margin;
    /**
     * Counts the pages opened; zero means nothing has been output yet.
     */
    private int pageNumber = 0;
    /**
     * Set when a new line is pending; the next print carries it out using the current font size.
     */
    private boolean needLinefeed;

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Vertical step of the next lineFeed; it is set by checkLinefeed, printHeader and printimage.
     */
    private float linefeedAmount = 0;
    private PDFont currentFont;
    private float currentFontSize = 12;

    /* font di default */
    private int defaultR = 0;
    private int defaultG = 0;
    private int defaultB = 0;
    private PDFont defaultFont;
    private float defaultFontSize = 12;

    /* area di stampa */
    private int pageArea = PAGE_BODY;

    private String regualFontPath = "";

    private String boldFontPath = "";

    public ElvisPdf() throws PdfException {
        this(PAGESIZE_A4);
    }

    /**
     * Selects the page rectangle and derives the margin from it. For A4, the width of about 595
     * points gives a margin of about 59.5. No page is opened here; start or the first print does
     * that.
     */
    public ElvisPdf(int pageSize) throws PdfException {

        pdFonts[FONT_COURIER] = PDType1Font.COURIER;
        pdFonts[FONT_COURIERBOLD] = PDType1Font.COURIER_BOLD;

        pdFonts[FONT_HELVETICA] = PDType1Font.HELVETICA;

        pdFonts[FONT_HELVETICABOLD] = PDType1Font.HELVETICA_BOLD;

        headerFont = pdFonts[FONT_HELVETICA];
        footerFont = pdFonts[FONT_HELVETICA];

        /* font di default */
        defaultFont = pdFonts[FONT_HELVETICA];
        currentFont = pdFonts[FONT_HELVETICA];

        switch (pageSize) {
            case PAGESIZE_A0:
                pageRect = PDRectangle.A0;
                break;
            case PAGESIZE_A1:
                pageRect = PDRectangle.A1;
                break;
            case PAGESIZE_A2:
                pageRect = PDRectangle.A2;
                break;
            case PAGESIZE_A3:
                pageRect = PDRectangle.A3;
                break;
            case PAGESIZE_A4:
                pageRect = PDRectangle.A4;
                break;
            case PAGESIZE_A5:
                pageRect = PDRectangle.A5;
                break;
            case PAGESIZE_A6:
                pageRect = PDRectangle.A6;
                break;
            case PAGESIZE_LETTER:
                pageRect = PDRectangle.LETTER;
                break;
            case PAGESIZE_LEGAL:
                pageRect = PDRectangle.LEGAL;
                break;
            case PAGESIZE_A4_LANDSCAPE:
                // A rectangle 840 points wide and 594 high; its margin becomes 84.
                pageRect = new PDRectangle(840, 594);
                break;

            default:
                throw new PdfException("Invalid page format");
        }
        margin = getWidth() / 10f;
    }

    private void checkStartOfDoc() throws PdfException {
        if (pageNumber > 0) {
            throw new PdfException("Can be only done before any output");
        }
    }

    public float getDefaultFontSize() {
        return defaultFontSize;
    }

    public float getPageMargin() {
        return margin;
    }

    /**
     * Closes the current page, if there is one, and opens the next. The footer is drawn with
     * pageArea set to PAGE_FOOTER, so the line feed inside it does not call back into checkPage.
     * The text object is ended before the stream is closed.
     */
    public void newPage() throws PdfException {
        try {
            if (pageNumber > 0) {
                pageArea = PAGE_FOOTER;
                printFooter();
                pageArea = PAGE_BODY;
                contentStream.endText();
                contentStream.close();
            }
            PDPage p = new PDPage(pageRect);
            document.addPage(p);
            contentStream = new PDPageContentStream(document, p);
            contentStream.beginText();
            // A new content stream has no font yet: the text goes on in the one in use.
            contentStream.setFont(currentFont, currentFontSize);
            // A new text object starts at the origin, so the trackers are zeroed. hPos starts at
            // minus the margin so that it reads 0 after the move. On A4, yPos ends at about 841.9
            // - 59.5 = 782.4.
            xPos = 0f;
            yPos = 0f;
            hPos = -margin;
            move(margin, getHeight() - margin);
            // Incremented before the header, so #PAGENUM in the header shows the new page number.
            pageNumber++;
            needLinefeed = true;
            printHeader();
        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
    }

    /**
     * A plain page switch with no header, footer, font or cursor reset. The caller must set a font
     * before printing text and must track the position itself.
     */
    public void pdfNewPage() throws PdfException {
        try {
            if (pageNumber > 0) {
                contentStream.endText();
                contentStream.close();
            } else {
                document = new PDDocument();
            }
            PDPage p = new PDPage(pageRect);
            document.addPage(p);
            contentStream = new PDPageContentStream(document, p);
            contentStream.beginText();
            pageNumber++;
        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
    }

    /**
     * Returns true only when it has just opened a page. With a margin of 59.5 and a footer of size
     * 12, a new page starts once yPos drops below 71.5.
     */
    private boolean checkPage() throws PdfException {
        if (pageArea != PAGE_BODY) {
            return false;
        }

        if ((pageNumber == 0) || (yPos < margin + (footerSet ? footerSize : 0))) {
            newPage();
            return true;
        }
        return false;
    }

    /**
     * Replaces every #PAGENUM with the page number; the pattern contains no regular-expression
     * metacharacters.
     */
    private String replaceCodes(String s) {
        return s.replaceAll("#PAGENUM", "" + pageNumber);
    }

    /**
     * The line feed runs while pageArea is still PAGE_BODY, so it drops the cursor headerSize
     * below the top margin. The area is then switched so that textlen measures with the header
     * font when the left, centre and right parts are placed on that same line. Afterwards the
     * stream is set to the default font, not to currentFont, and the first body print starts on a
     * new line.
     */
    public void printHeader() throws PdfException {
        if (!headerSet) {
            return;
        }
        linefeedAmount = headerSize;
        lineFeed();
        pageArea = PAGE_HEADER;
        try {
            contentStream.setFont(headerFont, headerSize);
        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
        if (headerLeft != null) {
            print(replaceCodes(headerLeft));
        }
        if (headerCenter != null) {
            printCenter(replaceCodes(headerCenter));
        }
        if (headerRight != null) {
            printRight(replaceCodes(headerRight));
        }
        pageArea = PAGE_BODY;
        try {
            contentStream.setFont(defaultFont, defaultFontSize);
        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
        needLinefeed = true;
    }

    /**
     * Moves the baseline down to the bottom margin. needLinefeed must be set after the move,
     * because move clears it. The first footer print then steps back to the left margin and one
     * line lower; with a margin of 59.5 and a font size of 12, the footer baseline lands at 47.5.
     * Callers set pageArea to PAGE_FOOTER before calling this.
     */
    private void printFooter() throws PdfException {
        if (!footerSet) {
            return;
        }
        move(0, margin - yPos);
        needLinefeed = true;
        try {
            contentStream.setFont(footerFont, footerSize);
        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
        if (footerLeft != null) {
            print(replaceCodes(footerLeft));
        }
        if (footerCenter != null) {
            printCenter(replaceCodes(footerCenter));
        }
        if (footerRight != null) {
            printRight(replaceCodes(footerRight));
        }
        try {
            contentStream.setFont(defaultFont, defaultFontSize);
        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
    }

    /**
     * Restores the default font, size and colour on the stream and in the fields.
     */
    private void _resetFont() throws PdfException {
        currentFont       = defaultFont;
        currentFontSize   = defaultFontSize;
        try {
            contentStream.setFont(currentFont, currentFontSize);
        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
        setFontColor(defaultR, defaultG, defaultB);
    }

    /**
     * Gives the width in points: glyph units divided by 1000, times the font size. For example,
     * 500 units at size 12 give 6 points. The string is sanitized first, so any replaced character
     * is measured as a space.
     */
    public float textlen(String s) throws PdfException {
        float l;
        PDFont sFont;
        float sSize;
        switch (pageArea) {
            case PAGE_HEADER:
                sFont = headerFont;
                sSize = headerSize;
                break;
            case PAGE_FOOTER:
                sFont = footerFont;
                sSize = footerSize;
                break;
            default:
                sFont = currentFont;
                sSize = currentFontSize;
                break;
        }
        try {
            l = (sFont.getStringWidth(sanitize(s)) / 1000f) * sSize;
        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
        return l;
    }

    /**
     * Returns to the left margin and steps down by linefeedAmount. If that step opened a new page,
     * the cursor is now at the top margin plus the header, so it steps down again there.
     */
    private void lineFeed() throws PdfException {
        float amount = linefeedAmount;
        move(-hPos, -amount);
        if (checkPage()) {
            move(0, -amount);
        }
        needLinefeed = false;
    }

    /**
     * All moves are relative. newLineAtOffset shifts from the start of the current line, not from
     * the end of text already shown, which is why print follows each showText with a move by the
     * text width. Any move also cancels a pending line feed.
     */
    public void move(float x, float y) throws PdfException {
        hPos += x;
        xPos += x;
        yPos += y;
        try {
            contentStream.newLineAtOffset(x,y);
        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
        needLinefeed = false;
    }

    /**
     * Uses currentFontSize as the line height, so a larger font on the new line gets more space.
     */
    private void checkLinefeed() throws PdfException {
        if (needLinefeed) {
            linefeedAmount = currentFontSize;
            lineFeed();
        }
    }

    public float getWidth() {
        return pageRect.getWidth();
    }

    public float getHeight() {
        return pageRect.getHeight();
    }

    /**
     * Checks the index, then also applies the font to the open stream at once.
     */
    public void setDefaultFont(int font) throws PdfException {
        if ((font >= 0) && (font < NUMFONTS)) {
            defaultFont = pdFonts[font];
            setFont(font);
        } else {
            throw new PdfException("Invalid parameter");
        }
    }

    public void setDefaultFontSize(float size) throws PdfException {
        defaultFontSize = size;
        setFontSize(size);
    }

    public void setDefaultTextColor(int r, int g, int b) throws PdfException {
        defaultR = r;
        defaultG = g;
        defaultB = b;
        setFontColor(r, g, b);
    }

    /**
     * Keeps the current size; only the face changes.
     */
    public void setFont(int font) throws PdfException {
        if ((font >= 0) && (font < NUMFONTS)) {
            currentFont = pdFonts[font];
            try {
                contentStream.setFont(currentFont, currentFontSize);
            } catch (IOException e) {
                throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
            }
        } else {
            throw new PdfException("Invalid parameter");
        }
    }

    public void setFontSize(float size) throws PdfException {
        currentFontSize = size;
        try {
            contentStream.setFont(currentFont, currentFontSize);
        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
    }

    /**
     * Applies to text drawn from now on; the components are given on a 0 to 255 scale.
     */
    public void setFontColor(int r, int g, int b) throws PdfException {
        try {
            contentStream.setNonStrokingColor(r, g, b);
        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
    }

    /**
     * Allowed only before the first page; zero is accepted, and a negative value throws.
     */
    public void setMargin(float size) throws PdfException {
        checkStartOfDoc();
        if (size < 0) {
            throw new PdfException("Invalid parameter");
        }
        margin = size;
    }

    /**
     * The content may contain #PAGENUM, which is replaced on every page. The header must be set
     * before the first page.
     */
    public void setHeader(int position, String content) throws PdfException {
        checkStartOfDoc();
        switch (position) {
            case ElvisPdf.ALIGN_LEFT:
                headerLeft = content;
                break;
            case ElvisPdf.ALIGN_CENTER:
                headerCenter = content;
                break;
            case ElvisPdf.ALIGN_RIGHT:
                headerRight = content;
                break;
            default:
                throw new PdfException("Invalid parameter");
        }
        headerSet = true;
    }

    public void setFooter(int position, String content) throws PdfException {
        checkStartOfDoc();
        switch (position) {
            case ElvisPdf.ALIGN_LEFT:
                footerLeft = content;
                break;
            case ElvisPdf.ALIGN_CENTER:
                footerCenter = content;
                break;
            case ElvisPdf.ALIGN_RIGHT:
                footerRight = content;
                break;
            default:
                throw new PdfException("Invalid parameter");
        }
        footerSet = true;
    }

    /**
     * Opens the first page if none is open yet; on later calls it opens one only when the cursor
     * is below the bottom limit.
     */
    public void start() throws PdfException {
        checkPage();
    }

    /**
     * Only marks a new line as pending; the font and colour go back to the defaults at once, so
     * the next line starts in the default style.
     */
    public void ln() throws PdfException {
        needLinefeed = true;
        _resetFont();
    }

    /**
     * The line height is the larger of the image height and the font size; for example, h = 40 at
     * size 12 steps down 40. Images cannot be drawn inside a text object, so the text object is
     * closed and reopened. The reopened object starts at the origin, so newLineAtOffset puts it
     * back at xPos and yPos. The image's bottom-left corner sits on the baseline, and the cursor
     * then moves right by the width plus one font size.
     */
    public void printimage(String filename, float w, float h) throws PdfException {
        try {
            if (h > currentFontSize) {
                linefeedAmount = (float)h;
            } else {
                linefeedAmount = currentFontSize;
            }
            lineFeed();
            contentStream.endText();
            PDImageXObject image = PDImageXObject.createFromFile(filename,document);
            contentStream.drawImage(image, xPos, yPos, w, h);
            contentStream.beginText();
            contentStream.newLineAtOffset(xPos, yPos);
            move(w + currentFontSize, 0);
        } catch (IOException e) {
            throw new PdfException("Caused by IOException: " + e.getMessage());
        }
    }

    /**
     * Same line step as above, but the image is drawn at the absolute x given. The text cursor
     * still advances from xPos as if the image were there.
     */
    public void printimage(String filename, float w, float h, float xposition) throws PdfException {
        try {
            if (h > currentFontSize) {
                linefeedAmount = (float)h;
            } else {
                linefeedAmount = currentFontSize;
            }
            lineFeed();
            contentStream.endText();
            PDImageXObject image = PDImageXObject.createFromFile(filename,document);
            contentStream.drawImage(image, xposition, yPos, w, h);
            contentStream.beginText();
            contentStream.newLineAtOffset(xPos, yPos);
            move(w + currentFontSize, 0);
        } catch (IOException e) {
            throw new PdfException("Caused by IOException: " + e.getMessage());
        }
    }

    /**
     * Both coordinates are absolute for the image, yet the line feed and the cursor advance still
     * happen as in the other overloads.
     */
    public void printimage(String filename, float w, float h, float xposition, float yposition) throws PdfException {
        try {
            if (h > currentFontSize) {
                linefeedAmount = (float)h;
            } else {
                linefeedAmount = currentFontSize;
            }
            lineFeed();
            contentStream.endText();
            PDImageXObject image = PDImageXObject.createFromFile(filename,document);
            contentStream.drawImage(image, xposition, yposition, w, h);
            contentStream.beginText();
            contentStream.newLineAtOffset(xPos, yPos);
            move(w + currentFontSize, 0);
        } catch (IOException e) {
            throw new PdfException("Caused by IOException: " + e.getMessage());
        }
    }

    /**
     * Courier and Helvetica indices are remapped to the FONT_REGULAR and FONT_BOLD slots, so the
     * fonts set by loadFontFromFiles are used. Font, size and colour stay in effect after printing
     * unless linefeed is true, in which case ln restores the defaults.
     */
    public void print(String s, int align, int font, float fontsize, boolean linefeed, int r, int g, int b) throws PdfException {
        BaseElvis.logger.info("FONT INDEX: " + font);

        if ((font == ElvisPdf.FONT_COURIER) || (font == ElvisPdf.FONT_HELVETICA)) {
            font = ElvisPdf.FONT_REGULAR;
        }
        if ((font == ElvisPdf.FONT_COURIERBOLD) || (font == ElvisPdf.FONT_HELVETICABOLD)) {
            font = ElvisPdf.FONT_BOLD;
        }
        BaseElvis.logger.info("NEW FONT INDEX: " + font);

        setFont(font);
        setFontSize(fontsize);
        setFontColor(r, g, b);
        switch (align) {
            case ElvisPdf.ALIGN_LEFT:
                print(s);
                break;
            case ElvisPdf.ALIGN_CENTER:
                printCenter(s);
                break;
            case ElvisPdf.ALIGN_RIGHT:
                printRight(s);
                break;
            default:
                throw new PdfException("Invalid parameter");
        }
        if (linefeed) {
            ln();
        }
    }

    /* sostituisce con uno spazio i caratteri non codificabili dal font corrente */
    private String sanitize(String s) {
        // The fast path encodes the whole string once. On failure, the string is checked one
        // character at a time, and each character the current font cannot encode becomes a space;
        // for example, "aX" becomes "a " when X has no glyph.
        String str = s;
        String d;
        try {
            currentFont.encode(str);
            return str;
        } catch (Exception  e) {
            d = "";
            String c;
            for (int i = 0; i < s.length(); i++) {
                c = s.substring(i, i + 1);
                try {
                    currentFont.encode(c);
                    d += c;
                } catch (Exception ex) {
                    d += " ";
                }
            }
        }
        return d;
    }

    /**
     * Every text output goes through here, so characters the font cannot encode never reach
     * showText.
     */
    public void safetext (PDPageContentStream ps, String s) throws IOException {
        ps.showText(sanitize(s));
    }

    /**
     * Shows the text at the cursor, then advances by its measured width so the next print
     * continues right after it.
     */
    public void print(String s) throws PdfException {
        try {
            checkLinefeed();
            safetext(contentStream, s);
            move(textlen(s), 0);
        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
    }

    public void println(String s) throws PdfException {
        BaseElvis.logger.info("String to Print: "+s+" Font: "+currentFont + " Size: "+currentFontSize);

        print(s);

        ln();
    }

    /**
     * Centres the text in the width left after the margin and hPos. With a width of 595, a margin
     * of 59.5, a text width of 100 and an hPos of 0, pos is (595 - 119 - 100) / 2 = 188. The move
     * back leaves the cursor where it was.
     */
    public void printCenter(String s) throws PdfException {
        try {
            checkLinefeed();
            float text_width = textlen(s);

            float pos = (getWidth() - margin - margin - text_width - hPos) / 2;
            move(pos, 0);
            safetext(contentStream, s);
            move(-pos, 0);

        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
    }

    /**
     * Places the text so that it ends at the right margin. With the same numbers, pos is 376, so
     * the text runs from 435.5 to 535.5. The cursor then moves back to where it was.
     */
    public void printRight(String s) throws PdfException {
        try {
            checkLinefeed();
            float text_width = textlen(s);

            float pos = getWidth() - margin - margin - text_width - hPos;
            move(pos, 0);
            safetext(contentStream, s);
            move(-pos, 0);

        } catch (IOException e) {
            throw new PdfException(IOEXCEPTION_MSG + e.getMessage());
        }
    }

    /**
     * Prints the text, then pads so the cursor has advanced exactly w. A text wider than w gives a
     * negative pad.
     */
    public void printLeftInArea(String str, float w) throws PdfException {
        float strW = textlen(str);
        print(str);
        move(w - strW, 0);
    }

    /**
     * Pads first, so the text ends exactly w after the starting point.
     */
    public void printRightInArea(String str, float w) throws PdfException {
        float strW = textlen(str);
        move(w - strW, 0);
        print(str);
    }

    /**
     * Like the two-argument form, but the text ends x short of the area's right edge.
     */
    public void printRightInArea(String str, float w, float x) throws PdfException {
        float strW = textlen(str);
        move(w - strW - x, 0);
        print(str);
    }

    /**
     * Splits the padding evenly on both sides, so the total advance is w; for example, w = 100
     * with a text width of 40 gives 30 on each side.
     */
    public void printCenterInArea(String str, float w) throws PdfException {
        float strW = textlen(str);
        move((w - strW) / 2, 0);
        print(str);
        move((w - strW) / 2, 0);
    }

    public void printMultiline(String s) throws PdfException {
        throw new PdfException("NOT IMPLEMENTED YET");
    }

    /**
     * Draws the last footer and closes the stream before saving. If the first save fails, it
     * creates the folder fatturaElettronica/ followed by the store number (one level only) and
     * tries once more. On any failure the document is closed before the exception is thrown.
     */
    public void save(String fname, int store) throws PdfException {
        try {
            pageArea = PAGE_FOOTER;
            printFooter();
            contentStream.endText();
            contentStream.close();
        } catch (IOException e) {
            MainElvis.logger.warning("Caused by IOException: " + e.getMessage());
            closeDocument();
            throw new PdfException("Caused by IOException: " + e.getMessage());
        } catch (PdfException e) {
            closeDocument();
            throw e;
        }
        try{
            document.save(fname);
        } catch (IOException e) {
            /* Controllo se è dir da creare */
            String path = "fatturaElettronica/" + store;
            File folder = new File(path);
            if (!folder.exists()) {
                MainElvis.logger.info("create new dir: " + path);
                folder.mkdir();
            }
            try {
                document.save(fname);
            } catch (IOException e1){
                MainElvis.logger.warning("Caused by IOException: " + e.getMessage());
                closeDocument();
                throw new PdfException("Caused by IOException: " + e.getMessage());
            }
        }
        try {
            document.close();
        } catch (IOException e) {
            MainElvis.logger.warning("Caused by IOException: " + e.getMessage());
            throw new PdfException("Caused by IOException: " + e.getMessage());
        }
    }

    /**
     * Same finishing steps as the file version, but it writes to the given stream and closes the
     * document on success or failure.
     */
    public void save(OutputStream ostream) throws PdfException {
        try {
            pageArea = PAGE_FOOTER;
            printFooter();
            contentStream.endText();
            contentStream.close();
            document.save(ostream);
            document.close();
        } catch (IOException e) {
            closeDocument();
            throw new PdfException("Caused by IOException: " + e.getMessage());
        } catch (PdfException e) {
            closeDocument();
            throw e;
        }
    }

    /**
     * Closes the document, logging any error instead of throwing it.
     */
    private void closeDocument() {
        try {
            document.close();
        } catch (IOException e) {
            MainElvis.logger.warning("Caused by IOException: " + e.getMessage());
        }
    }

    public void setHeaderSize(float headerSize) {
        this.headerSize = headerSize;
    }

    /**
     * Takes effect at the next header; an index outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setHeaderFont( int font ){
        headerFont = pdFonts[font];
    }

    public void setFooterSize(float footerSize) {
        this.footerSize = footerSize;
    }

    public void setFooterFont(int font ){
        footerFont = pdFonts[font];
    }

    /**
     * Stampa una stringa in una pozione specificata.
     * @param     x          posizione orizzontale
     * @param     y          posizione verticale
     * @param     s          stringa da scrivere
     * @throws    PdfException   eccezzione base
     */
    public void txtAt(float x, float y, String s) throws PdfException {
        // Ending and restarting the text object resets the text matrix, so x and y are absolute
        // page coordinates. The trackers are not updated, so later relative moves are applied from
        // (x, y) while xPos and yPos keep their old values.
        try {
            contentStream.endText();
            contentStream.beginText();
            contentStream.newLineAtOffset(x,y);
            safetext(contentStream, s);
        } catch (IOException e) {
            throw new PdfException(e.getMessage());
        }
    }

    /**
     * Pemette di settare un font da un file *.ttf o *.otf
     * @param regualFontPath percorso al file Regular
     * @param boldFontPath percorso al file Bold
     * @param regularFontDefault indice in pdFonts del font regular da usare in caso di errore
     * @param boldFontDefault indice in pdFonts del font bold da usare in caso di errore
     */
    public void loadFontFromFiles(String regualFontPath,String boldFontPath, int regularFontDefault, int boldFontDefault ){
        // Both paths are needed. If the regular font fails to load, both slots fall back and the
        // bold font is not tried. If the bold font fails, the regular slot is also set to its
        // fallback, so the pair always comes from the same source. The fonts are tied to the
        // current document, and they reach the stream only through a later setFont or
        // setDefaultFont.
        if (regualFontPath != null && boldFontPath != null){
            MainElvis.logger.info("Tento caricamento Regular Font da file: " +regualFontPath);
            try {
                pdFonts[4] = PDType0Font.load(document , new File(regualFontPath));
                MainElvis.logger.info("pdFonts[FONT_REGULAR]: " + pdFonts[4].getFontDescriptor()+" and type: "+pdFonts[4].getType());
            } catch (IOException e) {
                MainElvis.logger.warning("fine caricamento font con errore!" + (e.getMessage()) );
                MainElvis.logger.warning("Setto Helvetica ed HelveticaBold come default");
                pdFonts[4] = pdFonts[regularFontDefault];
                pdFonts[5] = pdFonts[boldFontDefault];
                return;
            }
            MainElvis.logger.info("fine caricamento Font regular!" );

            MainElvis.logger.info("Tento caricamento  Font Bold da file: " +boldFontPath);
            try {
                pdFonts[5] = PDType0Font.load(document , new File(boldFontPath));
                MainElvis.logger.info("pdFonts[FONT_BOLD]: " + pdFonts[5].getFontDescriptor()+" and type: "+pdFonts[5].getType());
            } catch (IOException e) {
                MainElvis.logger.warning("fine caricamento font con errore!" + (e.getMessage()) );
                MainElvis.logger.warning("Setto Helvetica ed HelveticaBold come default");
                pdFonts[4] = pdFonts[regularFontDefault];
                pdFonts[5] = pdFonts[boldFontDefault];

            }
            MainElvis.logger.info("fine caricamento font Bold !" );

        } else {
            MainElvis.logger.warning("regualFontPath e  boldFontPath ARE NULL set default Helvetica and HelveticaBold" );
            pdFonts[4] = pdFonts[regularFontDefault];
            pdFonts[5] = pdFonts[boldFontDefault];

        }
    }
    /**
     * Reads the image file, encodes it as JPEG in memory and returns the bytes, or returns null
     * after an IOException.
     */
    private static byte[] getCompressedImageBytes(String filename) {
        try {
            BufferedImage originalImage = ImageIO.read(new File(filename));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(originalImage, "jpg", baos);
            baos.flush();

            byte[] imageBytes = baos.toByteArray();
            baos.close();

            return imageBytes;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
