/*
 * Manages trial periods, activation codes and in-app purchase periods for the current user, using
 * Parse "IAPINFO" records and a remote server. getInstance hands out one shared object.
 * isTrialAvailable runs on the caller's thread, while requestTrial, checkCode and inAppBuyed each
 * start a background thread and report a TRANSACTION_* or TRIAL_* code through their listener. The
 * Parse lookups use an OR query that matches records whose TOKEN equals IFHelper.getIMEI(ctx) or
 * whose USER equals the Login username. Computed end dates are saved to Parse and then copied into
 * Login through setTrialEnd or setIapEnd. getSkuCode and getMonthsFromSku convert between month
 * counts and product identifiers.
 */
package it.alretec.insulinfood.hyperhuranium;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.ConnectionHelper;
import it.alretec.insulinfood.helpers.DebugLogger;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.helpers.MathLib;
import it.alretec.insulinfood.helpers.Networking;
import it.alretec.insulinfood.helpers.ParseHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Authenticator {

    /**
     * Controls most Log.v calls in this class, but the logging in inAppBuyed does not check it.
     */
    private static final boolean VERBOSE = true;
    private String mSku;

    /**
     * Product identifiers that getSkuCode returns for 1, 6 and 12 months, and that
     * getMonthsFromSku maps back to those counts.
     */
    static final String ITEM_SKU_1_month = "it.alretec.insulinfood.1_month_activation";
    static final String ITEM_SKU_6_month = "it.alretec.insulinfood.6_month_activation";
    static final String ITEM_SKU_12_month = "it.alretec.insulinfood.12_month_activation";
    /**
     * All three FAKE constants hold the same string. getMonthsFromSku tests the 1-month pair
     * first, so that string always maps to 1.
     */
    static final String FAKE_ITEM_SKU_1_month = "android.test.purchased";
    static final String FAKE_ITEM_SKU_6_month = "android.test.purchased";
    static final String FAKE_ITEM_SKU_12_month = "android.test.purchased";

    /**
     * Created on the first getInstance call and then kept in this static field.
     */
    private static Authenticator instance = null;

    private boolean mIsItemToBeConsumed = false;

    /**
     * Result codes passed to the listeners. requestTrial reports success as TRIAL_AVAILABLE, which
     * has the same value (1) as TRANSACTION_ACCEPTED.
     */
    public static final int TRANSACTION_REJECTED = 0;
    public static final int TRANSACTION_ACCEPTED = 1;
    public static final int TRANSACTION_UNKNOWN_ERROR = -1;
    public static final int TRANSACTION_NO_INTERNET = -2;

    /**
     * Values returned by isTrialAvailable.
     */
    public static final int TRIAL_AVAILABLE = 1;
    public static final int TRIAL_NOT_AVAILABLE = -1;
    public static final int TRIAL_UNABLE_TO_CHECK = 0;
    public static final int TRIAL_CHECKING = -100;

    /**
     * The context is not stored here; each public method takes its own Context.
     */
    private Authenticator(Context ctx) {

    }

    /**
     * Later calls return the existing instance and ignore their ctx argument.
     */
    public static Authenticator getInstance(Context ctx) {
        if (instance == null)
            instance = new Authenticator(ctx);
        return instance;
    }

    /**
     * Blocks on mainQuery.find(), a synchronous Parse network call, so the caller's thread waits
     * for the server.
     */
    public int isTrialAvailable(final Context ctx) {
        // Stays TRIAL_UNABLE_TO_CHECK (0) when the user is not logged in, is not active, or the
        // device is offline.
        int retVal = TRIAL_UNABLE_TO_CHECK;
        Login l = Login.getInstance(ctx);

        if (l.isUserLogged()) {
            if (l.isActive()) {
                if (Networking.isOnline(ctx)) {
                    // An anonymous ArrayList subclass with an empty initializer block, which
                    // behaves as a plain ArrayList.
                    List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>() {
                        {
                        }
                    };

                    ParseQuery<ParseObject> q1 = ParseQuery.getQuery("IAPINFO");
                    q1.whereEqualTo("TOKEN", IFHelper.getIMEI(ctx));
                    queries.add(q1);

                    ParseQuery<ParseObject> q2 = ParseQuery.getQuery("IAPINFO");
                    q2.whereEqualTo("USER", l.getUsername());
                    queries.add(q2);

                    // The OR of q1 and q2 finds records for this device or for this user in a
                    // single query.
                    ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);

                    try {
                        List<ParseObject> tq = mainQuery.find();
                        // No matching record at all means no trial has been recorded, so a trial
                        // is offered.
                        if (tq.size() == 0) {
                            retVal = TRIAL_AVAILABLE;
                            if (Authenticator.VERBOSE)
                                Log.v("ThisApp",
                                        "No trial activated registered");
                        } else {
                            // only the first record found is checked
                            String trialDateString = tq.get(0).getString("TRIAL");
                            // A TRIAL value of null, "" or "0" counts as no trial, so a trial is
                            // available. Any other string makes it unavailable.
                            if (trialDateString != null
                                    && trialDateString.compareTo("") != 0
                                    && trialDateString.compareTo("0") != 0) {
                                retVal = TRIAL_NOT_AVAILABLE;
                            } else {
                                retVal = TRIAL_AVAILABLE;
                            }
                        }
                    } catch (ParseException e) {
                        if (VERBOSE)
                            Log.v("ThisApp",
                                    "Unable to retrieve trials data");
                        // A failed query yields TRIAL_UNABLE_TO_CHECK rather than a yes or no
                        // answer.
                        retVal = TRIAL_UNABLE_TO_CHECK;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * On a new thread, finds the matching record with the latest TRIAL date. It either extends
     * that record's IAPINFO end by 90 days or creates a new record ending 90 days from now. It
     * then saves the record, stores the end in Login and reports the outcome to the listener.
     */
    public void requestTrial(final Context ctx,
                             final OnRequestTrialListener listener) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                DebugLogger dl = DebugLogger.getInstance(ctx);
                dl.appendToLog("requestTrial");
                // Ends as the record whose TRIAL date is latest among those with a TRIAL that is
                // not null, "" or "0". It stays null if there is none.
                ParseObject obj = null;
                Login login = Login.getInstance(ctx);
                if (Networking.isOnline(ctx)) {
                    List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>() {
                        {
                        }
                    };

                    ParseQuery<ParseObject> q1 = ParseQuery.getQuery("IAPINFO");
                    q1.whereEqualTo("TOKEN", IFHelper.getIMEI(ctx));
                    queries.add(q1);

                    ParseQuery<ParseObject> q2 = ParseQuery.getQuery("IAPINFO");
                    q2.whereEqualTo("USER", login.getUsername());
                    queries.add(q2);

                    ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);

                    try {
                        List<ParseObject> tq = mainQuery.find();
                        if (tq.size() > 0) {
                            Calendar temp = null;
                            for (ParseObject p : tq) {
                                String trialDateString = p.getString("TRIAL");
                                if (trialDateString != null) {
                                    if (trialDateString.compareTo("") != 0
                                            && trialDateString.compareTo("0") != 0) {

                                        Calendar currCal = ParseHelper
                                                .dateStringToCalendar(trialDateString);
                                        // The first candidate's millis are copied into a new
                                        // Calendar, so later setTimeInMillis calls change only
                                        // temp and never the currCal of an earlier record.
                                        if (temp == null) {
                                            temp = Calendar
                                                    .getInstance();
                                            temp.setTimeInMillis(currCal
                                                    .getTimeInMillis());
                                            obj = p;
                                        } else if (currCal.after(temp)) {
                                            temp.setTimeInMillis(currCal
                                                    .getTimeInMillis());
                                            obj = p;
                                        }
                                    }
                                }
                            }
                        }

                    } catch (ParseException e) {
                        if (VERBOSE)
                            Log.v("ThisApp",
                                    "Unable to retrieve trials data");
                        // A failed query reports an error and returns before anything is saved or
                        // stored in Login.
                        listener.onRequestTrialEnded(TRANSACTION_UNKNOWN_ERROR);
                        return;
                    }
                    Calendar now = Calendar.getInstance();
                    // With no qualifying record, a new record is built with TOKEN, USER, and TRIAL
                    // and IAPINFO both set to today plus 90 days.
                    if (obj == null) {
                        dl.appendToLog("requestTrial: no record found on Parse, creating new");
                        obj = new ParseObject("IAPINFO");
                        now.add(Calendar.DAY_OF_MONTH, 90);
                        String tmpTrialEndString = Integer.toString(ParseHelper
                                .calToInt(now));
                        dl.appendToLog("requestTrial: record created date = " + tmpTrialEndString);
                        obj.put("TOKEN", IFHelper.getIMEI(ctx));
                        obj.put("USER", login.getUsername());

                        obj.put("TRIAL", tmpTrialEndString);
                        obj.put("IAPINFO", tmpTrialEndString);
                    } else {
                        // The extension is based on the record's IAPINFO, not its TRIAL. A null or
                        // empty IAPINFO becomes "00000000", which parses to 0 and is below any
                        // nowInt, so it leads to the branch that extends from today.
                        String tmpTrialEndString = obj.getString("IAPINFO");
                        dl.appendToLog("requestTrial: record found date = " + tmpTrialEndString);
                        if (tmpTrialEndString == null)
                            tmpTrialEndString = "00000000";
                        else if (tmpTrialEndString.compareTo("") == 0) {
                            tmpTrialEndString = "00000000";
                        }

                        int tmpTrialEnd = Integer.parseInt(tmpTrialEndString);
                        int nowInt = ParseHelper.calToInt(now);
                        int newIapEnd;
                        // If the stored end is today or later, 90 days are added to it: an end 10
                        // days away becomes 100 days away. Otherwise 90 days are added to today's
                        // value, giving an end 90 days away.
                        if (tmpTrialEnd >= nowInt)
                            // aggiungi a quello
                            newIapEnd = ParseHelper.addDaysToCalString(tmpTrialEndString, 90);
                        else {
                            // aggiungi a adesso
                            tmpTrialEndString = Integer.toString(ParseHelper.calToInt(now));
                            newIapEnd = ParseHelper.addDaysToCalString(tmpTrialEndString, 90);
                        }
                        // TRIAL and IAPINFO are given the same new end, so the next requestTrial
                        // sees this record as having a trial.
                        obj.put("TRIAL", Integer.toString(newIapEnd));
                        obj.put("IAPINFO", Integer.toString(newIapEnd));
                    }

                    try {
                        // The save is synchronous. If it fails, the error is reported and Login is
                        // left unchanged.
                        obj.save();
                    } catch (ParseException e) {
                        if (VERBOSE)
                            Log.v("ThisApp",
                                    "Unable to save trial!");
                        if (listener != null)
                            listener.onRequestTrialEnded(TRANSACTION_UNKNOWN_ERROR);
                        return;
                    }

                    // The end date stored in Login is parsed back from the record's TRIAL string.
                    // This covers both the new-record and the extended-record paths.
                    Calendar trialEndCal = ParseHelper
                            .dateStringToCalendar(obj
                                    .getString("TRIAL"));

                    login.setTrialEnd(ctx, trialEndCal);

                    // Success is reported with TRIAL_AVAILABLE, not a TRANSACTION_* code.
                    if (listener != null)
                        listener.onRequestTrialEnded(TRIAL_AVAILABLE);

                } else
                    listener.onRequestTrialEnded(TRANSACTION_NO_INTERNET);
            }
        });
        t.start();
    }

    /**
     * On a new thread, posts the activation code to the server with an MD5 token. A reply starting
     * with "OK" is logged to Parse as an ATTIVAZIONE record and reported as accepted. Other
     * replies are split on '|'. Network or parsing exceptions are reported as
     * TRANSACTION_UNKNOWN_ERROR.
     */
    @SuppressLint("DefaultLocale")
    public void checkCode(final Context ctx,
                          final OnCodeCheckedListener listener, final String code) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                if (!Networking.isOnline(ctx))
                    listener.onCodeChecked(TRANSACTION_NO_INTERNET);
                else {
                    // The server base address comes from a string resource, and the endpoint path
                    // is appended when the URL is built.
                    final String hostname = ctx.getString(R.string.serverAddress);

                    String secret = "YOUR_MD5_SECRET";

                    // The token is the string from MathLib.getMd5Hash for the code followed by
                    // secret, converted to upper case.
                    String token = MathLib.getMd5Hash(code + secret).toUpperCase();
                    Map<String, String> vars = new HashMap<String, String>();
                    // The "t" field is always sent as "10000".
                    vars.put("t", Long.valueOf(10000).toString());
                    vars.put("n", IFHelper.getIMEI(ctx));
                    vars.put("d", code);
                    vars.put("md5", token);
                    // ConnectionHelper.getEncodedData turns the four fields into the request body
                    // that is written below.
                    String tmpResult = ConnectionHelper.getEncodedData(vars);

                    try {

                        URL url = new URL(hostname + "/InsulinFood/Mobile.aspx");

                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        conn.setRequestMethod("POST");
                        // setDoOutput(true) is needed before getOutputStream can be used to send
                        // the POST body.
                        conn.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(
                                conn.getOutputStream());
                        wr.write(tmpResult);
                        wr.flush();

                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        // readLine strips line endings, so each line gets "\n" appended again. The
                        // reply therefore ends with a newline, which does not affect the
                        // startsWith test.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }

                        String reply = sb.toString();
                        if (Authenticator.VERBOSE)
                            Log.v("ThisApp",
                                    "Response: " + reply);

                        String mode = reply;

                        // Only the start of the reply is checked, so "OK" followed by any text
                        // counts as accepted.
                        if (mode.startsWith("OK")) {
                            Login l = Login.getInstance(ctx);

                            ParseObject po = new ParseObject("ATTIVAZIONE");
                            po.put("CODICE", code);
                            po.put("EMAIL", l.getEmail());
                            po.put("TOKEN", IFHelper.getIMEI(ctx));
                            po.put("USER", l.getUsername());
                            // A failure to save the ATTIVAZIONE record is ignored, and the code is
                            // still reported as accepted.
                            try {
                                po.save();
                            } catch (ParseException e1) {
                                // nothing to do if this fails
                            }

                            if (listener != null)
                                listener.onCodeChecked(TRANSACTION_ACCEPTED);
                        } else {

                            // The listener fires with TRANSACTION_REJECTED when the loop reaches
                            // the second '|'-separated piece. "ERR|msg" gives two pieces and one
                            // callback. A reply with no '|' has only one piece, so the listener is
                            // not called.
                            TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(
                                    '|');
                            splitter.setString(reply);
                            int i = 0;
                            for (@SuppressWarnings("unused") String str : splitter) {
                                if (i == 1) {
                                    if (listener != null)
                                        listener.onCodeChecked(TRANSACTION_REJECTED);
                                }
                                i++;
                            }
                        }

                    } catch (Exception e) {
                        // Any exception in building the URL, connecting, writing or reading ends
                        // here as TRANSACTION_UNKNOWN_ERROR.
                        if (listener != null)
                            listener.onCodeChecked(TRANSACTION_UNKNOWN_ERROR);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Extends the paid period by months * 30 days. For a logged-in user, it saves a new Parse
     * record and copies the new end into Login. Otherwise it extends only the end stored in Login.
     */
    public void inAppBuyed(final Context ctx,
                           final OnInAppBuyedListener listener, final int months) {
        // If IFHelper.getIMEI(ctx) returns null, the method returns at once without starting a
        // thread or calling the listener.
        if (IFHelper.getIMEI(ctx) == null)
            return;

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                DebugLogger dl = DebugLogger.getInstance(ctx);

                ParseObject obj = null;
                Login login = Login.getInstance(ctx);
                if (!Networking.isOnline(ctx)) {
                    listener.onInAppBuyedEnded(Authenticator.TRANSACTION_NO_INTERNET);
                    dl.appendToLog("inAppBuyed network offline");
                } else {
                    List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>() {
                        {
                        }
                    };

                    ParseQuery<ParseObject> q1 = ParseQuery.getQuery("IAPINFO");
                    q1.whereEqualTo("TOKEN", IFHelper.getIMEI(ctx));
                    queries.add(q1);

                    ParseQuery<ParseObject> q2 = ParseQuery.getQuery("IAPINFO");
                    q2.whereEqualTo("USER", login.getUsername());
                    queries.add(q2);

                    dl.appendToLog("inAppBuyed evaluating imei = " + IFHelper.getIMEI(ctx) + ", username " + login.getUsername());

                    ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);

                    // Ends as the latest IAPINFO date among the records found, and obj as the
                    // record that holds it.
                    Calendar temp = null;
                    try {
                        List<ParseObject> tq = mainQuery.find();
                        for (ParseObject p : tq) {
                            if (p != null)
                                dl.appendToLog("inAppBuyed evaluating po id " + p.getObjectId());
                            else
                                dl.appendToLog("inAppBuyed evaluating empty po");
                            if (p != null) {
                                String tmDateString = p.getString("IAPINFO");
                                Calendar tmp = ParseHelper.dateStringToCalendar(tmDateString);
                                if (temp == null) {
                                    temp = tmp;
                                    obj = p;
                                } else if (tmp.after(temp)) {
                                    temp = tmp;
                                    obj = p;
                                }
                            }
                        }
                    } catch (ParseException e1) {
                        Log.v("ThisApp", "Unable to retrieve trials data");
                        dl.appendToLog("inAppBuyed unable to retrieve trials data");
                        listener.onInAppBuyedEnded(Authenticator.TRANSACTION_UNKNOWN_ERROR);
                        return;
                    }

                    // True means the new end is counted from the latest stored end. It becomes
                    // false when there is no record or that end is already past.
                    boolean updated = true;
                    String tmpTrialEndString;
                    Calendar now = Calendar.getInstance();
                    // memorizza nel database
                    if (login.isUserLogged()) {
                        dl.appendToLog("inAppBuyed user logged");
                        // aggiungi mesi alla data più recente
                        if (obj == null)
                            updated = false;
                        else if (temp == null)
                            updated = false;
                        else if (now.after(temp))
                            updated = false;
                        // Counting from today: months = 6 adds 180 days to now.
                        if (updated == false) {
                            now.add(Calendar.DAY_OF_MONTH, months * 30);
                            tmpTrialEndString = Integer.toString(ParseHelper
                                    .calToInt(now));
                        } else {
                            // Counting from the stored end: months = 12 adds 360 days to the
                            // latest record's IAPINFO.
                            tmpTrialEndString = Integer.toString(ParseHelper.addDaysToCalString(obj.getString("IAPINFO"), months * 30));
                        }
                        dl.appendToLog("inAppBuyed new datestring " + tmpTrialEndString);
                        // A new record is always saved instead of updating obj, so each purchase
                        // adds a row. The next call picks the latest IAPINFO among all rows. The
                        // new row has no TRIAL field, so requestTrial's TRIAL scan skips it.
                        obj = new ParseObject("IAPINFO");
                        obj.put("TOKEN", IFHelper.getIMEI(ctx));
                        obj.put("USER", login.getUsername());
                        obj.put("IAPINFO", tmpTrialEndString);
                        try {
                            obj.save();
                            Log.v("ThisApp",
                                    "In app activated");
                        } catch (ParseException e) {
                            Log.v("ThisApp",
                                    "Unable to activate in app");
                            dl.appendToLog("inAppBuyed ParseException saving po");
                            if (listener != null)
                                listener.onInAppBuyedEnded(Authenticator.TRANSACTION_UNKNOWN_ERROR);
                            return;
                        }
                        // Login's end is parsed back from the saved IAPINFO string, so it matches
                        // what Parse holds.
                        temp = ParseHelper.dateStringToCalendar(obj.getString("IAPINFO"));
                        login.setIapEnd(ctx, temp);
                    } else {
                        // non sono loggato
                        dl.appendToLog("inAppBuyed user not logged");
                        // For a user who is not logged in, the base is now or Login's stored end,
                        // whichever is later. Nothing is written to Parse in this branch.
                        temp = Calendar.getInstance();
                        if (login.getIapEnd() == null || now.after(login.getIapEnd()))
                            temp.setTimeInMillis(now.getTimeInMillis());
                        else
                            temp.setTimeInMillis(login.getIapEnd().getTimeInMillis());
                        // Adds months * 30 days, the same arithmetic as the logged-in branch.
                        temp.add(Calendar.DAY_OF_YEAR, months * 30);
                        dl.appendToLog("inAppBuyed new end " + Integer.toString(temp.get(Calendar.YEAR)) + Integer.toString(temp.get(Calendar.MONTH) + 1) + Integer.toString(temp.get(Calendar.DAY_OF_MONTH)));
                        // Calendar.MONTH is zero-based and is passed to setIapEnd as it is.
                        login.setIapEnd(ctx, temp.get(Calendar.YEAR),
                                temp.get(Calendar.MONTH),
                                temp.get(Calendar.DAY_OF_MONTH));
                    }

                    if (listener != null)
                        listener.onInAppBuyedEnded(Authenticator.TRANSACTION_ACCEPTED);

                }
            }
        });
        t.start();
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Any month count other than 1, 6 or 12 returns "".
     */
    public static String getSkuCode(int months) {
        String result = "";
        switch (months) {
            case 1:
                result = ITEM_SKU_1_month;
                break;
            case 6:
                result = ITEM_SKU_6_month;
                break;
            case 12:
                result = ITEM_SKU_12_month;
                break;
        }
        return result;
    }

    /**
     * Returns -1 for an unknown identifier. sku must not be null, because compareTo is called on
     * it.
     */
    public static int getMonthsFromSku(String sku) {
        int result;
        if (sku.compareTo(ITEM_SKU_1_month) == 0
                || sku.compareTo(FAKE_ITEM_SKU_1_month) == 0)
            result = 1;
        else if (sku.compareTo(ITEM_SKU_6_month) == 0
                || sku.compareTo(FAKE_ITEM_SKU_6_month) == 0)
            result = 6;
        else if (sku.compareTo(ITEM_SKU_12_month) == 0
                || sku.compareTo(FAKE_ITEM_SKU_12_month) == 0)
            result = 12;
        else
            result = -1;
        return result;
    }

}
