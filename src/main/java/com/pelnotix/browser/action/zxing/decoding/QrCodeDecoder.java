/*
 * decode gets the image bytes from loadImage, turns them into a Bitmap, copies its ARGB pixels
 * into a ZXing luminance source and runs a QR reader with TRY_HARDER and UTF-8 hints. Each failure
 * on that path, from an unknown scheme or non-200 status to an undecodable image or a picture
 * without a code, comes back as null, and exceptions are logged under a shortened address.
 */
package com.pelnotix.browser.action.zxing.decoding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelnotix.browser.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the QR code in an image given by address: an http(s) URL is fetched, a data: URI is
 * decoded in place. Blocking: call it off the main thread.
 */
public class QrCodeDecoder {
    private static final String TAG = "QrCodeDecoder";
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; a download that grows past this is abandoned.
     */
    private static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;

    /**
     * The text of the QR code in the image, or null when the image can't be had or holds no code.
     */
    public static String decode(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        try {
            byte[] bytes = loadImage(imageUrl);
            if (bytes == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One int per pixel: a 1000 × 1000 image needs 1,000,000 ints, 4 MB, on top of the
            // bitmap itself.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            Result result = new QRCodeReader().decode(binaryBitmap, hints);
            return result.getText();
        } catch (Exception e) {
            LogUtils.logDebug(TAG, "no QR code in " + abbreviate(imageUrl) + ": " + e);
            return null;
        }
    }

    private static byte[] loadImage(String imageUrl) throws Exception {
        String lower = imageUrl.toLowerCase();
        if (lower.startsWith("data:")) {
            int comma = imageUrl.indexOf(',');
            if (comma < 0) {
                return null;
            }
            // Index 5 skips "data:"; the original string is cut, not the lowercased one, so the
            // payload keeps its case. For "data:image/png;base64,AAAA" meta is "image/png;base64".
            String meta = imageUrl.substring(5, comma);
            String payload = imageUrl.substring(comma + 1);
            if (meta.endsWith(";base64")) {
                return Base64.decode(payload, Base64.DEFAULT);
            }
            // A payload without ;base64 is taken as percent-encoded: URLDecoder unescapes it,
            // reading each '+' as a space, and ISO-8859-1 turns each resulting char into one byte.
            return URLDecoder.decode(payload, "UTF-8").getBytes("ISO-8859-1");
        }
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
            // 15 s for connecting and 15 s for each read, not for the whole transfer.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                // Any status other than 200, 3xx and 204 included, yields null.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // Checked after each chunk, so up to one 8192-byte buffer past the cap is read
                    // before giving up.
                    if (out.size() > MAX_IMAGE_BYTES) {
                        in.close();
                        return null;
                    }
                }
                in.close();
                return out.toByteArray();
            } finally {
                // Runs on every exit from the try, the early returns included.
                conn.disconnect();
            }
        }
        // Any other scheme, such as file: or content:, yields null.
        return null;
    }

    private static String abbreviate(String url) {
        // Keeps log lines short for long data: URIs; a 5000-char address is logged as its first 64
        // chars plus "...".
        return url.length() > 64 ? url.substring(0, 64) + "..." : url;
    }
}
