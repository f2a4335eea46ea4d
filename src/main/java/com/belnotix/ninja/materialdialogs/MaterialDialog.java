/*
 * Builds a message dialog with one positive button through a chained Builder. The caller sets
 * context, message, button text and an optional Callback, then calls build(), which hands the
 * whole Builder to the constructor. The constructor copies the message and button text into the
 * dialog. It wires the positive button so a click reports to the Callback that the Builder held at
 * build time.
 */
package com.belnotix.ninja.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog with a positive button that reports to its Callback.
 */
public class MaterialDialog extends AlertDialog {

    public interface Callback {
        void onPositive(MaterialDialog dialog);

        void onNegative(MaterialDialog dialog);
    }

    protected MaterialDialog(final Builder builder) {
        super(builder.context);
        setMessage(builder.content);
        setButton(BUTTON_POSITIVE, builder.positiveText, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A Callback is optional; with none set, the click only dismisses the dialog.
                if (builder.callback != null) {
                    // The dialog itself is passed, so the handler can read or close it without
                    // keeping its own reference.
                    builder.callback.onPositive(MaterialDialog.this);
                }
            }
        });
    }

    /**
     * Each setter returns this for chaining; anything not set stays null when build() runs.
     */
    public static class Builder {
        protected final Context context;
        protected CharSequence content;
        protected CharSequence positiveText;
        protected Callback callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder callback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
