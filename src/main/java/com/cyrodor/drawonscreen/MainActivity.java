/*
 * Works as a short-lived entry activity: it checks overlay and runtime permissions, then acts on
 * boolean extras of its intent. handleIntent starts a screenshot ("450"), a screen recording
 * ("451"), an exit request ("452") or MainService itself. onStart binds MainService through the
 * static serviceConnection, whose callback stores the service in mainService and acts on the same
 * extras. A screenshot passes through startScreenCapture, the consent result in onActivityResult,
 * ScreenshotListener on a private looper thread, and stopScreenCapture, which releases the capture
 * and restores the drawing. Most paths end in finish(), so the activity mostly stays only while a
 * consent or permission result is pending.
 */
package com.cyrodor.drawonscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.cyrodor.drawonscreen_free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.StoragePaths;
import unnamed.HuaweiOverlayPermission;
import unnamed.MeizuOverlayPermission;
import unnamed.MiuiOverlayPermission;
import unnamed.OtherRomOverlayPermission;
import unnamed.Rom360OverlayPermission;
import unnamed.RomDetector;
import unnamed.ScreenRecorder;

public class MainActivity extends Activity {
	
	/**
	 * Handler on the capture thread's Looper, assigned on that thread inside startScreenCapture.
	 * Image callbacks and the release of the projection, display and reader run through it. It
	 * stays null until such a thread has run.
	 */
	private Handler backgroundHandler;
	
	private static final String logTag = MainActivity.class.getName();

	/**
	 * Static, so the service reference outlives any single activity instance. It stays null until
	 * serviceConnection first connects, which is why handleIntent checks it before use.
	 */
	private static MainService mainService;
	
	/**
	 * Lets ScreenshotListener save at most one frame per capture. takeScreenshot resets it, and it
	 * is set only after a successful JPEG compress.
	 */
	private boolean screenshotTaken = false;

	/**
	 * Replaced each time a MainActivity is constructed, so the callback acts on the newest
	 * instance's intent and finish().
	 */
	public static ServiceConnection serviceConnection;  
	
	/**
	 * Used only inside ScreenshotListener on the capture thread, so the non-thread-safe
	 * SimpleDateFormat is not shared across threads.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ENGLISH);
	
	private MediaProjectionManager projectionManager;
	private MediaProjection mediaProjection;
	private ImageReader imageReader;
	private VirtualDisplay virtualDisplay;
	/**
	 * Time the consent intent was launched; onActivityResult compares the elapsed time against 200
	 * ms.
	 */
	private long captureStartTime ;
	/**
	 * Taken from the display's real metrics; it sizes the ImageReader and sets the crop that
	 * removes row padding from the captured bitmap.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Makes the teardown in stopScreenCapture run at most once per activity instance.
	 */
	private boolean stopped;
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)  
	private void startScreenCapture(int code) {  
	    projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
	    
	    Thread captureThread = new Thread(){
	    	@Override
			public void run() {
	    		// prepare() must come before new Handler(), which binds to the current thread's
	    		// Looper. loop() then blocks until onDestroy quits the Looper.
	    		Looper.prepare();
	    		backgroundHandler = new Handler();
	    		Looper.loop();
	    	}
	    };
	    captureThread.start();
	
	    // Recorded just before the consent screen opens, so the elapsed time measures how long the
	    // user took to answer.
	    captureStartTime = System.currentTimeMillis();
	    startActivityForResult(projectionManager.createScreenCaptureIntent(), code);
	}  
	
	public MainActivity() {
		// Built in the constructor so the callback's getIntent() and finish() refer to this
		// instance.
		serviceConnection = new ServiceConnection(){

			@Override
	    	public void onServiceConnected(ComponentName comp, IBinder binder) {
				// The cast works only because MainService returns its LocalBinder in this process.
				mainService = ((MainService.LocalBinder) binder).getService();
				updateServiceState();
				// The service runs started, so the binding is only needed to reach it. It goes at
				// once, and keeps neither the service nor this activity alive.
				getApplicationContext().unbindService(this);

				// Only "420" set, with none of the other five extras: the toolbar is toggled. The
				// next branch, with all six extras unset, shows the toolbar instead. For example,
				// "420" together with "430" fails both tests and reaches the "430" branch.
				if (getIntent().getBooleanExtra("420", false) && !getIntent().getBooleanExtra("450", false) && !getIntent().getBooleanExtra("451", false) &&
						!getIntent().getBooleanExtra("430", false) && !getIntent().getBooleanExtra("440", false) && !getIntent().getBooleanExtra("452", false)) {
					
					mainService.toggleToolbar();
					MainActivity.this.finish();
				}
				else if (!getIntent().getBooleanExtra("420", false) && !getIntent().getBooleanExtra("450", false) && !getIntent().getBooleanExtra("451", false) && 
						!getIntent().getBooleanExtra("430", false) && !getIntent().getBooleanExtra("440", false) && !getIntent().getBooleanExtra("452", false)) {
					
					mainService.showToolbar();
					MainActivity.this.finish();
				}
				else if (getIntent().getBooleanExtra("430", false)) {
		    		mainService.toggleDrawingVisibility(false);
		    		MainActivity.this.finish();
		    	}
				else if (getIntent().getBooleanExtra("440", false)) {
		    		mainService.showToolbarSettings();
		    		MainActivity.this.finish();
		    	}
				else if (getIntent().getBooleanExtra("452", false)) {
					mainService.requestExit();
					MainActivity.this.finish();
				}
				else if (getIntent().getBooleanExtra("450", false)) {

				}
	    	}  
			
			@Override  
	    	public void onServiceDisconnected(ComponentName comp) {  
		    	updateServiceState();  
	    	}
	    };
	    
	}

	/**
	 * Started before binding so the service keeps running after serviceConnection unbinds. The
	 * activity finishes at once; the connection callback still runs on the application context.
	 */
	private void startAndBindService() {
		// first start service
		Intent mainServiceIntent = new Intent(getApplicationContext(), MainService.class);

		getApplicationContext().startService(mainServiceIntent);
		
		// then bind to service
		getApplicationContext().bindService(mainServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		finish();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void stopScreenCapture() {
		// The listener is detached first so no further frames are handled. The projection stops and
		// the display and reader are released on the capture thread, and the overlay is restored on
		// the UI thread. finish() runs whether or not the teardown already happened.
		if (!stopped) {
			imageReader.setOnImageAvailableListener(null, null);
			backgroundHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (mediaProjection != null) {
						mediaProjection.stop();
					}
					// Both are non-null here because stopScreenCapture is only reached from
					// ScreenshotListener, which is attached only after the display and reader
					// exist.
					virtualDisplay.release();
					imageReader.close();
				}
			});
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			
					// Same restore rule as the refusal path in onActivityResult: a pending or
					// running screenshot resumes drawing; otherwise visibility is toggled when the
					// drawing is visible.
					if (mainService.isScreenshotRequested() || mainService.isScreenshotInProgress()) {
						mainService.resumeDrawing();
					}
					else {
						if (mainService.isDrawingVisible()) {
							mainService.toggleDrawingVisibility(true);
						}
					}
				
				}
			});
			
			// Set on the calling thread right after both tasks are posted, so a second call only
			// finishes the activity.
			stopped = true;
		}
		
		finish();
	}

	/**
	 * Registers an already written file with the media store through its path in the DATA column.
	 * The MIME type matches the JPEG format used by ScreenshotListener, and DATE_TAKEN is in
	 * milliseconds.
	 */
	public void addImageToGallery(final String filePath, final Context context) {

		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, filePath);

		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// 100 and 101 are the codes passed by takeScreenshot and startScreenRecording. 200 re-runs
		// handleIntent with the returned intent, on M and above only once the overlay permission
		// holds.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {  
				
				// The elapsed time picks the branch. An answer within 200 ms sets preference "180"
				// in "C1" once and takes the projection at once. A slower answer, for example 1500
				// ms, first sleeps 200 ms on the UI thread. A refused consent leaves
				// mediaProjection unassigned.
				if (System.currentTimeMillis() - captureStartTime < 200) {
					SharedPreferences settings = getSharedPreferences("C1", MODE_PRIVATE);
					
					if (!settings.getBoolean("180", false)) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("180", true);
						editor.commit();
					}
					
					mediaProjection = projectionManager.getMediaProjection(resultCode, data);
				}
				else {
					try { 
						Thread.sleep(200);
					}
					catch(Exception e) {

					}

					mediaProjection = projectionManager.getMediaProjection(resultCode, data);
				}
			}

			// Null means no projection was obtained. The drawing is restored through mainService
			// and the activity ends.
			if (mediaProjection == null) {
				if (mainService.isScreenshotRequested() || mainService.isScreenshotInProgress()) {
					mainService.resumeDrawing();
				}
				else {
					if (mainService.isDrawingVisible()) {
						mainService.toggleDrawingVisibility(true);
					}
				}
				
				finish();
			}
			else {
				// The directory has to exist before ScreenshotListener opens a FileOutputStream in
				// it.
				File file = new File(StoragePaths.screenshotDir);

				if (!file.exists()) {
					if (!file.mkdirs()) {
						Log.e(logTag, "failed to create file storage directory.");
						// Taken as a refusal: the projection ends, the drawing comes back.
						mediaProjection.stop();
						mediaProjection = null;
						onActivityResult(requestCode, Activity.RESULT_CANCELED, data);
						return;
					}
				}
				
				final Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				final DisplayMetrics metrics = new DisplayMetrics();
				
				// getRealMetrics gives the full physical display size, system bars included, so
				// the capture covers the whole screen.
				display.getRealMetrics(metrics);
				
				int screenDensity = metrics.densityDpi;
				
				screenWidth = metrics.widthPixels;
				screenHeight = metrics.heightPixels;

				// RGBA_8888 is four bytes per pixel, which matches the ARGB_8888 bitmap
				// ScreenshotListener copies into. A 1080 by 1920 screen gives 8,294,400 bytes per
				// image, with up to four images held at once.
				imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 4);
				
				// AUTO_MIRROR makes the virtual display show the default display's contents, which
				// are rendered into the reader's surface.
				virtualDisplay = mediaProjection.createVirtualDisplay("screen_mirrored", screenWidth, screenHeight, screenDensity, 
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
				// Passing backgroundHandler makes onImageAvailable run on the capture thread, not
				// the UI thread.
				imageReader.setOnImageAvailableListener(new ScreenshotListener(), backgroundHandler);
				
			}
		}
		else if (requestCode == 101) {
			// Recording path: the projection is handed to ScreenRecorder, and the broadcast starts
			// the recording. A refused consent gives no projection, and nothing is started.
			mediaProjection = projectionManager.getMediaProjection(resultCode, data);
			if (mediaProjection != null) {
				ScreenRecorder.getInstance(getApplicationContext(), StoragePaths.recordingDir).setMediaProjection(mediaProjection);
			
				Intent intent = new Intent();
				intent.setAction("com.cyrodor.screen_rec.RECORD_START");
				getApplicationContext().sendBroadcast(intent);
			}
			finish();
		}
		else if (requestCode == 200) {
			// On M and above, handleIntent is skipped when the overlay permission is still
			// missing, and the activity stays open.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.canDrawOverlays(this)) {
					handleIntent(data);
				}
			}
			else {
				handleIntent(data);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before anything else touches resources.
		killIfReplacing();
		
		// check if we have permission to allow our application to display over other apps
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			shouldShowRequestPermissionRationale("android.permission.SYSTEM_ALERT_WINDOW");
			isPermissionGranted(null, "android.permission.SYSTEM_ALERT_WINDOW");
			// On M and above this may show a rationale dialog, and the overlay dialog below may
			// then open over it.
			requestMissingPermissions();
		}

		// The overlay dialogs finish the activity from either button. handleIntent still runs
		// right after, without waiting for the user's answer.
		if (!hasOverlayPermission(this)) {
			requestOverlayPermission(this);
		}

		
		handleIntent(getIntent());
	}
	
	private void killIfReplacing() {
		// A null Resources object is the only trigger; the whole process of this app is then
		// killed.
		if (getResources() == null) {
			Log.w(logTag, "app is replacing...kill");
			Process.killProcess(Process.myPid());
		}
	}
	
	/**
	 * Below M, the first matching ROM check wins, in the order Miui, Meizu, Huawei, 360, other.
	 * With no match, or on M and above, checkOverlayPermission decides.
	 */
	private boolean hasOverlayPermission(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if(RomDetector.isMiui())
		    {
		        return hasMiuiOverlayPermission(context);
		    }
		    else if(RomDetector.isMeizu())
		    {
		        return hasMeizuOverlayPermission(context);
		    }
		    else if(RomDetector.isHuawei())
		    {
		        return hasHuaweiOverlayPermission(context);
		    }
		    else if(RomDetector.is360())
		    {
		        return hasRom360OverlayPermission(context);
		    }
		    else if(RomDetector.isOtherRom())
		    {
		        return hasOtherRomOverlayPermission(context);
		    } 
		}
	    return checkOverlayPermission(context);
	}
	
	private boolean hasMiuiOverlayPermission(Context context)
    { 
        return MiuiOverlayPermission.checkPermission(context);
    }
     
    private boolean hasMeizuOverlayPermission(Context context)
    {
        return MeizuOverlayPermission.checkPermission(context);
    }
     
    private boolean hasHuaweiOverlayPermission(Context context)
    {
        return HuaweiOverlayPermission.checkPermission(context);
    }
     
    private boolean hasRom360OverlayPermission(Context context)
    {
        return Rom360OverlayPermission.checkPermission(context);
    }
     
    private boolean hasOtherRomOverlayPermission(Context context)
    {
        return OtherRomOverlayPermission.checkPermission(context);
    }
     
    /**
     * Meizu always uses its own check. Otherwise, on M and above, Settings.canDrawOverlays is
     * called through reflection, and result stays true if the reflection throws. Below M on other
     * ROMs the answer is always true.
     */
    private boolean checkOverlayPermission(Context context)
    {
        if(RomDetector.isMeizu()){
            return hasMeizuOverlayPermission(context);
        }
         
        Boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try {
                Method canDrawOverlays = Settings.class.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (Boolean) canDrawOverlays.invoke(null, context);
            }
            catch (Exception e) {
                Log.e(logTag, Log.getStackTraceString(e));
            }
        }
        return result;
    }
    
    interface PermissionCallback {
        /**
         * Called with the button the user chose in the permission dialog.
         * @param isResultOk true if the user chose to open the permission settings
         */
        void onResult(boolean isResultOk);
    }
    
    /**
     * requestStandardOverlayPermission runs after any ROM-specific request. Below M it shows a
     * further dialog only on Meizu.
     */
    private void requestOverlayPermission(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        	if(RomDetector.isMiui())
        	{
        		requestMiuiOverlayPermission(context);
        	}
        	else if(RomDetector.isMeizu())
        	{
        		requestMeizuOverlayPermission(context);
        	}
        	else if(RomDetector.isHuawei())
        	{
        		requestHuaweiOverlayPermission(context);
        	}
        	else if(RomDetector.is360())
        	{
        		requestRom360OverlayPermission(context);
        	}
        	else if(RomDetector.isOtherRom())
        	{
        		requestOtherRomOverlayPermission(context);
        	} 
        	
        }
        requestStandardOverlayPermission(context);
    }
    
    /**
     * All five ROM-specific requests share this shape: a dialog whose positive button calls that
     * ROM's applyPermission and whose negative button only logs.
     */
    private void requestRom360OverlayPermission(final Context context)
    {
        showOverlayPermissionDialog(context, new PermissionCallback()
        { 
            @Override
            public void onResult(boolean isResultOk)
            {
                if(isResultOk)
                {       
                    Rom360OverlayPermission.applyPermission(context);
                }
                else
                {
                    Log.e(logTag, "ROM:360, user manually refuse OVERLAY_PERMISSION");
                } 
            }
        });
    }
     
    private void requestHuaweiOverlayPermission(final Context context)
    {
        showOverlayPermissionDialog(context, new PermissionCallback()
        {      
            @Override
            public void onResult(boolean isResultOk)
            {
                if(isResultOk)
                {  
                    HuaweiOverlayPermission.applyPermission(context);
                }
                else
                {
                    Log.e(logTag, "ROM:huawei, user manually refuse OVERLAY_PERMISSION");
                }
            }});
    }
     
    private void requestMeizuOverlayPermission(final Context context)
    {
        showOverlayPermissionDialog(context, new PermissionCallback()
        { 
            @Override
            public void onResult(boolean isResultOk)
            {
                if(isResultOk)
                {
                    MeizuOverlayPermission.applyPermission(context);
                }
                else
                {
                    Log.e(logTag, "ROM:meizu, user manually refuse OVERLAY_PERMISSION");
                } 
            }
        });
    }
     
    private void requestMiuiOverlayPermission(final Context context)
    {
        showOverlayPermissionDialog(context, new PermissionCallback()
        {      
            @Override
            public void onResult(boolean isResultOk)
            {
                if(isResultOk)
                {  
                    MiuiOverlayPermission.applyPermission(context);
                }
                else
                {
                    Log.e(logTag, "ROM:miui, user manually refuse OVERLAY_PERMISSION");
                }
            }
        });
    }
     
    private void requestOtherRomOverlayPermission(final Context context)
    {
        showOverlayPermissionDialog(context, new PermissionCallback()
        {   
            @Override
            public void onResult(boolean isResultOk)
            {
                if(isResultOk)
                {  
                    OtherRomOverlayPermission.applyPermission(context);
                }
                else
                { 
                    Log.e(logTag, "ROM:miui, user manually refuse OVERLAY_PERMISSION");
                } 
            }
        });
    }
     
    /**
     * On Meizu the Meizu flow is used on any version. Elsewhere only M and above get a dialog,
     * which opens the system overlay settings for this package.
     */
    private void requestStandardOverlayPermission(final Context context)
    {
        if(RomDetector.isMeizu())
        {
            requestMeizuOverlayPermission(context);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                showOverlayPermissionDialog(context, new PermissionCallback()
                {
                    @Override
                    public void onResult(boolean isResultOk)
                    {
                        if(isResultOk)
                        {
                            try
                            { 
                                // The reflective lookup inside openOverlaySettings can throw; the
                                // error is logged, and the activity is finished by the dialog
                                // anyway.
                                openOverlaySettings(context);
                            } 
                            catch(Exception e)
                            {
                                Log.e(logTag, Log.getStackTraceString(e));
                            } 
                        }
                        else
                        {
                            Log.d(logTag, "user manually refuse OVERLAY_PERMISSION"); 
                        } 
                    }
                });
            }
        }
    }
     
    private void showOverlayPermissionDialog(Context context, PermissionCallback permissionCallback)
    {
        String tips = context.getString(R.string.flow_view_permission_request);
        showPermissionDialog(context, tips, permissionCallback);
    }
     
    /**
     * Each button runs the callback, which may start a settings activity, before dismissing and
     * finishing. Cancelling with Back runs neither listener and leaves the activity open.
     */
    private void showPermissionDialog(final Context context, String tips, final PermissionCallback permissionCallback)
    { 
        new AlertDialog.Builder(context).setCancelable(true).setTitle("").setMessage(tips)
        .setPositiveButton(context.getString(R.string.goto_permission_setting), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                permissionCallback.onResult(true);
                dialog.dismiss();
                finish();
            }
        })
        .setNegativeButton(context.getString(R.string.exit),new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                permissionCallback.onResult(false);
                dialog.dismiss();
                finish();  
            }
        })
        .create()
        .show();  
    }

    /**
     * The action name is read reflectively from the Settings constant. FLAG_ACTIVITY_NEW_TASK
     * allows a non-activity context to start it, and the "package:" URI opens this app's entry.
     */
    public static void openOverlaySettings(Context context) throws IllegalAccessException, NoSuchFieldException
    {
        Field field = Settings.class.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
        Intent intent = new Intent(field.get(null).toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("package:" + context.getPackageName())); 
        context.startActivity(intent);
    }
    
    /**
     * Each failed check adds the manifest name to permissions and a readable label to
     * missingPermissions, so the two lists always have the same length. Rationale-pending
     * permissions count as granted and are not asked for.
     */
    private void requestMissingPermissions() {
    	
		ArrayList<String> permissions = new ArrayList<String>();
		ArrayList<String> missingPermissions = new ArrayList<String>();

		// check for WRITE_EXTERNAL_STORAGE permission

		if (!isPermissionGranted(permissions, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			missingPermissions.add("Write on storage");
		}

		// check for READ_PHONE_STATE permission
		if (!isPermissionGranted(permissions, "android.permission.READ_PHONE_STATE")) {
			missingPermissions.add("Phone state");
		}
		
		// check for INTERNET permission
		if (!isPermissionGranted(permissions, "android.permission.INTERNET")) {
			missingPermissions.add("Internet");
		}
		
		// check for ACCESS_NETWORK_STATE permission
		if (!isPermissionGranted(permissions, "android.permission.ACCESS_NETWORK_STATE")) {
			missingPermissions.add("Network state");
		}
		
		// check for ACCESS_WIFI_STATE permission
		if (!isPermissionGranted(permissions, "android.permission.ACCESS_WIFI_STATE")) {
			missingPermissions.add("Wifi state");
		}
		
		// check for READ_EXTERNAL_STORAGE permission
		if (!isPermissionGranted(permissions, "android.permission.READ_EXTERNAL_STORAGE")) {
			missingPermissions.add("Read storage");
		}

		// check for WAKE_LOCK permission
		if (!isPermissionGranted(permissions, "android.permission.WAKE_LOCK")) {
			missingPermissions.add("Wake lock");
		}

		// check for VIBRATE permission
		if (!isPermissionGranted(permissions, "android.permission.VIBRATE")) {
			missingPermissions.add("Vibrate");
		}

		// check for billing service
		if (!isPermissionGranted(permissions, "com.android.vending.BILLING")) {
			missingPermissions.add("Billing");
		}

		if (permissions.size() > 0 && missingPermissions.size() > 0) {
			
			// With storage write and vibrate missing, the text reads "You need to grant access to
			// Write on storage, Vibrate".
			String missingPermissionsString = "You need to grant access to " +
					missingPermissions.get(0);
			
			for (int i = 1; i < missingPermissions.size(); i++)
				missingPermissionsString += ", " + missingPermissions.get(i);
	
			showRationaleDialog(missingPermissionsString, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// Request code 200 asks for exactly the permissions collected above.
						MainActivity.this.requestPermissions(
							permissions.toArray(new String[permissions.size()]), 200);
					}
				}
			});
		}
    }
    
    private void showRationaleDialog(String permissionsString, DialogInterface.OnClickListener okListener) {
    	// Cancel has no listener; it only dismisses the dialog.
    	new AlertDialog.Builder(this).setMessage(permissionsString).setPositiveButton("OK", okListener)
    		.setNegativeButton("Cancel", null).create().show();
    }
    
    /**
     * Below API M this is always true. A permission for which a rationale should be shown also
     * counts as granted. A missing one is added to requestedPermissions, where a list is given.
     */
    private boolean isPermissionGranted(List<String> requestedPermissions, String permission) {
		boolean granted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) ||
				shouldShowRequestPermissionRationale(permission);
		
		if (!granted && requestedPermissions != null) {
			requestedPermissions.add(permission);
		}
		return granted;
	}
	 
    /**
     * Extras are checked in the order "450", "451", "452", then "420". With only "420" set nothing
     * happens here, and the service connection handles it. For "452" the service may not be bound
     * yet on a first launch, so the connection callback also handles exit.
     */
    private void handleIntent(Intent intent) {
    	if (intent.getBooleanExtra("450", false)) {
    		takeScreenshot();
    	}
    	else if (intent.getBooleanExtra("451", false)) {
    		startScreenRecording();
    	}
    	else if (intent.getBooleanExtra("452", false)) {
    		if (mainService != null)
    			mainService.requestExit();
    		
    		finish();
    	}
    	else if (!intent.getBooleanExtra("420", false)) {
			startAndBindService();
			finish();
    	}
    }
	
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Ends the capture thread once its queued work is done.
	    if (backgroundHandler != null) {
	    	backgroundHandler.getLooper().quitSafely();
	    }
	}

	@Override
	protected void onStart () {
	    super.onStart();
	    Intent intent = new Intent(this, MainService.class);
	    // Binds on every start; the connection unbinds itself in its first callback, so the
	    // binding only delivers the service reference.
	    getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop () {
	    super.onStop ();
	}
	
	public void updateServiceState() {

	}
	
	public void takeScreenshot() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  
			// Cleared so the first frame of this capture is saved.
			screenshotTaken = false;
			startScreenCapture(100);
		}
	}
	
	public void startScreenRecording() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  
			startScreenCapture(101);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	class ScreenshotListener implements ImageReader.OnImageAvailableListener {

		private ScreenshotListener() {
		}

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onImageAvailable(ImageReader reader) {

			FileOutputStream fileOutputStream = null;
			Bitmap overlappedBitmap = null;
			Bitmap realBitmap = null;

			try {
				Log.v("Record", "in OnImageAvailable");
				// acquireLatestImage drops older queued frames and can return null when none is
				// ready. The loop retries up to 100 times without delay.
				Image image = reader.acquireLatestImage();
				
				int attemptsLeft = 100;
				
				while (image == null && attemptsLeft > 0) {
					try { 
						image = reader.acquireLatestImage();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					attemptsLeft--;
				}

				if (!screenshotTaken) {
					String imagePath = null;

					if (image != null) {
						try {
							Image.Plane[] planes = image.getPlanes();
							ByteBuffer buffer = planes[0].getBuffer();
							
							if (buffer != null) { 
								buffer.rewind();
								
								int pixelStride = planes[0].getPixelStride();
								int rowStride = planes[0].getRowStride();
								// Rows may be wider than the image. With width 1080, pixelStride 4
								// and rowStride 4352, the padding is 4352 - 4320 = 32 bytes, that
								// is 8 pixels, so the bitmap is 1088 pixels wide before the crop.
								int rowPadding = rowStride - pixelStride * image.getWidth();
	
								// create bitmap
								overlappedBitmap = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
								overlappedBitmap.copyPixelsFromBuffer(buffer);
								// The crop to the screen size drops the padding columns; the image
								// has that size because the reader was created from the same
								// metrics.
								realBitmap = Bitmap.createBitmap(overlappedBitmap, 0, 0, screenWidth, screenHeight);

								// compress and save image
								Date d = new Date(System.currentTimeMillis());
								String dateString = dateFormat.format(d);

								imagePath = StoragePaths.screenshotDir + "screenshot_" + dateString + ".jpg";
								final File file = new File(imagePath);

								fileOutputStream = new FileOutputStream(file);

								// Quality 100. When compress returns false, no result is shown and
								// no gallery entry is added.
								boolean compress = realBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
								
								Log.v("screenhot", imagePath);

								image.close();

								reader.setOnImageAvailableListener(null, null);

								// One frame is enough, so the projection stops right after it.
								mediaProjection.stop();

								if (compress) {
									screenshotTaken = true;
									mainService.showScreenshotResult(imagePath);
									addImageToGallery(imagePath, getApplicationContext());
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						finally {
							if (fileOutputStream != null) {
								try {
									fileOutputStream.close();
								}
								catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							if (realBitmap != null) {
								realBitmap.recycle();
							}
							else if (overlappedBitmap != null) {
								overlappedBitmap.recycle();
							}

							if (image != null) {
								image.close();
							}
							
							// Teardown happens on every path once an image was acquired, and the
							// else branch does the same when none arrived after 100 attempts.
							stopScreenCapture();
						}
					}
					else {
						stopScreenCapture();
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
