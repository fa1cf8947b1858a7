// Stand-in for the athird.picker date picker library: lets the app's date fields run, built on a plain AlertDialog.
package athird.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class PickerAlertDialog {
    private final Context context;
    private AlertDialog.Builder builder;

    public PickerAlertDialog(Context context) {
        this.context = context;
    }

    public PickerAlertDialog builder() {
        builder = new AlertDialog.Builder(context);
        return this;
    }

    public PickerAlertDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public PickerAlertDialog setView(View view) {
        builder.setView(view);
        return this;
    }

    public PickerAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, click(listener));
        return this;
    }

    public PickerAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, click(listener));
        return this;
    }

    public void show() {
        builder.show();
    }

    private static DialogInterface.OnClickListener click(final View.OnClickListener listener) {
        return (dialog, which) -> listener.onClick(((AlertDialog) dialog).getButton(which));
    }
}
