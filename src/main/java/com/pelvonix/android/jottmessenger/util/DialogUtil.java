/*
 * Builds and shows the app's modal dialogs and one timed overlay, each from a layout inflated
 * against the caller's Context. Most show methods follow the same sequence: create a title-less,
 * non-cancelable Dialog, inflate a layout, fill its texts, attach click handlers, then set the
 * content view, stretch the window to full screen and show it over a transparent background.
 * Results reach the caller only through the listener interfaces declared near the end, which each
 * button handler calls before dismissing. getProgressDialog and getImageChooserDialog return an
 * unshown Dialog for the caller to show, and showEphemeralTime animates a caller-owned view
 * instead of opening a dialog.
 */
package com.pelvonix.android.jottmessenger.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.ixsatro.android.commonlibrary.views.JLButton;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import org.droidparts.util.L;

/**
 * Has no fields and only static members, so one dialog shares no state with another; each call
 * captures its own Dialog and listener inside anonymous click handlers.
 */
public class DialogUtil {

    /**
     * Explains that a directory is locked for schoolName, with one confirm button. When
     * isShouldDirSwitched is true the skip link is hidden, so the only way out is the confirm
     * button, which calls didConfirm. When it is false, the skip link closes the dialog without
     * calling the listener.
     */
    public static void showLockedDirectoryDialog(Context ctx, ConfirmListener listener, String schoolName, boolean isShouldDirSwitched) {
        final Dialog dialog = new Dialog(ctx);
        // Window features must be requested before setContentView adds content, which is why this
        // comes first; the platform throws if a feature is requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A non-cancelable dialog ignores the back key and outside touches, so it closes only
        // through the buttons wired below.
        dialog.setCancelable(false);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View v = inflater.inflate(R.layout.directory_locked_dialog, null);
        // Everything below, including show(), runs only when inflation returns a view, so a null
        // result silently shows nothing.
        if (v != null) {


            ((JLTextView) v.findViewById(R.id.lock_message)).setText(ctx.getString(R.string.lock_message, schoolName));
            ((JLButton) v.findViewById(R.id.btn_build_school)).setText(ctx.getString(R.string.build_directory));
            // Notifies the listener first and dismisses afterwards, so didConfirm runs while the
            // dialog is still on screen; a null listener just closes the dialog.
            v.findViewById(R.id.btn_build_school).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.didConfirm();
                    }
                    dialog.dismiss();
                }
            });

            // Skipping calls neither didConfirm nor didCancel, so a caller that needs to know the
            // dialog closed learns nothing on this path.
            if (!isShouldDirSwitched) {
                v.findViewById(R.id.skip_title).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            } else {
                v.findViewById(R.id.skip_title).setVisibility(View.GONE);
            }
            // The transparent drawable replaces the platform's default dialog frame, so only the
            // inflated layout's own backgrounds are drawn.
            ColorDrawable d = new ColorDrawable();
            d.setColor(Color.TRANSPARENT);
            dialog.setContentView(v);
            // setLayout follows setContentView so the MATCH_PARENT size applies to the window that
            // now holds the layout, letting the layout cover the whole screen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(d);
            dialog.show();
        }
    }

    /**
     * Shows a two-button prompt whose body and button labels come straight from the caller. The
     * left button, btn_cancel, calls didCancel and the right button, btn_ok, calls didConfirm;
     * both then dismiss.
     */
    public static void showDirectoryDialog(Context ctx, ConfirmListener listener, String body, String left, String right) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.swipe_no_warning_dialog, null);
        if (v != null) {
            ((JLTextView) v.findViewById(R.id.lock_message)).setText(body);
            ((JLButton) v.findViewById(R.id.btn_cancel)).setText(left);
            v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.didCancel();
                    }
                    dialog.dismiss();
                }
            });
            ((JLButton) v.findViewById(R.id.btn_ok)).setText(right);
            v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.didConfirm();
                    }
                    dialog.dismiss();
                }
            });

            ColorDrawable d = new ColorDrawable();
            d.setColor(Color.TRANSPARENT);
            dialog.setContentView(v);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(d);
            dialog.show();
        }
    }

    /**
     * Reuses the locked-directory layout to ask the account owner for access. The message is
     * formatted with schoolName then accountOwnerName in that order, the main button calls
     * didConfirm, and the skip link is always visible and closes without calling the listener.
     */
    public static void showRequestAccessDirectoryDialog(Context ctx, ConfirmListener listener, String accountOwnerName, String schoolName) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View v = inflater.inflate(R.layout.directory_locked_dialog, null);
        if (v != null) {


            ((JLTextView) v.findViewById(R.id.lock_message)).setText(ctx.getString(R.string.verify_directory_message, schoolName, accountOwnerName));
            ((JLButton) v.findViewById(R.id.btn_build_school)).setText(ctx.getString(R.string.request_access));
            ((JLButton) v.findViewById(R.id.btn_build_school)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.didConfirm();
                    }

                    dialog.dismiss();
                }
            });

            ((JLTextView) v.findViewById(R.id.skip_title)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            ColorDrawable d = new ColorDrawable();
            d.setColor(Color.TRANSPARENT);
            dialog.setContentView(v);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(d);
            dialog.show();
        }
    }

    /**
     * Asks the user to confirm membership of a school whose icon is loaded from schoolIconUrl.
     * btn_left calls didCancel, btn_right calls didConfirm, and the skip link dismisses without
     * calling the listener, so three distinct outcomes exist but the caller hears about only two.
     */
    public static void showSelfVerifySchoolDialog(Context ctx, String schoolName, String schoolIconUrl, ConfirmListener listener) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.directory_self_verify, null);
        if (v != null) {
            ((JLTextView) v.findViewById(R.id.lock_message)).setText(ctx.getString(R.string.directory_self_verify, schoolName));
            ((JLButton) v.findViewById(R.id.btn_left)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.didCancel();
                    }

                    dialog.dismiss();
                }
            });
            ((JLButton) v.findViewById(R.id.btn_right)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.didConfirm();
                    }
                    dialog.dismiss();
                }
            });

            ((JLTextView) v.findViewById(R.id.skip_title)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The image load is requested before the dialog is shown, so the icon may fill in
            // after the dialog appears, depending on the loader.
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(ctx, schoolIconUrl, (CircleImageView) v.findViewById(R.id.locked_image));

            ColorDrawable d = new ColorDrawable();
            d.setColor(Color.TRANSPARENT);
            dialog.setContentView(v);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(d);
            dialog.show();
        }
    }

    /**
     * Tells the user their birthday does not fit the school level, reusing the self-verify layout
     * with relabelled buttons. The message's first argument is the yong or old string, chosen by
     * DirectoryUtil.isUserTooYong from schoolLevel and birthday, and the skip link is hidden so
     * only the cancel and update-birthday buttons remain.
     */
    public static void showChangBirthdayDialog(Context ctx, String schoolName, String schoolIconUrl, String schoolLevel, String birthday, ConfirmListener listener) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.directory_self_verify, null);
        if (v != null) {
            // Both branches format the same directory_change_birthday template and differ only in
            // the first argument; the school name is always the second.
            if (DirectoryUtil.isUserTooYong(schoolLevel, birthday)) {
                ((JLTextView) v.findViewById(R.id.lock_message)).setText(ctx.getString(R.string.directory_change_birthday, ctx.getString(R.string.yong), schoolName));
            } else {
                ((JLTextView) v.findViewById(R.id.lock_message)).setText(ctx.getString(R.string.directory_change_birthday, ctx.getString(R.string.old), schoolName));
            }

            ((JLButton) v.findViewById(R.id.btn_left)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.didCancel();
                    }

                    dialog.dismiss();
                }
            });

            ((JLButton) v.findViewById(R.id.btn_left)).setText(ctx.getString(R.string.cancel));
            ((JLButton) v.findViewById(R.id.btn_right)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.didConfirm();
                    }

                    dialog.dismiss();
                }
            });
            ((JLButton) v.findViewById(R.id.btn_right)).setText(ctx.getString(R.string.update_birthday));
            ((JLTextView) v.findViewById(R.id.skip_title)).setVisibility(View.GONE);


            // Same icon load as the self-verify dialog, pointed at the same locked_image view in
            // the shared layout.
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(ctx, schoolIconUrl, (CircleImageView) v.findViewById(R.id.locked_image));

            ColorDrawable d = new ColorDrawable();
            d.setColor(Color.TRANSPARENT);
            dialog.setContentView(v);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(d);

            dialog.show();
        }
    }

    /**
     * Shows a title, message and two caller-labelled buttons with an icon drawn above the message.
     * btn_yes calls didConfirm and btn_no calls didCancel. Unlike the directory dialogs, the
     * inflated view is used without a null check.
     */
    public static void showAirChatDialog(Context ctx, ConfirmListener listener, String title, String message, String okButton, String cancelButton) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.group_setting_dialog, null);
        ((JLTextView) v.findViewById(R.id.group_setting_title)).setText(title);
        JLTextView tv = (JLTextView) v.findViewById(R.id.group_setting_body);
        tv.setText(message);
        // The padding sets the gap between the top drawable and the message text;
        // TextUtil.dpToPixel supplies the pixel value and the cast truncates any fraction.
        tv.setCompoundDrawablePadding((int)TextUtil.dpToPixel(10,ctx));
        tv.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(ctx, R.drawable.ic_airchat_dialog), null, null);
        ((JLButton) v.findViewById(R.id.btn_yes)).setText(okButton);
        v.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.didConfirm();
                }
                dialog.dismiss();
            }
        });
        ((JLButton) v.findViewById(R.id.btn_no)).setText(cancelButton);
        v.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.didCancel();
                }
                dialog.dismiss();
            }
        });

        ColorDrawable d = new ColorDrawable();
        d.setColor(Color.TRANSPARENT);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.show();
    }

    /**
     * Same layout and button wiring as showAirChatDialog, but every text is a string resource id
     * resolved by setText(int), and no icon or padding is added to the body.
     */
    public static void showGroupSettingDialog(Context ctx, ConfirmListener listener, int title, int message, int okButton, int cancelButton) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.group_setting_dialog, null);
        ((JLTextView) v.findViewById(R.id.group_setting_title)).setText(title);
        ((JLTextView) v.findViewById(R.id.group_setting_body)).setText(message);
        ((JLButton) v.findViewById(R.id.btn_yes)).setText(okButton);
        v.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.didConfirm();
                }
                dialog.dismiss();
            }
        });
        ((JLButton) v.findViewById(R.id.btn_no)).setText(cancelButton);
        v.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.didCancel();
                }
                dialog.dismiss();
            }
        });

        ColorDrawable d = new ColorDrawable();
        d.setColor(Color.TRANSPARENT);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.show();
    }

    /**
     * Same two-button layout as the group setting dialog, with a smiley icon above the message and
     * extra line spacing in the body. btn_yes calls didConfirm and btn_no calls didCancel.
     */
    public static void showDeactivateDialog(Context ctx, ConfirmListener listener, String title, String message, String okButton, String cancelButton) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.group_setting_dialog, null);
        ((JLTextView) v.findViewById(R.id.group_setting_title)).setText(title);
        JLTextView view = (JLTextView) v.findViewById(R.id.group_setting_body);
        view.setText(message);
        // applyDimension with COMPLEX_UNIT_DIP multiplies by the display density, so the 5 dp
        // becomes 10 px on a density 2.0 screen and 15 px on a density 3.0 screen.
        float addition = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
        // A multiplier of 1 keeps the font's normal line height, so only the fixed addition
        // changes the spacing.
        float multi = 1f;
        view.setLineSpacing(addition, multi); // 5dp extra spacing
        view.setCompoundDrawablePadding((int)TextUtil.dpToPixel(10,ctx));
        view.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(ctx, R.drawable.ic_smiley), null, null);
        ((JLButton) v.findViewById(R.id.btn_yes)).setText(okButton);
        v.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.didConfirm();
                }
                dialog.dismiss();
            }
        });
        ((JLButton) v.findViewById(R.id.btn_no)).setText(cancelButton);
        v.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.didCancel();
                }
                dialog.dismiss();
            }
        });

        ColorDrawable d = new ColorDrawable();
        d.setColor(Color.TRANSPARENT);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.show();
    }

    /**
     * Shows msg with a single button that calls didConfirm and dismisses; this dialog never calls
     * didCancel.
     */
    public static void showRequestConfirmationDialog(Context ctx, String msg, ConfirmListener listener) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_school_request_dialog, null);
        ((JLTextView) v.findViewById(R.id.ephemeral_body)).setText(msg);
        v.findViewById(R.id.ephemeral_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.didConfirm();
                }
                dialog.dismiss();
            }
        });
        ColorDrawable d = new ColorDrawable();
        d.setColor(Color.TRANSPARENT);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.show();
    }

    /**
     * Shows a titled, single-button notice whose body and middle image appear together or not at
     * all. Its one button calls didConfirm and dismisses.
     */
    public static void showEphemeralDialog(Context ctx, String title, String msg, ConfirmListener listener) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_ephemeral_first_time_experience, null);
        ((JLTextView) v.findViewById(R.id.ephemeral_title)).setText(title);
        JLTextView body = (JLTextView) v.findViewById(R.id.ephemeral_body);
        ImageView image = (ImageView) v.findViewById(R.id.ephemeral_middle_image);
        // A null msg hides both the body and the image; an empty string counts as a message, so
        // both stay visible with a blank body.
        if (msg == null) {
            body.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        } else {
            // Visibility is set explicitly on both branches rather than left at the layout's
            // default, so the result does not depend on how the layout declares these views.
            body.setVisibility(View.VISIBLE);
            body.setText(msg);
            image.setVisibility(View.VISIBLE);
        }
        v.findViewById(R.id.ephemeral_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.didConfirm();
                }
                dialog.dismiss();
            }
        });
        ColorDrawable d = new ColorDrawable();
        d.setColor(Color.TRANSPARENT);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.show();
    }

    /**
     * Chooses between two layouts: firstTime wins when both flags are true, and its OK button
     * calls didConfirm. The talkMore layout's OK button only dismisses, without notifying the
     * listener. When both flags are false, v stays null when it is passed to setContentView.
     */
    public static void showAirChatMessageDialog(Context ctx, ConfirmListener listener, boolean firstTime, boolean talkMore) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = null;
        if (firstTime) {
            v = inflater.inflate(R.layout.view_airchat_message, null);
            v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.didConfirm();
                    }
                    dialog.dismiss();
                }
            });
        } else if (talkMore) {
            // The final local lets the click handler below mark this same text view as selected.
            v = inflater.inflate(R.layout.view_airchat_good_job, null);
            final TextView textview = (TextView) v.findViewById(R.id.text_msg_middle_five);
            // The preference write and the selected state happen only when a listener was passed,
            // even though the listener itself is never called here.
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        UserPrefs.getInstance().setNotToShowInstructions(false);
                        textview.setSelected(true);
                    }
                }
            });

            v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }



        ColorDrawable d = new ColorDrawable();
        d.setColor(Color.TRANSPARENT);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.show();
    }

    /**
     * Shows a plain message with one OK button that calls didConfirm and then dismisses.
     */
    public static void showMessageDialog(String message, Context ctx, ConfirmListener listener) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View v = inflater.inflate(R.layout.view_message_dialog, null);
        ((TextView) (v.findViewById(R.id.text_msg))).setText(message);
        v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.didConfirm();
                }
                dialog.dismiss();
            }
        });


        ColorDrawable d = new ColorDrawable();
        d.setColor(Color.TRANSPARENT);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.show();

    }

    /**
     * Reports that the entered age does not match schoolLevel and offers two ways forward.
     * btn_upper, labelled adjust birthday, calls didConfirm and btn_lower, labelled adjust school,
     * calls didCancel. The wording is chosen as in showChangBirthdayDialog but through the
     * isUserTooYong overload that takes an int age.
     */
    public static void ageSchoolMismatchDialog(String schoolName, String schoolLevel, int age, Context ctx, ConfirmListener listener) {
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.age_school_mismatch_dialog, null);
        // The chosen string goes into text_msg of this layout, not lock_message as in the
        // directory dialogs.
        if (DirectoryUtil.isUserTooYong(schoolLevel, age)) {
            ((JLTextView) v.findViewById(R.id.text_msg)).setText(ctx.getString(R.string.directory_change_birthday, ctx.getString(R.string.yong), schoolName));
        } else {
            ((JLTextView) v.findViewById(R.id.text_msg)).setText(ctx.getString(R.string.directory_change_birthday, ctx.getString(R.string.old), schoolName));
        }
        ((JLButton) v.findViewById(R.id.btn_upper)).setText(ctx.getString(R.string.adjust_birthday));
        v.findViewById(R.id.btn_upper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.didConfirm();
                }
                dialog.dismiss();
            }
        });
        ((JLButton) v.findViewById(R.id.btn_lower)).setText(ctx.getString(R.string.adjust_school));
        v.findViewById(R.id.btn_lower).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.didCancel();
                }
                dialog.dismiss();
            }
        });

        ColorDrawable d = new ColorDrawable();
        d.setColor(Color.TRANSPARENT);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.show();
    }

    /**
     * Returns an unshown, non-cancelable spinner dialog for the caller to show and dismiss, or
     * null when ctx is null, so callers must check the result.
     */
    public static Dialog getProgressDialog(Context ctx) {

        if (ctx == null) {
            return null;
        }
        Dialog progressDialog = new Dialog(ctx);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
        // The transparent background leaves only the bare ProgressBar visible; its window size is
        // left at the platform default.
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ProgressBar pb = new ProgressBar(ctx);
        progressDialog.setContentView(pb);
        return progressDialog;
    }


    /**
     * Shows a five-star rating prompt that reports the chosen star count through didRate or a
     * postponement through didRateLater. It keeps the default dialog frame and size, because no
     * background or layout is set on its window.
     */
    public static void showRateJottDialog(Context context, RateJottListener listener){


        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_rate_jott, null);
        final Button rateButton = (Button) v.findViewById(R.id.btn_rate);
        Button laterButton = (Button) v.findViewById(R.id.btn_later);
        // The array order is the star order, so index i stands for a rating of i + 1; both the
        // star handler and the rate button rely on this.
        final CheckBox[] stars = new CheckBox[5];
        stars[0] = (CheckBox) v.findViewById(R.id.check_star_1);
        stars[1] = (CheckBox) v.findViewById(R.id.check_star_2);
        stars[2] = (CheckBox) v.findViewById(R.id.check_star_3);
        stars[3] = (CheckBox) v.findViewById(R.id.check_star_4);
        stars[4] = (CheckBox) v.findViewById(R.id.check_star_5);
        // Rate stays disabled until a star is tapped, which ensures the scan below finds at least
        // one checked box when the button is pressed.
        rateButton.setEnabled(false);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int numOfStars = 0;
                // Scans from the highest star down and stops at the first checked one. After a tap
                // on the third star, boxes 0 to 2 are checked, the scan meets index 2 first and
                // reports 3. Zero is sent only if no box is checked.
                for(int i = 4; i >= 0; i--){
                    L.i("stars[" + i + "] is checked is " + stars[i].isChecked());
                    if(stars[i].isChecked()){
                        numOfStars = i + 1;
                        L.i("numOfStars = " + numOfStars + " is checked!");
                        break;
                    }
                }
                if(null != listener){
                    listener.didRate(numOfStars);
                }
                dialog.dismiss();
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != listener){
                    listener.didRateLater();
                }
                dialog.dismiss();
            }
        });

        // A CheckBox toggles itself before its click listener runs, so this handler rewrites every
        // box afterwards. Tapping the already checked third star first unchecks it, then the loop
        // checks boxes 0 to 2 again, so a rating can be changed but never cleared to zero.
        View.OnClickListener onStarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i = 0; i < 5; i++){
                    // Handlers compare by identity to find which of the five boxes was tapped; a
                    // view not in the array changes nothing.
                    if(v == stars[i]){
                        rateButton.setEnabled(true);
                        for(int j = 0; j < 5; j++){
                            if(j <= i){
                                stars[j].setChecked(true);
                            }else{
                                stars[j].setChecked(false);
                            }
                        }
                        break;
                    }
                }
            }
        };

        // All five boxes share one handler instance, which is why it has to work out the tapped
        // index from v.
        for(CheckBox box : stars){
            box.setOnClickListener(onStarClickListener);
        }




        dialog.setContentView(v);
        dialog.show();
    }



    /**
     * Uses 0 for both labels, which the overload below replaces with the remove and cancel
     * strings.
     */
    public static void showCustomConfirmDialog(final String msg, Context ctx, final ConfirmListener listener) {
        showCustomConfirmDialog(msg,ctx,listener,0,0);
    }

    /**
     * Shows msg with positive and negative buttons whose labels are string resource ids. An id
     * above zero is used as given, otherwise the positive button reads remove and the negative
     * reads cancel; for example, passing 0 and a valid id keeps remove and uses the given negative
     * label.
     */
    public static void showCustomConfirmDialog(final String msg, Context ctx, final ConfirmListener listener, int positiveStringId, int negativeStringId) {
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View v = inflater.inflate(R.layout.view_confirmation_dialog, null);
        ((TextView)(v.findViewById(R.id.text_msg))).setText(msg);
        ((Button)(v.findViewById(R.id.btn_positive))).setText(positiveStringId > 0 ? positiveStringId : R.string.remove);
        ((Button)(v.findViewById(R.id.btn_negative))).setText(negativeStringId > 0 ? negativeStringId : R.string.cancel);
        v.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.didConfirm();
                }
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.didCancel();
                }
                dialog.dismiss();

            }
        });


        ColorDrawable d = new ColorDrawable();
        d.setColor(Color.TRANSPARENT);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(d);
        dialog.show();

    }

    /**
     * Passes 0 for both ids, which selects the ok and dont_allow defaults below.
     */
    public static void showConfirmDialog(final String msg, final Context ctx, final ConfirmListener listener){
        showConfirmDialog(msg,ctx,listener,0,0);
    }


    /**
     * Builds a platform AlertDialog rather than inflating a custom layout, so it takes the system
     * dialog styling. The positive button calls didConfirm and the negative calls didCancel; being
     * non-cancelable, it closes only through one of them.
     */
    public static void showConfirmDialog(final String msg, final Context ctx, final ConfirmListener listener, int positiveResourceId, int negativeResourceId){
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null){
                    listener.didConfirm();
                }
                dialog.dismiss();
            }
        };

        final DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null){
                    listener.didCancel();
                }
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(false);
        builder.setMessage(msg);
        // The defaults are chosen for ids of zero or below, slightly broader than the
        // greater-than-zero test in showCustomConfirmDialog; any positive id is passed through
        // unchanged.
        builder.setPositiveButton(positiveResourceId <=0 ? R.string.ok : positiveResourceId, dialogClickListener);
        builder.setNegativeButton(negativeResourceId <=0 ? R.string.dont_allow : negativeResourceId ,dialogCancelListener);
        builder.show();
    }

    /**
     * Get dialog allowing user to choose an Image
     *
     * @return dialog
     */
    public static Dialog getImageChooserDialog(Context mContext, final ImageChooserDialogListener listener) {
        // A null context returns null before any dialog is built, so callers must check the result
        // before showing it.
        if (mContext == null) {
            return null;
        }
        // custom dialog
        final Dialog dialog = new Dialog(mContext);
        // Cancelable is left at its default here, unlike the other dialogs, so the back key and
        // outside touches also close it without any callback.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.new_image_choose_dialog, null);
        ((TextView) v.findViewById(R.id.take_new_photo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before calling the listener, so the chooser is already closing when
                // the caller starts the camera or picker; the other dialogs here notify first and
                // dismiss afterwards.
                dialog.dismiss();
                if(listener != null){
                    listener.onTakePhotoClicked();
                }
            }
        });
        ((TextView) v.findViewById(R.id.choose_existing)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(listener != null){
                    listener.onChooseExistingClicked();
                }
            }
        });


        ((TextView)(v.findViewById(R.id.cancel_button))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only dismisses; ImageChooserDialogListener has no cancel callback to
                // call.
                dialog.dismiss();
            }
        });
        dialog.setContentView(v);
        // WRAP_CONTENT sizes the window to the inflated layout instead of the full screen, and the
        // dialog is returned unshown for the caller to show.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Reports the rating dialog's outcome: didRate gets the count of the highest checked star,
     * from 1 to 5, and didRateLater is called when the user postpones.
     */
    public interface RateJottListener{
        public void didRate(int numOfStars);
        public void didRateLater();
    }

    /**
     * Receives the user's choice from getImageChooserDialog; each callback runs after the dialog
     * has been dismissed.
     */
    public interface ImageChooserDialogListener {
        public void onTakePhotoClicked();

        public void onChooseExistingClicked();
    }

    /**
     * Shared callback for most dialogs here: the affirmative button calls didConfirm and the
     * alternative button, where present, calls didCancel. Skip links and some single-button
     * dialogs close without calling either.
     */
    public interface ConfirmListener {
        public void didConfirm();

        public void didCancel();
    }

    /**
     * Shows the timer overlay holderView with progress as its text, then fades its background from
     * black_60 to transparent over one second and hides it. A null holderView does nothing, and
     * each child view is looked up and null-checked, so layouts without a timer_text or timer_body
     * are tolerated.
     */
    public static void showEphemeralTime(final Context context, final View holderView, int progress) {
        if (holderView != null) {
            holderView.setVisibility(View.VISIBLE);
            // The number is always written first; the zero branch below then overwrites it with
            // the off string.
            if(holderView.findViewById(R.id.timer_text) != null){
                ((JLTextView) holderView.findViewById(R.id.timer_text)).setText(String.valueOf(progress));
            }
            // For 0 the body is hidden and the off label is centered; for any other value the body
            // is shown and the number sits at the bottom, so the gravity is reset on every call.
            if (progress == 0) {
                if(holderView.findViewById(R.id.timer_body) != null){ holderView.findViewById(R.id.timer_body).setVisibility(View.GONE); }
                if(holderView.findViewById(R.id.timer_text) != null){
                    ((JLTextView) holderView.findViewById(R.id.timer_text)).setText(R.string.off);
                    ((JLTextView) holderView.findViewById(R.id.timer_text)).setGravity(Gravity.CENTER);
                }
            } else {
                if(holderView.findViewById(R.id.timer_body) != null){ holderView.findViewById(R.id.timer_body).setVisibility(View.VISIBLE); }
                if(holderView.findViewById(R.id.timer_text) != null){
                    ((JLTextView) holderView.findViewById(R.id.timer_text)).setGravity(Gravity.BOTTOM);
                }
            }

            // Colors are resolved through ContextCompat so the same resource lookup works on all
            // supported API levels.
            final int blackColor = ContextCompat.getColor(context, R.color.black_60);
            final int transparentColor = ContextCompat.getColor(context, R.color.transparent);
            // ArgbEvaluator blends each channel, alpha included, so the background fades smoothly
            // instead of jumping between the two colors.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), blackColor, transparentColor);
            colorAnimation.setDuration(1000);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animator) {
                    // Each frame's color change is posted to the view's message queue, so it is
                    // applied on the thread that owns the view, a short delay after the frame is
                    // computed.
                    holderView.post(new Runnable() {
                        @Override
                        public void run() {
                            holderView.setBackgroundColor((Integer) animator.getAnimatedValue());
                            // The view is hidden on the frame whose animated value equals
                            // transparentColor, so the overlay vanishes only once the fade reaches
                            // its end color.
                            if (((Integer) animator.getAnimatedValue()) == transparentColor) {
                                holderView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
            colorAnimation.start();

        }
    }


}
