/*
 * Shows a centered, cancelable update dialog with the given text and returns its inflated root
 * view. The confirm button closes the dialog and then hands the click to the caller's listener; a
 * separate close view only dismisses.
 */
package com.pelnotix.browser.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnotix.browser.R;

public class DialogUtils {
	public static View showUpdateDialog(Activity activity,String content, final View.OnClickListener l){
		final Dialog dialog = new Dialog(activity, R.style.MMTheme_DataSheet);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog_app_update, null);
		// The window offset is reset to 0,0 with centered gravity and applied through
		// onWindowAttributesChanged before the content is set.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.x = 0;
		params.y = 0;
		params.gravity = Gravity.CENTER;
		dialog.onWindowAttributesChanged(params);
		// Touching outside or pressing back cancels the dialog without calling the listener.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		
		TextView title = layout.findViewById(R.id.dialog_title);
		TextView contentText = layout.findViewById(R.id.dialog_content);
		TextView okbut = layout.findViewById(R.id.dialog_ok_button);

		contentText.setText(content);
		layout.findViewById(R.id.text_view_close).setOnClickListener(new View.OnClickListener() {        
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		okbut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog != null){
					dialog.dismiss();
				}
				// With a null listener, the confirm button only closes the dialog.
				if(l != null){
					l.onClick(v);
				}
					
			}
		});
		
		dialog.setContentView(layout);
		dialog.show();	
		return layout;
	}
}
