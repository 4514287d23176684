package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in: the screens call appcompat's AlertDialog under its ProGuard name {@code c}, with the
 * builder {@code c.a}. The real appcompat-v7 has no such names and needs AppCompat themes, so
 * this builds the framework {@link AlertDialog} with the calls the screens make.
 */
public class c {

    /** AlertDialog.Builder under its obfuscated method names. */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The message. */
        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** The content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Makes the dialog cancelable (the obfuscated call lost its argument). */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** Creates the dialog without showing it. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
