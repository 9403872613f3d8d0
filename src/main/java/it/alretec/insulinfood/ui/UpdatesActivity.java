/*
 * Lets the user check for and download data updates. The button runs CheckUpdatesTask, and its
 * answer in onDownloadUpdatesChecked compares the server version with the stored key_image_version
 * and shows a dialog. Confirming the dialog starts the UpdateService singleton, whose callbacks
 * all redraw the screen through updateState from the shared IFHelper.updateState and the service's
 * fields. Write-storage permission is explained in a dialog before the system prompt, and the
 * screen closes if the permission is refused.
 */
package it.alretec.insulinfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.services.OnUpdateServiceListener;
import it.alretec.insulinfood.services.UpdateService;
import it.alretec.insulinfood.threads.CheckUpdatesTask;
import it.alretec.insulinfood.threads.OnCheckUpdatesListener;
import it.alretec.insulinfood.ui.dialogs.AskPermissionFragmentDialog;
import it.alretec.insulinfood.ui.dialogs.AskPermissionFragmentDialogListener;

public class UpdatesActivity extends InsFoodActivity implements OnCheckUpdatesListener, OnUpdateServiceListener, AskPermissionFragmentDialogListener
{
	/**
	 * Message kinds for showUpdatesDialog; only MSG_DOWNLOAD adds a No button and starts a
	 * download on Yes.
	 */
	private static final int MSG_DOWNLOAD = 0;
	private static final int MSG_ERROR = -1;
	private static final int MSG_UP_TO_DATE = 1;
	
	private UpdateService mService;
	
	private Button mDownloadButton;
	private ProgressBar mPb;
	private TextView mState;

	private AskPermissionFragmentDialog mPermissionDialog;


	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_updates);
        setBarTitle(getString(R.string.app_name));
        
        mDownloadButton = (Button)findViewById(R.id.download_btn);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Stays disabled until the check answers, and onDownloadUpdatesChecked re-enables
				// it on every outcome, which prevents overlapping checks.
				mDownloadButton.setEnabled(false);
				// eseguo un controllo per capire se vi sono aggiornamenti da scaricare
				new CheckUpdatesTask(getApplicationContext(), UpdatesActivity.this).execute();
			}
		});
        
        mPb = (ProgressBar)findViewById(R.id.pb);
        mState = (TextView)findViewById(R.id.state_tv);
        
        // The explanation dialog comes first, and the system prompt follows only after the user
        // has read it, through onAskPermissionMessageRead.
        if(!checkWriteExternalStoragePermission()) {
    		showAskPermissionDialog();
    	}
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
    	// Assigned before syncToAnalytics, which uses it without a null check; UActivity.onStop
    	// later sends the matching end hit.
    	mTracker = GoogleAnalytics.getInstance(getApplicationContext()).getTracker(IFHelper.ANALYTICS_TRACKER_ID);
		syncToAnalytics();
    }
    
    @Override
    protected void onResume()
    {
		super.onResume();
		
		// se un download o una decompressione sono in corso mi ricollego al servizio
		if(IFHelper.updateState == IFHelper.UPDATE_STATE_DOWNLOADING || IFHelper.updateState == IFHelper.UPDATE_STATE_UNZIPPING) {
			// Reattaching sets mService, which the downloading case of updateState reads, and
			// routes the service callbacks to this instance, so progress keeps updating after the
			// user returns to the screen.
			mService = UpdateService.getInstance(-1, getApplicationContext());
			mService.setListener(this);
		}
		
		// Redraws from the shared state, which also covers changes made while the screen was away,
		// for example showing the success text once the state is ENDED.
		updateState();
    }
    
    /**
     * Clears the listener only while it still points at this activity, so a newer instance that
     * took it over keeps receiving callbacks.
     */
    @Override
    protected void onDestroy()
    {
		// The service outlives the screen; onResume sets the listener again while an update runs.
		if(UpdateService.mListener == this)
			mService.setListener(null);
		super.onDestroy();
    }
	
	@Override
	public void onDownloadUpdatesChecked(int retCode, float dim, int version)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		mDownloadButton.setEnabled(true);
		// A negative retCode means the check failed. Otherwise, with 3 stored (or the default 0 if
		// nothing is stored), a server version of 3 gives the up-to-date message and 4 offers
		// version 4 for download.
		if(retCode>=0)
		{
			if(version==prefs.getInt("key_image_version", 0))
			{
				showUpdatesDialog(MSG_UP_TO_DATE, -1, -1);
			}else
			{
				showUpdatesDialog(MSG_DOWNLOAD, dim, version);
			}
		}else
		{
			showUpdatesDialog(MSG_ERROR, -1, -1);
		}
	}
	
	private void showUpdatesDialog(final int msgType, float dim, final int serverVersion)
	{
		// definisco l'alertDialog, impostando il titolo e il messaggio
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.alert));

		String msg = "";
		switch (msgType) {
			case MSG_DOWNLOAD: {
				// Rounds to two decimals: dim 12.345 becomes Math.round(1234.5) = 1235, and 1235 /
				// 100 in float gives 12.35.
				msg = getString(R.string.download_part_1) + " " + Float.toString((float)Math.round(dim*100)/100) + " " + getString(R.string.download_part_2);
				break;
			}
			case MSG_ERROR: {
				msg = getString(R.string.update_error);
				break;
			}
			case MSG_UP_TO_DATE: {
				msg = getString(R.string.update_up_to_date);
				break;
			}
			// Leaves the message empty; each call in this class passes one of the three known
			// types.
			default: {
				break;
			}
		}
		alertDialogBuilder.setMessage(msg);


		// definisco il pulsante cliccabile 
		alertDialogBuilder.setPositiveButton(getString(android.R.string.yes),new DialogInterface.OnClickListener() {
			// se l'utente conferma e ci sono aggiornamenti avvio il download
			public void onClick(DialogInterface dialog,int id) {
				// For the up-to-date and error messages, Yes only closes the dialog.
				if(msgType==MSG_DOWNLOAD) {
					startDownload(serverVersion);
				}
				dialog.dismiss();
			}
		});

		// se necessario definisco il pulsante cliccabile
		if(msgType==MSG_DOWNLOAD) {
			alertDialogBuilder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
				}
			});
		}

		// istanzio la alertDialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// mostro la alertDialog a schermo, se l'utente non ha lasciato la schermata durante il controllo
		if(!isFinishing() && !(Build.VERSION.SDK_INT >= 17 && isDestroyed()))
			alertDialog.show();
	}

	private void startDownload(int serverVersion) {
		// The service is kept in mService so updateState can read its counters.
		mService = UpdateService.getInstance(serverVersion, getApplicationContext());
		// The singleton keeps the version it was made with; each download takes the one offered.
		mService.mServerVersion = serverVersion;
		// Set before startDownload so the very first callbacks already reach this activity.
		mService.setListener(this);
		mService.startDownload(getApplicationContext());

		// Redraws at once from whatever state startDownload left, instead of waiting for the first
		// callback.
		updateState();
	}

	private void updateState() {
		// Each case sets the button, bar and label together; an unknown state leaves the views as
		// they are.
		switch (IFHelper.updateState) {
			// nessun aggiornamento in corso
			case IFHelper.UPDATE_STATE_NULL: {
				mDownloadButton.setEnabled(true);
				mPb.setVisibility(View.INVISIBLE);
				mState.setVisibility(View.INVISIBLE);
				break;
			}
			// download in corso
			case IFHelper.UPDATE_STATE_DOWNLOADING: {
				// This state reads the service's fields, so mService must be set whenever it is
				// the state.
				int downloadNo = mService.mUpdateNo;
				// The number of URLs is the total count of downloads. For example, mUpdateNo 2,
				// three URLs and progress 40 produce "<update> 2 <of> 3 (40%)" using the string
				// resources.
				int downloads = mService.mUrls.length;
				int progress = mService.mProgress;
				String progressStr = getResources().getString(R.string.update)
						+ " " + Integer.toString(downloadNo) + " "
						+ getResources().getString(R.string.of) + " " + Integer.toString(downloads)
						+ " (" + Integer.toString(progress) + "%)";

				mDownloadButton.setEnabled(false);
				mPb.setProgress(mService.mProgress);
				mPb.setVisibility(View.VISIBLE);
				mState.setText(progressStr);
				mState.setVisibility(View.VISIBLE);
				break;
			}
			// decompressione in corso
			case IFHelper.UPDATE_STATE_UNZIPPING: {
				// The bar stays visible but is not given a new value, so it keeps the last
				// download progress while unzipping.
				mDownloadButton.setEnabled(false);
				mPb.setVisibility(View.VISIBLE);
				mState.setText(getString(R.string.unzipping));
				mState.setVisibility(View.VISIBLE);
				break;
			}
			// errore
			case IFHelper.UPDATE_STATE_ERROR: {
				// Error and completion both re-enable the button so that a new check can start.
				mDownloadButton.setEnabled(true);
				mPb.setVisibility(View.INVISIBLE);
				mState.setText(getString(R.string.update_error));
				mState.setVisibility(View.VISIBLE);
				break;
			}
			// aggiornamento completato
			case IFHelper.UPDATE_STATE_ENDED: {
				mDownloadButton.setEnabled(true);
				mPb.setVisibility(View.INVISIBLE);
				mState.setText(getString(R.string.update_success));
				mState.setVisibility(View.VISIBLE);
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	public void onDownloadStartDownload(int downloadNo, int totalDownloads)
	{
		// Service callbacks come on the UI thread, where runOnUiThread runs the view updates at
		// once.
		runOnUiThread(new Runnable()
		{
		     public void run()
		     {
		    	 updateState();
		     }
		});
	}

	/**
	 * Like the other service callbacks, it ignores its argument and redraws everything from the
	 * shared state and the service's fields.
	 */
	@Override
	public void onDownloadProgress(int progress)
	{
		runOnUiThread(new Runnable()
		{
		     public void run()
		     {
		    	 updateState();
		     }
		});
	}

	@Override
	public void onDownloadUnzipping(boolean status)
	{
		runOnUiThread(new Runnable()
		{
		     public void run()
		     {
		    	 updateState();
		     }
		});
	}

	@Override
	public void onDownloadError(int type)
	{
		runOnUiThread(new Runnable()
		{
		     public void run()
		     {
		    	 updateState();
		     }
		});
	}

	@Override
	public void onDownloadEndService()
	{
		runOnUiThread(new Runnable()
		{
		     public void run()
		     {
		    	 updateState();
		     }
		});
	}
	
	private void showAskPermissionDialog() {
		mPermissionDialog = AskPermissionFragmentDialog.newInstance(1);
		mPermissionDialog.setListener(this);
		// Not cancelable, so the user has to acknowledge the message, which leads to
		// onAskPermissionMessageRead.
		mPermissionDialog.setCancelable(false);
		mPermissionDialog.show(getSupportFragmentManager(), "ask_permission_dialog");
	}

	@Override
	public void onAskPermissionMessageRead() {
		// Opens the system prompt under REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE, which
		// onRequestPermissionsResult below handles.
		requestWriteExternalStoragePermission();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// A refusal or a cancelled prompt (empty arrays) closes the screen; a grant needs no
			// further step.
			case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
			    // If request is cancelled, the result arrays are empty.
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			       // permission was granted
			    } else
			    {
			    	finish();
			    }
				break;
			}
			default: {
				break;
			}
		}
	}
}
