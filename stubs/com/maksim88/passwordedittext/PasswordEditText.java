// Stand-in for PasswordEditText (com.maksim88.passwordedittext, not served): a plain EditText, the
// layout makes it a password field.
package com.maksim88.passwordedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class PasswordEditText extends EditText {
    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
