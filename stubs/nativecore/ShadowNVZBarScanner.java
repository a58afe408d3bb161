// Stand-in for the native library "ObvaviaMobileFramework": the ZBar bridge of com.obvavia.longrange.NVZBarScanner, decoding with ZXing.
package nativecore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.obvavia.longrange.NVZBarScanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * ZBar's image scanner and Y800 image as handles. A scan decodes the image's crop with ZXing,
 * limited to the symbols enabled, and answers "text;symbol id", or null when nothing was read.
 */
@Implements(NVZBarScanner.class)
public class ShadowNVZBarScanner {
    /** ZBar's symbol ids and the ZXing formats that read them. */
    private static final Map<Integer, BarcodeFormat> SYMBOLS = new HashMap<>();

    static {
        SYMBOLS.put(NVZBarScanner.ZBAR_EAN8, BarcodeFormat.EAN_8);
        SYMBOLS.put(NVZBarScanner.ZBAR_UPCE, BarcodeFormat.UPC_E);
        SYMBOLS.put(NVZBarScanner.ZBAR_UPCA, BarcodeFormat.UPC_A);
        SYMBOLS.put(NVZBarScanner.ZBAR_EAN13, BarcodeFormat.EAN_13);
        SYMBOLS.put(NVZBarScanner.ZBAR_I25, BarcodeFormat.ITF);
        SYMBOLS.put(NVZBarScanner.ZBAR_DATABAR, BarcodeFormat.RSS_14);
        SYMBOLS.put(NVZBarScanner.ZBAR_DATABAR_EXP, BarcodeFormat.RSS_EXPANDED);
        SYMBOLS.put(NVZBarScanner.ZBAR_CODABAR, BarcodeFormat.CODABAR);
        SYMBOLS.put(NVZBarScanner.ZBAR_CODE39, BarcodeFormat.CODE_39);
        SYMBOLS.put(NVZBarScanner.ZBAR_PDF417, BarcodeFormat.PDF_417);
        SYMBOLS.put(NVZBarScanner.ZBAR_QRCODE, BarcodeFormat.QR_CODE);
        SYMBOLS.put(NVZBarScanner.ZBAR_CODE93, BarcodeFormat.CODE_93);
        SYMBOLS.put(NVZBarScanner.ZBAR_CODE128, BarcodeFormat.CODE_128);
    }

    static final class Scanner {
        final Set<Integer> enabled = new HashSet<>();
    }

    static final class Image {
        int width, height;
        int cropX, cropY, cropWidth, cropHeight;
    }

    @Implementation
    protected static long imageCreateY800Image() {
        return Handles.add(new Image());
    }

    @Implementation
    protected static void imageDestroy(long image) {
        Handles.release(image);
    }

    @Implementation
    protected static void imageSetSize(long image, int width, int height) {
        Image i = Handles.get(image, Image.class);
        i.width = width;
        i.height = height;
    }

    @Implementation
    protected static void imageSetCrop(long image, int x, int y, int width, int height) {
        Image i = Handles.get(image, Image.class);
        i.cropX = x;
        i.cropY = y;
        i.cropWidth = width;
        i.cropHeight = height;
    }

    @Implementation
    protected static long scannerCreate() {
        return Handles.add(new Scanner());
    }

    @Implementation
    protected static void scannerDestroy(long scanner) {
        Handles.release(scanner);
    }

    /** Symbol 0 (ZBAR_NONE) stands for every symbol. */
    @Implementation
    protected static void scannerEnableSymbol(long scanner, int symbol, boolean enable) {
        Set<Integer> enabled = Handles.get(scanner, Scanner.class).enabled;
        Set<Integer> symbols = symbol == NVZBarScanner.ZBAR_NONE ? SYMBOLS.keySet() : Set.of(symbol);
        if (enable)
            enabled.addAll(symbols);
        else
            enabled.removeAll(symbols);
    }

    /** The frame's first width * height bytes are its Y800 (grey) plane, as in NV21. */
    @Implementation
    protected static String scannerScanY800Image(long scanner, long image, byte[] frame) {
        Set<Integer> enabled = Handles.get(scanner, Scanner.class).enabled;
        Image i = Handles.get(image, Image.class);
        Map<BarcodeFormat, Integer> symbolOf = new EnumMap<>(BarcodeFormat.class);
        for (int symbol : enabled)
            if (SYMBOLS.containsKey(symbol))
                symbolOf.put(SYMBOLS.get(symbol), symbol);
        if (symbolOf.isEmpty())
            return null;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, symbolOf.keySet());
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, i.width, i.height,
                i.cropX, i.cropY, i.cropWidth, i.cropHeight, false);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText() + ";" + symbolOf.get(result.getBarcodeFormat());
        } catch (ReaderException e) {
            return null;
        }
    }
}
