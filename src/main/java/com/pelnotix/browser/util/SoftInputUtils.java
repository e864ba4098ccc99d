/*
 * Shows, toggles or hides the soft keyboard through the application's InputMethodManager.
 */
package com.pelnotix.browser.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelnotix.browser.StarApplication;

public class SoftInputUtils {
	public static void showKeyboard(EditText editText){
		InputMethodManager imm = (InputMethodManager) StarApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		// showSoftInput acts on the view that holds input focus, so editText should be focused
		// first.
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT); 
	} 
	
	public static void toggleKeyboard(EditText editText){
		InputMethodManager imm = (InputMethodManager) StarApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles whatever keyboard is showing; under HIDE_NOT_ALWAYS, a keyboard shown with
		// SHOW_FORCED is not hidden.
		imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS); 
	}
	
	public static void hideKeyboard(EditText editText){
		InputMethodManager imm = (InputMethodManager) StarApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses editText's window token, so the view must be attached to a window for the hide to
		// reach it.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);  
	}
}
