/*
 * Turns Builder settings into a deferred on-screen message. build() calls showAlert, which only
 * stores an AlertType-specific Task2 in pendingTask, and nothing appears until runPendingTask()
 * runs it. Toast and welcome tasks check the message and the activity at run time, then hand off
 * to MessageBar, the welcome toast or WelcomeMessageDialog; each welcome form falls back to the
 * other. The three dialog tasks show an AlertDialog first, then inflate their own layout into it
 * and wire buttons that call the listener, dismiss and play a sound. The static factories in
 * Builder are the usual entry points.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager.BadTokenException;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.AlertType;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.system.NetworkUtil;

public class Alerter {
    /**
     * Host activity. Dialog sizes and resources are read from it, and the scroll and progress
     * dialogs are built on the activity that PluginHelper.getProxyActivity2 returns for it.
     */
    private Activity activity;
    /**
     * Written by updateScreenSize as the display size after adjusting for the requested
     * orientation.
     */
    private int screenHeight;
    private int screenWidth;

    /**
     * The single deferred action for this alerter. Each showAlert call replaces it, and
     * runPendingTask can run it any number of times.
     */
    private Task2 pendingTask;

    public Alerter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs the task prepared by build(), which is the step that actually shows the message.
     * Showing toasts and dialogs touches views, so this is meant for the UI thread. Any Throwable
     * is printed and swallowed, so a failed show never reaches the caller; this includes the error
     * from calling it before any task was prepared.
     */
    public void runPendingTask() {
        try {
            pendingTask.execute();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only chooses and stores the task; no view is created here. Every argument is captured as it
     * is and checked when the task runs. Example: TOAST with message "" stores a task that returns
     * without showing anything. Any AlertType not listed, such as NO_ALERTER, gets a task that
     * does nothing.
     */
    private void showAlert(final AlertType alertType, final String title, final CharSequence message, final String subtitle, final String footer, final OnSpanClickListener spanListener,
                           final String positiveText, final OnClickListener positiveListener, final String negativeText, final OnClickListener negativeListener,
                           final boolean cancelable) {
        switch (alertType) {
            case TOAST: {
                pendingTask = new Task2() {
                    @Override
                    public void execute() {
                        // Checked at run time rather than at build time, because the activity may
                        // have started finishing between build() and runPendingTask().
                        if (message == null || message.equals("")) {
                            return;
                        }
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // MessageBar is looked up per activity and is given the message as it is.
                        MessageBar.getInstance(activity).show(message);
                    }
                };
            }
            break;
            case WELCOME_TOAST: {
                pendingTask = new Task2() {
                    @Override
                    public void execute() {
                        if (message == null || message.equals("")) {
                            return;
                        }
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // The toast is tried first. If building or showing it throws, the same
                        // text goes to WelcomeMessageDialog, and a failure there propagates to the
                        // catch in runPendingTask.
                        try {
                            showWelcomeToast(activity, message);
                        } catch (Throwable toastE) {
                            // fall back to the dialog when the toast cannot be shown
                            WelcomeMessageDialog.getInstance(activity).show(message);
                        }

                    }
                };
            }
            break;
            case WELCOME_DIALOG: {
                // Logged when the task is prepared, not when the message is shown.
                LogUtil2.Logger.log("prepare welcome pop");
                pendingTask = new Task2() {
                    @Override
                    public void execute() {
                        if (message == null || message.equals("")) {
                            return;
                        }
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // Mirror of WELCOME_TOAST: the dialog is tried first and the toast is the
                        // fallback. An exception from the fallback toast reaches the catch in
                        // runPendingTask.
                        try {
                            WelcomeMessageDialog.getInstance(activity).show(message);
                        } catch (Throwable e) {
                            // fall back to the toast when the dialog cannot be shown
                            showWelcomeToast(activity, message);
                        }

                    }
                };
            }
            break;
            case DIALOG: {
                pendingTask = new Task2() {
                    @Override
                    public void execute() {
                        // Passes through the values captured at build time; showConfirmDialog
                        // itself skips an empty message.
                        showConfirmDialog(message, positiveText, positiveListener, negativeText, negativeListener, cancelable);
                    }
                };
            }
            break;
            case SCROLL_DIALOG: {
                pendingTask = new Task2() {
                    @Override
                    public void execute() {
                        // Footer is passed only to this dialog type.
                        showScrollDialog(message, footer, spanListener, positiveText, positiveListener, negativeText, negativeListener, cancelable);
                    }
                };
            }
            break;
            case NT_TAG_DIALOG: {
                pendingTask = new Task2() {
                    @Override
                    public void execute() {
                    	// Title and subtitle are used only here, and message is not passed. This
                    	// type therefore needs setSubtitle rather than setMessage, because
                    	// showProgressDialog returns early on an empty subtitle.
                    	showProgressDialog(title, subtitle, spanListener, positiveText, positiveListener, negativeText, negativeListener, cancelable);
                    }
                };
            }
            break;
            default: {
                pendingTask = new Task2() {
                    @Override
                    public void execute() {

                    }
                };
            }
            break;
        }
    }

    /**
     * Public so callers can show the welcome text directly. The inflated root is forced to the
     * fixed welcome width and centered, while the toast spans the top edge with a 26-pixel
     * vertical offset and the long duration. Any inflation or lookup failure throws to the caller,
     * which is how both welcome tasks know to fall back.
     */
    public static void showWelcomeToast(Activity activity, CharSequence message) {

        View welcomeView = LayoutInflater.from(activity).inflate(
                R.layout.netease_mpay_oversea__welcome_toast_layout, null);
        TextView messageView = (TextView) welcomeView.findViewById(R.id.netease_mpay_oversea__message_text);
        messageView.setText(message);
        View rootView = welcomeView.findViewById(R.id.netease_mpay_oversea__message_root);
        int width = activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__welcome_width);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 26);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(welcomeView);
        toast.show();
    }

    /**
     * Single- or two-button message dialog that returns without showing when message is null or
     * empty. The AlertDialog is shown before it has any content, and the custom layout is set into
     * it only after show() succeeds. If show() throws, the failure is logged and the method stops,
     * so later steps can assume a live window.
     */
    private void showConfirmDialog(CharSequence message, String positiveText, final OnClickListener positiveListener, String negativeText, final OnClickListener negativeListener, boolean cancelable) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(cancelable);
        if (cancelable) {
            // Cancel is mapped to a button. It calls the negative listener when the negative label
            // is non-empty, otherwise the positive listener when only the positive label is
            // non-empty. Example: cancelableDialog(activity, msg, "OK", l) has no negative text,
            // so Back calls l with BUTTON_POSITIVE, exactly like tapping OK.
            builder.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!TextUtils.isEmpty(negativeText) && negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    } else if (TextUtils.isEmpty(negativeText) && !TextUtils.isEmpty(positiveText) && positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // Outside taps never cancel, even when cancelable is true, so Back is the user's way to
        // reach the cancel listener.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // Set before show() and cleared only after the content and immersive mode are applied
        // below. Keep these two calls paired around the show.
        ViewUtil.setNotFocusable(window);
        try {
            dialog.show();
            // Reached only when show() returned normally.
            PluginHelper.playSound2(2);
        } catch (BadTokenException e) {
            LogUtil2.Logger.log(e);
            return;
        } catch (Throwable e1) {
            LogUtil2.Logger.log(e1);
            return;
        }
        // Inflated after show(). setContentView replaces the default AlertDialog content, at a
        // width taken from a dimension resource.
        View dialogContentView = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__dialog, null, false);
        int width = this.activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_width);
        dialog.setContentView(dialogContentView, new LayoutParams(width, LayoutParams.WRAP_CONTENT));

        if (window != null) {
            // A transparent window background leaves only the inflated layout visible; the window
            // is sized to the same fixed width and centered.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(width, LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        ViewUtil.enableImmersiveMode(window);
        ViewUtil.clearNotFocusable(window);

        TextView alertMessageView = (TextView) dialogContentView.findViewById(R.id.netease_mpay_oversea__alert_message);

        if (alertMessageView == null) {
            alertMessageView = (TextView) dialogContentView.findViewById(R.id.netease_mpay_oversea__alert_message);
        }
        // The message is set as given, so spans in a CharSequence message keep their styling here.
        alertMessageView.setText(message);

        TextView positiveButton = (TextView) dialogContentView.findViewById(R.id.netease_mpay_oversea__positive_button);
        ViewUtil.setDefaultRipple(positiveButton.getBackground(), positiveButton);
        if (positiveButton == null) {
            positiveButton = (TextView) dialogContentView.findViewById(R.id.netease_mpay_oversea__positive_button);
        }
        // A null label hides the button. Any non-null label shows it, including an empty one.
        if (positiveText != null) {
            positiveButton.setText(positiveText);
            TextWidgetUtils.fitTextView(positiveText, positiveButton);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                    PluginHelper.playSound2(1);
                }
            });
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        TextView negativeButton = (TextView) dialogContentView.findViewById(R.id.netease_mpay_oversea__negative_button);
        ViewUtil.setDefaultRipple(negativeButton.getBackground(), negativeButton);
        if (negativeButton == null) {
            negativeButton = (TextView) dialogContentView.findViewById(R.id.netease_mpay_oversea__negative_button);
        }

        // Same rule as the positive button. The factories that pass a null negative label
        // therefore produce a one-button dialog.
        if (negativeText != null) {
            negativeButton.setText(negativeText);
            TextWidgetUtils.fitTextView(negativeText, negativeButton);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                    PluginHelper.playSound2(1);
                }
            });
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Scrolling message dialog with an optional footer or clickable link spans. Unlike
	 * showConfirmDialog, it builds on the activity from PluginHelper.getProxyActivity2 and shows
	 * buttons only for non-empty labels. It maps cancel only to the negative listener. Everything
	 * after show() sits in a catch that dismisses the dialog, so a failed layout does not leave an
	 * empty dialog on screen.
	 */
	private void showScrollDialog(CharSequence message,
			CharSequence footer, final OnSpanClickListener listener,
			String positiveText, final OnClickListener positiveListener,
			String negativeText, final OnClickListener negativeListener,
			boolean cancelable) {
		if (TextUtils.isEmpty(message)) {
			return;
		}

		// Refreshes screenWidth and screenHeight before the dialog is built.
		updateScreenSize();
		// Shadows the field. The builder, inflater and footer colour use this activity, while
		// dimensions and link targets use the field through this.activity.
		Activity activity = PluginHelper.getProxyActivity2(this.activity);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(cancelable);
		if (cancelable) {
			// Cancel reports only BUTTON_NEGATIVE. With no negative listener, Back just closes the
			// dialog.
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (negativeListener != null) {
						negativeListener.onClick(dialog,
								DialogInterface.BUTTON_NEGATIVE);
					}
				}
			});
		}
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		ViewUtil.setNotFocusable(window);
		try {
			dialog.show();
			PluginHelper.playSound2(2);
		} catch (BadTokenException e) {
			LogUtil2.Logger.log(e);
			return;
		} catch (Exception e1) {
			LogUtil2.Logger.log(e1);
			return;
		}

		// Anything thrown from here on dismisses the dialog that is already visible.
		try {
			View dialogContentView = activity.getLayoutInflater().inflate(
					R.layout.netease_mpay_oversea__scroll_dialog, null, false);
			int width = this.activity
					.getResources()
					.getDimensionPixelOffset(
							R.dimen.netease_mpay_oversea__login_alert_dialog_width);
			int height = this.activity
					.getResources()
					.getDimensionPixelOffset(
							R.dimen.netease_mpay_oversea__uc_height);
			dialog.setContentView(dialogContentView, new LayoutParams(width,
					LayoutParams.WRAP_CONTENT));

			if (window != null) {
				window.setBackgroundDrawable(new ColorDrawable(0x00000000));
				window.setLayout(width, LayoutParams.WRAP_CONTENT);
				window.setGravity(Gravity.CENTER);
			}

			ViewUtil.enableImmersiveMode(window);
			ViewUtil.clearNotFocusable(window);

			TextView alertMessageView = (TextView) dialogContentView
					.findViewById(R.id.netease_mpay_oversea__alert_message);
			// LinkMovementMethod is what makes clickable spans in the text respond to taps.
			alertMessageView.setMovementMethod(LinkMovementMethod.getInstance());
			// Without a span listener the text is shown literally, with no link parsing.
			if (listener == null) {
				if (!TextUtils.isEmpty(footer)) {
					// Example: message "Done" and footer "Details" give "Done", a blank line, then
					// "Details" in the footer colour at 90% size.
					SpannableString messageString = new SpannableString(message);
					SpannableString footString = new SpannableString(footer);
					int footColor = activity.getResources().getColor(
							R.color.netease_mpay_oversea__usercenter_home_id);
					footString.setSpan(new ForegroundColorSpan(footColor), 0,
							footString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					footString.setSpan(new RelativeSizeSpan(0.90f), 0,
							footString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					alertMessageView.setText(TextUtils.concat(
							messageString, "\n\n", footString));
				} else {
					alertMessageView.setText(new SpannableString(message));
				}
			} else {
				try {
					// Wraps the caller's listener. Link callbacks are forwarded to it, while
					// out-links are resolved here first.
					LinkSpanBuilder.LinkSpanHandler holder = new LinkSpanBuilder.LinkSpanHandler(alertMessageView,
							new OnSpanClickListener() {
								@Override
								public void onRealnameClicked() {
									if (listener != null) {
                                        listener.onRealnameClicked();
									}
								}

                                @Override
                                public void onUrsRealnameClicked(String message) {
                                    if (listener != null) {
                                        listener.onUrsRealnameClicked(message);
                                    }
                                }

                                @Override
								public boolean onOutLinkClicked(String id,
										String keywords, String defUrl) {
									// Order of preference: pass id to ViewUtil.openUrl, else pass
									// defUrl, else let the caller's listener decide. The returned
									// boolean is whatever the chosen step reports.
									if (!TextUtils.isEmpty(id)) {
										return ViewUtil.openUrl(
												Alerter.this.activity, id);
									} else if (!TextUtils.isEmpty(defUrl)) {
										return ViewUtil.openUrl(
												Alerter.this.activity, defUrl);
									} else if (listener != null) {
										return listener.onOutLinkClicked(id,
												keywords, defUrl);
									} else {
										return false;
									}
								}

								@Override
								public void onFFRulesClicked(String ffRulesUrl) {
									if (listener != null) {
                                        listener.onFFRulesClicked(ffRulesUrl);
									}
								}

							});
					// The message is parsed from its string form, so any spans it already carried
					// are dropped before link spans are applied with the highlight style.
					LinkSpanBuilder.build(LinkSpanBuilder.parse(message.toString()),
							PopupStyles.createHighlightStyle(activity), holder);
				} catch (Throwable e) {
					e.printStackTrace();
					// If parsing or span building throws, the message is shown unparsed so the
					// dialog still has text.
					alertMessageView.setText(message);
				}
			}

			TextView positiveButton = (TextView) dialogContentView
					.findViewById(R.id.netease_mpay_oversea__positive_button);
			ViewUtil.setDefaultRipple(positiveButton.getBackground(), positiveButton);
			// An empty or null label hides the button, unlike showConfirmDialog, which hides only
			// on null.
			if (!TextUtils.isEmpty(positiveText)) {
				positiveButton.setText(positiveText);
				TextWidgetUtils.fitTextView(positiveText, positiveButton);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (positiveListener != null) {
							positiveListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
						dialog.dismiss();
						PluginHelper.playSound2(1);
					}
				});
				positiveButton.setVisibility(View.VISIBLE);
			} else {
				positiveButton.setVisibility(View.GONE);
			}

			TextView negativeButton = (TextView) dialogContentView
					.findViewById(R.id.netease_mpay_oversea__negative_button);
			ViewUtil.setDefaultRipple(negativeButton.getBackground(), negativeButton);

			if (!TextUtils.isEmpty(negativeText)) {
				negativeButton.setText(negativeText);
				TextWidgetUtils.fitTextView(negativeText, negativeButton);
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (negativeListener != null) {
							negativeListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						}
						dialog.dismiss();
						PluginHelper.playSound2(1);
					}
				});
				negativeButton.setVisibility(View.VISIBLE);
			} else {
				negativeButton.setVisibility(View.GONE);
			}
		} catch (Throwable e) {
			// Dismissed so that a half-built dialog does not stay visible.
			dialog.dismiss();
		}
	}

    // swaps the measured size so that it matches the requested orientation
    private void updateScreenSize() {
        // Example of the swap: a reading of 1080x1920 with SCREEN_ORIENTATION_LANDSCAPE requested
        // becomes width 1920, height 1080. Requested orientations other than the four listed keep
        // the measured values unchanged.
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        int orientation = activity.getRequestedOrientation();

        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                if (screenWidth < screenHeight) {
                    int tmp = screenWidth;
                    screenWidth = screenHeight;
                    screenHeight = tmp;
                }
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                if (screenWidth > screenHeight) {
                    int tmp = screenWidth;
                    screenWidth = screenHeight;
                    screenHeight = tmp;
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Titled dialog whose subtitle is always parsed for link spans; it returns early when the
     * subtitle is empty, whatever the title. It follows the same show-then-inflate order as the
     * other dialogs. Unlike showScrollDialog, exceptions after show() are not caught here and
     * propagate to runPendingTask.
     */
    private void showProgressDialog(String title, String subtitle,
            final OnSpanClickListener listener, 
            String positiveText, final OnClickListener positiveListener, 
            String negativeText, final OnClickListener negativeListener,
            boolean cancelable) {
        if (TextUtils.isEmpty(subtitle)) {
            return;
        }

        Activity activity = PluginHelper.getProxyActivity2(this.activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(cancelable);
        if (cancelable) {
            // Cancel maps only to the negative listener, as in showScrollDialog.
            builder.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        ViewUtil.setNotFocusable(window);

        try {
            dialog.show();
            PluginHelper.playSound2(2);
        } catch (BadTokenException e) {
            LogUtil2.Logger.log(e);
            return;
        } catch (Exception e1) {
            LogUtil2.Logger.log(e1);
            return;
        }

        View dialogContentView = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__dialog_pro, null, false);
        int width = this.activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_width);
        dialog.setContentView(dialogContentView, new LayoutParams(width, LayoutParams.WRAP_CONTENT));

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(width, LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        ViewUtil.enableImmersiveMode(window);
        ViewUtil.clearNotFocusable(window);

        TextView titleView = (TextView) dialogContentView.findViewById(R.id.netease_mpay_oversea__alert_title);

        // An empty title falls back to a default title string resource.
        if(TextUtils.isEmpty(title)){
            title = NetworkUtil.getString(activity, R.string.netease_mpay_oversea__aas_title);
        }
        titleView.setText(title);
        
        TextView subtitleView = (TextView)dialogContentView.findViewById(R.id.netease_mpay_oversea__alert_message);
        subtitleView.setMovementMethod(LinkMovementMethod.getInstance());

        try{
        	// Same out-link resolution as in showScrollDialog. Here listener may be null, so each
        	// forwarded call is guarded.
        	LinkSpanBuilder.LinkSpanHandler holder = new LinkSpanBuilder.LinkSpanHandler(subtitleView, new OnSpanClickListener() {
        		@Override
        		public void onRealnameClicked() {
        			if(listener != null) {
                        listener.onRealnameClicked();
        			}
        		}

        		@Override
        		public boolean onOutLinkClicked(String id,String keywords,String defUrl) {
        			if (!TextUtils.isEmpty(id)) {
        				return ViewUtil.openUrl(
        						Alerter.this.activity, id);
        			} else if (!TextUtils.isEmpty(defUrl)) {
        				return ViewUtil.openUrl(
        						Alerter.this.activity, defUrl);
        			} else if (listener != null) {
        				return listener.onOutLinkClicked(id,
        						keywords, defUrl);
        			} else {
        				return false;
        			}
        		}

        		@Override
        		public void onFFRulesClicked(String ffRulesUrl) {
        			if (listener != null) {
                        listener.onFFRulesClicked(ffRulesUrl);
        			}
        		}

                @Override
                public void onUrsRealnameClicked(String info) {
                    if (listener != null) {
                        listener.onUrsRealnameClicked(info);
                    }
                }
        	});
        	LinkSpanBuilder.build(LinkSpanBuilder.parse(subtitle.toString()),PopupStyles.createHighlightStyle(activity), holder); 
        } catch(Throwable e){
        	e.printStackTrace();
        	// Falls back to the plain subtitle if parsing or span building throws.
        	subtitleView.setText(subtitle);
        }

        TextView positiveButton = (TextView) dialogContentView.findViewById(R.id.netease_mpay_oversea__positive_button);
        ViewUtil.setDefaultRipple(positiveButton.getBackground(), positiveButton);
        // A listener without a label still gets a button, labelled with the default confirm
        // string. A null label with no listener hides the button. Example: positiveText null with
        // a listener set gives a visible confirm_sure button.
        if (TextUtils.isEmpty(positiveText) && positiveListener != null) {
            positiveText = NetworkUtil.getString(activity, R.string.netease_mpay_oversea__confirm_sure);
        }
        if (positiveText != null) {
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                    PluginHelper.playSound2(1);
                }
            });
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        TextView negativeButton = (TextView) dialogContentView.findViewById(R.id.netease_mpay_oversea__negative_button);
        ViewUtil.setDefaultRipple(negativeButton.getBackground(), negativeButton);
        // Same defaulting for the negative button, using the cancel string.
        if ((TextUtils.isEmpty(negativeText) && negativeListener != null)) {
            negativeText = NetworkUtil.getString(activity, R.string.netease_mpay_oversea__confirm_cancel);
        }

        if (negativeText != null) {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                    PluginHelper.playSound2(1);
                }
            });
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Deferred show action held in pendingTask; runPendingTask is what invokes execute().
	 */
	public static interface Task2 {
		public void execute();
	};

	/**
	 * Callback that createFromConfig and setConfirmCallback turn into a positive-button listener.
	 */
	public static interface ConfirmCallback {
		public void onConfirm();
	}

	/**
	 * Collects alert settings; build() hands them all to a new Alerter, which prepares the alert
	 * but does not show it. Unset fields stay null, the type defaults to NO_ALERTER (a task that
	 * does nothing) and cancelable defaults to false.
	 */
	public static class Builder {
		private AlertType alerterType = AlertType.NO_ALERTER;
		private Activity activity;
		private OnClickListener positiveListener;
		private OnClickListener negativeListener;
		private OnSpanClickListener spanListener;
		private String title;
		private String subtitle;
		private String positiveText;
		private String negativeText;
		private CharSequence message;
		private String footer;
		private boolean cancelable = false;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Builds a cancelable confirm-style alert from an ErrorInfo, with the default confirm
		 * label. When the type is NO_ALERTER or TOAST, or the message is empty, no button will
		 * ever confirm, so callback fires at once, before the alerter is returned. Otherwise it
		 * fires on confirm. Example: for a DIALOG with message "x", Back finds no negative text
		 * but a positive one, so cancelling also reaches onConfirm.
		 */
		public static Alerter createFromConfig(Activity activity,
				ErrorInfo config, final ConfirmCallback callback) {
			// A null config is replaced by a fresh ErrorInfo, whose fields then decide whether the
			// callback fires here.
			if (config == null) {
				config = new ErrorInfo();
			}
			if ((AlertType.NO_ALERTER == config.alertType || AlertType.TOAST == config.alertType || TextUtils
					.isEmpty(config.message)) && callback != null) {
				callback.onConfirm();
			}
			return new Builder(activity)
					.setPositiveText(
							PluginHelper.getStringById(activity,
									R.string.netease_mpay_oversea__confirm_sure))
					.setConfirmCallback(callback).setCancelable(true)
					.setMessage(config.message).setAlerterType(config.alertType).build();
		}

		public Builder setAlerterType(AlertType alerterType) {
			this.alerterType = alerterType;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveText(String positiveText) {
			this.positiveText = positiveText;
			return this;
		}

		public Builder setNegativeText(String negativeText) {
			this.negativeText = negativeText;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setSubtitle(String subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * Replaces any positive listener set earlier, and a later setPositiveListener call
		 * replaces this one. A null callback yields a listener that does nothing.
		 */
		public Builder setConfirmCallback(final ConfirmCallback callback) {
			return setPositiveListener(new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback != null) {
						callback.onConfirm();
					}
				}
			});
		}

		public Builder setPositiveListener(OnClickListener positiveListener) {
			this.positiveListener = positiveListener;
			return this;
		}

		public Builder setNegativeListener(OnClickListener negativeListener) {
			this.negativeListener = negativeListener;
			return this;
		}
		
		public Builder setSpanListener(OnSpanClickListener spanListener) {
			this.spanListener = spanListener;
			return this;
		}

		/**
		 * Each call creates a new Alerter from the values set so far. The result still needs
		 * runPendingTask() to appear.
		 */
		public Alerter build() {
			Alerter alerter = new Alerter(activity);
			alerter.showAlert(alerterType, title, message, subtitle,
					footer, spanListener, positiveText, positiveListener, negativeText,
					negativeListener, cancelable);
			return alerter;
		}

		/**
		 * Read only by the SCROLL_DIALOG type, and only when no span listener is set.
		 */
		public Builder setFooter(String footer) {
			this.footer = footer;
			return this;
		}

		/**
		 * Shared by the four confirm-dialog factories below, which differ only in the negative
		 * button and in cancelable.
		 */
		private static Alerter dialog(Activity activity, CharSequence message,
				String positiveText, OnClickListener positiveListener,
				String negativeText, OnClickListener negativeListener,
				boolean cancelable) {
			return new Builder(activity).setMessage(message)
					.setPositiveText(positiveText)
					.setPositiveListener(positiveListener)
					.setNegativeText(negativeText)
					.setNegativeListener(negativeListener)
					.setAlerterType(AlertType.DIALOG)
					.setCancelable(cancelable).build();
		}

		/**
		 * One button; Back counts as the positive button through showConfirmDialog's cancel
		 * mapping.
		 */
		public static Alerter cancelableDialog(Activity activity,
				CharSequence message, String positiveText,
				OnClickListener positiveListener) {
			return dialog(activity, message, positiveText, positiveListener,
					null, null, true);
		}

		/**
		 * One button; Back is ignored because the dialog is not cancelable.
		 */
		public static Alerter nonCancelableDialog(Activity activity,
				CharSequence message, String positiveText,
				OnClickListener positiveListener) {
			return dialog(activity, message, positiveText, positiveListener,
					null, null, false);
		}

		/**
		 * Two buttons. Back reaches the negative listener, if one is given, when the negative
		 * label is non-empty.
		 */
		public static Alerter cancelableTwoButtonDialog(Activity activity,
				CharSequence message, String positiveText,
				OnClickListener positiveListener, String negativeText,
				OnClickListener negativeListener) {
			return dialog(activity, message, positiveText, positiveListener,
					negativeText, negativeListener, true);
		}

		/**
		 * Two buttons with Back disabled, so only a button tap closes the dialog.
		 */
		public static Alerter nonCancelableTwoButtonDialog(Activity activity,
				CharSequence message, String positiveText,
				OnClickListener positiveListener, String negativeText,
				OnClickListener negativeListener) {
			return dialog(activity, message, positiveText, positiveListener,
					negativeText, negativeListener, false);
		}

		/**
		 * Non-cancelable scroll dialog with plain message text and one button.
		 */
		public static Alerter scrollDialog(Activity activity,
				CharSequence message, String positiveText,
				OnClickListener positiveListener) {
			return new Builder(activity).setMessage(message)
					.setPositiveText(positiveText)
					.setPositiveListener(positiveListener)
					.setAlerterType(AlertType.SCROLL_DIALOG).setCancelable(false)
					.build();
		}
		
		/**
		 * Welcome text shown in WelcomeMessageDialog, with the welcome toast as fallback; no
		 * buttons or listeners apply.
		 */
		public static Alerter welcomeDialog(Activity activity,
				CharSequence message) {
			return new Builder(activity).setMessage(message)
					.setAlerterType(AlertType.WELCOME_DIALOG)
					.build();
		}
		

		/**
		 * Scroll dialog with the message followed by a styled footer. No span listener is set, so
		 * the footer path is taken whenever footer is non-empty.
		 */
		public static Alerter titledScrollDialog(Activity activity,
				String message, String footer, String positiveText,
				OnClickListener positiveListener, String negativeText,
				OnClickListener negativeListener, boolean cancelable) {
			return new Builder(activity).setMessage(message).setFooter(footer)
					.setPositiveText(positiveText)
					.setPositiveListener(positiveListener)
					.setNegativeText(negativeText)
					.setNegativeListener(negativeListener)
					.setAlerterType(AlertType.SCROLL_DIALOG)
					.setCancelable(cancelable).build();
		}

		/**
		 * Non-cancelable scroll dialog whose message is parsed into clickable spans; listener
		 * receives the link callbacks. Any footer is ignored on this path.
		 */
		public static Alerter scrollSpanDialog(Activity activity,
				CharSequence message, OnSpanClickListener listener,
				String positiveText, OnClickListener positiveListener) {
			return new Builder(activity).setMessage(message)
					.setPositiveText(positiveText)
					.setPositiveListener(positiveListener)
					.setSpanListener(listener)
					.setAlerterType(AlertType.SCROLL_DIALOG).setCancelable(false)
					.build();
		}
		
		/**
		 * Non-cancelable NT_TAG_DIALOG. message is stored as the subtitle, which is the field that
		 * dialog needs in order to show.
		 */
		public static Alerter progressDialog(Activity activity, String title, 
				String message, final OnSpanClickListener listener, 
				String positiveText, final OnClickListener positiveListener, 
				String negativeText, final OnClickListener negativeListener) {
			return ntTagDialog(activity, title, message, listener, positiveText, positiveListener, negativeText, negativeListener, false);
		}
		
		/**
		 * Maps its arguments onto title, subtitle and span listener for the NT_TAG_DIALOG type.
		 */
		private static Alerter ntTagDialog(Activity activity, String title, 
				String message, final OnSpanClickListener listener, 
				String positiveText, final OnClickListener positiveListener, 
				String negativeText, final OnClickListener negativeListener,
				boolean cancelable) {
			return new Builder(activity).setTitle(title).setSubtitle(message).setSpanListener(listener)
					.setPositiveText(positiveText).setPositiveListener(positiveListener)
					.setNegativeText(negativeText).setNegativeListener(negativeListener)
					.setAlerterType(AlertType.NT_TAG_DIALOG)
					.setCancelable(cancelable).build();
		}

		/**
		 * Prepares a MessageBar message; an empty message shows nothing when the task runs.
		 */
		public static Alerter toast(Activity activity, CharSequence message) {
			return new Builder(activity).setMessage(message)
					.setAlerterType(AlertType.TOAST).build();
		}

	}

}
