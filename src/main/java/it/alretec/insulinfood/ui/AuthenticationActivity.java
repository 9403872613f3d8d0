/*
 * Each button starts its own path, and the answers come back on worker threads through the
 * listener methods. Sign-up uses SignInThread, the trial uses Authenticator, and a code is checked
 * and then stored through Login. A purchase runs through IabHelper setup, the purchase flow and a
 * consume thread. Consumed months are added to a shared preference counter and credited by
 * CheckAndSyncThread. Messages and routing are posted to the UI thread through showMessage and
 * activated.
 */
package it.alretec.insulinfood.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.hyperhuranium.Authenticator;
import it.alretec.insulinfood.hyperhuranium.Login;
import it.alretec.insulinfood.hyperhuranium.OnCodeCheckedListener;
import it.alretec.insulinfood.hyperhuranium.OnRequestTrialListener;
import it.alretec.insulinfood.inappbilling.util.IabHelper;
import it.alretec.insulinfood.inappbilling.util.IabResult;
import it.alretec.insulinfood.inappbilling.util.Purchase;
import it.alretec.insulinfood.threads.CheckAndConsumeThread2;
import it.alretec.insulinfood.threads.CheckAndSyncThread;
import it.alretec.insulinfood.threads.OnCheckAndConsumeThreadListener;
import it.alretec.insulinfood.threads.OnCheckAndSyncThreadListener;
import it.alretec.insulinfood.threads.OnSignInListener;
import it.alretec.insulinfood.threads.SignInThread;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The licence gate: sign-up, the trial, an activation code, and 1, 6 or 12 months bought in app.
 * An owned item is consumed at start and its months credited. Once the product is activated it
 * goes back to the preferences when they opened it ("from_prefs"), else on as the splash does.
 */
public class AuthenticationActivity extends InsFoodActivity implements View.OnClickListener,
		OnSignInListener, OnRequestTrialListener, OnCodeCheckedListener,
		OnCheckAndConsumeThreadListener, OnCheckAndSyncThreadListener,
		IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {

	/**
	 * Parallel to BUY_BUTTONS: the button at index i buys MONTHS[i] months.
	 */
	private static final int[] MONTHS = { 1, 6, 12 };
	private static final int[] BUY_BUTTONS = { R.id.buy_1_btn, R.id.buy_6_btn, R.id.buy_12_btn };
	/**
	 * Passed to the purchase flow, so that handleActivityResult can recognise the result of that
	 * request.
	 */
	private static final int REQUEST_PURCHASE = 10001;

	/**
	 * The application context, handed to the threads and singletons in place of the activity.
	 */
	private Context mCtx;
	private IabHelper mHelper;
	/**
	 * Set by the buy button, then read when billing setup finishes to choose the SKU.
	 */
	private int mMonthsToBuy;
	/**
	 * Kept so that onCodeChecked can store the code that was accepted.
	 */
	private String mCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication);
		setBarTitle(getString(R.string.authentication));
		mCtx = getApplicationContext();

		for (int id : new int[] { R.id.sign_up_btn, R.id.trial_btn, R.id.code_btn })
			findViewById(id).setOnClickListener(this);
		for (int id : BUY_BUTTONS)
			findViewById(id).setOnClickListener(this);
		showActivationEnd();

		Login login = Login.getInstance(mCtx);
		// The warning is recorded as shown right after display, so it appears only once.
		if (login.showTrialEndedMessage(mCtx)) {
			new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.trial_ended)
					.setPositiveButton(R.string.close, null).show();
			login.trialEndedMessageShown(mCtx);
		}

		// One consume check for each product size, so an item that was already owned but not
		// consumed is credited as soon as the screen opens.
		for (int months : MONTHS)
			new CheckAndConsumeThread2(mCtx, this, months).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sign_up_btn:
				new SignInThread(mCtx, this, text(R.id.username_et), text(R.id.password_et), text(R.id.email_et)).start();
				break;
			case R.id.trial_btn:
				// Runs off the main thread; its outcome arrives through showMessage or the
				// onRequestTrialEnded callback.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Authenticator auth = Authenticator.getInstance(mCtx);
						int trial = auth.isTrialAvailable(mCtx);
						if (trial == Authenticator.TRIAL_AVAILABLE)
							auth.requestTrial(mCtx, AuthenticationActivity.this);
						else
							showMessage(trial == Authenticator.TRIAL_NOT_AVAILABLE ? R.string.trial_not_available : R.string.trial_unable_to_check);
					}
				}).start();
				break;
			case R.id.code_btn:
				mCode = text(R.id.code_et);
				Authenticator.getInstance(mCtx).checkCode(mCtx, this, mCode);
				break;
			default:
				// Maps the clicked button to its months, e.g. buy_6_btn is index 1, which gives 6.
				for (int i = 0; i < BUY_BUTTONS.length; i++)
					if (BUY_BUTTONS[i] == v.getId())
						mMonthsToBuy = MONTHS[i];
				// A new billing helper is made on each purchase click; setup is asynchronous and
				// continues in onIabSetupFinished.
				mHelper = new IabHelper(this, getString(R.string.play_store_in_app_billing_64bit_key));
				mHelper.startSetup(this);
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess())
			mHelper.launchPurchaseFlow(this, Authenticator.getSkuCode(mMonthsToBuy), REQUEST_PURCHASE, this);
		else
			showMessage(R.string.purchase_not_done);
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (result.isSuccess())
			new CheckAndConsumeThread2(mCtx, this, Authenticator.getMonthsFromSku(info.getSku())).start();
		else
			showMessage(R.string.purchase_not_done);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Lets the billing helper consume the result of its own request; any other result goes to
		// the default handling.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHelper != null)
			mHelper.dispose();
	}

	@Override
	public void onSignInEnded(int result) {
		switch (result) {
			// Result 1 means the account was created.
			case 1: showMessage(R.string.sign_up_done); break;
			case SignInThread.ERROR_USER_ALREADY_EXISTS: showMessage(R.string.sign_up_user_exists); break;
			case SignInThread.ERROR_EMAIL_ALREADY_EXISTS: showMessage(R.string.sign_up_email_exists); break;
			case SignInThread.ERROR_SERVER_UNREACHABLE: showMessage(R.string.server_unreachable); break;
			case SignInThread.ERROR_INET_NOT_AVAILABLE: showMessage(R.string.no_connection); break;
			default: showMessage(R.string.sign_up_error);
		}
	}

	@Override
	public void onRequestTrialEnded(int result) {
		// TRIAL_AVAILABLE is reused here as the success code of the request.
		if (result == Authenticator.TRIAL_AVAILABLE)
			activated(R.string.trial_done);
		else
			showMessage(result == Authenticator.TRANSACTION_NO_INTERNET ? R.string.no_connection : R.string.trial_error);
	}

	@Override
	public void onCodeChecked(int result) {
		switch (result) {
			case Authenticator.TRANSACTION_ACCEPTED:
				// The code is saved only after the server accepts it.
				Login.getInstance(mCtx).setActivationCode(mCtx, mCode, true);
				activated(R.string.code_accepted);
				break;
			case Authenticator.TRANSACTION_REJECTED: showMessage(R.string.code_rejected); break;
			case Authenticator.TRANSACTION_NO_INTERNET: showMessage(R.string.no_connection); break;
			default: showMessage(R.string.code_error);
		}
	}

	/**
	 * The months of a consumed item wait in key_months_to_sync until CheckAndSyncThread credits them;
	 * a sync already running credits them after its own, under the same lock.
	 */
	@Override
	public void onConsumeItemEnd(int months, int result) {
		if (result == CheckAndConsumeThread2.RESULT_ITEM_CONSUMED) {
			// Taking CheckAndSyncThread's class lock makes the read-add-write on the counter and
			// the running check atomic with respect to the sync.
			synchronized (CheckAndSyncThread.class) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
				// -1 means the key is absent and counts as 0; e.g. 6 pending plus a consumed 12
				// stores 18.
				int pending = Math.max(prefs.getInt(IFHelper.KEY_MONTHS_TO_SYNC, -1), 0);
				prefs.edit().putInt(IFHelper.KEY_MONTHS_TO_SYNC, pending + months).commit();
				// If a sync is already running, it credits the new months after its own, so none
				// is started here.
				if (!IFHelper.syncThreadRunning)
					new CheckAndSyncThread(mCtx, this).start();
			}
		}
	}

	@Override
	public void onSyncEnded(int result) {
		// RESULT_SYNC_NOT_NEEDED is silent; any other result that is not a success shows the
		// "pending" message.
		if (result == CheckAndSyncThread.RESULT_SYNC_PERFORMED)
			activated(R.string.purchase_credited);
		else if (result != CheckAndSyncThread.RESULT_SYNC_NOT_NEEDED)
			showMessage(R.string.purchase_pending);
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	private void showActivationEnd() {
		// A null end means the product was never activated.
		Calendar end = Login.getInstance(mCtx).getActivationEnd();
		((TextView) findViewById(R.id.activation_end_tv)).setText(end == null ? getString(R.string.not_activated)
				: getString(R.string.activation_end, new SimpleDateFormat("dd/MM/yyyy").format(end.getTime())));
	}

	/**
	 * Posted to the UI thread because most callers are worker-thread callbacks.
	 */
	private void showMessage(final int message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AuthenticationActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** After a trial, code or purchase: routes on once the product is activated. */
	private void activated(final int message) {
		showMessage(message);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showActivationEnd();
				// The message is still shown, but there is no routing unless activation really
				// took effect.
				if (!Login.getInstance(mCtx).isProductActivated())
					return;
				if (getIntent().getBooleanExtra("from_prefs", false)) {
					finish();
				} else if (!PreferenceManager.getDefaultSharedPreferences(mCtx).getBoolean(IFHelper.KEY_INS_MODE_CHOICE_VIEWED, false)) {
					startActivity(new Intent(AuthenticationActivity.this, SetupActivity.class));
				} else {
					Intent intent = new Intent(AuthenticationActivity.this, MainActivity.class);
					intent.setFlags(IFHelper.getClearHistoryFlags());
					startActivity(intent);
				}
			}
		});
	}
}
