/*
 * Registers a new account with Parse from the given username, password and email, adding the
 * device IMEI from IFHelper and the platform name as extra fields. On success it saves the
 * credentials through Login, starts a background Parse login whose outcome is ignored, and reports
 * 1. Parse error codes are mapped to the class's negative ERROR_ constants, and an offline device
 * gets ERROR_INET_NOT_AVAILABLE without any request being made.
 */
package it.alretec.insulinfood.threads;

import android.content.Context;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.helpers.Networking;
import it.alretec.insulinfood.hyperhuranium.Login;

public class SignInThread extends Thread {
	private Context mCtx;
	private OnSignInListener mListener;
	private String mUsername;
	private String mPassword;
	private String mEmail;
	
	/**
	 * Negative codes passed to onSignInEnded; success is the literal 1.
	 */
	public static final int ERROR_SERVER_UNREACHABLE = -2;
	public static final int ERROR_USER_ALREADY_EXISTS = -1;
	public static final int ERROR_GENERIC = -4;
	public static final int ERROR_EMAIL_ALREADY_EXISTS = -3;
	public static final int ERROR_INET_NOT_AVAILABLE = -100;

	public SignInThread(Context ctx, OnSignInListener listener, String username, String password, String email) {
		mCtx = ctx;
		mListener = listener;
		mUsername = username;
		mPassword = password;
		mEmail = email;
	}
	
	/**
	 * signUp is the blocking Parse call, so this must run off the main thread.
	 */
	public void run() {
		if(!Networking.isOnline(mCtx)) {
			if(mListener != null) {
				mListener.onSignInEnded(ERROR_INET_NOT_AVAILABLE);
			}
			return;
		}
		ParseUser user = new ParseUser();
		user.setUsername(mUsername);
		user.setPassword(mPassword);
		user.setEmail(mEmail);
		user.put("additional", IFHelper.getIMEI(mCtx));
		user.put("platform", "android");
		try {
			// Only a successful signUp reaches the saving and login steps below.
			user.signUp();
			Login login = Login.getInstance(mCtx);
    		login.saveLogin(mCtx, mUsername, mPassword, mEmail, true, true);
    		// Success is reported without waiting for this login, and its callback does nothing.
    		ParseUser.logInInBackground(mUsername, mPassword, new LogInCallback() {
    		    @Override
    		    public void done(ParseUser parseUser, ParseException parseException) {
    		    }
    		});
    		if(mListener != null) {
				mListener.onSignInEnded(1);
			}
		} catch (ParseException e) {
			// Any Parse code not listed below keeps ERROR_GENERIC.
			int errorCode = ERROR_GENERIC;
			switch(e.getCode()) {
				case 202:
					errorCode = ERROR_USER_ALREADY_EXISTS;
					//user already exists
					break;
				case 203:
					errorCode = ERROR_EMAIL_ALREADY_EXISTS;
					//email already exists
					break;
				case 100:
					errorCode = ERROR_SERVER_UNREACHABLE;
					//server unreachable
					break;
			}
			if(mListener != null) {
				mListener.onSignInEnded(errorCode);
			}
		}
		
		
	}

}
