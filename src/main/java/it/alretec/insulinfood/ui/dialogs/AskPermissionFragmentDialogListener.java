/*
 * Callback fired once the user has read the permission request message.
 */
package it.alretec.insulinfood.ui.dialogs;

public interface AskPermissionFragmentDialogListener {
	public void onAskPermissionMessageRead();
}
