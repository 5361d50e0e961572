package com.obtera.ds.qr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.obtera.ds.tytangps.za.R;

/**
 * Takes the device ID for the Joker control screen's filter. There is no camera scanner here: the
 * ID is typed in, and OK returns it with CommonStatusCodes.SUCCESS; an empty field returns no ID
 * (RESULT_FIRST_USER), as a scan that read nothing. The caller's "AutoFocus" and "UseFlash" extras
 * have nothing to act on and are ignored.
 */
public class BarcodeCaptureActivity extends Activity {

	private static final String DEVICE_ID_EXTRA = "com.obtera.ds.qr.deviceid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.barcode_capture);

		final EditText deviceIdEdit = (EditText) findViewById(R.id.editText_barcode_device_id);

		Button okButton = (Button) findViewById(R.id.button_barcode_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String text = deviceIdEdit.getText().toString();

				// A whitespace-only field counts as empty; a non-empty ID is returned untrimmed.
				if (text.trim().isEmpty()) {
					setResult(RESULT_FIRST_USER);
				} else {
					// SUCCESS is 0, the same as RESULT_CANCELED, which Back also returns with no
					// data, so callers must check the extra, not just the code.
					setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra(DEVICE_ID_EXTRA, text));
				}
				finish();
			}
		});
	}
}
