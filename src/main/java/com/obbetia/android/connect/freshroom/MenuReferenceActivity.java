/*
 * Shows the reference screen and closes it when its close button is tapped, returning RESULT_OK
 * with an empty Intent to an activity that started it for a result.
 */
package com.obbetia.android.connect.freshroom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obbetia.android.connect.freshroom.utilities.CelaerActivity;

public class MenuReferenceActivity extends CelaerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_menu_reference);
		
		// close button pressed.
		Button closeButton = (Button)findViewById(R.id.activity_menu_reference_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The Intent has no extras, so the caller learns only that the screen was closed
				// normally.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
