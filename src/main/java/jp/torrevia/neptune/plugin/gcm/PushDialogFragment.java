/*
 * Alert dialog that shows a push message over a host activity. Its title and icon come from the
 * app_name and app_icon resources, and its text from the "key2" argument. "開く" opens MainActivity
 * in a new task and finishes the host. "閉じる" and cancelling only finish the host, so no path
 * leaves the host activity open behind the dialog.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.torrevia.neptune.MainActivity;

public class PushDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity act = this.getActivity();
        // The caller must set the arguments; without them, extras is null and the getString call
        // below throws.
        Bundle extras = this.getArguments();
        Context context = act.getApplicationContext();
        String packageName = context.getPackageName();
        int titleId = context.getResources().getIdentifier("app_name", "string", packageName);
        String title = context.getString(titleId);
        String pushMsg = extras.getString("key2", "");

        int icon = context.getResources().getIdentifier("app_icon", "drawable", packageName);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set Dialog Title
        builder.setTitle(title);
        builder.setIcon(icon);
        // Dialog Message
        builder.setMessage(pushMsg);

        // Positive Button
        builder.setPositiveButton("開く", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Activityを呼び出す
                    Intent i = new Intent(getActivity().getApplicationContext(), MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().getApplicationContext().startActivity(i);

                    // The dialog is dismissed before the host finishes, so nothing of it stays on
                    // screen.
                    dismiss();
                    getActivity().finish();
                }
            });
        // Negative Button: closing finishes the invisible host activity too, as cancel does.
        builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getActivity().finish();
                }
            });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called on back press or an outside touch; finishing the host here matches the negative
        // button.
        dialog.cancel();
        getActivity().finish();

        super.onCancel(dialog);
    }
}
