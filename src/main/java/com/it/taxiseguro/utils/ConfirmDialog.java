/*
 * Plain-text message dialog titled with userType, reusing the dialog_box_ok layout of
 * BaseActivity.dialogOK; its OK button only dismisses it, and the caller must call show().
 */
package com.it.taxiseguro.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.it.taxiseguro.R;

public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context, String msg, String userType) {
		super(context);
		setTitle(userType);
		setContentView(R.layout.dialog_box_ok);
		((TextView) findViewById(R.id.tv_message)).setText(msg);
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
