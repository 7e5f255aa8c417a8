/*
 * Runs a full-screen camera capture screen: a preview view with a focus mark and three image
 * buttons, plus key and touch handling, all leading to PreviewView actions. The picture callback
 * built in the constructor passes each captured JPEG to savePicture, which may decode it, shrink
 * it, turn it using the accelerometer reading, and recompress it under a size cap kept in shared
 * preferences. The bytes go to CameraCache, with a fixed external-storage file as the fallback.
 * The static getCamera lets the caller fetch that result; each time it finds the cache empty it
 * lowers the stored cap for the next capture. A broadcast receiver registered in onCreate and
 * unregistered in onDestroy prints messages that the back button sends.
 */
package org.valravia.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;


public class Camera extends Activity
{
	private static final String LOGTAG = "Camera_Preview";
	
	/**
	 * One preferences file holds both the button image resource ids written by the static setters
	 * and the current maximum picture size that getCamera lowers and savePicture reads.
	 */
	private static final String SHARED_PREFERENCES_NAME = "dog_camera";
	private static final String MAX_CAMERA_SIZE = "MAX_CAMERA_SIZE";
	private static final String CAMERA_BUTTON_IMAGE = "CAMERA_BUTTON_IMAGE";
	private static final String SWITCH_BUTTON_IMAGE = "SWITCH_BUTTON_IMAGE";
	private static final String BACK_BUTTON_IMAGE = "BACK__BUTTON_IMAGE";

	public static final String EXTRA_OUTPUT_FILE = "extra_output_file";
	public static final String EXTRA_AUTO_ADJUST_DIRECTION = "EXTRA_AUTO_ADJUST_DIRECTION";

	public static final String ACTION_CAPTURE = "org.valravia.camera.Camera";

	/**
	 * Byte caps for a saved picture: 458752, 393216 and 327680 bytes. The stored cap starts at the
	 * first and only ever steps down to the next.
	 */
	private static final int MAX_CAMERA_SIZE1 = 448 * 1024;
	private static final int MAX_CAMERA_SIZE2 = 384 * 1024;
	private static final int MAX_CAMERA_SIZE3 = 320 * 1024;

	private PreviewView cameraView;
	private TextView focusView;
	private ImageButton cameraButton;
	private ImageButton switchButton;
	private ImageButton backButton;

	private SharedPreferences sharedPrefs;

	/**
	 * Set in the constructor so that it exists before onCreate; takePicture hands it to the
	 * preview view.
	 */
	private android.hardware.Camera.PictureCallback pictureCallback;

	/**
	 * Direction code from calcSensor (1 to 4), passed to BitmapUtil and returned to the caller as
	 * the "angle" extra. savePicture resets it to 1 once it has turned the bitmap itself.
	 */
	private int cameraAngle;

	private SensorManager sensorMgr;
	private Sensor sensor;

	/**
	 * Accelerometer axis readings truncated to int, written by the listener in initSensor and read
	 * only by calcSensor.
	 */
	private int x;
	private int y;
	private int z;

	/**
	 * Holds the activity itself, so the views and static-style calls can use it as their Context;
	 * it is set in onCreate and cleared in onDestroy.
	 */
	private Camera context;
	
	/**
	 * SendB sends, and registerBoradcastReceiver listens for, this same action under this same
	 * permission, so the back button's message comes back to this activity's own receiver.
	 */
	private final String ACTION_NAME = "发送广播";
	private final String PERMISSION_NAME = "seat.bluetooth.smartfinder.permission.BROADCAST";


    /**
     * Unregisters the receiver that onCreate registers, then drops references to views, sensor
     * objects and preferences.
     */
    @Override
    protected void onDestroy() {
    	unregisterReceiver(mBroadcastReceiver); 
        cameraButton = null;
        focusView = null;
        cameraView = null;

        sensorMgr = null;
        sensor = null;

        sharedPrefs = null;

        context = null;

        super.onDestroy();
    }

	/**
	 * Any exception here is swallowed. In that case x, y and z stay 0, which calcSensor maps to
	 * direction 2.
	 */
	private void initSensor()
	{
		try
		{
			sensorMgr = ((SensorManager) getSystemService(SENSOR_SERVICE));

			SensorEventListener lsn = new SensorEventListener()
			{
				public void onSensorChanged(SensorEvent e)
				{
					x = (int) e.values[0];
					y = (int) e.values[1];
					z = (int) e.values[2];
				}

				public void onAccuracyChanged(Sensor s, int accuracy)
				{
				}
			};

			sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			sensorMgr.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		catch (Exception e)
		{
		}
	}

    /**
     * The checks run in order, so the first match wins. For example, x=-7 and y=-8 gives 4 because
     * y is tested first; x=6 and y=0 gives 1; x=0 and y=0 gives 2.
     */
    private void calcSensor()
    {
    	if (y <= -6)
      		this.cameraAngle = 4;
      	else if (x <= -6)
      		this.cameraAngle = 3;
      	else if (x >= 5)
      		this.cameraAngle = 1;
      	else
      		this.cameraAngle = 2;
    }

    /**
     * The order matters: sharedPrefs must be set before createContentView reads the button images,
     * and the buttons must exist before initView attaches listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	try
    	{
    		super.onCreate(savedInstanceState);

    		Log.i(LOGTAG, "onCreate()...");
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		context = this;
    		sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    		initSensor();
    		setContentView(createContentView());
    		initView();
    	}
      	catch (Exception e)
      	{
      		Log.e(LOGTAG, "onCreate()...", e);
      	}
      	
      	// This runs outside the try block, so the receiver is registered even when view setup
      	// fails, and onDestroy can still unregister it.
      	registerBoradcastReceiver();
   
    }
    
    
    /**
     * Broadcasts txt under the "Main" extra. Only receivers that hold PERMISSION_NAME get it.
     */
    void SendB(String txt)
    {
    	Intent mIntent = new Intent(ACTION_NAME);
    	mIntent.putExtra("Main", txt);
    	//发送广播
    	sendBroadcast(mIntent, PERMISSION_NAME);
    }
    /**
     * Handles only intents with ACTION_NAME and prints the "Main" text through log.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {    
        //当接收到Broadcast的时候，会自动回调这个方法    
        //所以我们可以在这个方法里面进行数据的接收    
        @Override    
        public void onReceive(Context context, Intent intent) {    
            String action = intent.getAction(); 
            if(action.equals(ACTION_NAME))
            {
            	Bundle bundle = intent.getExtras();
            	String msg = bundle.getString("Main");
            	log(msg);
            }
        }    
    };

    public void registerBoradcastReceiver() {    
        IntentFilter myIntentFilter = new IntentFilter();    
        myIntentFilter.addAction(ACTION_NAME);      
        //注册广播              
        registerReceiver(mBroadcastReceiver, myIntentFilter, PERMISSION_NAME, null);    
    }  

    /**
     * The preview fills the frame, the "+" focus mark is centred, the shutter button sits at the
     * right middle, the switch button at the top left and the back button at the bottom left.
     */
    private View createContentView()
    {
    	Log.i(LOGTAG, "createContentView()...");

    	RelativeLayout frame = new RelativeLayout(this.context);
    	RelativeLayout.LayoutParams frameLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

    	frame.setLayoutParams(frameLp);
    	frame.setGravity(Gravity.CENTER);

    	this.cameraView = new PreviewView(this.context);

    	RelativeLayout.LayoutParams cameraViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

    	this.cameraView.setLayoutParams(cameraViewLp);

    	this.focusView = new TextView(this.context);

    	RelativeLayout.LayoutParams focusViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	focusViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
    	this.focusView.setLayoutParams(focusViewLp);
    	this.focusView.setTextSize(20.0F);
    	this.focusView.setText("+");
    	this.focusView.setGravity(Gravity.CENTER);
    	this.cameraButton = new ImageButton(this.context);

    	RelativeLayout.LayoutParams cameraButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	cameraButtonLp.addRule(RelativeLayout.CENTER_VERTICAL);
    	cameraButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	this.cameraButton.setLayoutParams(cameraButtonLp);
    	this.cameraButton.setBackgroundColor(Color.TRANSPARENT);
    	this.cameraButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    	// A stored value of 0 means no image was set, so the button keeps its default look.
    	int resId = this.sharedPrefs.getInt(CAMERA_BUTTON_IMAGE, 0);

    	if (resId != 0)
      		this.cameraButton.setImageResource(resId);

    	this.switchButton = new ImageButton(this.context);

    	RelativeLayout.LayoutParams switchButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	switchButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	switchButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	this.switchButton.setLayoutParams(switchButtonLp);
    	this.switchButton.setBackgroundColor(Color.TRANSPARENT);
    	this.switchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    	int resSwitchId = this.sharedPrefs.getInt(SWITCH_BUTTON_IMAGE, 0);

    	if (resSwitchId != 0)
      		this.switchButton.setImageResource(resSwitchId);
    	
    	this.backButton = new ImageButton(this.context);

    	RelativeLayout.LayoutParams backButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	backButtonLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	backButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	this.backButton.setLayoutParams(backButtonLp);
    	this.backButton.setBackgroundColor(Color.TRANSPARENT);
    	this.backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    	int resBackId = this.sharedPrefs.getInt(BACK_BUTTON_IMAGE, 0);

    	if (resBackId != 0)
      		this.backButton.setImageResource(resBackId);

    	frame.addView(this.cameraView);
    	frame.addView(this.focusView);
    	frame.addView(this.cameraButton);
    	frame.addView(this.backButton);

    	// The switch button is added to the layout only when the device reports more than one
    	// camera, although initView still gives it a listener.
    	if (this.cameraView.getNumberOfCameras() > 1)
      		frame.addView(this.switchButton);

    	return frame;
    }

	/**
	 * The id is read only in createContentView, so a change shows up the next time the activity is
	 * created.
	 */
	public static void setCameraButtonImage(Context context, int resId)
	{
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

	    editor.putInt(CAMERA_BUTTON_IMAGE, resId);

	    editor.commit();
	}

	public static void setSwitchButtonImage(Context context, int resId)
	{
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

	    editor.putInt(SWITCH_BUTTON_IMAGE, resId);

	    editor.commit();
	}
	
	public static void setBackButtonImage(Context context, int resId)
	{
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

	    editor.putInt(BACK_BUTTON_IMAGE, resId);

	    editor.commit();
	}

	/**
	 * Returns the last saved picture and clears the cache. If the cache was empty, it first lowers
	 * the stored cap one step and then tries the fallback file. It returns null when neither
	 * source has data.
	 */
	public static byte[] getCamera(Context context)
	{
		byte[] data = CameraCache.getCamera(context);

	    CameraCache.clearCamera(context);

	    if (data == null)
	    {
	    	SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

	    	// For example, a stored 458752 becomes 393216, and 393216 becomes 327680. 327680 is
	    	// left as it is, so the cap never drops below the third size.
	    	int maxCameraSize = sp.getInt(MAX_CAMERA_SIZE, MAX_CAMERA_SIZE1);
	    	if (MAX_CAMERA_SIZE1 == maxCameraSize)
	    	{
	    		SharedPreferences.Editor editor = sp.edit();
	    		editor.putInt(MAX_CAMERA_SIZE, MAX_CAMERA_SIZE2);
	    		editor.commit();
	    	}
	    	else if (MAX_CAMERA_SIZE2 == maxCameraSize)
	    	{
	    		SharedPreferences.Editor editor = sp.edit();
	    		editor.putInt(MAX_CAMERA_SIZE, MAX_CAMERA_SIZE3);
	    		editor.commit();
	    	}

	    	// This is the same path that savePicture writes to when CameraCache.putCamera fails.
	    	String filename = Environment.getExternalStorageDirectory().getPath() + "/mycamera.jpg";
	    	File cameraFile = new File(filename);

	    	if (cameraFile.exists())
	    	{
	    		FileInputStream fis = null;
	    		try
	    		{
	    			fis = new FileInputStream(cameraFile);
	    			int length = fis.available();
	    			byte[] buf = new byte[length];
	    			fis.read(buf);
	    			data = buf;
	    		}
	    		catch (IOException e)
	    		{
	    			Log.e(LOGTAG, "getCamera()...", e);
	    		}
	    		finally
	    		{
	    			if (fis != null)
	    			{
	    				try
	    				{
	    					fis.close();
	    				}
	    				catch (IOException e)
	    				{
	    					Log.e(LOGTAG, "getCamera()...", e);
	    				}
	    			}
	    		}
	    	}
	    }

	    return data;
	}

	  
	/**
	 * KEYCODE_CAMERA has no break, so after logging it falls through to the same capture path as
	 * DPAD_CENTER. A failed capture hands the key to the default handling instead of consuming it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.i(LOGTAG, "onKeyDown()...");
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_CAMERA:
			
				Log.v(LOGTAG, "KeyEvent.KEYCODE_CAMERA");
			case KeyEvent.KEYCODE_DPAD_CENTER:
				try
				{
				    takePicture();
				}
		        catch (Exception e)
		        {
		        	Log.e(LOGTAG, "onKeyDown()...", e);
		        	return super.onKeyDown(keyCode, event);
		        }
		        return true;
			
		    // Back cancels with RESULT_CANCELED rather than the default back behaviour.
		    case KeyEvent.KEYCODE_BACK:
		    	try
		    	{
		    		Log.v(LOGTAG, "KeyEvent.KEYCODE_BACK");
		    		this.cancelCamera();
		    	}
		        catch (Exception e)
		        {
		        	Log.e(LOGTAG, "onKeyDown()...", e);
		        	return super.onKeyDown(keyCode, event);
		        }
		        return true;
		}

	    return super.onKeyDown(keyCode, event);
	}
	  

    /**
     * Only ACTION_DOWN starts a focus; the event still goes to the superclass afterwards.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
    	try
    	{
	    	if (event.getAction() == MotionEvent.ACTION_DOWN)
	    	{
	    		this.autoFocus();
	    	}
	    }
    	catch (Exception e)
    	{
    		Log.e(LOGTAG, "onTouchEvent()...", e);
    	}

    	return super.onTouchEvent(event);
    }

    /**
     * Only the back button sends the broadcast before finishing; the back key goes through
     * cancelCamera instead and sets a cancelled result.
     */
    private void initView()
    {
    	this.cameraButton.setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			Camera.this.takePicture();
    		}
    	});
    	this.switchButton.setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			Camera.this.switchCamera();
    		}
    	});
    	this.backButton.setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			SendB("ToMainActivity");
    			
    			Camera.this.finish();
    		}
    	});
    }

    /**
     * The picture is decoded only when it must change: when it exceeds the cap, when the caller
     * asked for auto adjustment, or when the front camera is used with an even direction.
     * Otherwise the raw bytes are stored untouched.
     */
    private void savePicture(byte[] data)
    {
    	try
    	{
      		Log.i(LOGTAG, "data size: " + data.length / 1024 + "KB");

      	    Intent intent = getIntent();
      	    Bitmap bmpNew = null;
      	    Bitmap bmpOld = null;
	        calcSensor();
      	    // The direction is kept before the branches below may reset cameraAngle to 1, so the
      	    // front-camera test still sees the sensor value.
      	    int degree = this.cameraAngle;
      	    boolean autoAdjustDirection = getIntent().getBooleanExtra(EXTRA_AUTO_ADJUST_DIRECTION, false);
        	int maxCameraSize = sharedPrefs.getInt(MAX_CAMERA_SIZE, MAX_CAMERA_SIZE1);

        	// An oversized picture is always resized first. It is turned only if the caller set
        	// EXTRA_AUTO_ADJUST_DIRECTION.
        	if (data.length > maxCameraSize)
        	{
        		bmpOld = BitmapFactory.decodeByteArray(data, 0, data.length);
        		bmpNew = BitmapUtil.resizeBitmapAndRecycleRawBitmap(bmpOld);
      			if (autoAdjustDirection)
      			{
      				bmpNew = BitmapUtil.adjustDirectionAndRecycleRawBitmap(bmpNew, this.cameraAngle);
      				this.cameraAngle = 1;
      			}
      		}
      		else if (autoAdjustDirection)
      		{
      			bmpOld = BitmapFactory.decodeByteArray(data, 0, data.length);
      			bmpNew = BitmapUtil.adjustDirectionAndRecycleRawBitmap(bmpOld, this.cameraAngle);
      			this.cameraAngle = 1;
      		}

      		// With the front camera and direction 2 or 4, one extra turn with code 3 is applied,
      		// on the already processed bitmap if there is one, or else on a fresh decode.
      		if (("front".equals(this.cameraView.getCameraState())) && (degree % 2 == 0))
      		{
      			if (bmpNew != null)
      			{
      				bmpNew = BitmapUtil.adjustDirectionAndRecycleRawBitmap(bmpNew, 3);
      			}
      			else
      			{
      				bmpOld = BitmapFactory.decodeByteArray(data, 0, data.length);
      				bmpNew = BitmapUtil.adjustDirectionAndRecycleRawBitmap(bmpOld, 3);
      			}
      		}

      		if (bmpNew != null)
      		{
      			// The bytes are recompressed under maxCameraSize only when processing produced a
      			// bitmap other than the one decoded.
      			if (bmpNew != bmpOld)
      			{
      				data = BitmapUtil.compressBitmap(bmpNew, maxCameraSize, 100);
      			}

      			if (!bmpNew.isRecycled())
      			{
      				bmpNew.recycle();
   				}
		    }

		    // The extra is put on the activity's own intent, and that intent is what setResult
		    // returns to the caller.
		    intent.putExtra("angle", this.cameraAngle);
		    Log.i(LOGTAG, "data size: " + data.length / 1024 + "KB");
		
		    // The optional caller-chosen file gets a copy in addition to the cache or fallback
		    // storage below.
		    String filename = getIntent().getStringExtra(EXTRA_OUTPUT_FILE);
		    if (filename != null) {
		        outputDataToFile(filename, data);
		    }
		
		    // RESULT_OK means the bytes reached either the cache or the fallback file.
		    // RESULT_CANCELED means both failed, or an exception was thrown earlier.
		    if (CameraCache.putCamera(this.context, data))
		    {
		    	setResult(RESULT_OK, getIntent());
		    }
		    else
		    {
		    	filename = Environment.getExternalStorageDirectory().getPath() + "/mycamera.jpg";
		    	if (outputDataToFile(filename, data))
		    		setResult(RESULT_OK, getIntent());
		    	else
		    		setResult(RESULT_CANCELED);
		    }
    	}
    	catch (Exception e)
    	{
    		Log.e(LOGTAG, "savePicture()...", e);
    		setResult(RESULT_CANCELED);
    	}
    	finally 
    	{
    		Toast.makeText(this, "Successful to save picture in ...", 500).show();
    	}
    }
  
	/**
	 * Returns true only when the write and flush both succeed. A null filename, or any exception,
	 * gives false, and the stream is closed whenever it was opened.
	 */
	private boolean outputDataToFile(String filename, byte[] data)
	{
		BufferedOutputStream out = null;
		if (filename != null)
		{
			try
			{
		        File cameraFile = new File(filename);
		        out = new BufferedOutputStream(new FileOutputStream(cameraFile));
		        out.write(data);
		        out.flush();
		        return true;
		    }
		    catch (Exception e)
		    {
		    	Log.e(LOGTAG, "outputDataToFile()...", e);
		    }
		    finally
		    {
		    	if (out != null)
		    		try
		    		{
		    			out.close();
		    		}
		    		catch (IOException e)
		    		{
		    	    	e.printStackTrace();
		        	}
		    }
		}
		else if (out != null)
		{
			try
			{
			    out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Shows the "+" mark while focusing and hides it only when focus succeeds, so after a failed
	 * focus it stays visible.
	 */
	private void autoFocus()
	{
		if (this.focusView != null) {
			this.focusView.setVisibility(View.VISIBLE);
		}
		if (this.cameraView != null) {
			this.cameraView.autoFocus(new android.hardware.Camera.AutoFocusCallback()
			{
				public void onAutoFocus(boolean success, android.hardware.Camera camera)
				{
					if ((success) && (Camera.this.focusView != null))
						Camera.this.focusView.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * The result arrives asynchronously through pictureCallback, which calls savePicture.
	 */
	private void takePicture()
	{
		Log.d(LOGTAG, "takePicture()...");
		if (this.cameraView != null)
			this.cameraView.takePicture(this.pictureCallback);
	}

	private void switchCamera()
	{
		Log.d(LOGTAG, "switchCamera()...");
		if (this.cameraView != null)
			this.cameraView.switchCamera();
	}

	/**
	 * Sets the cancelled result on the original intent before finishing, so the caller gets that
	 * intent's extras back.
	 */
	private void cancelCamera()
	{
		Log.d(LOGTAG, "cancelCamera()...");
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}

	/**
	 * Prints to standard output with a millisecond timestamp and a "C_" prefix.
	 */
	private void log(String txt)
	{
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
		String time = df.format(new Date());
		System.out.println(time + " : C_" + txt+"\n");
	}

	/**
	 * The callback is built at construction so that takePicture never passes a null callback, even
	 * before onCreate runs.
	 */
	public Camera()
	{
		this.pictureCallback = new android.hardware.Camera.PictureCallback()
	    {
			public void onPictureTaken(byte[] data, android.hardware.Camera camera)
			{
	        	savePicture(data);
	      	}
	    };
	}
}
