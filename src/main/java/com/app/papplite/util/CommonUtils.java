/*
 * Gathers stateless static helpers for Android UI chores, date handling and launching other apps
 * through intents. The date helpers share the pattern "yyyy-MM-dd HH:mm:ss":
 * getCurrentUtcTimestamp writes it in UTC, and parseUtcDate, isStartDateAfter and
 * convertUtcToLocal read it back. updateFcmToken links three stores: the cached profile in
 * PrefManager, the Firestore users collection, and back to PrefManager once Firestore accepts the
 * update.
 */
package com.app.papplite.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.app.papplite.Model.Profile;
import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CommonUtils {

    /**
     * Builds a dialog only when the argument is null, so callers should keep the returned instance
     * and pass it back to reuse it. The dialog is not cancelable, so only hideProgressDialog
     * closes it.
     */
    public static ProgressDialog showProgressDialog(Context context, ProgressDialog progress) {

        if (progress == null) {
            progress = new ProgressDialog(context);
            progress.setMessage("Loading. Please wait...");
            progress.setIndeterminate(false);
            progress.setCancelable(false);
        }
        progress.show();
        return progress;
    }

    /**
     * Produces the UTC text form that parseUtcDate and convertUtcToLocal expect.
     */
    public static String getCurrentUtcTimestamp() {

        Date utcDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(utcDate);
    }

    /**
     * No time zone is set, so input and output both use the device default and no shift is
     * applied. Input that does not parse yields an empty string.
     */
    public static String formatDateForDisplay(String inputDate) {

        String formattedDate = "";

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy");

        try {

            formattedDate = outputFormat.format(inputFormat.parse(inputDate));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * These flags let the window show over the lock screen, wake the screen and keep it on while
     * the window is visible.
     */
    public static void addWindowFlags(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Does nothing for a null or hidden dialog. An IllegalArgumentException from dismiss is
     * swallowed, so callers can invoke this at any point in their lifecycle.
     */
    public static void hideProgressDialog(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
    }

    public static void showKeyboard(Context context, EditText editText){
        // Focus is requested first so that keystrokes land in this field. toggleSoftInput toggles,
        // so it can also hide a keyboard that is already showing.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Runs only when the stored islogin flag is true. The cached profile supplies the uid of the
     * Firestore document whose fcmDeviceToken is overwritten. The listeners run asynchronously
     * after the method returns. Any exception thrown while building the request, such as from a
     * profile that fails to parse, is swallowed and nothing is written.
     */
    public static void updateFcmToken(final Context context, final String deviceToken) {
        if(PrefManager.getBoolean(context, PrefKeys.islogin.toString())) {
            try {
                final Profile profile = new Gson().fromJson(PrefManager.getString(context, PrefKeys.SocialProfile.toString()), Profile.class);
                FirebaseFirestore.getInstance().collection("users")
                        .document(profile.getUid())
                        .update("fcmDeviceToken", deviceToken)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // The cached profile is updated only after Firestore accepts the
                                // change, so the cache never holds a token the server rejected.
                                profile.setFcmDeviceToken(deviceToken);
                                PrefManager.putString(new Gson().toJson(profile), PrefKeys.SocialProfile.toString(), context);
                                PrefManager.putBoolean(true, PrefKeys.isDeviceTokenSaveInDb.toString(), context);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(context, "Problem occured while updating token", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    public static void openSmsComposer(Context context, String contactNumber, String message) {
        // The smsto scheme with ACTION_SENDTO targets SMS apps, and sms_body pre-fills the message
        // text.
        Uri smsUri = Uri.parse("smsto:"+contactNumber);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
        smsIntent.putExtra("sms_body", message);
        context.startActivity(smsIntent);
    }

    public static void sendEmail(Context context, String emailId, String subject, String message) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The rfc822 MIME type narrows the chooser to email apps. The context must be an Activity
        // for the cast below.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            ((Activity) context).startActivity(Intent.createChooser(emailIntent, ""));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Searches viewMain when it is non-null and the activity's window otherwise. All six image
     * views must exist in that hierarchy. Each one opens its matching url_adN string resource
     * through openUrl, resolved when it is clicked.
     */
    public static void setupAdLinks(View viewMain, final Activity activity) {

        ImageView imgAmazon;
        ImageView imgAd2;
        ImageView imgAd3;
        ImageView imgGoogle;
        ImageView imgAd5;
        ImageView imgAd6;

        if(viewMain!=null) {
            imgAmazon = viewMain.findViewById(R.id.img_ad_amazon);
            imgAd2 = viewMain.findViewById(R.id.img_ad_intelidos);
            imgAd3 = viewMain.findViewById(R.id.img_ad_mhp);
            imgGoogle = viewMain.findViewById(R.id.img_ad_google);
            imgAd5 = viewMain.findViewById(R.id.img_ad_premier);
            imgAd6 = viewMain.findViewById(R.id.img_ad_advance);
        }
        else{
            imgAmazon = activity.findViewById(R.id.img_ad_amazon);
            imgAd2 = activity.findViewById(R.id.img_ad_intelidos);
            imgAd3 = activity.findViewById(R.id.img_ad_mhp);
            imgGoogle = activity.findViewById(R.id.img_ad_google);
            imgAd5 = activity.findViewById(R.id.img_ad_premier);
            imgAd6 = activity.findViewById(R.id.img_ad_advance);
        }


        imgAmazon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.openUrl(activity, activity.getResources().getString(R.string.url_ad1));
            }
        });

        imgAd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.openUrl(activity, activity.getResources().getString(R.string.url_ad2));
            }
        });

        imgAd3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.openUrl(activity, activity.getResources().getString(R.string.url_ad3));
            }
        });

        imgGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.openUrl(activity, activity.getResources().getString(R.string.url_ad4));
            }
        });

        imgAd5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.openUrl(activity, activity.getResources().getString(R.string.url_ad5));
            }
        });

        imgAd6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.openUrl(activity, activity.getResources().getString(R.string.url_ad6));
            }
        });
    }

    /**
     * Both strings are parsed as UTC, and both must parse, since parseUtcDate returns null on
     * failure. Equal instants return false because after is strict.
     */
    public static boolean isStartDateAfter(String startDateString, String endDateString) {
        Date startDate = parseUtcDate(startDateString);
        Date endDate = parseUtcDate(endDateString);
        if (startDate.after(endDate)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns true when the whole-day count of end minus start is below 1. For example, 23h59m is
     * 86,340,000 ms, which divided by 86,400,000 gives 0, so the result is true; exactly 24h gives
     * 1, so it is false. An end before the start gives a count of 0 or less, so it also returns
     * true.
     */
    public static boolean isLessThanOneDay(Date startDate, Date endDate) {
        long duration = endDate.getTime() - startDate.getTime();
        System.out.println("startDate : " + startDate);
        System.out.println("endDate : " + endDate);
        System.out.println("different : " + duration);

        // The seconds, minutes and hours values feed only the printout below and do not affect the
        // result.
        long diffSeconds = duration / 1000 % 60;
        long diffMinutes = duration / (60 * 1000) % 60;
        long diffHours = duration / (60 * 60 * 1000) % 24;
        // 24*60*60*1000 is 86,400,000, which fits in an int, so this product does not overflow.
        long diffDays = duration / (24 * 60 * 60 * 1000);

        System.out.printf("%d days, %d hours, %d minutes, %d seconds%n",
                diffDays,
                diffHours,
                diffMinutes,
                diffSeconds);
        if (diffDays >= 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Parses the input as UTC and formats it in the device zone on a 12-hour clock. For example,
     * 13:30 UTC in a zone at UTC+2 shows as 03:30 PM. Input that does not parse yields an empty
     * string.
     */
    public static String convertUtcToLocal(String utcDateStr) {

        String formattedDate = "";
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yy hh:mm a");
        outputFormat.setTimeZone(TimeZone.getDefault());
        try {
            formattedDate = outputFormat.format(inputFormat.parse(utcDateStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Formatting and parsing with the same zone returns the same instant with its milliseconds
     * dropped, so 12,345 ms past a second becomes 12,000. A Date holds no zone, so the result does
     * not depend on UTC.
     */
    public static Date getCurrentUtcDate() {
        Date utcDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date currentDate = null;
        try {
            currentDate = dateFormat.parse(dateFormat.format(utcDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDate;
    }

    /**
     * If no app can handle the URL, ActivityNotFoundException reaches the caller.
     */
    public static void openUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * Text that does not parse returns null with nothing logged, so callers must expect null.
     */
    public static Date parseUtcDate(String dateStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {
        }
        return date;
    }

    /**
     * The chooser has no title, and the context must be an Activity for the cast.
     */
    public static void shareText(Context context, String shareBody)
    {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.setType("text/plain");
        Intent intent = Intent.createChooser(sharingIntent, null);
        ((Activity)context).startActivity(intent);
    }

    public static void openPlayStore(Context context, String appPackageName) {
        try {
            // The market scheme is tried first. When no installed app handles it, the web store
            // page opens instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

}
