// Stand-in for the Android Support Library's AlertDialog (not served here): only its Builder, which hands on
// to the platform android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {

    private AlertDialog() {
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setCancelable(boolean cancelable) {
            mBuilder.setCancelable(cancelable);
            return this;
        }

        public Builder setTitle(int titleId) {
            mBuilder.setTitle(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            mBuilder.setMessage(messageId);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(textId, listener);
            return this;
        }

        /**
         * In this stub show() returns the platform android.app.AlertDialog, unlike the support
         * library, whose Builder.show returns its own AlertDialog.
         */
        public android.app.AlertDialog show() {
            return mBuilder.show();
        }
    }
}
