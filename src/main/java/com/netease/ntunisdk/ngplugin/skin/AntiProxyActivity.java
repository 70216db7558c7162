/*
 * Presents a running activity to callers under a substitute Resources object and a substitute
 * LayoutInflater, while almost every other Activity and Context call goes to that activity. The
 * constructor chooses the inflater, wrapping the caller's inflater in AntiProxyLayoutInflater when
 * it has a context. It then attaches the activity's base context as this object's own base, so
 * inherited code that is not overridden here reads that same base. getResources, getLayoutInflater
 * and getSystemService answer from the injected objects, and getTheme answers from the application
 * context. Each remaining override makes one call on the wrapped activity and returns its result
 * unchanged, and the four final fields are set once in the constructor and never reassigned.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DirectAction;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.SharedElementCallback;
import android.app.TaskStackBuilder;
import android.app.VoiceInteractor;
import android.app.assist.AssistContent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.LocusId;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Display;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toolbar;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Extends Activity so it can be handed to any code that expects an Activity or a Context. It is
 * built with new rather than launched, and the constructor sets only a base context. For that
 * reason window, intent, task and lifecycle queries must be answered by the wrapped activity,
 * which is what the forwarding methods below do.
 */
public class AntiProxyActivity extends Activity {

    /**
     * The running activity that receives every forwarded call. It must be non-null, because the
     * constructor reads its base context unconditionally on its last line, and every forwarding
     * method dereferences it.
     */
    private final Activity activity;
    /**
     * Returned as is by getResources, so lookups made by callers holding this object use it
     * instead of the wrapped activity's Resources. Calls that the activity performs on itself,
     * such as setContentView with a layout ID, still resolve through the activity's own resources.
     */
    private final Resources resources;
    /**
     * Read only once, when the constructor builds the AntiProxyLayoutInflater. getTheme does not
     * consult it, and setTheme does not change it.
     */
    private final Resources.Theme theme;
    /**
     * Holds either the AntiProxyLayoutInflater built in the constructor or the caller's inflater
     * exactly as passed, which may be null. Both getLayoutInflater and getSystemService return
     * this field, so the two ways of asking for an inflater always yield the same object.
     */
    private final LayoutInflater layoutInflater;

    /**
     * The three plain arguments are stored before the inflater branch runs. attachBaseContext runs
     * last, after every field is assigned. The activity argument is required: a null activity
     * fails at the end of this constructor even when the inflater is null.
     */
    public AntiProxyActivity(Resources.Theme theme, Resources resources, LayoutInflater layoutInflater, Activity activity) {
        this.theme = theme;
        this.activity = activity;
        this.resources = resources;
        // Wrapping happens only when the supplied inflater exists and its getContext() is
        // non-null. A null inflater, or one without a context, is stored unchanged, so
        // getLayoutInflater and the LayoutInflater case of getSystemService may then return null.
        if (layoutInflater != null && layoutInflater.getContext() != null) {
            // Writes a detail log line naming the runtime class of the Resources held by the
            // activity's base context, which may differ from the injected resources field. On this
            // branch the activity's base context must already be set, or this line throws
            // NullPointerException before the inflater is built.
            PluginLogger.detail("activity.getBaseContext(): " + activity.getBaseContext().getResources().getClass().getName());
            // The new inflater receives the original inflater, the activity's base context and the
            // theme argument. It does not receive this object, so it cannot reach the injected
            // resources through this wrapper.
            this.layoutInflater = new AntiProxyLayoutInflater(layoutInflater, activity.getBaseContext(), theme);
        } else {
            this.layoutInflater = layoutInflater;
        }
        // Makes the activity's base context this object's own base. ContextWrapper accepts a base
        // only once per instance and throws IllegalStateException on a second call, so nothing
        // else may attach a base afterwards. Inherited methods that are not overridden in this
        // class run against this base.
        attachBaseContext(activity.getBaseContext());
    }

    @Override
    public Resources getResources() {
        // Any caller holding this object gets the injected Resources here instead of the
        // activity's. Passing null for resources to the constructor makes this return null.
        return this.resources;
    }

    @Override
    public Resources.Theme getTheme() {
        // Every call writes a detail log line before the theme is fetched.
        PluginLogger.detail("AntiProxyContext: getTheme");
        // Returns the application context's theme on every call. Neither the theme constructor
        // argument nor setTheme on this object, which goes to the activity, changes what comes
        // back.
        return activity.getApplicationContext().getTheme();
    }

    @Override
    public <T extends View> T findViewById(int id) {
        // Looks IDs up in the hierarchy that the wrapped activity installed in its window. Views
        // that were inflated but not yet added to that window are not found.
        return activity.findViewById(id);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        // Returns the inflater chosen in the constructor, the same object that getSystemService
        // hands out for LayoutInflater services.
        return this.layoutInflater;
    }

    @Override
    public void onAttachedToWindow() {
        // Window callbacks that arrive here are passed on, so the activity's own handlers run.
        // This class adds no behaviour to them.
        activity.onAttachedToWindow();
    }

    @Override
    public Context getBaseContext() {
        // Returns the same base context that the constructor attached. It reads the value fresh
        // from the activity on each call rather than from this object's own ContextWrapper base.
        return this.activity.getBaseContext();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout ID is inflated by the activity through its own window. It therefore resolves
        // through the activity's resources and inflater, not through getResources or
        // getLayoutInflater here. To use the injected resources, inflate with getLayoutInflater
        // first and pass the resulting View to the overload below.
        this.activity.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        // The view is installed exactly as given, so whatever resources it resolved when it was
        // inflated stay in it.
        this.activity.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.activity.setContentView(view, params);
    }

    @Override
    public WindowManager getWindowManager() {
        // The constructor sets only a base context, so window state has to come from the wrapped
        // activity. The window manager and window returned here both belong to that activity.
        return this.activity.getWindowManager();
    }

    @Override
    public Window getWindow() {
        // Every call writes a detail log line before the activity's window is returned.
        PluginLogger.detail("AntiProxyContext: getWindow");
        return this.activity.getWindow();
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        // The thumbnail is drawn by the activity, and its boolean result comes back unchanged.
        return this.activity.onCreateThumbnail(outBitmap, canvas);
    }

    @Override
    public void registerForContextMenu(View view) {
        // Registration is performed by the activity, so context-menu creation for the view is
        // handled by the activity's listener, not by this object.
        this.activity.registerForContextMenu(view);
    }

    @Override
    public void unregisterForContextMenu(View view) {
        this.activity.unregisterForContextMenu(view);
    }

    @Override
    public void openContextMenu(View view) {
        this.activity.openContextMenu(view);
    }

    @Override
    public void closeContextMenu() {
        // Opening and closing context menus both act on the activity's window, which is where the
        // menu registered above appears.
        this.activity.closeContextMenu();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return this.activity.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        this.activity.onContextMenuClosed(menu);
    }

    @Override
    public boolean onSearchRequested() {
        // Search requests are answered by the activity's own search configuration, and its boolean
        // verdict is returned as is.
        return this.activity.onSearchRequested();
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
        this.activity.startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
    }

    @Override
    public void triggerSearch(String query, Bundle appSearchData) {
        this.activity.triggerSearch(query, appSearchData);
    }

    @Override
    public void takeKeyEvents(boolean get) {
        // Key-event capture is turned on for the activity's window, so the keys go to the
        // activity's handlers.
        this.activity.takeKeyEvents(get);
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Menus are inflated by the activity's own MenuInflater, so menu resources do not pass
        // through the injected Resources or the stored inflater.
        return this.activity.getMenuInflater();
    }

    @Override
    public void setTheme(int resid) {
        // Changes only the activity's theme. getTheme on this object keeps returning the
        // application context's theme.
        this.activity.setTheme(resid);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The launch is made by the activity, so the result for requestCode is delivered to the
        // activity's onActivityResult rather than to this object.
        this.activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        // IntentSender launches follow the same route: a request code used here pairs with a
        // result delivered to the activity. The checked exception propagates unchanged.
        this.activity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @Override
    public void startActivity(Intent intent) {
        // Plain launches with no request code also start from the activity, so they join its task.
        this.activity.startActivity(intent);
    }

    @Override
    public void startActivities(Intent[] intents) {
        this.activity.startActivities(intents);
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        this.activity.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        // Both boolean launch helpers return the activity's own verdict on whether a launch
        // happened.
        return this.activity.startActivityIfNeeded(intent, requestCode);
    }

    @Override
    public boolean startNextMatchingActivity(Intent intent) {
        return this.activity.startNextMatchingActivity(intent);
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        // The child or fragment argument is passed through as given. It is not replaced by this
        // object.
        this.activity.startActivityFromChild(child, intent, requestCode);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        this.activity.startActivityFromFragment(fragment, intent, requestCode);
    }

    @Override
    public void startIntentSenderFromChild(Activity child, IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        this.activity.startIntentSenderFromChild(child, intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // The animation override applies to the activity's pending transition, so it must follow a
        // start or finish call made on that same activity.
        this.activity.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public String getCallingPackage() {
        // Caller identity describes whoever launched the wrapped activity, because this object was
        // never launched itself.
        return this.activity.getCallingPackage();
    }

    @Override
    public ComponentName getCallingActivity() {
        return this.activity.getCallingActivity();
    }

    @Override
    public void setVisible(boolean visible) {
        // Visibility, finishing state and recreation all refer to the wrapped activity.
        this.activity.setVisible(visible);
    }

    @Override
    public boolean isFinishing() {
        return this.activity.isFinishing();
    }

    @Override
    public boolean isChangingConfigurations() {
        return this.activity.isChangingConfigurations();
    }

    @Override
    public void recreate() {
        this.activity.recreate();
    }

    @Override
    public void finish() {
        // Ends the wrapped activity's screen itself, not just this object.
        this.activity.finish();
    }

    @Override
    public void finishFromChild(Activity child) {
        this.activity.finishFromChild(child);
    }

    @Override
    public void finishActivity(int requestCode) {
        this.activity.finishActivity(requestCode);
    }

    @Override
    public void finishActivityFromChild(Activity child, int requestCode) {
        this.activity.finishActivityFromChild(child, requestCode);
    }

    @Override
    public PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        // The pending result is created by the activity, so when it fires the data arrives in the
        // activity's onActivityResult with this request code.
        return this.activity.createPendingResult(requestCode, data, flags);
    }

    @Override
    public Context getApplicationContext() {
        // Returns the same application context that getTheme reads its theme from.
        return this.activity.getApplicationContext();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Orientation requests and reads both use the activity's window settings, so a value set
        // here is the value read back.
        this.activity.setRequestedOrientation(requestedOrientation);
    }

    @Override
    public int getRequestedOrientation() {
        return this.activity.getRequestedOrientation();
    }

    @Override
    public int getTaskId() {
        // Task ID, root status and moving to the back all describe the activity's task.
        return this.activity.getTaskId();
    }

    @Override
    public boolean isTaskRoot() {
        return this.activity.isTaskRoot();
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        return this.activity.moveTaskToBack(nonRoot);
    }

    @Override
    public String getLocalClassName() {
        // Names come from the activity's class, so logs and lookups keyed on them identify the
        // activity.
        return this.activity.getLocalClassName();
    }

    @Override
    public ComponentName getComponentName() {
        return this.activity.getComponentName();
    }

    @Override
    public SharedPreferences getPreferences(int mode) {
        // The activity builds the preference file name from its own class, so callers get the
        // activity's preferences, not a separate file for this object.
        return this.activity.getPreferences(mode);
    }

    @Override
    public Object getSystemService(String name) {
        // The activity's service is fetched first and swapped only when it is a LayoutInflater, so
        // every other service comes back unchanged. For example, LAYOUT_INFLATER_SERVICE yields
        // the stored inflater, which keeps LayoutInflater.from(this) in line with
        // getLayoutInflater. If the stored inflater is null, LayoutInflater.from(this) throws
        // AssertionError.
        Object systemService = this.activity.getSystemService(name);
        // The test is on the type of the returned object, not on the name, so any name whose
        // service is a LayoutInflater gets swapped.
        if (systemService instanceof LayoutInflater) {
            return layoutInflater;
        } else {
            return systemService;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles and title colour are set on the activity's window.
        this.activity.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        this.activity.setTitle(titleId);
    }

    @Override
    public void setTitleColor(int textColor) {
        this.activity.setTitleColor(textColor);
    }

    @Override
    public ContentResolver getContentResolver() {
        // The content resolver and package identity are those of the activity's package, so
        // providers and permission checks see that package.
        return this.activity.getContentResolver();
    }

    @Override
    public String getPackageName() {
        return this.activity.getPackageName();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return this.activity.getApplicationInfo();
    }

    @Override
    public ClassLoader getClassLoader() {
        // Classes loaded through this object come from the activity's class loader.
        return this.activity.getClassLoader();
    }

    @Override
    public PackageManager getPackageManager() {
        // The package manager is the activity's, so queries made through it run under the same
        // package as the activity.
        return this.activity.getPackageManager();
    }

    @Override
    public String getSystemServiceName(Class<?> serviceClass) {
        // Context.getSystemService(Class) looks the name up here and then calls
        // getSystemService(String) on this object, so a request for LayoutInflater.class is also
        // swapped above.
        return this.activity.getSystemServiceName(serviceClass);
    }
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // View-creation callbacks are answered by the activity, with the context argument passed
        // through untouched.
        return this.activity.onCreateView(name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return this.activity.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // The override goes into the activity's configuration. It does not touch the injected
        // Resources returned by getResources.
        this.activity.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void setTheme(Resources.Theme theme) {
        // Like the resource-ID form, this changes only the activity's theme, not getTheme here.
        this.activity.setTheme(theme);
    }

    @Override
    public Looper getMainLooper() {
        // Looper and executor come from the activity, so work posted through them runs on the same
        // main thread the activity uses.
        return this.activity.getMainLooper();
    }

    @Override
    public Executor getMainExecutor() {
        return this.activity.getMainExecutor();
    }

    @Override
    public String getOpPackageName() {
        // The op package name and attribution tag come from the activity, so app-op accounting is
        // charged to its package and tag.
        return this.activity.getOpPackageName();
    }

    @Override
    public String getAttributionTag() {
        return this.activity.getAttributionTag();
    }

    @Override
    public String getPackageResourcePath() {
        // The resource and code paths point at the activity's package files, not at any source
        // behind the injected Resources.
        return this.activity.getPackageResourcePath();
    }

    @Override
    public String getPackageCodePath() {
        return this.activity.getPackageCodePath();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Preference files named here are the same files the activity sees, because they are
        // opened through the activity's storage.
        return this.activity.getSharedPreferences(name, mode);
    }

    @Override
    public boolean moveSharedPreferencesFrom(Context sourceContext, String name) {
        return this.activity.moveSharedPreferencesFrom(sourceContext, name);
    }

    @Override
    public boolean deleteSharedPreferences(String name) {
        return this.activity.deleteSharedPreferences(name);
    }

    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        // File names resolve inside the activity's private files directory, so a name means the
        // same file whether it is reached through this object or through the activity.
        return this.activity.openFileInput(name);
    }

    @Override
    public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        return this.activity.openFileOutput(name, mode);
    }

    @Override
    public boolean deleteFile(String name) {
        return this.activity.deleteFile(name);
    }

    @Override
    public File getFileStreamPath(String name) {
        return this.activity.getFileStreamPath(name);
    }

    @Override
    public String[] fileList() {
        return this.activity.fileList();
    }

    @Override
    public File getDataDir() {
        // Every directory getter below returns the activity's directory for that kind of storage.
        // Nothing is created separately for this object.
        return this.activity.getDataDir();
    }

    @Override
    public File getFilesDir() {
        return this.activity.getFilesDir();
    }

    @Override
    public File getNoBackupFilesDir() {
        return this.activity.getNoBackupFilesDir();
    }

    @Override
    public File getExternalFilesDir(String type) {
        // The type argument and any null handling are left to the activity's implementation.
        return this.activity.getExternalFilesDir(type);
    }

    @Override
    public File[] getExternalFilesDirs(String type) {
        return this.activity.getExternalFilesDirs(type);
    }

    @Override
    public File getObbDir() {
        return this.activity.getObbDir();
    }

    @Override
    public File[] getObbDirs() {
        return this.activity.getObbDirs();
    }

    @Override
    public File getCacheDir() {
        return this.activity.getCacheDir();
    }

    @Override
    public File getCodeCacheDir() {
        return this.activity.getCodeCacheDir();
    }

    @Override
    public File getExternalCacheDir() {
        return this.activity.getExternalCacheDir();
    }

    @Override
    public File[] getExternalCacheDirs() {
        return this.activity.getExternalCacheDirs();
    }

    @Override
    public File[] getExternalMediaDirs() {
        return this.activity.getExternalMediaDirs();
    }

    @Override
    public File getDir(String name, int mode) {
        // The directory is created or opened under the activity's data area with the given mode.
        return this.activity.getDir(name, mode);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Databases are opened in the activity's database directory, so deleteDatabase and
        // getDatabasePath below refer to the same files.
        return this.activity.openOrCreateDatabase(name, mode, factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return this.activity.openOrCreateDatabase(name, mode, factory, errorHandler);
    }

    @Override
    public boolean moveDatabaseFrom(Context sourceContext, String name) {
        // Moving data between storage areas is performed by the activity with the source context
        // as given.
        return this.activity.moveDatabaseFrom(sourceContext, name);
    }

    @Override
    public boolean deleteDatabase(String name) {
        return this.activity.deleteDatabase(name);
    }

    @Override
    public File getDatabasePath(String name) {
        return this.activity.getDatabasePath(name);
    }

    @Override
    public String[] databaseList() {
        return this.activity.databaseList();
    }

    @Override
    public Drawable getWallpaper() {
        // Wallpaper reads and writes go through the activity. The checked IOException of the
        // setters propagates unchanged.
        return this.activity.getWallpaper();
    }

    @Override
    public Drawable peekWallpaper() {
        return this.activity.peekWallpaper();
    }

    @Override
    public int getWallpaperDesiredMinimumWidth() {
        return this.activity.getWallpaperDesiredMinimumWidth();
    }

    @Override
    public int getWallpaperDesiredMinimumHeight() {
        return this.activity.getWallpaperDesiredMinimumHeight();
    }

    @Override
    public void setWallpaper(Bitmap bitmap) throws IOException {
        this.activity.setWallpaper(bitmap);
    }

    @Override
    public void setWallpaper(InputStream data) throws IOException {
        this.activity.setWallpaper(data);
    }

    @Override
    public void clearWallpaper() throws IOException {
        this.activity.clearWallpaper();
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Broadcasts are sent with the activity as the sender context, and the permission
        // arguments are passed as given.
        this.activity.sendBroadcast(intent);
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission) {
        this.activity.sendBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        this.activity.sendOrderedBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        // Ordered broadcasts keep the caller's result receiver, scheduler and initial values, so
        // the final result is delivered to that receiver as usual.
        this.activity.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendBroadcastAsUser(Intent intent, UserHandle user) {
        this.activity.sendBroadcastAsUser(intent, user);
    }

    @Override
    public void sendBroadcastAsUser(Intent intent, UserHandle user, String receiverPermission) {
        this.activity.sendBroadcastAsUser(intent, user, receiverPermission);
    }

    @Override
    public void sendOrderedBroadcastAsUser(Intent intent, UserHandle user, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        this.activity.sendOrderedBroadcastAsUser(intent, user, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission, String receiverAppOp, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        this.activity.sendOrderedBroadcast(intent, receiverPermission, receiverAppOp, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, int flags, String receiverPermission, String receiverAppOp, BroadcastReceiver resultReceiver, Handler scheduler, String initialCode, Bundle initialData, Bundle initialExtras) {
        // In this overload initialCode is declared as a String and initialData as a Bundle. The
        // values are handed on in the same order to the activity's method with the same parameter
        // list.
        this.activity.sendOrderedBroadcast(intent, flags, receiverPermission, receiverAppOp, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendStickyBroadcast(Intent intent) {
        // Sticky broadcasts and their removal are issued through the activity.
        this.activity.sendStickyBroadcast(intent);
    }

    @Override
    public void sendStickyOrderedBroadcast(Intent intent, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        this.activity.sendStickyOrderedBroadcast(intent, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void removeStickyBroadcast(Intent intent) {
        this.activity.removeStickyBroadcast(intent);
    }

    @Override
    public void sendStickyBroadcastAsUser(Intent intent, UserHandle user) {
        this.activity.sendStickyBroadcastAsUser(intent, user);
    }

    @Override
    public void sendStickyOrderedBroadcastAsUser(Intent intent, UserHandle user, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        this.activity.sendStickyOrderedBroadcastAsUser(intent, user, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void removeStickyBroadcastAsUser(Intent intent, UserHandle user) {
        this.activity.removeStickyBroadcastAsUser(intent, user);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registration is recorded against the activity. unregisterReceiver below goes to the same
        // activity, so a receiver registered through either object can be removed through the
        // other.
        return this.activity.registerReceiver(receiver, filter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return this.activity.registerReceiver(receiver, filter, flags);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return this.activity.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flag) {
        // The flag argument is passed through unchanged, so export behaviour is decided by the
        // activity's registration call.
        return this.activity.registerReceiver(receiver, filter, broadcastPermission, scheduler, flag);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        this.activity.unregisterReceiver(receiver);
    }

    @Override
    public ComponentName startService(Intent service) {
        // Services are started and stopped with the activity as the calling context.
        return this.activity.startService(service);
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        return this.activity.startForegroundService(service);
    }

    @Override
    public boolean stopService(Intent service) {
        return this.activity.stopService(service);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Binding is made by the activity, and unbindService below goes to the same activity, so a
        // connection bound through either object can be unbound through the other.
        return this.activity.bindService(service, conn, flags);
    }

    @Override
    public boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
        return this.activity.bindService(service, flags, executor, conn);
    }

    @Override
    public boolean bindIsolatedService(Intent service, int flags, String instanceName, Executor executor, ServiceConnection conn) {
        // Isolated bindings keep the caller's instance name and executor, so connection callbacks
        // run on that executor.
        return this.activity.bindIsolatedService(service, flags, instanceName, executor, conn);
    }

    @Override
    public boolean bindServiceAsUser(Intent service, ServiceConnection conn, int flags, UserHandle user) {
        return this.activity.bindServiceAsUser(service, conn, flags, user);
    }

    @Override
    public void updateServiceGroup(ServiceConnection conn, int group, int importance) {
        this.activity.updateServiceGroup(conn, group, importance);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        this.activity.unbindService(conn);
    }

    @Override
    public boolean startInstrumentation(ComponentName className, String profileFile, Bundle arguments) {
        // Instrumentation is started from the activity with the arguments as given.
        return this.activity.startInstrumentation(className, profileFile, arguments);
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) {
        // Every permission check and enforcement below is answered by the activity. The check
        // methods return its grant result unchanged, and the enforce methods throw whatever the
        // activity throws.
        return this.activity.checkPermission(permission, pid, uid);
    }

    @Override
    public int checkCallingPermission(String permission) {
        return this.activity.checkCallingPermission(permission);
    }

    @Override
    public int checkCallingOrSelfPermission(String permission) {
        return this.activity.checkCallingOrSelfPermission(permission);
    }

    @Override
    public int checkSelfPermission(String permission) {
        return this.activity.checkSelfPermission(permission);
    }

    @Override
    public void enforcePermission(String permission, int pid, int uid, String message) {
        this.activity.enforcePermission(permission, pid, uid, message);
    }

    @Override
    public void enforceCallingPermission(String permission, String message) {
        this.activity.enforceCallingPermission(permission, message);
    }

    @Override
    public void enforceCallingOrSelfPermission(String permission, String message) {
        this.activity.enforceCallingOrSelfPermission(permission, message);
    }

    @Override
    public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
        // URI grants and revocations are issued from the activity's package.
        this.activity.grantUriPermission(toPackage, uri, modeFlags);
    }

    @Override
    public void revokeUriPermission(Uri uri, int modeFlags) {
        this.activity.revokeUriPermission(uri, modeFlags);
    }

    @Override
    public void revokeUriPermission(String toPackage, Uri uri, int modeFlags) {
        this.activity.revokeUriPermission(toPackage, uri, modeFlags);
    }

    @Override
    public int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
        // URI permission checks return the activity's result for the same pid, uid and mode flags.
        return this.activity.checkUriPermission(uri, pid, uid, modeFlags);
    }

    @Override
    public int checkCallingUriPermission(Uri uri, int modeFlags) {
        return this.activity.checkCallingUriPermission(uri, modeFlags);
    }

    @Override
    public int checkCallingOrSelfUriPermission(Uri uri, int modeFlags) {
        return this.activity.checkCallingOrSelfUriPermission(uri, modeFlags);
    }

    @Override
    public int checkUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags) {
        return this.activity.checkUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags);
    }

    @Override
    public void enforceUriPermission(Uri uri, int pid, int uid, int modeFlags, String message) {
        this.activity.enforceUriPermission(uri, pid, uid, modeFlags, message);
    }

    @Override
    public void enforceCallingUriPermission(Uri uri, int modeFlags, String message) {
        this.activity.enforceCallingUriPermission(uri, modeFlags, message);
    }

    @Override
    public void enforceCallingOrSelfUriPermission(Uri uri, int modeFlags, String message) {
        this.activity.enforceCallingOrSelfUriPermission(uri, modeFlags, message);
    }

    @Override
    public void enforceUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags, String message) {
        this.activity.enforceUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags, message);
    }

    @Override
    public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
        // Derived contexts are built from the activity, so they carry its resources rather than
        // the injected ones. They also skip this object's LayoutInflater swap.
        return this.activity.createPackageContext(packageName, flags);
    }

    @Override
    public Context createContextForSplit(String splitName) throws PackageManager.NameNotFoundException {
        return this.activity.createContextForSplit(splitName);
    }

    /**
     * A configuration context made here starts from the activity's resources, not from the
     * injected Resources.
     */
    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        return this.activity.createConfigurationContext(overrideConfiguration);
    }

    @Override
    public Context createDisplayContext(Display display) {
        return this.activity.createDisplayContext(display);
    }

    @Override
    public Context createWindowContext(int type, Bundle options) {
        return this.activity.createWindowContext(type, options);
    }

    @Override
    public Context createAttributionContext(String attributionTag) {
        return this.activity.createAttributionContext(attributionTag);
    }

    @Override
    public boolean isRestricted() {
        // Restriction status and display come from the activity.
        return this.activity.isRestricted();
    }

    @Override
    public Display getDisplay() {
        return this.activity.getDisplay();
    }

    @Override
    public Context createDeviceProtectedStorageContext() {
        // The device-protected context comes from the activity, and the storage check below
        // reports the activity's own mode.
        return this.activity.createDeviceProtectedStorageContext();
    }

    @Override
    public boolean isDeviceProtectedStorage() {
        return this.activity.isDeviceProtectedStorage();
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        // Component callbacks are registered on the activity, so its configuration and memory
        // events drive them, and unregistering goes through the same activity.
        this.activity.registerComponentCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        this.activity.unregisterComponentCallbacks(callback);
    }

    @Override
    public void sendBroadcastWithMultiplePermissions(Intent intent, String[] receiverPermissions) {
        // Every receiver must hold all of the listed permissions, as checked by the activity's
        // implementation.
        this.activity.sendBroadcastWithMultiplePermissions(intent, receiverPermissions);
    }

    @Override
    public int hashCode() {
        // Gives the same hash as the wrapped activity, so hash-based collections place this object
        // and the activity in the same bucket.
        return this.activity.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Answers exactly as the wrapped activity's equals would for the same argument.
        return this.activity.equals(obj);
    }

    @Override
    public String toString() {
        // Log and debug output show the wrapped activity's text, so this object cannot be told
        // apart from it by string alone.
        return this.activity.toString();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        this.activity.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public Intent getIntent() {
        // The intent is the one the activity was launched or last set with. setIntent below
        // replaces the activity's intent, not a copy held here.
        return this.activity.getIntent();
    }

    @Override
    public void setIntent(Intent newIntent) {
        this.activity.setIntent(newIntent);
    }

    @Override
    public void setLocusContext(LocusId locusId, Bundle bundle) {
        // The locus context is set on the activity.
        this.activity.setLocusContext(locusId, bundle);
    }

    @Override
    public LoaderManager getLoaderManager() {
        // The loader manager is the activity's, so loaders started through it follow the
        // activity's lifecycle.
        return this.activity.getLoaderManager();
    }

    @Override
    public View getCurrentFocus() {
        // Focus is read from the activity's window.
        return this.activity.getCurrentFocus();
    }

    @Override
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        // Callbacks are attached to the activity, so they fire for its lifecycle. This object has
        // no lifecycle of its own.
        this.activity.registerActivityLifecycleCallbacks(callback);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        this.activity.unregisterActivityLifecycleCallbacks(callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // Only the overloads that take a PersistableBundle are public on Activity, so only they
        // can be forwarded from here. The protected single-Bundle forms are not overridden and
        // would run the inherited code on this object. Calling this runs the activity's handler
        // one extra time.
        this.activity.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        this.activity.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        this.activity.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onStateNotSaved() {
        // Lifecycle notifications called on this object invoke the activity's handlers directly,
        // outside the framework's own ordering.
        this.activity.onStateNotSaved();
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        this.activity.onTopResumedActivityChanged(isTopResumedActivity);
    }

    @Override
    public boolean isVoiceInteraction() {
        // Voice-interaction state and the interactor both belong to the activity's session.
        return this.activity.isVoiceInteraction();
    }

    @Override
    public boolean isVoiceInteractionRoot() {
        return this.activity.isVoiceInteractionRoot();
    }

    @Override
    public VoiceInteractor getVoiceInteractor() {
        return this.activity.getVoiceInteractor();
    }

    @Override
    public boolean isLocalVoiceInteractionSupported() {
        return this.activity.isLocalVoiceInteractionSupported();
    }

    @Override
    public void startLocalVoiceInteraction(Bundle privateOptions) {
        // Local voice sessions are started and stopped on the activity, and their started and
        // stopped notifications are forwarded to it as well.
        this.activity.startLocalVoiceInteraction(privateOptions);
    }

    @Override
    public void onLocalVoiceInteractionStarted() {
        this.activity.onLocalVoiceInteractionStarted();
    }

    @Override
    public void onLocalVoiceInteractionStopped() {
        this.activity.onLocalVoiceInteractionStopped();
    }

    @Override
    public void stopLocalVoiceInteraction() {
        this.activity.stopLocalVoiceInteraction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // State is saved by the activity's handler into the bundles supplied by the caller.
        this.activity.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public CharSequence onCreateDescription() {
        // The description text comes from the activity.
        return this.activity.onCreateDescription();
    }

    @Override
    public void onProvideAssistData(Bundle data) {
        // Assist data and content are filled in by the activity in place, inside the objects the
        // caller supplied.
        this.activity.onProvideAssistData(data);
    }

    @Override
    public void onProvideAssistContent(AssistContent outContent) {
        this.activity.onProvideAssistContent(outContent);
    }

    @Override
    public void onGetDirectActions(CancellationSignal cancellationSignal, Consumer<List<DirectAction>> callback) {
        // The callback is handed to the activity, which reports the actions through it, possibly
        // later. Nothing is returned here.
        this.activity.onGetDirectActions(cancellationSignal, callback);
    }

    @Override
    public void onPerformDirectAction(String actionId, Bundle arguments, CancellationSignal cancellationSignal, Consumer<Bundle> callback) {
        // Performing an action reports its result through the same caller-supplied callback.
        this.activity.onPerformDirectAction(actionId, arguments, cancellationSignal, callback);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        // Shortcut groups are appended to the caller's list by the activity.
        this.activity.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public boolean showAssist(Bundle args) {
        // The boolean result is the activity's report of whether the assist request was started.
        return this.activity.showAssist(args);
    }

    @Override
    public void reportFullyDrawn() {
        // Marks the activity as fully drawn for launch-time measurement.
        this.activity.reportFullyDrawn();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        // Both multi-window notifications reach the activity's handler, and the status query
        // returns the activity's current mode.
        this.activity.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        this.activity.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public boolean isInMultiWindowMode() {
        return this.activity.isInMultiWindowMode();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // Picture-in-picture notifications are forwarded in the same way as the multi-window ones
        // above.
        this.activity.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        this.activity.onPictureInPictureModeChanged(isInPictureInPictureMode);
    }

    @Override
    public boolean isInPictureInPictureMode() {
        return this.activity.isInPictureInPictureMode();
    }

    @Override
    public void enterPictureInPictureMode() {
        // Entering picture-in-picture, with or without params, acts on the activity's window.
        this.activity.enterPictureInPictureMode();
    }

    @Override
    public boolean enterPictureInPictureMode(PictureInPictureParams params) {
        return this.activity.enterPictureInPictureMode(params);
    }

    @Override
    public void setPictureInPictureParams(PictureInPictureParams params) {
        // The params update the activity's picture-in-picture settings, and the limit query below
        // reports the activity's action count.
        this.activity.setPictureInPictureParams(params);
    }

    @Override
    public int getMaxNumPictureInPictureActions() {
        return this.activity.getMaxNumPictureInPictureActions();
    }

    @Override
    public boolean onPictureInPictureRequested() {
        // The boolean tells whether the activity handled the request.
        return this.activity.onPictureInPictureRequested();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new configuration goes to the activity. This method does not update the injected
        // Resources, which keep the configuration they already had.
        this.activity.onConfigurationChanged(newConfig);
    }

    @Override
    public int getChangingConfigurations() {
        // The changing-configuration mask is the activity's.
        return this.activity.getChangingConfigurations();
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        // Retained instances are stored and fetched by the activity, so state kept across a
        // restart is the activity's own.
        return this.activity.getLastNonConfigurationInstance();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return this.activity.onRetainNonConfigurationInstance();
    }

    @Override
    public void onLowMemory() {
        // Memory pressure signals run the activity's handlers, with the trim level passed
        // unchanged.
        this.activity.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        this.activity.onTrimMemory(level);
    }

    @Override
    public FragmentManager getFragmentManager() {
        // The fragment manager is the activity's, so fragment transactions made through it target
        // the activity's views.
        return this.activity.getFragmentManager();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        this.activity.onAttachFragment(fragment);
    }

    @Override
    public void startManagingCursor(Cursor c) {
        // Cursors are managed by the activity and follow its lifecycle, and stopping management
        // goes through the same activity.
        this.activity.startManagingCursor(c);
    }

    @Override
    public void stopManagingCursor(Cursor c) {
        this.activity.stopManagingCursor(c);
    }

    @Override
    public ActionBar getActionBar() {
        // The action bar and toolbar belong to the activity's window.
        return this.activity.getActionBar();
    }

    @Override
    public void setActionBar(Toolbar toolbar) {
        this.activity.setActionBar(toolbar);
    }

    @Override
    public void setTaskDescription(ActivityManager.TaskDescription taskDescription) {
        // The task description is applied to the activity's task.
        this.activity.setTaskDescription(taskDescription);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        // Dump output is written by the activity to the given writer.
        this.activity.dump(prefix, fd, writer, args);
    }

    @Override
    public boolean isImmersive() {
        // Immersive and translucent state belong to the activity. setTranslucent returns the
        // activity's success flag.
        return this.activity.isImmersive();
    }

    @Override
    public boolean setTranslucent(boolean translucent) {
        return this.activity.setTranslucent(translucent);
    }

    @Override
    public boolean requestVisibleBehind(boolean visible) {
        // Visible-behind requests and their cancellation are handled by the activity.
        return this.activity.requestVisibleBehind(visible);
    }

    @Override
    public void onVisibleBehindCanceled() {
        this.activity.onVisibleBehindCanceled();
    }

    @Override
    public void onEnterAnimationComplete() {
        // The enter-animation notification runs the activity's handler.
        this.activity.onEnterAnimationComplete();
    }

    @Override
    public void setImmersive(boolean i) {
        this.activity.setImmersive(i);
    }

    @Override
    public void setVrModeEnabled(boolean enabled, ComponentName requiredVrComponent) throws PackageManager.NameNotFoundException {
        // The checked NameNotFoundException from the activity propagates unchanged.
        this.activity.setVrModeEnabled(enabled, requiredVrComponent);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Action modes are started on the activity's window, with the caller's callback and type
        // as given.
        return this.activity.startActionMode(callback);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return this.activity.startActionMode(callback, type);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // Window hooks for action modes return whatever mode the activity creates, and start and
        // finish notifications go to its handlers.
        return this.activity.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return this.activity.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        this.activity.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        this.activity.onActionModeFinished(mode);
    }

    @Override
    public boolean shouldUpRecreateTask(Intent targetIntent) {
        // Up-navigation decisions use the activity's parent metadata and task, so the result
        // reflects the activity.
        return this.activity.shouldUpRecreateTask(targetIntent);
    }

    @Override
    public boolean navigateUpTo(Intent upIntent) {
        return this.activity.navigateUpTo(upIntent);
    }

    @Override
    public boolean navigateUpToFromChild(Activity child, Intent upIntent) {
        return this.activity.navigateUpToFromChild(child, upIntent);
    }

    @Override
    public Intent getParentActivityIntent() {
        // The parent intent is built from the activity's manifest entry.
        return this.activity.getParentActivityIntent();
    }

    @Override
    public void setEnterSharedElementCallback(SharedElementCallback callback) {
        // Shared-element callbacks and postponed enter transitions are set on the activity's
        // window.
        this.activity.setEnterSharedElementCallback(callback);
    }

    @Override
    public void setExitSharedElementCallback(SharedElementCallback listener) {
        this.activity.setExitSharedElementCallback(listener);
    }

    @Override
    public void postponeEnterTransition() {
        this.activity.postponeEnterTransition();
    }

    @Override
    public void startPostponedEnterTransition() {
        this.activity.startPostponedEnterTransition();
    }

    @Override
    public DragAndDropPermissions requestDragAndDropPermissions(DragEvent event) {
        // Permissions are granted for the drag event on the activity's behalf.
        return this.activity.requestDragAndDropPermissions(event);
    }

    @Override
    public void startLockTask() {
        // Lock-task mode is started, stopped and explained for the activity's task.
        this.activity.startLockTask();
    }

    @Override
    public void stopLockTask() {
        this.activity.stopLockTask();
    }

    @Override
    public void showLockTaskEscapeMessage() {
        this.activity.showLockTaskEscapeMessage();
    }

    @Override
    public void setShowWhenLocked(boolean showWhenLocked) {
        // Lock-screen and screen-on flags are set on the activity.
        this.activity.setShowWhenLocked(showWhenLocked);
    }

    @Override
    public void setInheritShowWhenLocked(boolean inheritShowWhenLocked) {
        this.activity.setInheritShowWhenLocked(inheritShowWhenLocked);
    }

    @Override
    public void setTurnScreenOn(boolean turnScreenOn) {
        this.activity.setTurnScreenOn(turnScreenOn);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // The extra view is added to the activity's content area in the same way as the
        // setContentView(View) overloads.
        this.activity.addContentView(view, params);
    }

    @Override
    public TransitionManager getContentTransitionManager() {
        // The transition manager and the current scene are read from and set on the activity's
        // window.
        return this.activity.getContentTransitionManager();
    }

    @Override
    public void setContentTransitionManager(TransitionManager tm) {
        this.activity.setContentTransitionManager(tm);
    }

    @Override
    public Scene getContentScene() {
        return this.activity.getContentScene();
    }

    @Override
    public void setFinishOnTouchOutside(boolean finish) {
        // The touch-outside flag applies to the activity's window.
        this.activity.setFinishOnTouchOutside(finish);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each key handler returns the activity's verdict, so true still means the activity
        // consumed the event.
        return this.activity.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return this.activity.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return this.activity.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return this.activity.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public void onBackPressed() {
        // Back presses run the activity's handler. With the default handler, that finishes the
        // activity.
        this.activity.onBackPressed();
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        return this.activity.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch, trackball and generic motion handlers return the activity's consumption flag.
        return this.activity.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return this.activity.onTrackballEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return this.activity.onGenericMotionEvent(event);
    }

    @Override
    public void onUserInteraction() {
        // User-interaction notifications run the activity's handler.
        this.activity.onUserInteraction();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        // Window attribute and content change notifications reach the activity's handlers.
        this.activity.onWindowAttributesChanged(params);
    }

    @Override
    public void onContentChanged() {
        this.activity.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes and detaching are reported to the activity, and hasWindowFocus reads its
        // window.
        this.activity.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onDetachedFromWindow() {
        this.activity.onDetachedFromWindow();
    }

    @Override
    public boolean hasWindowFocus() {
        return this.activity.hasWindowFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent dispatchKeyEvent) {
        // Dispatch goes into the activity, which sends the event through its own window and
        // handlers. The key and motion handlers of this object are not called on that path.
        return this.activity.dispatchKeyEvent(dispatchKeyEvent);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent pressEvent) {
        return this.activity.dispatchKeyShortcutEvent(pressEvent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent dispatchTouchEvent) {
        return this.activity.dispatchTouchEvent(dispatchTouchEvent);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent dispatchKeyEvent) {
        return this.activity.dispatchTrackballEvent(dispatchKeyEvent);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent dispatchKeyEvent) {
        return this.activity.dispatchGenericMotionEvent(dispatchKeyEvent);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Accessibility events are filled in by the activity.
        return this.activity.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        // Panel creation and preparation return the activity's views and verdicts for the given
        // feature ID.
        return this.activity.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.activity.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.activity.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return this.activity.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Panel menu selection and closing are handled by the activity for that feature ID.
        return this.activity.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        this.activity.onPanelClosed(featureId, menu);
    }

    @Override
    public void invalidateOptionsMenu() {
        // Invalidation rebuilds the activity's options menu through the activity's own callbacks.
        this.activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Options menu creation, preparation and item selection return the activity's results.
        return this.activity.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return this.activity.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return this.activity.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        this.activity.onOptionsMenuClosed(menu);
    }

    @Override
    public void openOptionsMenu() {
        // Opening and closing act on the activity's options menu.
        this.activity.openOptionsMenu();
    }

    @Override
    public void closeOptionsMenu() {
        this.activity.closeOptionsMenu();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The context menu is filled in by the activity for the given view.
        this.activity.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onNavigateUp() {
        // Up navigation returns the activity's result, including the case where a child activity
        // is passed in.
        return this.activity.onNavigateUp();
    }

    @Override
    public boolean onNavigateUpFromChild(Activity child) {
        return this.activity.onNavigateUpFromChild(child);
    }

    @Override
    public void onCreateNavigateUpTaskStack(TaskStackBuilder builder) {
        // The task stack builder is filled in and prepared by the activity.
        this.activity.onCreateNavigateUpTaskStack(builder);
    }

    @Override
    public void onPrepareNavigateUpTaskStack(TaskStackBuilder builder) {
        this.activity.onPrepareNavigateUpTaskStack(builder);
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        // The search event is passed through with the activity's verdict returned.
        return this.activity.onSearchRequested(searchEvent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        // The request code and arrays reach the activity's handler unchanged.
        this.activity.onRequestPermissionsResult(requestCode, permission, grantResults);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String permission) {
        // The rationale check uses the activity's permission state.
        return this.activity.shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // With options, the result still returns to the activity for this request code.
        this.activity.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public boolean isActivityTransitionRunning() {
        return this.activity.isActivityTransitionRunning();
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        // With options, the IntentSender result also pairs with the activity, and the checked
        // exception propagates unchanged.
        this.activity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // The options bundle is passed to the activity's launch unchanged.
        this.activity.startActivity(intent, options);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        this.activity.startActivities(intents, options);
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        this.activity.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        // These option-taking variants return the activity's launch verdict.
        return this.activity.startActivityIfNeeded(intent, requestCode, options);
    }

    @Override
    public boolean startNextMatchingActivity(Intent intent, Bundle options) {
        return this.activity.startNextMatchingActivity(intent, options);
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
        // Child and fragment launches with options pass those objects through unchanged.
        this.activity.startActivityFromChild(child, intent, requestCode, options);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        this.activity.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public void startIntentSenderFromChild(Activity child, IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        this.activity.startIntentSenderFromChild(child, intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    @Override
    public Uri getReferrer() {
        // The referrer is the one given to the activity, or the one the activity supplies when
        // asked.
        return this.activity.getReferrer();
    }

    @Override
    public Uri onProvideReferrer() {
        return this.activity.onProvideReferrer();
    }

    @Override
    public boolean isDestroyed() {
        // Reports whether the wrapped activity has been destroyed.
        return this.activity.isDestroyed();
    }

    @Override
    public void finishAffinity() {
        // Each finish variant ends the activity. The affinity and task forms also end related
        // activities or remove the task.
        this.activity.finishAffinity();
    }

    @Override
    public void finishAfterTransition() {
        this.activity.finishAfterTransition();
    }

    @Override
    public void finishAndRemoveTask() {
        this.activity.finishAndRemoveTask();
    }

    @Override
    public boolean releaseInstance() {
        // Release is requested for the activity's instance, and the boolean result comes from the
        // activity.
        return this.activity.releaseInstance();
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        // Reentry results reach the activity's handler with the result code and data unchanged.
        this.activity.onActivityReenter(resultCode, data);
    }


}
