// Stands in for the L-Dialogs library's CustomDialog (uk.me.lewisdeane.ldialogs, which no registry here serves): a
// titled dialog, built by its Builder, that shows a view of the caller's.
package uk.me.lewisdeane.ldialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class CustomDialog {
    private final AlertDialog dialog;

    private CustomDialog(Builder builder) {
        AlertDialog.Builder alert = new AlertDialog.Builder(builder.context, builder.dark
                ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(builder.title);
        if (builder.positiveText != null && !builder.positiveText.isEmpty()) {
            alert.setPositiveButton(builder.positiveText, null);
        }
        dialog = alert.create();
    }

    public void setCustomView(View view) {
        dialog.setView(view);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private final String title;
        private final String positiveText;
        private boolean dark;

        public Builder(Context context, String title, String positiveText) {
            this.context = context;
            this.title = title;
            this.positiveText = positiveText;
        }

        public Builder darkTheme(boolean dark) {
            this.dark = dark;
            return this;
        }

        public CustomDialog build() {
            return new CustomDialog(this);
        }
    }
}
