/*
 * Builds the app's custom dialogs and performs sign-out. Each dialog inflates its layout with no
 * title bar, wires its buttons and shows itself at once. The confirm and message-options dialogs
 * dismiss themselves before running the caller's listener. The logout dialog chains signOut with a
 * restart at Splash.
 */
package com.app.papplite.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.papplite.Activity.Splash;
import com.app.papplite.R;
import com.app.papplite.preferences.PrefManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class DialogUtils {

    /**
     * The checkbox only recolors btnAgree. The given listener is attached as is, so it fires
     * whether or not the box is checked, and the caller must check it.
     */
    public static Dialog showTermsDialog(final Context context, final Activity activity, View.OnClickListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_term_condition);
        // The dialog fills 95% of each screen dimension; for example, 1080 px wide gives
        // (int)1026.0, which is 1026.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.95);
        int height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.95);
        dialog.getWindow().setLayout(width, height);
        final Button btnAgree = dialog.findViewById(R.id.btn_agree);
        final CheckBox checkBox = dialog.findViewById(R.id.cb_terms);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBox.isChecked())
                    btnAgree.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                else
                    btnAgree.setBackgroundColor(context.getResources().getColor(R.color.gray1));
            }
        });
        btnAgree.setOnClickListener(listener);
        // Returning true consumes every key. Back also finishes the activity, so declining the
        // terms leaves the screen.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                    activity.finish();
                }
                return true;
            }
        });
        // Not cancelable, so touching outside the dialog cannot close it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Signs out of Firebase, wipes every stored preference, then stops and unregisters the Sinch
     * client.
     */
    public static void signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        PrefManager.clear(context);
        SinchManager.stopSinchClient();
        // deleteInstanceId is a blocking call, so it runs on its own thread. Its failure is only
        // logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Both listeners must be non-null, since each button calls its listener after dismissing.
     */
    public static void showConfirmDialog(final Context context, String title, String message, final View.OnClickListener yesListener, final View.OnClickListener noListener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_double_btn_layout);
        TextView title_txt = dialog.findViewById(R.id.dialog_title);
        title_txt.setText(title);
        TextView info_txt = dialog.findViewById(R.id.dialog_info);
        info_txt.setText(message);
        TextView dialog_btn_yes = dialog.findViewById(R.id.dialog_btn_yes);
        dialog_btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                yesListener.onClick(view);
            }
        });
        TextView dialog_btn_no = dialog.findViewById(R.id.dialog_btn_no);
        dialog_btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                noListener.onClick(view);
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The context must be an Activity. Yes signs out, opens Splash and finishes the current
     * activity; No only closes the dialog.
     */
    public static void showLogoutDialog(final Context context, String title, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_double_btn_layout);
        TextView title_txt = dialog.findViewById(R.id.dialog_title);
        title_txt.setText(title);
        TextView info_txt = dialog.findViewById(R.id.dialog_info);
        info_txt.setText(message);
        TextView dialog_btn_yes = dialog.findViewById(R.id.dialog_btn_yes);
        dialog_btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.signOut(context);
                Intent intent = new Intent((Activity) context, Splash.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).finish();
                dialog.dismiss();
            }
        });
        TextView dialog_btn_no = dialog.findViewById(R.id.dialog_btn_no);
        dialog_btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void showMessageOptionsDialog(final Context context, final LinearLayout linearLayoutMsg, String priorityLabel, final View.OnClickListener copyClickListener, final View.OnClickListener priorityClickListener, final View.OnClickListener replyClickListener) {
        // Overriding dismiss clears the message row's highlight on every close path, including a
        // back press or an outside touch, since cancel ends in dismiss.
        final Dialog dialog = new Dialog(context) {
            @Override
            public void dismiss() {
                linearLayoutMsg.setBackgroundColor(Color.TRANSPARENT);
                super.dismiss();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_message_options);
        TextView copy_txt = dialog.findViewById(R.id.tv_copy);
        copy_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                copyClickListener.onClick(view);
            }
        });
        TextView priority_txt = dialog.findViewById(R.id.tv_priority);
        priority_txt.setText(priorityLabel);
        priority_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                priorityClickListener.onClick(view);
            }
        });
        TextView reply_txt = dialog.findViewById(R.id.tv_reply);
        reply_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                replyClickListener.onClick(view);
            }
        });
        // Cancelable, unlike the other dialogs, so the user can close it without choosing.
        dialog.setCancelable(true);
        dialog.show();
    }
}
