package com.lorderix.se.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.lorderix.se.R;

/**
 * The science editor: one text field, et_editor. activeInstance is set while it is shown.
 */
public class MainActivity extends Activity {
    public static MainActivity activeInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText editor = new EditText(this);
        editor.setId(R.id.et_editor);
        setContentView(editor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeInstance = this;
    }

    @Override
    protected void onPause() {
        activeInstance = null;
        super.onPause();
    }
}
