/*
 * Reports whether an EditText currently holds zero characters of text.
 */
package com.valravio.vpn.utils;

import android.widget.EditText;

public class EditTextUtils {
    /**
     * Whitespace-only text counts as not empty.
     */
    public static boolean isEmpty(EditText edit) {
        return edit.getText().toString().isEmpty();
    }
}
