/*
 * Shows a yes/no prompt whose text comes from the KEY_MSG extra and finishes with RESULT_OK for
 * yes or RESULT_CANCELED for no, so a caller that used startActivityForResult can act on the
 * choice.
 */
package com.qualario.wear.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.qualario.wear.R;
import com.qualario.wear.calendar.data.GlobalData;
import com.qualario.wear.calendar.data.ThemeConfig;

public class WAlertActivity extends Activity {
	public static final String KEY_MSG = "msg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the views that
		// setContentView creates.
		setTheme(ThemeConfig.themeRes);
		super.onCreate(savedInstanceState);

        if(GlobalData.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

		setContentView(R.layout.activity_alert);

		// Without the extra, msg is null and the text view shows nothing.
		String msg = getIntent().getStringExtra(KEY_MSG);
		TextView msgTxt = findViewById(R.id.txtMsg);
		msgTxt.setText(msg);

		ImageButton btn = findViewById(R.id.btnYes);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		btn = findViewById(R.id.btnNo);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
