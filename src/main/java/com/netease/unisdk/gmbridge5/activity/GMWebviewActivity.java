/*
 * Hosts one WebView page whose address comes from the launching intent, frames it with a top or
 * right navigation bar and optional cutout borders, and links the page to native code. The page
 * reaches native code in two ways: JSON posted through postMsgToNative, and special URLs caught in
 * shouldOverrideUrlLoading and interceptUrl. Both forward JSON to the SdkMgr instance when one
 * exists, and otherwise to the remote-service callback through handleIPC. Replies go back through
 * jsCallback and evaluateJavascript, which run javascript: calls on the static mWebView. Image
 * picking, camera capture, album saving and microphone access share fields that are set when a
 * chooser or request starts and reset in uploadResultMessage. Permission prompts go through
 * ModulesManager, whose callback registered in onCreate resumes the waiting action.
 */
package com.netease.unisdk.gmbridge5.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.aidl.GMRemoteService;
import com.netease.unisdk.gmbridge5.data.I18nInfo;
import com.netease.unisdk.gmbridge5.data.I18nManager;
import com.netease.unisdk.gmbridge5.device.BatteryInfo;
import com.netease.unisdk.gmbridge5.device.DeviceInfo;
import com.netease.unisdk.gmbridge5.device.DeviceUtil;
import com.netease.unisdk.gmbridge5.log.NgLog;
import com.netease.unisdk.gmbridge5.provider.GmFileProvider;
import com.netease.unisdk.gmbridge5.receiver.BatteryReceiver;
import com.netease.unisdk.gmbridge5.receiver.IBatteryChangeListener;
import com.netease.unisdk.gmbridge5.utils.BitmapUtil;
import com.netease.unisdk.gmbridge5.utils.FileUtil;
import com.netease.unisdk.gmbridge5.utils.ResIdReader;
import com.netease.unisdk.gmbridge5.utils.UriUtil;
import com.netease.unisdk.gmbridge5.utils.imgupload.IUploadFinishListener;
import com.netease.unisdk.gmbridge5.utils.imgupload.ImgManager;
import com.netease.unisdk.gmbridge5.utils.imgupload.UploadInfo;
import com.netease.unisdk.gmbridge5.view.SaveImageConfirmDialog;
import com.netease.unisdk.gmbridgelib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GMWebviewActivity extends Activity {
	/**
	 * URL of the long-pressed image. It is written on the UI thread when the save button is tapped
	 * and read later on a background thread by the storage-permission callback, so it holds the
	 * most recent long-press target.
	 */
	private String imagePath = "";
	/**
	 * Set at the start of onCreate and cleared only after super.onDestroy, so getInstance returns
	 * null before the first creation and after teardown.
	 */
	private static GMWebviewActivity sInstance;
	public final static String GM_WEBVIEW_URL = "GM_WEBVIEW_URL";
	/**
	 * Full intercepted "csa/upload/image" URL. startUpload returns at once while this is empty, so
	 * native album or camera picks upload only after the page has sent that URL.
	 */
	private String mRemoteUrl;

	/**
	 * Public and static, so code outside this activity can reach the live WebView. onDestroy
	 * destroys it and sets it to null, which is why the click handlers and jsCallback check for
	 * null before using it.
	 */
	public static WebView mWebView;

	private RelativeLayout mTopNavigationBar;
	private RelativeLayout mRightNavigationBar;
	private LinearLayout mBlackBorderRight;
	private LinearLayout mBlackBorderTop;
	private RelativeLayout mContentView;
    private FrameLayout mFullscreenVideoView;
	
	/**
	 * Pixel size from the display metrics, filled by getScreenSize through fitContentView and
	 * again in showWebView. It drives the landscape test in onCreate, the "show" navigation action
	 * and the fractions in csa/set_window_size.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	
	private static final String TAG = "gm_bridge";

	/**
	 * Four distinct request codes. The _HTML pair is used when the chooser was opened by a page
	 * file input (mPickImgByHtml), so onActivityResult hands the image to the WebView callback
	 * instead of uploading it to mRemoteUrl.
	 */
	public final static int REQUEST_CODE_PICK_FROM_ALBUM = 0x143;
	public final static int REQUEST_CODE_PICK_FROM_CAMERA = 0x144;
	public final static int REQUEST_CODE_PICK_FROM_ALBUM_HTML = 0x145;
	public final static int REQUEST_CODE_PICK_FROM_CAMERA_HTML = 0x146;
	
	// 是否设置内容的边距
	private boolean mSetContentMarginFlag;
	// 横屏 true
	public static boolean orientationVar = false;
	// 当前页面Url
	private String mCurPageUrl;
	// 横屏竖屏滚动
	private Map<String, Integer> mPagescrollXMap = new HashMap<String, Integer>();
	/**
	 * Keyed by page URL. shouldOverrideUrlLoading stores only positive scroll offsets of the page
	 * being left, and onPageFinished replays them with scrollBy when that URL finishes loading
	 * again.
	 */
	private Map<String, Integer> mPagescrollYMap = new HashMap<String, Integer>();
	
	/**
	 * Set only in onPause, so the first onResume after onCreate does not call mWebView.onResume or
	 * send gmbridge_onresume.
	 */
	private boolean mOnPause;
	
    /**
     * Single-Uri file callback from the openFileChooser overloads. uploadResultMessage answers the
     * Uri[] callback first if both are set, then clears whichever it used.
     */
    private ValueCallback<Uri> mUploadMessage; 
    private ValueCallback<Uri[]> mUploadMessageAboveL;
    /**
     * Target file for the camera app's EXTRA_OUTPUT, read back in onActivityResult and
     * uploadResultMessage and cleared after each upload or page delivery.
     */
    private String mCameraImgPath;
	/**
	 * Tells the chooser's dismiss listener whether an item was picked. When it stays false on
	 * dismiss, the page's pending file callback receives null.
	 */
	private boolean mImgPickDialogOnClick;
	/**
	 * True while the chooser was opened by the page rather than by the csa/upload/image URL. It
	 * selects the _HTML request codes and is reset in uploadResultMessage.
	 */
	private boolean mPickImgByHtml;
	/**
	 * Non-null while a refresh started from the navigation button is spinning. The button handlers
	 * use it to ignore repeat taps, and onPageFinished cancels it and sets it back to null.
	 */
	private RotateAnimation mRefreshRotateAnimation;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	/**
	 * True between onShowCustomView and onHideCustomView. While it is set, the sensor and
	 * configuration callbacks leave the layout alone so full-screen video is not rearranged.
	 */
	private boolean mFullscreenVideoViewShowing;
	private SensorManager mSensorManager;
	/**
	 * Static so that code outside this activity can look up which page function should receive the
	 * user ticket requested through the getUserTicket URL.
	 */
	public static String getUserTicketCallbackFunc;
	/**
	 * These five strings are refilled by getPermissionText right before each permission request
	 * JSON is built, and are then copied into its fields.
	 */
	private String msg = "";
	private String sure = "";
	private String cancel = "";
	private String settingTip = "";
	private String refuseTip = "";
	/**
	 * Kept as the text "true" or "false" because it is copied as-is into the showDialog field of
	 * each permission request.
	 */
	private String enablePermissionTip = "false";//默认unisdk的弹窗为false
	
	/**
	 * One-shot receiver. It unregisters itself after the first battery update, which leaves only
	 * mBatteryInfo for csa/info to read.
	 */
	private BatteryReceiver mBatteryReceiver;
	private BatteryInfo mBatteryInfo;

	/**
	 * Last display rotation the sensor listener acted on. onCreate sets it to 999, a value no
	 * rotation equals, so the first sensor event always updates the layout.
	 */
	private int rotation;//屏幕当前方向
	
	private I18nInfo mI18n;
	
	public static final String GM_HASCUTOUT = "GM_HASCUTOUT";
	public static final String CUTOUT_WIDTH = "CUTOUT_WIDTH";
	public static final String CUTOUT_HEIGHT = "CUTOUT_HEIGHT";
	/**
	 * Set when the sensor listener reacts to a new rotation. The keyboard listener then consumes
	 * it once, so the layout change caused by rotating is not taken as the keyboard opening or
	 * closing.
	 */
	private boolean isSensorChanged = false;

	private static final int REQUEST_PERMISSIONS_CAMERA_REQUEST_CODE = 0x147;
	private static final int REQUEST_PERMISSIONS_RECORD_AUDIO = 0x148;
	private static final int REQUEST_PERMISSIONS_STORAGE_REQUEST_CODE = 0x149;
	/**
	 * Maps a method name from the method-call URL to the page callback name. A repeated method
	 * name overwrites the earlier callback. getJScallback reads it.
	 */
	private Map<String, String> neteaseMethodMaps = new HashMap<String, String>();
	/**
	 * Latest WebView permission request. The RECORD_AUDIO branch of the module callback grants or
	 * denies it once the runtime permission result arrives.
	 */
	private PermissionRequest mRequest;
	private ProgressBar progressBar;
	/**
	 * Whether the page wants a navigation bar. The "hide" action clears it, and showWebView and
	 * onConfigurationChanged then skip re-showing a bar.
	 */
	public boolean isShowNavigationBar = true;
	/**
	 * Target SDK of the host app, or 0 if the lookup failed. Runtime permission requests are sent
	 * only when both the device and this value are at least Android M.
	 */
	private int mTargetSdkVersion = 0;

	/**
	 * Sets up the module manager and its permission callback, sensors, layout, WebView, navigation
	 * bars and cutout handling, in that order. initWebView must run after setContentView because
	 * it looks up views and starts loading the page URL.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		rotation = 999;
		mTargetSdkVersion = getTargetSdkVersion(this);
		// Any non-zero setting turns on the module's own permission dialog by sending showDialog
		// as "true".
		if (GmSettings.ENABLE_UNISDK_PERMISSION_TIPS != 0) {//如果开启了unisdk的弹窗，用unisdk的弹窗
			enablePermissionTip = "true";
		}
		// Any setting other than 1 re-initialises the module manager with this activity; 1
		// performs a plain init.
		if(GmSettings.GM_WEBVIEW_SINGLE_PROCESS != 1){
			ModulesManager.getInst().reInit(this);
		}else{
			ModulesManager.getInst().init(this);
		}
		ModulesManager.getInst().onCreate(savedInstanceState);

		ModulesManager.getInst().addModuleCallback("gmbridgeGeneral", "permission", new ModulesCallback() {
			// Receives permission results as JSON with a comma-separated "result" list and the
			// requested "permissionName". A first entry of "0" counts as granted. Storage checks
			// only that first entry, while camera and audio also require exactly one entry.
			@Override
			public void extendFuncCallback(String source, String target, String extras) {
				NgLog.d(TAG, "Source: " + source);
				NgLog.d(TAG, "Target: " + target);
				NgLog.d(TAG, "permission extendFuncCallback: " + extras);

				JSONObject jsonObject = null;
				String results = "";
				String[] resultSplit = null;
				String requestParams = "";
				try {
					jsonObject = new JSONObject(extras);
					results = jsonObject.optString("result");
					requestParams = jsonObject.optString("permissionName");
					resultSplit = results.split(",");

					if(requestParams.contains("android.permission.WRITE_EXTERNAL_STORAGE")){
						if("0" .equals(resultSplit[0])){
							NgLog.d(TAG, "request storage Permission success...");
							// The image is fetched by URL and written to storage, so it runs off
							// the UI thread. save2Album posts its toast back to the UI thread
							// itself.
							new Thread(new Runnable() {
								@Override
								public void run() {
									save2Album(BitmapUtil.returnNetworkImageBitMap(imagePath));
								}
							}).start();
						}else{
							NgLog.d(TAG, "request storage Permission fail...");
						}
					}else if(requestParams.contains("android.permission.CAMERA")){
						if (resultSplit.length == 1 && "0".equals(resultSplit[0])) {
							NgLog.d(TAG, "request camera Permission success...");
							// Camera capture starts only from here, once the permission has been
							// granted.
							capture();
						} else {
							NgLog.d(TAG, "request camera Permission fail...");
							// A page-opened chooser must still get an answer, so a refused camera
							// permission hands the page null through uploadResultMessage.
							if (mPickImgByHtml) {
								uploadResultMessage(null);
							}
						}
					}else if(requestParams.contains("android.permission.RECORD_AUDIO")){
						if(resultSplit.length == 1 && "0".equals(resultSplit[0])){
							NgLog.d(TAG, "request record_audio Permission success...");
							if (mRequest != null) {
								// PermissionRequest exists only from Lollipop on, so older devices
								// skip answering the stored WebView request.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									mRequest.grant(mRequest.getResources());
									NgLog.d(TAG, "url origin: " + mRequest.getOrigin());
									NgLog.d(TAG, "onPermissionRequest grant");
								}
							}
						}else{
							NgLog.d(TAG, "request record_audio Permission fail...");
							if (mRequest != null) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									mRequest.deny();
									NgLog.d(TAG, "url origin: " + mRequest.getOrigin());
									NgLog.d(TAG, "onPermissionRequest deny");
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// The accelerometer only serves as a frequent trigger for polling the display rotation in
		// mSensorEventListener. onDestroy unregisters it.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
            // 注册sensor，添加监听
            mSensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
            mSensorManager.registerListener(mSensorEventListener,
            		mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        }
		
		// Cutout data comes from the launcher's intent extras; absent extras mean no cutout and a
		// size of 0.
		Intent intent = getIntent();
		boolean hasCutout = intent.getBooleanExtra(GM_HASCUTOUT, false);
		int width = getIntent().getIntExtra(CUTOUT_WIDTH, 0);
		int height = getIntent().getIntExtra(CUTOUT_HEIGHT, 0);
		// Created before initWebView because the long-press listener set up there shows this
		// dialog.
		saveImageConfirmDialog = new SaveImageConfirmDialog(this);

		NgLog.d(TAG, "SetContentMarginFlag = " + mSetContentMarginFlag);
		NgLog.d(TAG, "hasCutout = " + hasCutout);
		NgLog.d(TAG, "cutoutWidth = " + width);
		NgLog.d(TAG, "cutoutHeight = " + height);
		NgLog.d(TAG, "GmSettings.ORIENTATION = " + GmSettings.ORIENTATION);

		// The subclass manages orientation itself, so only this class applies the configured
		// orientation.
		if (!(this instanceof GMWebviewActivityEx)) {
			//设置当前屏幕横竖屏展示
			setScreenOrientation();
		}
		
		mI18n = I18nManager.getI18nInfo();
		
		setContentView(R.layout.uni_gm_web_act);
		mTopNavigationBar = (RelativeLayout) findViewById(R.id.top_navigation_bar);
		mRightNavigationBar = (RelativeLayout) findViewById(R.id.right_navigation_bar);
		mContentView = (RelativeLayout) findViewById(R.id.content_view);
        mFullscreenVideoView = (FrameLayout) findViewById(R.id.full_video); 
		
		initWebView();
		initNavigationView();
		initBlackBorder(hasCutout, width, height);
		// Before Android P the content gets fixed margins through mSetContentMarginFlag. From P
		// on, the window's cutout mode is set instead: draw into the cutout when black borders are
		// enabled, otherwise keep content out of it.
		if (hasCutout) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				mSetContentMarginFlag = true;
			} else {
				mSetContentMarginFlag = false;
				WindowManager.LayoutParams attributes = getWindow().getAttributes();
				NgLog.d(TAG, "CUTOUT_BLACK_BORDER: " + GmSettings.CUTOUT_BLACK_BORDER);
				if (GmSettings.CUTOUT_BLACK_BORDER == 1) {
					if (android.os.Build.VERSION.SDK_INT >= 16)
						mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
					} else {
						attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					}
				} else {
					attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
				}
				getWindow().setAttributes(attributes);
			}
		} else {
			mSetContentMarginFlag = false;
		}

		// Settings 0 and 4 leave the orientation free or sensor-driven, so the measured screen
		// decides. Other settings use the fixed mapping in isLandscape. Example: a 2340x1080
		// screen with setting 0 counts as landscape.
		if (GmSettings.ORIENTATION == 0 || GmSettings.ORIENTATION == 4) {
			orientationVar = mScreenWidth > mScreenHeight ? true : false;
		} else {
			orientationVar = isLandscape();
		}
		
		// Landscape places the navigation bar and optional border on the side; portrait places
		// them on top.
		if (orientationVar) {
			NgLog.d(TAG, "LANDSCAPE");
			if (GmSettings.CUTOUT_BLACK_BORDER == 1) {
				showRightBlackBorder();
			}
			showRightNavigationBar();
		} else {
			NgLog.d(TAG, "PORTRAIT");
			if (GmSettings.CUTOUT_BLACK_BORDER == 1) {
				showTopBlackBorder();
			}
			showTopNavigationBar();
		}

		// The first battery broadcast is captured so csa/info can report battery level and status.
		registerBatteryReceiver();

		// On up the side close button is hidden; on down it is shown and the system bars are
		// hidden again. Each callback is skipped once right after a sensor-detected rotation.
		GMActivityOnGlobalLayoutListener.assistActivity(this,new KeyboardListener() {

			@Override
			public void up() {
				if (isSensorChanged) {
					isSensorChanged = false;
				} else {//屏幕方向不变
					NgLog.d(TAG, "up()..." );
					ImageView rCloseIv = (ImageView) findViewById(R.id.r_close);
					rCloseIv.setVisibility(View.GONE);
				}
			}

			@Override
			public void down() {
				if (isSensorChanged) {
					isSensorChanged = false;
				} else {
					NgLog.d(TAG, "down()..." );
					ImageView rCloseIv = (ImageView) findViewById(R.id.r_close);
					rCloseIv.setVisibility(View.VISIBLE);
					//增加隐藏虚拟按键
					hideVirtualNavigationBar();
                }
			}
		});
	}

	/**
	 * Sizes both border strips from the cutout extras, using the smaller of width and height as
	 * the strip thickness. Example: 1080 by 80 gives 80. A cutout reported with width 0 uses 90
	 * pixels. An unparseable color string throws from Color.parseColor.
	 */
	private void initBlackBorder(boolean hasCutout, int width, int height) {
		mBlackBorderRight = (LinearLayout) findViewById(ResIdReader.getId(this, "black_border_right"));
		mBlackBorderTop = (LinearLayout) findViewById(ResIdReader.getId(this, "black_border_top"));
		if (width >= height) {
			width = height;
		}
		// 有刘海但宽度为0时使用默认宽度90
		boolean gmDynamic = width == 0 && hasCutout;
		String borderColor = GmSettings.CUTOUT_BLACK_BORDER_COLOR;
		NgLog.d(TAG, "CUTOUT_BLACK_BORDER_COLOR: " + borderColor);
		NgLog.d(TAG, "GM_USE_FONTS: " + GmSettings.GM_USE_FONTS);
		if (!TextUtils.isEmpty(borderColor)) {
			mBlackBorderRight.setBackgroundColor(Color.parseColor(borderColor));
			mBlackBorderTop.setBackgroundColor(Color.parseColor(borderColor));
		}
		mBlackBorderRight.setLayoutParams(new RelativeLayout.LayoutParams(gmDynamic ? 90 : width,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mBlackBorderTop.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				gmDynamic ? 90 : width));
	}

	/**
	 * Reads the current display size into mScreenWidth and mScreenHeight.
	 */
	private void getScreenSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		NgLog.d(TAG, "Screen [%d,%d]", mScreenWidth, mScreenHeight);
  }

  /**
   * Maps setting codes 1 to 7 onto ActivityInfo orientations. Any other value, such as 0, leaves
   * the requested orientation unchanged.
   */
  private void setScreenOrientation() {
	  if (1 == GmSettings.ORIENTATION) {
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	  } else if (7 == GmSettings.ORIENTATION) {
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	  } else if (2 == GmSettings.ORIENTATION) {
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	  } else if (4 == GmSettings.ORIENTATION) {
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	  } else if (5 == GmSettings.ORIENTATION) {
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	  } else if (3 == GmSettings.ORIENTATION) {
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	  } else if (6 == GmSettings.ORIENTATION) {
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	  }
  }

  /**
   * True only for settings 2, 5 and 6. Every other value, including 3, 4 and 0, counts as
   * portrait.
   */
  private boolean isLandscape() {
	  NgLog.d(TAG, "isLandscape() orientation: " + GmSettings.ORIENTATION);
	  if (GmSettings.ORIENTATION == 2 || GmSettings.ORIENTATION == 5 || 6 == GmSettings.ORIENTATION) {
		  return true;
	  } else if (GmSettings.ORIENTATION == 1 || GmSettings.ORIENTATION == 7) {
		  return false;
	  }
	  return false;
  }
				   
  /**
   * Returns the live activity, or null outside the span from onCreate to onDestroy.
   */
  public static GMWebviewActivity getInstance() {
		return sInstance;
	}

	/**
	 * The top bar and the side bar each have their own four buttons, and both sets get the same
	 * handlers so either bar works after rotation.
	 */
	private void initNavigationView() {
		ImageView topCloseIv = (ImageView) findViewById(R.id.t_close);
		ImageView topBackIv = (ImageView) findViewById(R.id.t_back);
		ImageView topForwardIv = (ImageView) findViewById(R.id.t_forward);
		ImageView topRefreshIv = (ImageView) findViewById(R.id.t_refresh);
		initNavigationItem(topCloseIv, topBackIv, topForwardIv, topRefreshIv);
		
		ImageView rCloseIv = (ImageView) findViewById(R.id.r_close);
		ImageView rBackIv = (ImageView) findViewById(R.id.r_back);
		ImageView rForwardIv = (ImageView) findViewById(R.id.r_forward);
		ImageView rRefreshIv = (ImageView) findViewById(R.id.r_refresh);
		initNavigationItem(rCloseIv, rBackIv, rForwardIv, rRefreshIv);
	}
	
	/**
	 * Each handler first notifies the page through a gmbridge_* function, then acts. Buttons
	 * missing from the layout come back null and are skipped.
	 */
	private void initNavigationItem(ImageView closeIV, ImageView backIV, ImageView forwardIV, final ImageView refreshIV) {
		if (closeIV != null) {
			closeIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jsCallback("", "gmbridge_close");
					// The 100 ms delay lets the gmbridge_close call reach the page before finish
					// tears down the WebView.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							finish();
						}
					}, 100);
				}
			});
		}

		if (backIV != null) {
			backIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jsCallback("", "gmbridge_back");
					if (mWebView != null && mWebView.canGoBack()) {
						mWebView.goBack();
						refreshNavigationBar();
					}
				}
			});
		}
		
		if (forwardIV != null) {
			forwardIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jsCallback("", "gmbridge_forward");
					if (mWebView != null && mWebView.canGoForward()) {
						mWebView.goForward();
						refreshNavigationBar();
					}
				}
			});
		}
		
		if (refreshIV != null) {
			refreshIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A spinning refresh icon means a reload is still pending, so repeat taps are
					// ignored.
					if (mRefreshRotateAnimation != null) {
						// already refreshing
						return;
					}
					jsCallback("", "gmbridge_refresh");
					mRefreshRotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					mRefreshRotateAnimation.setDuration(1000);
					// The listener restarts the animation whenever it ends, so the icon spins
					// until onPageFinished cancels it and sets the field to null.
					mRefreshRotateAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// After onPageFinished nulls the field, this check lets the spin stop
							// at the end of the current turn.
							if (mRefreshRotateAnimation != null) {
								refreshIV.startAnimation(mRefreshRotateAnimation);
							}
						}
					});
					refreshIV.setAnimation(mRefreshRotateAnimation);
					refreshIV.startAnimation(mRefreshRotateAnimation);
					if (mWebView != null) {
						mWebView.reload();
					}
				}
			});
		}
	}

	/**
	 * Exactly one navigation bar is visible at a time; hideNavigationBar hides both.
	 */
	private void showTopNavigationBar() {
		mTopNavigationBar.setVisibility(View.VISIBLE);
		mRightNavigationBar.setVisibility(View.GONE);
	}
	
	private void showRightNavigationBar() {
		mTopNavigationBar.setVisibility(View.GONE);
		mRightNavigationBar.setVisibility(View.VISIBLE);
	}
	
	private void hideNavigationBar() {
		mTopNavigationBar.setVisibility(View.GONE);
		mRightNavigationBar.setVisibility(View.GONE);
	}

	/**
	 * The side border is visible only when black borders are enabled, and the top border is always
	 * hidden here; showTopBlackBorder mirrors this.
	 */
	private void showRightBlackBorder() {
		if (GmSettings.CUTOUT_BLACK_BORDER == 1) {
			mBlackBorderRight.setVisibility(View.VISIBLE);
		} else {
			mBlackBorderRight.setVisibility(View.GONE);
		}
		mBlackBorderTop.setVisibility(View.GONE);
	}
	
	private void showTopBlackBorder() {
		if (GmSettings.CUTOUT_BLACK_BORDER == 1) {
			mBlackBorderTop.setVisibility(View.VISIBLE);
		} else {
			mBlackBorderTop.setVisibility(View.GONE);
		}
		mBlackBorderRight.setVisibility(View.GONE);
	}
  
	/**
	 * Any earlier receiver is unregistered first, so repeat calls leave exactly one registered.
	 * BATTERY_CHANGED is a sticky broadcast, so the current state usually arrives right after
	 * registering, and the listener then unregisters itself and keeps the info.
	 */
	private void registerBatteryReceiver() {
		if(mBatteryReceiver != null)
		{
			unregisterReceiver(mBatteryReceiver);
			mBatteryReceiver = null;
		}
		
		mBatteryReceiver = new BatteryReceiver(new IBatteryChangeListener() {
			@Override
			public void onBatteryChanged(BatteryInfo info) {
				if(mBatteryReceiver != null)
				{
					unregisterReceiver(mBatteryReceiver);
					mBatteryReceiver = null;
				}
				NgLog.d(TAG, info.toString());
				mBatteryInfo = info;
			}
		});
		IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
		registerReceiver(mBatteryReceiver, filter);
	}
  
	private boolean isGmSupportScheme(String url) {
		String GM_SCHEME_PFEFIX = GmSettings.GM_SCHEME_PFEFIX;
		NgLog.d(TAG, "isGmSupportScheme() GM_SCHEME_PFEFIX: " + GM_SCHEME_PFEFIX);
		NgLog.d(TAG, "isGmSupportScheme() url: " + url);
		if (!TextUtils.isEmpty(GM_SCHEME_PFEFIX)) {
			String[] schemeArray = GM_SCHEME_PFEFIX.split(";");
			if (schemeArray != null && schemeArray.length > 0) {
				for (String s : schemeArray) {
					NgLog.d(TAG, "isGmSupportScheme() scheme: " + s);
					if (url.startsWith(s)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Configures the WebView, installs its download, long-press, page and chrome handlers, exposes
	 * this activity to JavaScript, and finally loads the intent URL.
	 */
	private void initWebView() {
		mWebView = (WebView) findViewById(R.id.web);
		// The background shows while a page paints. It is the configured color, or black when none
		// is set.
		if (!TextUtils.isEmpty(GmSettings.WEBVIEW_BACKGROUND_COLOR)) {
			mWebView.setBackgroundColor(Color.parseColor(GmSettings.WEBVIEW_BACKGROUND_COLOR));
		} else {
			mWebView.setBackgroundColor(Color.parseColor("#000000"));
		}
		progressBar = findViewById(R.id.progressBar);
		// The bar appears only when loading display is enabled, and onPageFinished hides it once
		// progress reaches 100.
		if (GmSettings.GM_SHOW_LOADING == 1) {
			progressBar.setVisibility(View.VISIBLE);
		}
		// Runs before onCreate assigns mSetContentMarginFlag, so on this first call only the
		// screen size is recorded; the margins apply on later calls from onConfigurationChanged.
		fitContentView();
    	// Appends OS level, bridge version, package name, device id and login channel tokens to
    	// the default agent so the pages can identify this host.
    	String userAgent = mWebView.getSettings().getUserAgentString() + " os/android" + android.os.Build.VERSION.SDK_INT + " gmbridge/5.1.8(1) package_name/" + getApplicationContext().getPackageName()
    			+ " udid/" + GmSettings.USERAGENT_UDID
    			+ " getUserTicket/1 Unisdk/2.1 unisdkloginchannel/" + GmSettings.USERAGENT_CHANNEL;
    	mWebView.getSettings().setUserAgentString(userAgent);
    	// The optional extension is appended after one space, replacing the agent just set with a
    	// longer one.
    	if(!TextUtils.isEmpty(GmSettings.USERAGENT_EXTEND))
    	{
    		mWebView.getSettings().setUserAgentString(userAgent + " " + GmSettings.USERAGENT_EXTEND);
    	}
    	NgLog.d(TAG, "UserAgent : " + mWebView.getSettings().getUserAgentString());
    	
    	// Downloads are not handled in-app. The URL is handed to any browsable ACTION_VIEW
    	// handler.
    	mWebView.setDownloadListener(new DownloadListener() {  
            @Override  
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,  
                    long contentLength) {
            	NgLog.d(TAG, "onDownloadStart : " + url);
            	NgLog.d(TAG, "userAgent : " + userAgent);
            	NgLog.d(TAG, "contentDisposition : " + contentDisposition);
            	NgLog.d(TAG, "mimetype : " + mimetype);
            	NgLog.d(TAG, "contentLength : " + contentLength);
                Intent i = new Intent(Intent.ACTION_VIEW);   
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                Uri contentUrl = Uri.parse(url);
                i.setData(contentUrl);
                startActivity(i);   
            }  
        });  

		// 长按事件监听（获取url）
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			// Only image hit types (plain image or image inside a link) show the save dialog and
			// consume the press. Other targets return false so the WebView's default handling
			// runs.
			@Override
			public boolean onLongClick(View v) {
				final WebView.HitTestResult hitTestResult = mWebView.getHitTestResult();
				// 如果是图片类型或者是带有图片链接的类型
				if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
						hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					// 弹出保存图片的对话框

					saveImageConfirmDialog.showOfSaveImageDialog(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// getExtra holds the image URL for these hit types, and it is stored
							// for the permission callback to download.
							imagePath = hitTestResult.getExtra();
							// The album save starts only from the module's storage-permission
							// callback, so it happens only when this request is sent.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTargetSdkVersion >= Build.VERSION_CODES.M) {
								getPermissionText(REQUEST_PERMISSIONS_STORAGE_REQUEST_CODE);

								final JSONObject jsonObject = new JSONObject();
								try {
									jsonObject.put("methodId", "requestPermission");
									jsonObject.put("permissionName", "android.permission.WRITE_EXTERNAL_STORAGE");
									jsonObject.put("firstText", msg);
									jsonObject.put("retryText", msg);
									jsonObject.put("positiveText", sure);
									jsonObject.put("negativeText", cancel);
									jsonObject.put("refuseTip", refuseTip);
									jsonObject.put("firstTwoBtn", "true");
									jsonObject.put("shouldRetry", "true");
									jsonObject.put("showDialog", enablePermissionTip);
									jsonObject.put("gotoSetting", "true");
									jsonObject.put("gotoSettingReason", settingTip);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// The result arrives in the "permission" callback registered in
								// onCreate, under WRITE_EXTERNAL_STORAGE.
								ModulesManager.getInst().extendFunc("gmbridgeGeneral", "permission", jsonObject.toString());
							}
							saveImageConfirmDialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							saveImageConfirmDialog.dismiss();
						}
					});
					return true;
				}
				return false;
			}
		});

		// JavaScript, DOM storage and file access are on because the bridge script and pages
		// depend on them. Media may autoplay without a user gesture from API 17 on.
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false); // 不保存密码
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);

        settings.setPluginState(WebSettings.PluginState.ON);
        if (android.os.Build.VERSION.SDK_INT >= 17) {
        	// 禁用播放视频等媒体必须用户手动操作才可以
			settings.setMediaPlaybackRequiresUserGesture(false);
		}

        settings.setSupportZoom(true); // 支持缩放
		settings.setTextSize(WebSettings.TextSize.NORMAL);
		settings.setBuiltInZoomControls(false);//不显示webview缩放按钮
		settings.setLightTouchEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setLoadWithOverviewMode(true);
		// Lets HTTPS pages load some HTTP content on Lollipop and later.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		// The same object is exposed under two names. On API 17 and later, only methods marked
		// @JavascriptInterface, here postMsgToNative, can be called from the page.
		mWebView.addJavascriptInterface(this, "AndroidJSBridge");
		mWebView.addJavascriptInterface(this, "$CallbackInterface");
		
		mWebView.setWebViewClient(new WebViewClient() {
			// Injects the bridge script as early as possible. KitKat and older lack
			// evaluateJavascript, so a javascript: URL is loaded instead.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				NgLog.d(TAG, "onPageStarted : " + url);
				super.onPageStarted(view, url, favicon);
                StringBuilder js = new StringBuilder(getJS(GMWebviewActivity.getInstance(), "NTWKJSBridge.js"));
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    mWebView.loadUrl("javascript:" + js.toString());
                } else {
                    mWebView.evaluateJavascript(js.toString(), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            //此处为 js 返回的结果
							NgLog.d(TAG, "onReceiveValue: " + s);
                        }
                    });
                }
			}

			// Ignores finish events that arrive before progress reaches 100. A full load hides the
			// progress bar, stops the refresh spin, records the URL, restores saved scroll,
			// updates the back and forward icons and makes sure the bridge script exists.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (mWebView.getProgress() < 100) {
					return;
				}
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				NgLog.d(TAG, "onPageFinished : " + url);
				if (mRefreshRotateAnimation != null) {
					mRefreshRotateAnimation.cancel();
					mRefreshRotateAnimation = null;
				}
				// Later read by shouldOverrideUrlLoading as the key for saving this page's scroll
				// offsets.
				mCurPageUrl = url;

				if (mPagescrollXMap.containsKey(url)) {
					int X = mPagescrollXMap.get(url);
					if(X > 0){
						NgLog.d(TAG, "scrollBy [%d,0]", X);
						mWebView.scrollBy(X,0);
					}
				}

				if (mPagescrollYMap.containsKey(url)){
					int Y = mPagescrollYMap.get(url);
					if(Y > 0){
						NgLog.d(TAG, "scrollBy [0,%d]", Y);
						mWebView.scrollBy(0,Y);
					}
				}
				refreshNavigationBar();
                // The page is asked for typeof window.postMsgToNative, and the script is injected
                // again unless the reply equals "function", in case the early injection was lost
                // during loading.
                final StringBuilder js = new StringBuilder(getJS(GMWebviewActivity.getInstance(), "NTWKJSBridge.js"));
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript("typeof(window.postMsgToNative)", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(final String value) {
                            NgLog.d("onPageFinished onReceiveValue", value);

                            if (!"function".equals(value)) {
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                    mWebView.loadUrl("javascript:" + js.toString());
                                } else {
                                    mWebView.evaluateJavascript(js.toString(), new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            //此处为 js 返回的结果
                                            NgLog.d(TAG, "onReceiveValue: " + s);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
			}

			// With bundled fonts enabled, requests whose URL contains "gmbridgefonts/" and ends in
			// .ttf or .TTF are served from assets. Example: ".../gmbridgefonts/a.ttf" opens asset
			// "gmbridgefonts/a.ttf". If the asset cannot be opened, the default response is
			// returned.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				NgLog.d(TAG, "shouldInterceptRequest: shouldInterceptRequest url >> %s", url);
				WebResourceResponse webResourceResponse = super.shouldInterceptRequest(view, url);

				if (GmSettings.GM_USE_FONTS == 1) {
					if(url != null && url.contains("gmbridgefonts/") && (url.endsWith(".ttf") || url.endsWith(".TTF"))){
						String putExtra = url.substring(url.indexOf("gmbridgefonts/"));
						try {
							webResourceResponse = new WebResourceResponse("application/javascript", "UTF8", getAssets().open(putExtra));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return webResourceResponse;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				NgLog.d(TAG, "shouldOverrideUrlLoading: shouldOverrideUrlLoading url >> %s", url);
				if (url.contains("cc://")) {
					boolean isApplicationAvilible = isApplicationAvilible("com.netease.cc");
					// Without the target package installed, the WebView is left to handle the URL.
					if (!isApplicationAvilible) {
						return false;
					}
					try {
						if (url.contains("action=cc://")) {
							url = UriUtil.getQueryParameter(url, "action");
						}
						NgLog.d(TAG, "cc action = " + url);
						Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						NgLog.w(TAG, "open cc Exception : " + e.getMessage());
					}
					return true;
				} else if (url.startsWith("neteasegl://") 
						|| url.startsWith("mimarket://") 
						|| url.startsWith("appmarket://")
						|| url.startsWith("market://")
						|| isGmSupportScheme(url)) {
					NgLog.d(TAG, "filter scheme: tartActivity url : " + Uri.parse(url));
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} catch (Exception e) {
						NgLog.w(TAG, "filter scheme: open app Exception : " + e.getMessage());
					}
					return true;
				}
				
				// interceptUrl returns false only for an empty URL, so the scroll-saving branch
				// runs only then. Every non-empty URL falls through to the scheme handling below.
				boolean intercepted = interceptUrl(url);
				NgLog.e(TAG, "intercepted: " + intercepted);
				if (!intercepted) {
					if (!url.equals(mCurPageUrl)) {
						int X = mWebView.getScrollX();
						if (X > 0) {
							mPagescrollXMap.put(mCurPageUrl, X);
						}
						int Y = mWebView.getScrollY();
						if (Y > 0) {
							mPagescrollYMap.put(mCurPageUrl, Y);
						}
					}
					return !intercepted;
				} else {
					if (url.startsWith("intent://")) {
						try {
							// 以 Intent://开头的uri 表示 intent scheme URL, 是一种特殊的格式, 在多数情况下我们仅希望应用内的webview自己来处理，
							// 我们可以在需要的时候 通过intent scheme URL 来通知外部application做一些事情
							Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							// The intent is narrowed to browsable, with its component and selector
							// cleared, before it is resolved and started.
							if (intent != null) {
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								intent.setComponent(null);
								intent.setSelector(null);
								PackageManager packageManager = getApplicationContext().getPackageManager();
								ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
								// When no app handles the intent, only an http or https scheme
								// falls back to the intent's "browser_fallback_url" inside this
								// WebView.
								if (info != null) {
									startActivity(intent);
								} else {
									if (!(intent.getScheme().equals("https") || intent.getScheme().equals("http"))) {
										return false;
									}
									String fallbackUrl = intent.getStringExtra("browser_fallback_url");
									mWebView.loadUrl(fallbackUrl);
								}
								return true;
							}
						} catch (Exception e) {
						}
						return false;
					}
					// Non-http schemes go to an external app and are consumed here. http and https
					// return false so the WebView loads them.
					if (!url.startsWith("http")) {
						NgLog.d(TAG, "intercept http...");
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							startActivity(i);
						} catch (Exception e) {
							e.printStackTrace();
							NgLog.d(TAG, "filter http: startActivity failed with url=" + url);
						}
						// 这是一个特殊的URL, 需要跳转外部应用, 这里我们拦截掉交给外部应用, 否则该链接就不再有效了
						return true;
					}
					return false;
				}
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
			}
			
		});
		
		mWebView.setWebChromeClient(new WebChromeClient() { 

	        // Full-screen video replaces the WebView with the container, keeps the callback for
	        // showWebView, hides the bars and, unless disabled or running in the subclass,
	        // switches to sensor orientation after 500 ms.
	        public void onShowCustomView(View view, CustomViewCallback callback) {
	        	NgLog.d(TAG, " onShowCustomView");
	        	mWebView.setVisibility(View.GONE);
	            mFullscreenVideoView.setVisibility(View.VISIBLE);
	            mFullscreenVideoView.addView(view);
	            mCustomViewCallback = callback;
				hideNavigationBar();
				
				mFullscreenVideoViewShowing = true;
				
				if (GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO == 0) {
					if (!(GMWebviewActivity.this instanceof GMWebviewActivityEx)) {
						mWebView.postDelayed(new Runnable() {
							@Override
							public void run() {
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							}
						}, 500);
					}
				}
	        }  
	  
	        // Restores the WebView and navigation bar, then after 500 ms reapplies the configured
	        // orientation, undoing the switch made in onShowCustomView.
	        public void onHideCustomView() {
	        	NgLog.d(TAG, " onHideCustomView");
	        	showWebView();

				if (GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO == 0) {
					if (!(GMWebviewActivity.this instanceof GMWebviewActivityEx)) {
						mWebView.postDelayed(new Runnable() {
							@Override
							public void run() {
								NgLog.d(TAG,"setRequestedOrientation(GmSettings.ORIENTATION): "+GmSettings.ORIENTATION);
								setScreenOrientation();
							}
						}, 500);
					}
				}

				mFullscreenVideoViewShowing = false;
	        }  
	        
	        // These overloads carry no @Override because they are not in the public
	        // WebChromeClient API. Older WebView versions look them up by name for file inputs.
	        // Each one stores the callback and opens the image chooser.
	        public void openFileChooser(ValueCallback<Uri> valueCallback) { 
				NgLog.d(TAG, "openFileChooser");
				mUploadMessage = valueCallback; 
				openImageChooser(); 
	        }  
	          
	        public void openFileChooser( ValueCallback valueCallback, String acceptType ) {
				NgLog.d(TAG, "openFileChooser,acceptType : " + acceptType);
				mUploadMessage = valueCallback;
				openImageChooser();
	        } 

	        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
				NgLog.d(TAG, "openFileChooser,capture: " + capture);
	        	mUploadMessage = valueCallback; 
		        openImageChooser();
	        } 

			// Returning true promises that the callback will be called. uploadResultMessage does
			// this once, with the chosen Uri or null.
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				NgLog.d(TAG, "onShowFileChooser");
				mUploadMessageAboveL = filePathCallback;
				openImageChooser();
				return true;
			}

			// Stores the request and, for audio capture on M and later, asks the permission module
			// for RECORD_AUDIO. The module callback grants or denies the stored request. Other
			// resources start no permission request here.
			@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onPermissionRequest(final PermissionRequest request) {
				NgLog.d(TAG, "onPermissionRequest ++");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mRequest = request;
						String[] resources = request.getResources();

						if(resources != null){
							for (String s : resources){
								NgLog.d(TAG, "@" + s);
								if ("android.webkit.resource.AUDIO_CAPTURE".equals(s)) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTargetSdkVersion >= Build.VERSION_CODES.M) {

										getPermissionText(REQUEST_PERMISSIONS_RECORD_AUDIO);

										final JSONObject jsonObject = new JSONObject();
										try {
											jsonObject.put("methodId", "requestPermission");
											jsonObject.put("permissionName", "android.permission.RECORD_AUDIO");
											jsonObject.put("firstText", msg);
											jsonObject.put("retryText", msg);
											jsonObject.put("positiveText", sure);
											jsonObject.put("negativeText", cancel);
											jsonObject.put("refuseTip", refuseTip);
											jsonObject.put("firstTwoBtn", "true");
											jsonObject.put("shouldRetry", "true");
											jsonObject.put("showDialog", enablePermissionTip);
											jsonObject.put("gotoSetting", "true");
											jsonObject.put("gotoSettingReason", settingTip);
										} catch (JSONException e) {
											e.printStackTrace();
										}

										ModulesManager.getInst().extendFunc("gmbridgeGeneral", "permission", jsonObject.toString());
									}
								}
							}
						}
					}
				});

			}
		});

		// The page address is the GM_WEBVIEW_URL extra of the launching intent.
		String url = getIntent().getStringExtra(GM_WEBVIEW_URL);
		NgLog.d(TAG, "loadUrl : " + url);

		mWebView.loadUrl(url);
	}

	/**
	 * Created in onCreate and reused for every long-press on an image.
	 */
	SaveImageConfirmDialog saveImageConfirmDialog;

	/**
	 * Called by the page's bridge script with a JSON envelope of methodId, identifier and reqData.
	 * Methods exposed this way run on a WebView thread rather than the UI thread, which is why
	 * every UI action below is posted with runOnUiThread.
	 */
	@JavascriptInterface
	public void postMsgToNative(String params) {
		NgLog.d(TAG, "postMsgToNative, json=" + params);
		try {
			JSONObject data = new JSONObject(params);
			String methodId = data.optString("methodId");
			JSONObject reqData = data.optJSONObject("reqData");
			String methodId2 = reqData.optString("methodId");//reqData里面封装的methodId
			// Null when the SDK manager has no instance. Messages then go to the remote-service
			// callback through handleIPC.
			SdkBase sdkBase = (SdkBase) SdkMgr.getInst();
			
			// Forwards reqData with its identifier as callback_id and source "gmbridge", only when
			// reqData has its own methodId. Channel "ngshare" also receives this activity as an
			// argument.
			if ("execute_extend_func".equalsIgnoreCase(methodId)) {
				String source = reqData.optString("channel");
				reqData.put("callback_id", data.optString("identifier"));
				reqData.put("source", "gmbridge");
				if(!TextUtils.isEmpty(methodId2)) {
					if(sdkBase != null) {
						if("ngshare".equals(source)){
							sdkBase.ntExtendFunc(reqData.toString(), GMWebviewActivity.getInstance());
						}else{
							sdkBase.ntExtendFunc(reqData.toString());
						}
					}else{
						handleIPC(params);
					}
				}
			} else if ("ngwebview_notify_native".equalsIgnoreCase(methodId)) {
				data.put("callback_id", data.optString("identifier"));
				if (!TextUtils.isEmpty(methodId2)) {
					if(sdkBase != null) {
						NgLog.d(TAG, "sdkBase.ntExtendFunc: " + data.toString());
						sdkBase.ntExtendFunc(data.toString());
					}else{
						NgLog.d(TAG, "sdkBase is null");
						handleIPC(data.toString());
					}
				} else {
					if(sdkBase != null) {
						NgLog.d(TAG, "sdkBase.extendFuncCall: " + data.toString());
						sdkBase.extendFuncCall(data.toString());
					}else{
						NgLog.d(TAG, "sdkBase is null");
						handleIPC(data.toString());
					}
				}
			} else if ("navigation_bar_func".equalsIgnoreCase(methodId)) {
				String action = reqData.optString("action");
				if ("goBack".equals(action)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							jsCallback("", "gmbridge_back");
							if (mWebView != null && mWebView.canGoBack()) {
								mWebView.goBack();
								refreshNavigationBar();
							}
						}
					});
				} else if ("goForward".equals(action)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							jsCallback("", "gmbridge_forward");
							if (mWebView != null && mWebView.canGoForward()) {
								mWebView.goForward();
								refreshNavigationBar();
							}
						}
					});
				} else if ("close".equals(action)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							jsCallback("", "gmbridge_close");
							new Handler().postDelayed(new Runnable() {
								public void run() {
									finish();
								}
							}, 100);
						}
					});
				} else if ("show".equals(action)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Picks the bar from the last recorded screen size: the side bar when
							// width exceeds height, otherwise the top bar.
							isShowNavigationBar = true;
							if (mScreenWidth > mScreenHeight) {
								showRightNavigationBar();
							} else {
								showTopNavigationBar();
							}
							mContentView.invalidate();
						}
					});
				} else if ("hide".equals(action)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isShowNavigationBar = false;
							hideNavigationBar();
							mContentView.invalidate();
						}
					});
				} else if ("refresh".equals(action)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A page-requested refresh reloads without starting the spin, so the
							// guard blocks it only while a button-started refresh is spinning.
							if (mRefreshRotateAnimation != null) {
								// already refreshing
								return;
							}
							jsCallback("", "gmbridge_refresh");
							if (mWebView != null) {
								mWebView.reload();
							}
						}
					});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps the back and forward icons on both bars between two drawables depending on canGoBack
	 * and canGoForward, so the bar shown after rotation is current too.
	 */
	private void refreshNavigationBar(){
		NgLog.d(TAG, "refreshNavigationBar...");
		ImageView topBackIv = (ImageView) findViewById(R.id.t_back);
		ImageView topForwardIv = (ImageView) findViewById(R.id.t_forward);
		ImageView rBackIv = (ImageView) findViewById(R.id.r_back);
		ImageView rForwardIv = (ImageView) findViewById(R.id.r_forward);
		NgLog.d(TAG, "isCanGoBack : " + mWebView.canGoBack());
		NgLog.d(TAG, "isCanGoForward : " + mWebView.canGoForward());
		if (mWebView.canGoBack()) {
			topBackIv.setImageResource(R.drawable.uni_gm_p_b_s);
			rBackIv.setImageResource(R.drawable.uni_gm_p_b_s);
		} else {
			topBackIv.setImageResource(R.drawable.uni_gm_p_b_d);
			rBackIv.setImageResource(R.drawable.uni_gm_p_b_d);
		}
		if (mWebView.canGoForward()) {
			topForwardIv.setImageResource(R.drawable.uni_gm_p_q_s);
			rForwardIv.setImageResource(R.drawable.uni_gm_p_q_s);
		} else {
			topForwardIv.setImageResource(R.drawable.uni_gm_p_q_d);
			rForwardIv.setImageResource(R.drawable.uni_gm_p_q_d);
		}
	}
		
	/**
	 * Accelerometer values are not read. Each event just compares the display rotation with the
	 * last handled one and, outside full-screen video, rearranges the side border and bar for the
	 * new rotation.
	 */
	SensorEventListener mSensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if(rotation != ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation())
			{
                if(!mFullscreenVideoViewShowing) {//增加有嵌入的视频也全屏的兼容
                	NgLog.d(TAG, "onSensorChanged success ");
                    NgLog.d(TAG,"current rotation: "+((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()+ " previously rotation: " +rotation);
					isSensorChanged = true;

                    rotation = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    // Rotation 3 puts the border on the right and the bar on the left, with the
                    // WebView between them; rotation 1 below mirrors this. addRule with 0 clears
                    // the opposite alignment, and any non-zero value, here a view id, turns the
                    // parent alignment on.
                    if (rotation == 3) {//反向横屏
                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mBlackBorderRight.getLayoutParams();
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.black_border_right);
                        mBlackBorderRight.setLayoutParams(rlp);

                        RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) mRightNavigationBar.getLayoutParams();
                        rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.right_navigation_bar);
                        mRightNavigationBar.setLayoutParams(rlp1);

                        RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                        rlp2.addRule(RelativeLayout.LEFT_OF, R.id.black_border_right);
                        rlp2.addRule(RelativeLayout.RIGHT_OF, R.id.right_navigation_bar);
                        mWebView.setLayoutParams(rlp2);

                        showRightBlackBorder();
                    } else if (rotation == 1) {//正向横屏
                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mBlackBorderRight.getLayoutParams();
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.black_border_right);
                        mBlackBorderRight.setLayoutParams(rlp);

                        RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) mRightNavigationBar.getLayoutParams();
                        rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                        rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.right_navigation_bar);
                        mRightNavigationBar.setLayoutParams(rlp1);

                        RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                        rlp2.addRule(RelativeLayout.LEFT_OF, R.id.right_navigation_bar);
                        rlp2.addRule(RelativeLayout.RIGHT_OF, R.id.black_border_right);
                        mWebView.setLayoutParams(rlp2);

                        showRightBlackBorder();
                    } else if (rotation == 0) {//正向竖屏
                        // Both portrait rotations only switch to the top border, without moving
                        // views.
                        showTopBlackBorder();
                    } else if (rotation == 2) {//反向竖屏
                        showTopBlackBorder();
                    }
                }
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	
	/**
	 * 隐藏虚拟按键
	 */
	private void hideVirtualNavigationBar() {
		// On API 19 and later the bars are hidden in sticky immersive full-screen mode, so a swipe
		// shows them only briefly.
		NgLog.d(TAG, "hideVirtualNavigationBar...");
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { //lower api
			getWindow().getDecorView().setSystemUiVisibility(View.GONE);
		} else if (Build.VERSION.SDK_INT >= 19) {
			getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 to a time-stamped file in the public DCIM folder,
	 * then shows the outcome on the UI thread. Example name: gmbridge_ followed by the current
	 * millisecond time and .jpg.
	 */
	private void save2Album(final Bitmap bitmap) {
		final File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM), "gmbridge_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
			onSaveSuccess(file);
		} catch (IOException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showIsSaveImageSuccessTip(false);
				}
			});
			e.printStackTrace();
		}
	}



	/**
	 * Announces the new file to the media scanner so galleries list it, then shows the success
	 * text.
	 */
	private void onSaveSuccess(final File file) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// notify system the image has change
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
				showIsSaveImageSuccessTip(true);
			}
		});
	}

	/**
	 * Refreshes the screen size and, when the margin flag is on, reserves 90 pixels on both long
	 * edges. Example: a 2340x1080 screen gets 90-pixel left and right margins.
	 */
	private void fitContentView() {
		getScreenSize();
		if (mSetContentMarginFlag) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.content_view);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
			if (mScreenWidth > mScreenHeight) {
				params.leftMargin = params.rightMargin = 90;
			} else {
				params.topMargin = params.bottomMargin = 90;
			}
		}
	}
		
	/**
	 * Calls the saved video callback, then restores the WebView and, if the page has not hidden
	 * it, picks the bar for the freshly measured screen shape.
	 */
	private void showWebView() {
		if (mCustomViewCallback != null) {
			mCustomViewCallback.onCustomViewHidden();
		}
        mWebView.setVisibility(View.VISIBLE);
        mFullscreenVideoView.removeAllViews();
        mFullscreenVideoView.setVisibility(View.GONE);
		if (isShowNavigationBar) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			mScreenWidth = dm.widthPixels;
			mScreenHeight = dm.heightPixels;
			if (mScreenWidth > mScreenHeight) {
				showRightNavigationBar();
			} else {
				showTopNavigationBar();
			}
		}
	}
		
	/**
	 * interceptUrl
	 * @param url
	 * @return boolean
	 */
	private boolean interceptUrl(String url) {
		// Handles bridge URLs by substring test in a fixed order, where the first match wins and
		// returns true. Unmatched non-empty URLs also return true, so only an empty URL yields
		// false.
		NgLog.d(TAG, "interceptUrl...");
    	if (TextUtils.isEmpty(url)) {
    		return false;
    	}

    	// 上传文件
    	if (url.contains("csa/upload/image")) {
    		// Kept for startUpload, which builds the upload target and page callback from it after
    		// the user picks an image.
    		mRemoteUrl = url;
            showImgPickDialog();
    		return true;
    	}

    	// 获取设备信息
    	if (url.contains("csa/info")) {
        	// Replies to the page function named in "callback" with device info as JSON, adding
        	// the battery fields when a battery broadcast has been captured.
        	String callback = UriUtil.getQueryParameter(url, "callback");
        	NgLog.d(TAG, "info callback = " + callback);

        	DeviceInfo deviceInfo = DeviceUtil.getDeviceInfo(this);
        	if(mBatteryInfo != null)
        	{
        		deviceInfo.batteryLevel = mBatteryInfo.batteryLevel;
        		deviceInfo.batteryStatus = mBatteryInfo.batteryStatus;
        	}
        	jsCallback(deviceInfo.toJson(), callback);
    		return true;
    	}
    	
    	// 开始语音
    	if (url.contains("csa/start_record")) {
    		// These voice URLs are swallowed with no action.
    		return true;
    	} 
    	// 停止语音录制
    	if (url.contains("csa/stop_record")) {
    		return true;
    	} 
    	// 取消录制语音
    	if (url.contains("csa/cancel_record")) {
    		return true;
    	} 
    	// 播放录音
    	if (url.contains("csa/play_record")) {
    		return true;
    	}
    	// 停止播放录音
    	if (url.contains("csa/stop_play")) {
    		return true;
    	} 
    	
    	// 设置 Webview 的大小和位置
    	if (url.contains("csa/set_window_size")) {
    		// "w" and "h" are fractions of the screen; a missing or unparseable value keeps 1.0.
    		// Example: w=0.5 and h=0.8 on 2000x1000 give 1000x800, passed to
    		// updateViewSizeAndPosition.
    		float width = 1.0f;
    		float height = 1.0f;
    		
    		try {
    			width = Float.valueOf(UriUtil.getQueryParameter(url, "w"));
			} catch (Exception e) {
			}
    		try {
    			height = Float.valueOf(UriUtil.getQueryParameter(url, "h"));
			} catch (Exception e) {
			}
    		
    		
    		String align = UriUtil.getQueryParameter(url, "align");
    		updateViewSizeAndPosition((int)(mScreenWidth * width), (int)(mScreenHeight * height), align);
    		return true;
    	}
    	
    	// 播放视频
    	if (url.contains("csa/play_video")) {
    		// The "link" parameter is opened by an external player as video/mp4.
    		Uri uri = Uri.parse(UriUtil.getQueryParameter(url, "link"));  
    		Intent intent = new Intent(Intent.ACTION_VIEW);  
    		intent.setDataAndType(uri, "video/mp4");  
    		startActivity(intent);
    		return true;
    	}
    	
    	if (url.contains("//extend")) {
    		NgLog.d(TAG, "extend func");
    		String func = url.substring(url.indexOf("//extend") + 9, url.indexOf("?") >= 0 ? url.indexOf("?") : url.length());
    		NgLog.d(TAG, "func : " + func);
    		Uri uri = Uri.parse(url);
    		String params = uri.getQueryParameter("params");
    		NgLog.d(TAG, "params : " + params);
    		// A missing or non-JSON "params" value throws, and the fallback below builds the JSON
    		// from every query parameter instead.
    		try {
    			JSONObject data = new JSONObject(params);
    			data.put("methodId", "gm" + func);
    			String json = data.toString();
        		NgLog.d(TAG, "json : " + json);
        		
        		SdkBase extendFunc = (SdkBase) SdkMgr.getInst();
        		if (extendFunc != null) {
        			extendFunc.extendFuncCall(json);
        		}else{
					handleIPC(json);
				}
			} catch (Exception e) {
				
				try {
					JSONObject data = new JSONObject();
	    			data.put("methodId", "gm" + func);
	    			
	    			Set<String> queryParameterNames = uri.getQueryParameterNames();
	    			if (queryParameterNames != null && queryParameterNames.size() > 0) {
	    				for (String key : queryParameterNames) {
	    					data.put(key, uri.getQueryParameter(key));
	    				}
	    			}
	    			
	    			String json = data.toString();
	        		NgLog.d(TAG, "json : " + json);
	        		
	        		SdkBase extendFunc = (SdkBase) SdkMgr.getInst();
	        		if (extendFunc != null) {
	        			extendFunc.extendFuncCall(json);
	        		}else{
						handleIPC(json);
					}
				} catch (Exception e2) {
					NgLog.e(TAG, "extend func Exception : " + e2.getMessage());
				}
			}
    	
    		return true;
    	}
    	
    	// The "url" parameter is opened by any browsable app.
    	if (url.contains("csa/market")) {
    		String _url = UriUtil.getQueryParameter(url, "url");
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		i.addCategory(Intent.CATEGORY_BROWSABLE);
            Uri contentUrl = Uri.parse(_url);
            i.setData(contentUrl);
            startActivity(i);
    		return true;
    	}
    	
    	// 设置窗口方向
    	if (url.contains("csa/set_screen_orientation")) {
			// URL codes differ from setting codes: "1" landscape stores 2, "2" portrait stores 1,
			// "3" reverse landscape stores 6 and "6" reverse portrait stores 3. The stored static
			// setting persists, so later calls to setScreenOrientation and isLandscape use it.
			if (!(this instanceof GMWebviewActivityEx)) {
				String orientation = UriUtil.getQueryParameter(url, "orientation");
				if ("1".equals(orientation)) {
					// mode LANDSCAPE
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					GmSettings.ORIENTATION = 2;
				} else if ("2".equals(orientation)) {
					// mode PORTRAIT
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					GmSettings.ORIENTATION = 1;
				} else if ("5".equals(orientation)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					GmSettings.ORIENTATION = 5;
				} else if ("7".equals(orientation)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					GmSettings.ORIENTATION = 7;
				} else if ("4".equals(orientation)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					GmSettings.ORIENTATION = 4;
				} else if ("3".equals(orientation)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					GmSettings.ORIENTATION = 6;
				} else if ("6".equals(orientation)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					GmSettings.ORIENTATION = 3;
				}
			}
    		return true;
    	}

    	// 获取UserTicket
    	if (url.contains("getUserTicket")) {
    		// Without a "callback" value nothing is requested, but the URL is still consumed.
    		String callbackFunc = UriUtil.getQueryParameter(url, "callback");
    		NgLog.d(TAG, "getUserTicket callback = " + callbackFunc);
    		if(!TextUtils.isEmpty(callbackFunc))
    		{
    			getUserTicketCallbackFunc = callbackFunc;
    			JSONObject data = new JSONObject();
    			try {
    				data.put("methodId", "getUserTicket");
    				data.put("source", "gmbridge");
    				String json = data.toString();
    				
    				SdkBase extendFunc = (SdkBase) SdkMgr.getInst();
    				if (extendFunc != null) {
    					extendFunc.ntExtendFunc(json);
    				}else{
						handleIPC(json);
					}
				} catch (Exception e) {}
    		}
    		return true;
    	}

		// Requires both "method" and "callback". The pair is remembered for getJScallback, and the
		// method is requested from the SDK with source "gmbridge".
		if (url.contains("callNeteaseMethod")) {
			String methodName = UriUtil.getQueryParameter(url, "method");
			NgLog.d(TAG, "callNeteaseMethod method = " + methodName);
			String callbackFunc = UriUtil.getQueryParameter(url, "callback");
			NgLog.d(TAG, "callNeteaseMethod callback = " + callbackFunc);
			if(!TextUtils.isEmpty(methodName) && !TextUtils.isEmpty(callbackFunc))
			{
				neteaseMethodMaps.put(methodName, callbackFunc);
				JSONObject data = new JSONObject();
				try {
					data.put("methodId", methodName);
					data.put("source", "gmbridge");
					String json = data.toString();

					SdkBase extendFunc = (SdkBase) SdkMgr.getInst();
					if (extendFunc != null) {
						extendFunc.ntExtendFunc(json);
					}else{
						handleIPC(json);
					}
				} catch (Exception e) {}
			}
			return true;
		}

		// Only the openBrowser action does anything, opening "webUrl" externally. Other actions
		// fall through to the final return.
		if(url.contains("cbgAuthReq")){
			String action = UriUtil.getQueryParameter(url, "action");
			if("openBrowser".equalsIgnoreCase(action)) {
				String webUrl = UriUtil.getQueryParameter(url, "webUrl");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
				startActivity(intent);
			}
		}

		return true;
	}
	
	// 显示图片选择框
	private void showImgPickDialog() {
		// Shows a list with the album and, when CAMERA_PERMISSION is 0, the camera. Labels come
		// from the i18n info when loaded, otherwise from the string array.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String[] items = getResources().getStringArray(R.array.uni_gm_img_pick_dlg_items);
		CharSequence[] actions;
		if (GmSettings.CAMERA_PERMISSION == 0) {
			actions = new CharSequence[2];
			if (mI18n != null) {
				actions[0] = mI18n.mASButtonTitleLibrary;
				actions[1] = mI18n.mASButtonTitleCamera;
			} else {
				actions[0] = items[0];
				actions[1] = items[1];
			}
		} else {
			actions = new CharSequence[1];
			if (mI18n != null) {
				actions[0] = mI18n.mASButtonTitleLibrary;
			} else {
				actions[0] = items[0];
			}
		}
		
		builder.setItems(actions, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Marks that an item was chosen before the dialog dismisses, so the dismiss
					// listener does not cancel the page's file request.
					mImgPickDialogOnClick = true;
					pick();
					return;
				case 1:
					mImgPickDialogOnClick = true;
					// Camera capture is reached only through the CAMERA permission callback, so
					// choosing the camera does nothing further unless this request is sent.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTargetSdkVersion >= Build.VERSION_CODES.M){
						getPermissionText(REQUEST_PERMISSIONS_CAMERA_REQUEST_CODE);
						NgLog.d(TAG, "refuseTip: " + refuseTip);
						final JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("methodId", "requestPermission");
							jsonObject.put("permissionName", "android.permission.CAMERA");
							jsonObject.put("firstText", msg);
							jsonObject.put("retryText", msg);
							jsonObject.put("positiveText", sure);
							jsonObject.put("negativeText", cancel);
							jsonObject.put("refuseTip", refuseTip);
							jsonObject.put("firstTwoBtn", "true");
							jsonObject.put("shouldRetry", "true");
							jsonObject.put("showDialog", enablePermissionTip);
							jsonObject.put("gotoSetting", "true");
							jsonObject.put("gotoSettingReason", settingTip);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ModulesManager.getInst().extendFunc("gmbridgeGeneral", "permission", jsonObject.toString());
					}
					return;
				default:
					return;
				}
			}
		});

        // Dismiss listeners exist from API 17 on. A dismissal without a choice, such as touching
        // outside, hands null to a page-opened file request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mPickImgByHtml && !mImgPickDialogOnClick) {
                    	uploadResultMessage(null);
					}
                }
            });
        }
        AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}
	
	/**
	 * @param context
	 * @param filename
	 * @return String
	 */
	private String getJS(Context context, String filename) {
	    // Reads the whole asset in 2 KB chunks and decodes it with the default charset. It returns
	    // null if the asset cannot be opened or read.
	    NgLog.d(TAG, "getJS, fileName=" + filename);
    	String result = null;
    	InputStream inputStream = null;
    	ByteArrayOutputStream outputStream = null;
    	try {
    		inputStream = context.getAssets().open(filename);
    		outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 2];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            result = new String(outputStream.toByteArray());
        } catch (IOException e) {
			e.printStackTrace();
		} finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    	
        return result;
    }
	
    /**
     * Uses the i18n text when loaded, otherwise the string resource, and shows nothing when that
     * text is empty.
     */
    private void showIsSaveImageSuccessTip(boolean success) {
		String isSaveImageSuccessTip;
    	if (success) {
			if (mI18n != null) {
				isSaveImageSuccessTip = mI18n.mSaveImageSuccessTip;
			} else {
				isSaveImageSuccessTip = getResources().getString(R.string.uni_gm_save_image_success_tip);
			}
		} else {
			if (mI18n != null) {
				isSaveImageSuccessTip = mI18n.mSaveImageFailTip;
			} else {
				isSaveImageSuccessTip = getResources().getString(R.string.uni_gm_save_image_fail_tip);
			}
		}
    	if (!TextUtils.isEmpty(isSaveImageSuccessTip)) {
			Toast.makeText(GMWebviewActivity.this, isSaveImageSuccessTip, Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * 获取请求权限的缘由
     */
    private void getPermissionText(int requestCode) {
		// Builds the prompt text in layers: string resources first, then i18n values, then the
		// configured overrides for camera and storage, audio, and refusal. refuseTip is set only
		// by the i18n info or its override, so otherwise it keeps the previous request's value.
		switch (requestCode) {
			case REQUEST_PERMISSIONS_CAMERA_REQUEST_CODE:
				msg = getResources().getString(R.string.uni_gm_need_camera_permission);
				settingTip = getResources().getString(R.string.uni_gm_camera_permission_tip);
				break;
			case REQUEST_PERMISSIONS_RECORD_AUDIO:
				msg = getResources().getString(R.string.uni_gm_need_record_permission);
				settingTip = getResources().getString(R.string.uni_gm_record_tip);
				break;
			case REQUEST_PERMISSIONS_STORAGE_REQUEST_CODE:
				msg = getResources().getString(R.string.uni_gm_need_storage_permission);
				settingTip = getResources().getString(R.string.uni_gm_storage_permission_tip);
				break;
			default:
				msg = "";
				break;
		}
		NgLog.d(TAG, "getPermissionReason--local msg: " + msg);
		NgLog.d(TAG, "getPermissionSettingTip--local msg: " + settingTip);
		sure = getResources().getString(R.string.uni_gm_permission_sure);
		cancel = getResources().getString(R.string.uni_gm_permission_cancel);

    	if (mI18n != null) {
			switch (requestCode) {
				case REQUEST_PERMISSIONS_CAMERA_REQUEST_CODE:
					msg = mI18n.mNeedCameraPermission;
					settingTip = mI18n.mSetCameraPermissionInAppTip;
					refuseTip = mI18n.mCameraPermissionInAppTip;
					break;
				case REQUEST_PERMISSIONS_RECORD_AUDIO:
					msg = mI18n.mNeedRecordPermission;
					settingTip = mI18n.mSetRecordPermissionInAppTip;
					refuseTip = mI18n.mRecordPermissionInAppTip;
					break;
				case REQUEST_PERMISSIONS_STORAGE_REQUEST_CODE:
					msg = mI18n.mNeedStoragePermission;
					settingTip = mI18n.mSetStoragePermissionInAppTip;
					refuseTip = mI18n.mStoragePermissionInAppTip;
					break;
				default:
					msg = "";
					break;
			}
			NgLog.d(TAG, "getPermissionReason--file msg: " + msg);
			NgLog.d(TAG, "getPermissionSettingTip--file msg: " + settingTip);
			NgLog.d(TAG, "getPermissionRefuseTip--file msg: " + refuseTip);
			sure = mI18n.mFloatAlertOk;
			cancel = mI18n.mFloatAlertCancel;
    	}
		if (!TextUtils.isEmpty(GmSettings.UNISDK_PERMISSION_TIPS)) {// 针对相机权限和存储权限用同一个提示语的业务方
			if (requestCode == REQUEST_PERMISSIONS_CAMERA_REQUEST_CODE || requestCode == REQUEST_PERMISSIONS_STORAGE_REQUEST_CODE) {
				msg = GmSettings.UNISDK_PERMISSION_TIPS;
			}
		}
		//如果有需要多个权限用不同的提示语
		if (!TextUtils.isEmpty(GmSettings.UNISDK_GM_PERMISSION_RECORD_TIPS)) {
			if (requestCode == REQUEST_PERMISSIONS_RECORD_AUDIO) {
				msg = GmSettings.UNISDK_GM_PERMISSION_RECORD_TIPS;
			}
		}
		//following message for doing nothing but refuse the permission in APP settings
		if (!TextUtils.isEmpty(GmSettings.UNISDK_PERMISSION_TIPS2)) {
			refuseTip = GmSettings.UNISDK_PERMISSION_TIPS2;
		}
	}
    
	// 打开相机
	private void capture() {
		// Asks a camera app to write into a new file from FileUtil. If no Uri can be made for it,
		// no camera is started.
		Intent intent = new Intent();  
        intent.setAction("android.media.action.IMAGE_CAPTURE");  
        mCameraImgPath = FileUtil.getImgSavePath(this);
        NgLog.d(TAG, "mCameraImgPath = " + mCameraImgPath);
        Uri uri = getFileUri(mCameraImgPath);
        if (uri != null) {
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        	startActivityForResult(intent, mPickImgByHtml ? REQUEST_CODE_PICK_FROM_CAMERA_HTML : REQUEST_CODE_PICK_FROM_CAMERA);
        }
	}

	// 打开图片选择
	private void pick() {
		// Starts a system image picker; the request code records whether the page or an upload URL
		// asked.
		Intent intent = new Intent(Intent.ACTION_PICK);  
        intent.setType("image/*");    
        startActivityForResult(intent, mPickImgByHtml ? REQUEST_CODE_PICK_FROM_ALBUM_HTML : REQUEST_CODE_PICK_FROM_ALBUM);
	}
	
	private void openImageChooser() {  
		// Marks the request as page-originated before the dialog opens, so the picked image goes
		// to the page's callback.
		mPickImgByHtml = true;
		
		showImgPickDialog();
	}  
	
	private Uri getFileUri(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		File file = new File(path);
		Uri uri = null;
		if(android.os.Build.VERSION.SDK_INT < 24)
		{
			try {
				uri = Uri.fromFile(file);
			} catch (Exception e) {
				NgLog.e(TAG, "fromFile Exception : " + e.getMessage());
			}
		}
		else
		{
			String authority = getPackageName() + ".gmbridge.fileprovider";
			NgLog.d(TAG, "authority = " + authority);
			try {
				uri = GmFileProvider.getUriForFile(this, authority, file);
			} catch (Exception e) {
				NgLog.e(TAG, "getUriForFile Exception : " + e.getMessage());
			}
			if (uri == null) {
				try {
					uri = Uri.fromFile(file);
				} catch (Exception e) {
					NgLog.e(TAG, "fromFile Exception : " + e.getMessage());
				}
			}
		}
		return uri;
	}
	
	/**
	 *  update WebView size and position
	 * @param width
	 * @param height
	 * @param align
	 */
	private void updateViewSizeAndPosition(int width, int height, String align) {
		// Splits leftover space into margins: half above and below, and on the sides by align.
		// Example: 1000 of 2000 wide aligned "left" gives left 0 and right 1000; with no align,
		// 500 each.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.bottomMargin = params.topMargin = (mScreenHeight - height) / 2;
		
		if ("left".equals(align)) {
			params.leftMargin = 0;
			params.rightMargin = mScreenWidth - width;
		} else if ("right".equals(align)) {
			params.rightMargin = 0;
			params.leftMargin = mScreenWidth - width;
		} else {
			params.rightMargin = params.leftMargin = (mScreenWidth - width) / 2;
		}
		mContentView.setLayoutParams(params);
	}
	
	/**
	 * callback js method call
	 * @param json
	 * @param functionName
	 */
	public void jsCallback(String json, String functionName) {
		// Guards the call so a missing page function causes no error. Example: ("1",
		// "gmbridge_screen_changed") runs "typeof gmbridge_screen_changed !== 'undefined' &&
		// gmbridge_screen_changed('1')". The json is wrapped in single quotes, so it is passed as
		// one string argument.
		if (mWebView == null) {
			return;
		}
		String url = String.format("javascript:typeof %s !== 'undefined' && %s('%s')", functionName, functionName, json);
		NgLog.d(TAG, "call js  :  %s", url);
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else {
        	mWebView.loadUrl(url);
        }
	}

	/**
	 * Posts to the UI thread and calls the page's global native-callback function with the
	 * identifier and json as two single-quoted strings.
	 */
	public void onJsCallback(final String callbackIdentifier, final String json) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String method = "window.UniSDKNativeCallback";
				String jsonParam = "'" + callbackIdentifier + "', '" + json + "'";
				evaluateJavascript(method, jsonParam);
			}

		});
	}

	/**
	 * Calls method() with jsonParam placed verbatim between the parentheses. The "javascript:"
	 * prefix also works with evaluateJavascript because JavaScript reads it as a statement label.
	 */
	@SuppressLint("NewApi")
	public void evaluateJavascript(final String method, final String jsonParam) {
		NgLog.d(TAG, "evaluateJavascript method:" + method + ",params:" + jsonParam);
		if(!TextUtils.isEmpty(method)){
			String url = "javascript:" + method + "()";
			if (!TextUtils.isEmpty(jsonParam)) {
				url = "javascript:" + method + "(" + jsonParam + ")";
			}
			if (android.os.Build.VERSION.SDK_INT >= 19) {
				mWebView.evaluateJavascript(url, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						NgLog.d(TAG, "value:" + value);
					}
				});
			} else {
				mWebView.loadUrl(url);
			}
		}else{
			NgLog.e(TAG, "evaluateJavascript method null");
		}
	}

	/**
	 * Callbacks that onCreate hands to GMActivityOnGlobalLayoutListener.assistActivity; onCreate's
	 * implementations hide or show the side close button.
	 */
	public interface KeyboardListener {

		void up();

		void down();
	}

	/**
	 * Passes permission results to the module manager, which issued the requests.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		NgLog.d(TAG, "onRequestPermissionsResult, " + requestCode + " | " + Arrays.toString(permissions) + " | " + Arrays.toString(grantResults));
		ModulesManager.getInst().onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

	/**
	 * The module manager sees every result first. Upload-URL picks upload the picked Uri or the
	 * camera path, and page picks go to uploadResultMessage. resultCode is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NgLog.d(TAG, "ntOnActivityResult requestCode = %d,resultCode = %d", requestCode, resultCode);
		ModulesManager.getInst().onActivityResult(requestCode, resultCode, data);
		if (REQUEST_CODE_PICK_FROM_ALBUM == requestCode) {
			if (data != null) {
				startUpload(data.getData());
			}
		} else if (REQUEST_CODE_PICK_FROM_CAMERA == requestCode) {
			startUpload(mCameraImgPath);
		} else if (REQUEST_CODE_PICK_FROM_ALBUM_HTML == requestCode) {
			uploadResultMessage(data);
		} else if (REQUEST_CODE_PICK_FROM_CAMERA_HTML == requestCode) {
			uploadResultMessage(null);
		}
	}
	
	/**
	 * img is a Uri or a file path. The page callback named by the upload URL gets "uploading" at
	 * once, then the server response, or "cancel" when the response is empty.
	 */
	private void startUpload(final Object img) {
		if (TextUtils.isEmpty(mRemoteUrl)) {
			return;
		}
		
		UploadInfo uploadInfo = UploadInfo.obtain(mRemoteUrl);
		NgLog.d(TAG, uploadInfo.toString());
		jsCallback("uploading", uploadInfo.callback);
		ImgManager.uploadImg(this, uploadInfo, img, new IUploadFinishListener() {
			@Override
			public void onFinish(String resposeText, String callbackJS) {
				mCameraImgPath = null;
	        	if (TextUtils.isEmpty(resposeText)) {
					jsCallback("cancel", callbackJS);
				} else {
					jsCallback(resposeText, callbackJS);
				}
			}
		});
		
	}

	/**
	 * Returns 0 when the package lookup fails, which blocks the M-and-later permission paths.
	 */
	private static int getTargetSdkVersion(Context ctx) {
		PackageInfo packageInfo = null;
		int targetSdkVersion = 0;
		try {
			packageInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);

			targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return targetSdkVersion;

	}

	/**
	 * Turns the picked Uri, or else the camera file, into a file via ImgManager with 2 * 1024 *
	 * 1024 (2,097,152) as its size argument, then answers exactly one pending WebView callback
	 * with its Uri or null. Every chooser field is reset so the next pick starts clean.
	 */
	private void uploadResultMessage(Intent data) {
		NgLog.d(TAG, "uploadResultMessage >> ");
		String okPath = null;
		if (data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				okPath = ImgManager.createSuitableImgFile(this, uri, 2 * 1024 * 1024);
			}
		} else {
			if (!TextUtils.isEmpty(mCameraImgPath)) {
				okPath = ImgManager.createSuitableImgFile(this, mCameraImgPath, 2 * 1024 * 1024);
			}
		}
		
		NgLog.d(TAG, "okPath : " + okPath);
		Uri uri2 = null;
		if (!TextUtils.isEmpty(okPath)) {
			uri2 = getFileUri(okPath);
		}
		if (mUploadMessageAboveL != null) {
			if (uri2 != null) {
				mUploadMessageAboveL.onReceiveValue(new Uri[] { uri2 });
			} else {
				mUploadMessageAboveL.onReceiveValue(null);
			}
			mUploadMessageAboveL = null;
		} else if (mUploadMessage != null) {
			mUploadMessage.onReceiveValue(uri2);
			mUploadMessage = null;
		}
		mCameraImgPath = null;
		mPickImgByHtml = false;
		mImgPickDialogOnClick = false;
	}

	/**
	 * Stops the sensor and battery listeners, tells GmBridge's close listener, then destroys the
	 * WebView and clears the static reference before the scroll maps and instance.
	 */
	@Override
	protected void onDestroy() {
		NgLog.d(TAG, "onDestroy....");
		
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(mSensorEventListener);
			}
        }
		if (mBatteryReceiver != null) {
			unregisterReceiver(mBatteryReceiver);
			mBatteryReceiver = null;
		}
		if (GmBridge.sWebCloseListener != null) {
			GmBridge.sWebCloseListener.onWebClose();
		}
		
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
			NgLog.d(TAG, "mWebView.destroy2");
		}
		
		mPagescrollXMap.clear();
		mPagescrollYMap.clear();
		super.onDestroy();
		sInstance = null;
	}

	/**
	 * Runs only for configuration changes the activity handles itself. Outside full-screen video
	 * it refits the content, shows the matching bar if allowed and sends gmbridge_screen_changed
	 * with "2" for portrait or "1" for landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!mFullscreenVideoViewShowing) {//增加有嵌入的视频也全屏的兼容
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				fitContentView();
				if (isShowNavigationBar) {
					showTopNavigationBar();
				}
				jsCallback("2", "gmbridge_screen_changed");
			} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				fitContentView();
				if (isShowNavigationBar) {
					showRightNavigationBar();
				}
				jsCallback("1", "gmbridge_screen_changed");
			}
		}
		NgLog.d(TAG, "onConfigurationChanged, orientation = " + newConfig.orientation);
		//防止横竖屏切换时虚拟键显示出来
		View decorView = this.getWindow().getDecorView();
		// System bars are hidden again after rotation on API 12 to 29; API 30 and later get no
		// flags here.
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
			decorView.setSystemUiVisibility(View.GONE);
		} else if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 30) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	
	/**
	 * Reapplies the same immersive flags whenever the window regains focus, so bars revealed by
	 * dialogs or system UI hide again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		NgLog.d(TAG, "onWindowFocusChanged, hasFocus = " + hasFocus);
		View decorView = getWindow().getDecorView();
		if (hasFocus && Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
			decorView.setSystemUiVisibility(View.GONE);
		} else if (hasFocus && Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 30) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	

	/**
	 * Pauses the WebView and tells the page through gmbridge_enterbackground, recording the pause
	 * for onResume.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		if (mWebView != null) {
			mWebView.onPause();
			NgLog.d(TAG, "mWebView.onPause()");
			jsCallback("", "gmbridge_enterbackground");
			mOnPause = true;
		}
	}
	
	/**
	 * Hides the system bars before resuming, and resumes the WebView only after a matching
	 * onPause.
	 */
	@Override
	protected void onResume() {
		hideVirtualNavigationBar();
		super.onResume();
		if (mWebView != null && mOnPause) {
			mWebView.onResume();
			NgLog.d(TAG, "mWebView.onResume()");
			jsCallback("", "gmbridge_onresume");
			mOnPause = false;
		}
	}

    /**
     * True when the package manager knows the package; any lookup failure counts as not installed.
     */
    private boolean isApplicationAvilible(String appPackageName) {
    	boolean installed = false;
    	PackageInfo packageInfo = null;
    	try {
    		packageInfo = getPackageManager().getPackageInfo(appPackageName, 0);
		} catch (Exception e) {
		}
    	if (packageInfo != null) {
    		installed = true;
		}
    	
    	return installed;
    }

    /**
     * Returns the page callback stored for a method name, or null when none was registered.
     */
    public String getJScallback(String className) {
		return neteaseMethodMaps.get(className);
	}
    
    /**
     * Used when the SDK manager has no instance. The JSON goes to the remote service's callback
     * only when the process setting is non-zero and a callback is registered; otherwise it is
     * dropped.
     */
    private void handleIPC(String json){
		if(GmSettings.GM_WEBVIEW_SINGLE_PROCESS != 0 && GMRemoteService.callback != null){
			try {
				GMRemoteService.callback.call(json);
			} catch (RemoteException e) {
				NgLog.e(TAG, "RemoteException >> " + e.getMessage());
			}
		}
	}
}
