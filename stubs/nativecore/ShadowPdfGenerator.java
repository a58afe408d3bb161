// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.drawing.PdfGenerator.
package nativecore;

import com.obvavia.drawing.PdfGenerator;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The core's PDF documents: pages of a paper size, in points, holding JPEG images placed from the
 * top left; saving writes them with PDFBox.
 */
@Implements(PdfGenerator.class)
public class ShadowPdfGenerator {
    /** Width and height in points of letter, legal, A3, A4, A5, B4 and B5 paper. */
    private static final int[][] SIZES = {{612, 792}, {612, 1008}, {842, 1191}, {595, 842}, {420, 595}, {709, 1001}, {499, 709}};

    private static final class Doc implements Handles.Releasable {
        final List<Page> pages = new ArrayList<>();

        @Override
        public void released() {
            for (Page page : pages)
                Handles.release(Handles.handleOf(page));
        }
    }

    private static final class Page {
        int width = SIZES[PdfGenerator.PAPER_SIZE_A4][0];
        int height = SIZES[PdfGenerator.PAPER_SIZE_A4][1];
        final List<Object[]> images = new ArrayList<>();
    }

    @Implementation
    protected static long newDoc() {
        return Handles.add(new Doc());
    }

    @Implementation
    protected static void deleteDoc(long doc) {
        Handles.release(doc);
    }

    /** The document keeps the page's handle. */
    @Implementation
    protected static long addPage(long doc) {
        Page page = new Page();
        Handles.get(doc, Doc.class).pages.add(page);
        return Handles.add(page);
    }

    @Implementation
    protected static void setPageSize(long page, int size, boolean landscape) {
        Page p = Handles.get(page, Page.class);
        p.width = SIZES[size][landscape ? 1 : 0];
        p.height = SIZES[size][landscape ? 0 : 1];
    }

    @Implementation
    protected static int getPageW(long page) {
        return Handles.get(page, Page.class).width;
    }

    @Implementation
    protected static int getPageH(long page) {
        return Handles.get(page, Page.class).height;
    }

    /** Reads the file at once: the caller deletes it next. */
    @Implementation
    protected static void drawJpegImage(long doc, long page, String filePath, int left, int top) {
        try {
            Handles.get(page, Page.class).images.add(new Object[] {Files.readAllBytes(new File(filePath).toPath()), left, top});
        } catch (IOException e) {
            Core.log("the image can't be read: " + e);
        }
    }

    @Implementation
    protected static void save(long doc, String filePath) {
        try (PDDocument pdf = new PDDocument()) {
            for (Page page : Handles.get(doc, Doc.class).pages) {
                PDPage pdfPage = new PDPage(new PDRectangle(page.width, page.height));
                pdf.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                    for (Object[] image : page.images) {
                        PDImageXObject jpeg = JPEGFactory.createFromByteArray(pdf, (byte[]) image[0]);
                        content.drawImage(jpeg, (Integer) image[1], page.height - (Integer) image[2] - jpeg.getHeight());
                    }
                }
            }
            pdf.save(new File(filePath));
        } catch (IOException e) {
            Core.log("the PDF can't be written: " + e);
        }
    }
}
