/*
 * Converts between bitmaps and byte arrays and opens a picker for any image type; decoding returns
 * null for null or empty input.
 */
package com.pelnotix.browser.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

	public static Bitmap bytesToBitmap(byte[] b) {
		if (b == null || b.length == 0) return null;
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}
	
	public static void pickImage(Activity activity,int requestCode){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
	    // The pick arrives in the activity's onActivityResult under requestCode; the chooser has
	    // no title.
	    activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
	}

	public static byte[] bitmapToBytes(Bitmap bitmap) {
		if(bitmap == null){
			return null;
		}
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		int options = 100;
        // A PNG of at least 1,049,600 bytes (over 1024 KiB by integer division) is re-encoded as
        // JPEG at quality 90, then 80 and so on, so the result may be PNG or JPEG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // Quality must stay within 0..100, so stop once it reaches 0.
        while ( baos.toByteArray().length / 1024>1024 && options > 0) { 
            baos.reset();
            options -= 10;
            // PNG ignores quality, so the smaller copies are JPEG.
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
		return baos.toByteArray();
	}
}
