/*
 * Shows a short toast through the application context, with showMessage forwarding to showToast.
 * Like any toast, it must be shown from a thread with a Looper.
 */
package com.pelnotix.browser.util;

import android.widget.Toast;

import com.pelnotix.browser.StarApplication;

public class ToastUtil {

    public static void showMessage(String string){
        showToast(string);
    }

    public static void showToast(String string){
        Toast.makeText(StarApplication.getInstance().getApplicationContext(), string, Toast.LENGTH_SHORT).show();
    }
}
