// Stand-in for the Aviary photo editor SDK (com.aviary.android.feather.sdk.FeatherActivity): offers no
// edits; "完成" writes the image at the intent data unchanged to the "output" Uri and returns that Uri.
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button done = new Button(this);
		done.setText("完成");
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		setContentView(done, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void save() {
		Uri output = getIntent().getParcelableExtra("output");
		try {
			InputStream in = getContentResolver().openInputStream(getIntent().getData());
			OutputStream out = getContentResolver().openOutputStream(output);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			setResult(RESULT_OK, new Intent().setData(output).putExtra("bitmap-changed", true));
		} catch (IOException e) {
			e.printStackTrace();
		}
		finish();
	}
}
