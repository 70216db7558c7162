/*
 * Runs a passport sign-in page. createView inflates the layout and stores a cancel result.
 * setupViews then wires the close and back controls, the title branding and a horizontal row of
 * other login channels, and finally the email and password inputs. The submit button checks both
 * fields, hashes the password with md5 and passes a key-value parameter list to LoginTask2; its
 * PageCallback sends success, failure and logout on to pageItem.callback. Register and password
 * reset both open NT_PASSPORT_WEB, with order 1 or 2. Close and system back return the stored
 * cancel result, except that back goes to the account page when pageItem.group is set.
 */
package com.netease.mpay.oversea.channellogin;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.platform.LoginParams;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.LoginTask2;
import com.netease.mpay.oversea.config.AgreementConfig;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.config.TextLink;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.ui.LoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.VerifyWebPage;
import com.netease.mpay.oversea.ui.list.ChannelListAdapter;
import com.netease.mpay.oversea.ui.list.SpacingDecoration;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.presenter.PageCallback;
import com.netease.mpay.oversea.ui.LoginResultHandler.CancelResult;
import com.netease.mpay.oversea.ui.LoginResultHandler.Result2;
import com.netease.mpay.oversea.widget.SafeSpan;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;

import java.util.ArrayList;

public class PassportLoginFragment extends BasePage {
	/**
	 * Cancel result handed to onLoginResult when the page is closed, or backed out of with no
	 * group; it stays null until createView runs.
	 */
	private Result2 loginConfig;

	/**
	 * Wires both input rows, the visibility toggle, the submit button, the register and reset
	 * links, and the privacy line. It relies on the inherited editTexts, activity and loginData,
	 * and setupViews calls it last.
	 */
	private void initInputViews(final ViewGroup contentView) {
		// The container takes focus and both fields clear theirs, so the page opens with neither
		// input box showing its pressed background.
		contentView.requestFocus();

		LinearLayout emailInputLayout = (LinearLayout) contentView.findViewById(R.id.netease_mpay_oversea__passport_email);
		final EditText emailEditText = (EditText) contentView.findViewById(R.id.netease_mpay_oversea__passport_email_text);
		emailEditText.clearFocus();
		emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The row is looked up by id and may be absent, so the background swap is skipped
				// when it is null.
				if (emailInputLayout != null) {
					emailInputLayout.setBackgroundResource(hasFocus ? PluginHelper.getIdByName("netease_mpay_oversea__login_inputbox_pressed", "drawable")
							: PluginHelper.getIdByName("netease_mpay_oversea__login_inputbox", "drawable"));
				}
			}
		});
		editTexts.add(emailEditText);
		final ImageView emailDelete = (ImageView) contentView.findViewById(R.id.netease_mpay_oversea__email_delete);
		emailDelete.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				emailEditText.setText("");
			}
		});
		emailDelete.setVisibility(View.GONE);
		emailEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while the field holds at least one character. Tapping
				// it sets empty text, which fires this watcher again and hides the icon.
				if (s.length() > 0) {
					emailDelete.setVisibility(View.VISIBLE);
				} else {
					emailDelete.setVisibility(View.GONE);
				}
			}
		});

		LinearLayout passwordInputLayout = (LinearLayout) contentView.findViewById(R.id.netease_mpay_oversea__passport_password);
		final EditText passwordEditText = (EditText) contentView.findViewById(R.id.netease_mpay_oversea__passport_password_text);
		passwordEditText.clearFocus();
		passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (passwordInputLayout != null) {
					passwordInputLayout.setBackgroundResource(hasFocus ? PluginHelper.getIdByName("netease_mpay_oversea__login_inputbox_pressed", "drawable")
							: PluginHelper.getIdByName("netease_mpay_oversea__login_inputbox", "drawable"));
				}
			}
		});
		editTexts.add(passwordEditText);
		final ImageView passwordDelete = (ImageView) contentView.findViewById(R.id.netease_mpay_oversea__password_delete);
		passwordDelete.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				passwordEditText.setText("");
			}
		});
		passwordDelete.setVisibility(View.GONE);
		passwordEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same rule as the email field: the icon appears with one or more characters and
				// hides when the text is empty.
				if (s.length() > 0) {
					passwordDelete.setVisibility(View.VISIBLE);
				} else {
					passwordDelete.setVisibility(View.GONE);
				}
			}
		});
		ToggleButton eye = (ToggleButton) contentView.findViewById(R.id.netease_mpay_oversea__password_eye);
		eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the password as plain text; unchecked masks it again.
				if (isChecked) {
					passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				// Keeps the cursor after the last character once the display changes; with 8
				// characters the selection becomes 8.
				passwordEditText.setSelection(passwordEditText.getText().length());
			}
		});

		Button positive = (Button) contentView.findViewById(R.id.netease_mpay_oversea__positive_button);
		// The type is fixed to NT_PASSPORT, so which branch runs depends only on what
		// isLongyiPassport and isEnyiPassport report for that constant.
		LoginType loginType = LoginType.NT_PASSPORT;
		if (loginType.isLongyiPassport()) {
			positive.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_longe_btn));
		} else if (loginType.isEnyiPassport()) {
			positive.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_envoy_btn));
		} else {
			positive.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_passport_btn));
		}
		positive.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Both values are trimmed, so input made only of spaces counts as empty. The
				// checks run in order: empty account, empty password, then a password with any
				// non-ASCII character. The first one that fails shows a toast and stops the login.
				String account = emailEditText.getText().toString().trim();
				String pwd = passwordEditText.getText().toString().trim();
				if (TextUtils.isEmpty(account)) {
					showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__passport_account_error));
					return;
				} else if (TextUtils.isEmpty(pwd)) {
					showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__passport_pwd_error));
					return;
				} else if (!TextWidgetUtils.isAsciiOnly(pwd)) {
					showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__passport_account_error));
					return;
				}
				// Only the md5 digest of the trimmed password is passed on; the plain text never
				// reaches loginWithAccount.
				loginWithAccount(account, TextWidgetUtils.md5(pwd));
			}
		});

		TextView register = (TextView) contentView.findViewById(R.id.netease_mpay_oversea__passport_register);
		register.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				openRegister();
			}
		});
		TextView passwordReset = (TextView) contentView.findViewById(R.id.netease_mpay_oversea__passport_password_reset);
		passwordReset.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				openPasswordReset();
			}
		});

		// The privacy link comes from the session's login item for NT_PASSPORT. A missing
		// agreement, a missing privacy link or empty link text all lead to an empty policyText.
		AgreementConfig agreement = SdkContext.getSessionState().getLoginItem(loginType).agreement;
		final TextLink policyLink = agreement != null ? agreement.privacy : null;
		String policyText = policyLink == null || TextUtils.isEmpty(policyLink.text) ? "" : policyLink.text;
		TextView policyView = (TextView) contentView.findViewById(R.id.netease_mpay_oversea__policy_text);
		if (TextUtils.isEmpty(policyText)) {
			// INVISIBLE rather than GONE keeps the line's space in the layout.
			policyView.setVisibility(View.INVISIBLE);
		} else {
			// The link text is formatted into the passport policy string. styleSpans then colors
			// the policyText part of that string and makes it clickable.
			String text = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__passport_policy, policyText);
			int color = activity.getResources().getColor(R.color.netease_mpay_oversea__login_privacy_highlight);
			try {
				SafeSpan policyListener = new SafeSpan() {
					@Override
					public void onSpanClick(View widget) {
						MCountTracker.getInstance().logViewClicked(activity, "neteasegames_login_policy");
						// Every tap is logged, but the web page opens only when the link has a
						// non-empty url.
						if (policyLink != null && !TextUtils.isEmpty(policyLink.url)) {
							VerifyWebPage.start(activity, new TransmissionData.VerifyWebData(policyLink.url, loginData.loginType, null));
						}
					}
				};
				SpannableString tosSpans = TextWidgetUtils.styleSpans(text, new int[]{color}, new String[]{policyText},
						new ClickableSpan[]{policyListener});
				// LinkMovementMethod lets the ClickableSpan receive taps, and the transparent
				// highlight stops a colored block from showing on press.
				policyView.setMovementMethod(LinkMovementMethod.getInstance());
				policyView.setHighlightColor(Color.TRANSPARENT);
				policyView.setText(tosSpans);
			} catch (Exception e) {
				e.printStackTrace();
				policyView.setText(text);
			}
		}
	}


	/**
	 * Builds NT_PASSPORT LoginParams from the current loginData.loginType and the parameters from
	 * buildLoginParams, then runs LoginTask2 for the game id. Each callback outcome maps to one
	 * action: loaded data binds the account, a removed item reports an API failure with code
	 * 10001, an updated item shows a toast, and a changed item logs out.
	 */
	private void loginWithAccount(final String account, final String pwd) {
		final LoginParams loginParams = LoginParams.create(LoginType.NT_PASSPORT, null, null, null,
				null, true, loginData.loginType, buildLoginParams(account, pwd));
		new LoginTask2(activity, SdkContext.getInstance().getGameId(), loginParams, true, new PageCallback() {
			@Override
			public void onDataLoaded(String loginToken, AccountInfo2 data, boolean isOpenSDKThirdPartyAccountLogin) {
				if (pageItem.callback != null) {
					pageItem.callback.onBindAccount(loginToken, data);
				}
			}

			@Override
			public void onItemRemoved(ErrorInfo error) {
				if (pageItem.callback != null) {
					pageItem.callback.onApiFailure(10001, error);
				}
			}

			@Override
			public void onItemUpdated(int pos, ErrorInfo error) {
				// This is the only outcome that stays on the page, and it does not use
				// pageItem.callback.
				showToast(error.message);
			}

			@Override
			public void onItemChanged(ErrorInfo error) {
				if (pageItem.callback != null) {
					pageItem.callback.onLogout();
				}
			}

		}).execute();
	}

	/**
	 * Register and password reset both open the web passport type, and setOrder tells them apart:
	 * 1 here, 2 for reset.
	 */
	private void openRegister() {
		if (pageItem.callback != null) {
			pageItem.callback.onApiLogin(LoginType.NT_PASSPORT_WEB.setOrder(1));
		}
	}

	private void openPasswordReset() {
		if (pageItem.callback != null) {
			pageItem.callback.onApiLogin(LoginType.NT_PASSPORT_WEB.setOrder(2));
		}
	}

	/**
	 * Records the page name on the host when it is an MpayActivity, then logs a page switch. A
	 * null activity fails the instanceof test, so both steps are skipped.
	 */
	private void trackPageView() {
		if(activity instanceof MpayActivity) {
			((MpayActivity)activity).setPageName(getPageName());
		}
		if (activity != null) {
			MCountTracker.getInstance().logPageSwitch2(activity, this.getPageName());
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back is swallowed without navigation under the same check that hides the close button
		if (SdkContext.getInstance().shouldHideCloseButton(loginData.channel)) {
			return true;
		}

		// Every path returns true, so the event is always consumed here. With no group, back acts
		// like the close button; with a group, it acts like the back arrow.
		if (TextUtils.isEmpty(pageItem.group)) {
			if (pageItem.callback != null) {
				pageItem.callback.onLoginResult(loginConfig);
			}
		} else {
			if (pageItem.callback != null) {
				pageItem.callback.onAccountLogin();
			}
		}
		return true;
	}

	public boolean isLandscape() {
		// Reads the orientation from the current resource configuration, so portrait and undefined
		// both give false.
		int requestedOrientation = activity.getResources().getConfiguration().orientation;
		return (requestedOrientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	@Override
	public View createView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.netease_mpay_oversea__passport_login_home, container, false);
		// Built here so it exists before close or back can fire. It uses the platform package's
		// LoginType, not the login model LoginType used elsewhere in this class.
		loginConfig = new CancelResult(com.netease.mpay.oversea.platform.LoginType.LOGIN_BIND);
		setupViews((ViewGroup) view);
			return view;
	}
	/**
	 * Sets up the header controls, the branding, the row of other login channels, and last the
	 * input area.
	 */
	public void setupViews(ViewGroup contentView) {
		View closeView = contentView.findViewById(R.id.netease_mpay_oversea__close);
		if (closeView != null) {
			// Close is hidden, keeping its space, under the same check onBackPressed uses to
			// swallow back. Its listener is attached either way.
			closeView.setVisibility(SdkContext.getInstance().shouldHideCloseButton(loginData.channel) ? View.INVISIBLE : View.VISIBLE);
			closeView.setOnClickListener(new SafeClickListener() {
				@Override
				protected void onSafeClick(View v) {
					if (pageItem.callback != null) {
						pageItem.callback.onLoginResult(loginConfig);
					}
				}
			}.toClickListener());
		}


		View backView = contentView.findViewById(R.id.netease_mpay_oversea__back);
		// The back arrow is visible only when pageItem.group is non-empty, which is the same
		// condition under which onBackPressed calls onAccountLogin.
		if (TextUtils.isEmpty(pageItem.group)) {
			backView.setVisibility(View.INVISIBLE);
		} else {
			backView.setVisibility(View.VISIBLE);
		}
		backView.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (pageItem.callback != null) {
					pageItem.callback.onAccountLogin();
				}
			}
		});
		TextView titleTv = contentView.findViewById(R.id.netease_mpay_oversea__title);
		ImageView titleLogo = contentView.findViewById(R.id.netease_mpay_oversea__title_logo);
		LoginType loginType = LoginType.NT_PASSPORT;
		if (loginType.isLongyiPassport()) {
			titleTv.setVisibility(View.GONE);
			titleLogo.setImageResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_logo_longe));
			titleLogo.setVisibility(View.VISIBLE);
		} else if (loginType.isEnyiPassport()) {
			titleTv.setVisibility(View.GONE);
			titleLogo.setImageResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_logo_envoy));
			titleLogo.setVisibility(View.VISIBLE);
		} else {
			titleTv.setVisibility(View.VISIBLE);
			titleLogo.setVisibility(View.GONE);
		}

		RecyclerView other = contentView.findViewById(R.id.netease_mpay_oversea__channel_login_more_items);
		ArrayList<ChannelButtons<ChannelButtons.ButtonHolder>> buttonList = new ArrayList<>();
		// Every session login item goes to buildLoginChannels together with the current
		// orientation, and the returned buttons fill the horizontal row.
		ArrayList<GameConfig2.LoginItem> otherItems = SdkContext.getSessionState().getLoginItems();
		boolean isLandscape = isLandscape();
		buttonList.addAll(LoginPage.buildLoginChannels(activity, sessionKey, otherItems, true, isLandscape, true));
		other.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL,false));

		int spacing = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__margin_11);
		// The spacing decoration gets 4 in landscape and 3 in portrait, with the spacing taken
		// from the margin_11 dimension.
		other.addItemDecoration(new SpacingDecoration(isLandscape ? 4 : 3, spacing, 0));
		ChannelListAdapter adapter = new ChannelListAdapter(activity, buttonList, new ChannelListAdapter.ChannelClickListener() {
			@Override
			public void onChannelClick(LoginType channel) {
				// Navigation through the callback happens first; the tap is logged afterwards,
				// even when there is no callback.
				if (pageItem.callback != null) {
					pageItem.callback.onApiLogin(channel);
				}

				// MORE is logged under a fixed label; every other channel is logged under
				// MCountTracker.getTypeName.
				String typeName = channel == LoginType.MORE ?
						"neteasegames_login_more" : MCountTracker.getTypeName(channel);
				MCountTracker.getInstance().logViewClicked(activity, typeName);
			}
		});
		other.setAdapter(adapter);

		initInputViews(contentView);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The page view is tracked each time the page becomes visible again, not when it is
		// hidden.
		if(!hidden) {
			trackPageView();
		}
	}
	/**
	 * Returns three pairs in this order: account_type as NT_PASSPORT's code turned into a string,
	 * then the account, then the password value as passed in. Coming from the submit button, that
	 * value is already an md5 digest.
	 */
	public ArrayList<RequestParam> buildLoginParams(String account, String pwd){
		LogUtil2.Logger.debug("Passport Login Success:"+account);
		ArrayList<RequestParam> params = new ArrayList<>();
		params.add(new KeyValueParam("account_type", "" + LoginType.NT_PASSPORT.getCode()));
		params.add(new KeyValueParam("account", account));
		params.add(new KeyValueParam("password", pwd));
		return params;
	}
	@Override
	public String getPageName() {
		// One fixed name serves both as the activity's page name and as the label for page-switch
		// tracking.
		return "neteasegames_login";
	}
}
