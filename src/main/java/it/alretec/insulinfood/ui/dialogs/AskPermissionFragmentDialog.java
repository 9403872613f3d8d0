package it.alretec.insulinfood.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import it.alretec.insulinfood.R;

/**
 * Explains why a permission is about to be requested: type 0 for phone state and accounts, type 1
 * for writing to external storage. Its button tells the listener that the message was read.
 */
public class AskPermissionFragmentDialog extends DialogFragment {

	private AskPermissionFragmentDialogListener mListener;

	public static AskPermissionFragmentDialog newInstance(int type) {
		AskPermissionFragmentDialog dialog = new AskPermissionFragmentDialog();
		Bundle args = new Bundle();
		// Kept in the arguments, which the system restores when it recreates the fragment; a field
		// would be lost.
		args.putInt("type", type);
		dialog.setArguments(args);
		return dialog;
	}

	public void setListener(AskPermissionFragmentDialogListener listener) {
		// Not kept across recreation; a recreated dialog has no listener and its button only
		// closes it.
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int type = getArguments().getInt("type");
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.alert)
				.setMessage(type == 0 ? R.string.ask_permission_phone_state : R.string.ask_permission_storage)
				.setPositiveButton(R.string.go_on, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							mListener.onAskPermissionMessageRead();
						}
					}
				})
				.create();
	}
}
