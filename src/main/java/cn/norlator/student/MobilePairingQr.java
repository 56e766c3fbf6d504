/*
 * Turns an http pairing URI into a QR code for the phone: matrix() validates the input and encodes
 * it with ZXing, and image() paints that matrix pixel by pixel into a JavaFX image in two fixed
 * colors.
 */
package cn.norlator.student;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.net.URI;
import java.util.Map;

import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

final class MobilePairingQr {
    /**
     * Opaque ARGB colors: set modules use the ink value and unset modules the paper value.
     */
    private static final int NIGHT_INK = 0xFF0B1120;
    private static final int NIGHT_PAPER = 0xFFE2E8F0;

    private MobilePairingQr() {}

    /**
     * Only the http scheme passes (https is rejected), the host must be non-blank, and size must
     * be between 128 and 512 inclusive; anything else throws IllegalArgumentException.
     */
    static BitMatrix matrix(URI pairingUri, int size) {
        if (pairingUri == null || !"http".equalsIgnoreCase(pairingUri.getScheme())
                || pairingUri.getHost() == null || pairingUri.getHost().isBlank()
                || size < 128 || size > 512) {
            throw new IllegalArgumentException("mobile pairing QR input is invalid");
        }
        try {
            // Uses medium error correction, a quiet zone two modules wide, and UTF-8; the ASCII
            // form percent-encodes any non-ASCII characters, and an encoder failure becomes
            // IllegalStateException.
            return new QRCodeWriter().encode(
                    pairingUri.toASCIIString(), BarcodeFormat.QR_CODE, size, size,
                    Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M,
                            EncodeHintType.MARGIN, 2,
                            EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException failure) {
            throw new IllegalStateException("手机配对二维码生成失败", failure);
        }
    }

    static WritableImage image(URI pairingUri, int size) {
        BitMatrix bits = matrix(pairingUri, size);
        // The image takes the matrix's own width and height, not the requested size.
        WritableImage image = new WritableImage(bits.getWidth(), bits.getHeight());
        PixelWriter pixels = image.getPixelWriter();
        for (int y = 0; y < bits.getHeight(); y++) {
            for (int x = 0; x < bits.getWidth(); x++) {
                pixels.setArgb(x, y, bits.get(x, y) ? NIGHT_INK : NIGHT_PAPER);
            }
        }
        return image;
    }
}
