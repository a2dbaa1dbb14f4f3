package com.valravio.vpn.utils;

import android.widget.EditText;

public class EditTextUtils {
    public static boolean isEmpty2(EditText edit) {
        return edit.getText().toString().isEmpty();
    }
}
