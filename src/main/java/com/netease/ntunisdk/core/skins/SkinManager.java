package com.netease.ntunisdk.core.skins;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.ntunisdk.core.logs.LoggingCore;
import com.netease.ntunisdk.core.skins.audio.SoundBox;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton that chooses between the app's own resources (originSkin) and an external skin
 * (skinProxy). Lookups go to skinProxy only while isSkinReady() is true.
 */
public class SkinManager{
	
	private static SkinManager instance;
	public static final String SUPPORT_SKIN_VERSION   = "1.0.0";
	private String skinPath;
	private String fontPath;
	private String country;
	private String language;
	private boolean asyncLoad        = false;
	private final ArrayList<SkinInitCallback> finishCallbacks = new ArrayList<>();
	private boolean initializing = false;
	private final AtomicBoolean loadFinished =new AtomicBoolean(false);
	private final AtomicBoolean skinValid    =new AtomicBoolean(false);
	private int                 skinState    = SkinState.STATE_DEFAULT;
	/**
	 * default, the origin skin resources
	 */
	private Skin originSkin;

	/**
	 * target skin which may load external apk as resources
	 */
	private Skin skinProxy;

	private SkinManager() {
		language = "en";
		country = "US";
	}

	/**
	 * get skin manager
	 * @return skin manager
	 */
	public static synchronized SkinManager getInstance() {
		if (instance == null) {
			instance = new SkinManager();
		}
		return instance;
	}
	/**
	 * get skin asset manager,if ready will load skin proxy's ,else default skin asset manager
	 * @return asset manager
	 */
	public AssetManager getAssetManager() {

		if (isSkinReady()&&skinProxy!=null) {

			return skinProxy.mAssetManager;

		} else if (originSkin != null) {

			return originSkin.mAssetManager;

		} else {

			return null;

		}

	}
	/**
	 * get dimension pixel offset by resource name
	 * @param id resource name
	 * @return if skin ready will  reload resource from skin proxy
	 */
	public int getDimensionPixelOffset(String id) {
		int result = getResId(id,"dimen");
		// When the skin is not ready, originSkin is dereferenced, so prepare() must have run
		// first.
		return  isSkinReady()? skinProxy.mRes.getDimensionPixelOffset(result):originSkin.mRes.getDimensionPixelOffset(result);
	}
	/**
	 * get integer
	 * @param id source id
	 * @return if skin ready will  reload integer from skin proxy
	 */
	public int getInteger(int id) {
		id = getId(id);
		return isSkinReady() ? skinProxy.mRes.getInteger(id) :originSkin.mRes.getInteger(id);
	}
	/**
	 * get id use origin id format
	 * @param id source id
	 * @return if skin ready will reload id
	 */
	public int getId(int id){
		if (isSkinReady()) {
			// The top byte of a resource id is its package. Ids with top byte 0x7f qualify.
			// Framework ids (0x01) do not, and because the shift keeps the sign, neither do ids
			// with top byte 0x80 or higher.
			if(id >>24 >=127)	{
				String entryName = getEntryName(null, id);
				if (entryName == null) {
					return id;
				}
				// Only entries whose name contains "noah_game__" are remapped, by name and type,
				// into the skin package. If the skin lacks the entry, getIdentifier gives 0 and
				// that 0 is returned.
				if(entryName.contains("noah_game__")) {
					String type = originSkin.mRes.getResourceTypeName(id);
					int _id = skinProxy.mRes.getIdentifier(entryName, type, skinProxy.mPackageName);
					return _id;
				}
			}
		}
		return id;
	}
	/**
	 * get dimension pixel offset
	 * @param id source id
	 * @return if skin ready will reload id
	 */
	public int getDimensionPixelOffset(int id){
		id = getId(id);
		return  isSkinReady()? skinProxy.mRes.getDimensionPixelOffset(id):originSkin.mRes.getDimensionPixelOffset(id);

	}
	/**
	 * get color from skin proxy
	 * @param resId source id
	 * @return color or -1 default
	 */
	public int getColor(int resId){
		// Any lookup failure in either branch ends with -1.
		if (isSkinReady()) {
			int id = getId(resId);
			try {
				return skinProxy.mRes.getColor(id);
			} catch (Exception e) {
			}
		} else {
			try {
				return originSkin.mRes.getColor(resId);
			} catch (Exception e) {
			}
		}
		return -1;
	}
	/**
	 * Returns whether the skins  initialization is complete
	 * @return true if skins load complete
	 */
	public boolean hasLoaded() {
		return loadFinished.get();
	}

	/**
	 * initialize skins
	 * @param activity activity
	 * @param callback callback
	 */
	public synchronized void init(Activity activity,SkinInitCallback callback) {
		// A callback is queued even when a load is already running. Every queued callback runs
		// once and the list is then cleared.
		if(callback!=null) {
			finishCallbacks.add(callback);
		}
		if(initializing) return;
		if (activity != null) {
			prepare(activity);
		}
		skinState = SkinState.STATE_LOADING;
		initializing = true;
		// The threaded load is used only when an activity is given and asyncLoad is true.
		if (activity!=null&&asyncLoad) {
			final Handler finishHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public final void handleMessage(Message msg) {
					initializing = false;
					for (SkinInitCallback callback : finishCallbacks) {
						callback.onFinish();
					}
					finishCallbacks.clear();
				}
			};
			String path = skinPath;
			skinValid.set(skinProxy!=null&&skinProxy.mRes!=null&&skinProxy.mAssetManager!=null&&skinProxy.mTheme!=null);
			// With an existing valid proxy, the resources are rebuilt for the current country and
			// language on the caller's thread.
			if (skinValid.get()) {
				skinProxy.mRes =SkinResourceLoader.createResources(activity.getResources(), skinProxy.mAssetManager,country, language);
				skinProxy.mTypeface = SkinResourceLoader.loadTypeface(fontPath, activity.getAssets());
				skinState = SkinState.STATE_LOADED;
				initializing = false;
				for(SkinInitCallback finishCallback:finishCallbacks) {
					finishCallback.onFinish();
				}
				finishCallbacks.clear();
			}else {

				// The load runs off the main thread. onLoaded synchronizes on the callback object,
				// not on SkinManager. finishHandler uses the main looper, so the callbacks run
				// there.
				Thread mloadSkinThread = new Thread(new SkinLoadTask(activity,path,fontPath,country,language, new SkinLoadCallback() {
					@Override public synchronized void onLoaded(Skin skinProxy_, Skin originSkin_) {
						loadFinished.set(true);
						// Both skins are required. If either is null, the state falls back to
						// default.
						if (skinProxy_ != null && originSkin_ != null) {
							skinValid.set(true);
							skinProxy = skinProxy_;
							originSkin = originSkin_;
							skinState = SkinState.STATE_LOADED;
							SoundBox.getInstance().loadSounds();
						} else {
							skinValid.set(false);
							skinState = SkinState.STATE_DEFAULT;

						}

						finishHandler.sendEmptyMessage(SkinManagerFinish.MSG_SKIN_LOADDED);
						initializing = false;
					}
				}), "skin-loading\u2014thread");
				mloadSkinThread.start();
			}
		}else{

			// Finishes at once in the default state, with callbacks run on the caller's thread
			// while the lock is held.
			skinState = SkinState.STATE_DEFAULT;
			initializing = false;
			for(SkinInitCallback finishCallback:finishCallbacks){
				finishCallback.onFinish();
			}
			finishCallbacks.clear();
		}
	}

	public Skin getOrigin() {
		return originSkin;
	}


	public Resources getOriginResources() {

		return originSkin == null ? null: originSkin.mRes;
	}

	/**
	 * get skin Resources
	 * @return skin resources, or null if the skin is not ready
	 */
	public Resources getSkinResources() {

		if (isSkinReady()) {
			return skinProxy.mRes;
		} else {
			return null;
		}
	}

	/**
	 * set fonts path
	 * @param path path
	 */
	public void setFontPath(String path) {
		this.fontPath = path;
	}

	/**
	 * get skin typeface
	 * @return TypeFace
	 */
	public Typeface getTypeFace() {
		return isSkinReady() ? skinProxy.mTypeface : null;
	}

	/**
	 * preapre the default or origin skin resources
	 */
	public void prepare(Context context) {
		// Reuses the existing Skin object and refreshes its resources from this context. The
		// package name is resolved only once and becomes "" if the lookup fails.
		if (originSkin == null) {
			originSkin = new Skin();
		}
		originSkin.mRes = context.getResources();
		originSkin.mAssetManager = context.getAssets();
		originSkin.mTheme = context.getTheme();
		originSkin.path = "";
		if (TextUtils.isEmpty(originSkin.mPackageName)) {
			try {
				PackageInfo mInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				originSkin.mPackageName = mInfo.packageName;
			} catch (Exception e) {
				originSkin.mPackageName = "";
			}
		}
	}

	/**
	 * get skin state is ready
	 * @return true or false
	 */
	public boolean isSkinReady() {
		if (skinProxy == null) {
			return false;
		}
		return skinState == SkinState.STATE_LOADED;
	}
	/**
	 * get resid for origin string
	 * @param rName origin resource id format name
	 * @param type resource type
	 * @return skin or default resource id
	 */
	public int getResId(String rName, String type) {
		// The resources and package name always come from the same skin, so the identifier is
		// looked up in the matching package.
		return (isSkinReady() ?skinProxy.mRes:originSkin.mRes).getIdentifier(rName, type,isSkinReady() ? skinProxy.mPackageName:originSkin.mPackageName);
	}

	/**
	 * obtain skin's layouts
	 * @param context context
	 * @param layoutId source layout id
	 * @param container container
	 * @param isAttach is auto attach
	 * @return if skin is Ready will show the skin layout or default layout
	 */
	public View getLayout(Context context,int layoutId,ViewGroup container,boolean isAttach){
		LayoutInflater originFlater = LayoutInflater.from(context);
		String entryName = getEntryName(context, layoutId);
		// Uses the caller's inflater with the remapped id. If inflating that id throws, the
		// original layout is inflated instead.
		if(isSkinReady()&&entryName!=null&&entryName.contains("noah_game__")){
			try {
				int resId = getInstance().getId(layoutId);
				final View v2 = originFlater.inflate(resId, container, isAttach);
				replaceFont(v2,skinProxy!=null?skinProxy.mTypeface:null);
				return v2;
			}catch(Exception e2){
				return originFlater.inflate(layoutId, container, isAttach);
			}

		}else{
			return originFlater.inflate(layoutId, container, isAttach);
		}

	}

	/**
	 * get skin proxy
	 * @return skin proxy
	 */
	public Skin getSkinProxy() {
		return skinProxy;
	}

	/**
	 * reset skin manager state
	 */
	public synchronized void reset() {
		// originSkin is kept, so origin lookups still work after a reset.
		if(skinProxy != null) {
			skinProxy.reset();
		}
		skinProxy = null;
		skinValid.set(false);
		loadFinished.set(false);
		initializing = false;
		skinState = SkinState.STATE_DEFAULT;
		SoundBox.getInstance().loadSounds();
	}
	/**
	 * set country
	 * @param country  CN or US
	 * @param language  zh or en
	 */
	public void setCountry(String country,String language) {
		this.language = language;
		this.country = country;
	}

	/**
	 * set skin  apk path
	 * @param path path
	 */
	public void setSkinPath(String path) {
		this.skinPath = path;
	}
	/**
	 * get resource entry name from the origin skin
	 * @param id id
	 *  @return entryname
	 */
	private String getEntryName(Context context, int id) {
		// Prepares originSkin lazily when a context is given. getId passes null, so it gets null
		// until something has prepared originSkin.
		if(originSkin == null && context != null) prepare(context);
		if(originSkin == null) return null;
		return originSkin.mRes.getResourceEntryName(id);
	}
	/**
	 * set new font  for the textview or viewgroup
	 * @param view view
	 * @param typeface font
	 */
	public void replaceFont(View view ,Typeface typeface){
		// Recurses through view groups. Without a typeface it does nothing.
		if(view == null || typeface == null) {
			return;
		}
		if(view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }else if(view instanceof ViewGroup){
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0, size = parent.getChildCount(); i < size; i++) {
                final View item = parent.getChildAt(i);
                replaceFont(item, typeface);
			}
		}
	}

	static final class SkinState {

		public static final int STATE_DEFAULT = 0x01;

		public static final int STATE_LOADING = 0x02;

		public static final int STATE_LOADED  = 0x03;

		private static final int[] STATE_VALUES = { STATE_DEFAULT, STATE_LOADING, STATE_LOADED };

		protected SkinState() {

		}
	}

	/**
	 *  skin load finished call back
	 *
	 */
	public interface SkinInitCallback {
		void onFinish();
	}
	/**
	 *   SkinLoadCallback
	 *
	 */
	interface SkinLoadCallback {

		void onLoaded(Skin skinProxy, Skin skinOrigin);

	}

	/**
	 * load skin resource task
	 */
	static final class SkinLoadTask implements Runnable {

		SkinLoadCallback callback;

		Context context;

		String skinPath;

		private String fontPath;

		private String country;

		private String language;
		SkinLoadTask(Context context,String skinPath,String fontPath,String country,String language, SkinLoadCallback callback) {
			this.callback = callback;
			this.context=context;
			this.skinPath=skinPath;
			this.fontPath = fontPath;
			this.country = country;
			this.language = language;
			LoggingCore.d("skin path:" + skinPath);
		}

		@Override
		public final void run() {
			try {
				// Errors as well as exceptions are caught, so the callback always fires, with
				// (null, null) on failure.
				SkinBundleLoader skinBundleLoader = new SkinBundleLoader(context, skinPath, fontPath,country, language);
				Skin proxy = skinBundleLoader.skinProxy;
				Skin origin = skinBundleLoader.originSkin;
				if (callback != null) {
					callback.onLoaded(proxy, origin);
				}
			} catch (Error e) {
				if (callback != null) {
					callback.onLoaded(null, null);
				}
			} catch (Exception e) {
				if (callback != null) {
					callback.onLoaded(null, null);
				}
			} finally {
				// Drops the context so the finished task no longer references the activity.
				context = null;
			}
		}
	}
	/**
	 * skin manager finish
	 */
	static final class SkinManagerFinish {

		public static final int MSG_SKIN_LOADDED = 1000;
	}
	
}
