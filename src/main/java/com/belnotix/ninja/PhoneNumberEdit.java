package com.belnotix.ninja;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The mobile number field of the recharge screen.
 */
public class PhoneNumberEdit extends EditText {

    public PhoneNumberEdit(Context context) {
        super(context);
    }

    public PhoneNumberEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
