/*
 * An Android screen that reads an address from the "setting" extra and turns it into routing
 * broadcasts: each top-menu button sends a message tagged with that address and then closes the
 * screen, while the camera button starts the library camera activity with a timestamped output
 * path. A receiver registered for the same action and permission logs each "Main" payload it gets,
 * including those sent by SendB. Camera-screen logic also lives here: it builds a preview layout,
 * handles keys and touches, and saves picture bytes, resizing and rotating them using the
 * orientation code from calcSensor. Button images and the maximum picture size are kept in the
 * "dog_camera" shared preferences, which the static setters, getCamera and savePicture all use.
 */
package seat.bluetooth.DBB;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.valravia.camera.BitmapUtil;
import org.valravia.camera.Camera;
import org.valravia.camera.CameraCache;
import org.valravia.camera.PreviewView;

import seat.bluetooth.smartfinder.R;

public class Activity04 extends Activity {
	private static final String TAG = "Activity04";

	/**
	 * One action string is used both to send and to register the receiver, so this activity hears
	 * its own broadcasts; PERMISSION_NAME is required of senders and receivers alike.
	 */
	private final String ACTION_NAME = "发送广播";
	private final String PERMISSION_NAME = "seat.bluetooth.smartfinder.permission.BROADCAST";

	/**
	 * When true, afterTakeCamera recycles the previously kept bitmap before holding the new one.
	 */
	private boolean autoRecycle = true;
	private Bitmap bmpCurr = null;
	ImageView image = null;
	Button btn_camera = null;
	Button btn_cancel = null;
	String address = "";

	private SensorManager sensorMgr;
	private Sensor sensor;
	/**
	 * Accelerometer axes truncated to int by the sensor listener and read by calcSensor; they stay
	 * 0 until a sensor event arrives.
	 */
	private int x;
	private int y;
	private int z;
	/**
	 * Orientation code 1 to 4 set by calcSensor; savePicture resets it to 1 after rotating a
	 * bitmap.
	 */
	private int cameraAngle;

	/***** TakePhoto Action ******/

	private static final String LOGTAG = "Camera_Preview";

	/**
	 * Request code passed with the camera intent in StartPhoto.
	 */
	public static final int CAMERA_WITH_DATA = 3023;
	public static final String EXTRA_OUTPUT_FILE 
		= "extra_output_file";
	public static final String ACTION_CAPTURE = "org.valravia.camera.Camera";
    public static final String EXTRA_AUTO_ADJUST_DIRECTION = "EXTRA_AUTO_ADJUST_DIRECTION";

	private static final String SHARED_PREFERENCES_NAME 
		= "dog_camera";
	private static final String CAMERA_BUTTON_IMAGE 
		= "CAMERA_BUTTON_IMAGE";
	private static final String BACK_BUTTON_IMAGE 
		= "BACK__BUTTON_IMAGE";
	private static final String SWITCH_BUTTON_IMAGE 
		= "SWITCH_BUTTON_IMAGE";
	private static final String MAX_CAMERA_SIZE 
		= "MAX_CAMERA_SIZE";
	/**
	 * Byte limits for a saved picture: 458752, 393216 and 327680. getCamera lowers the stored
	 * limit one step on each cache miss.
	 */
	private static final int MAX_CAMERA_SIZE1 = 448 * 1024;
	private static final int MAX_CAMERA_SIZE2 = 384 * 1024;
	private static final int MAX_CAMERA_SIZE3 = 320 * 1024;

	/**
	 * Serves as the Context for the views built in createContentView and for CameraCache in
	 * savePicture.
	 */
	private Camera context = null;
	
	private PreviewView cameraView;
	private TextView focusView;
	private ImageButton cameraButton;
	private ImageButton switchButton;
	private ImageButton backButton;
	
	private SharedPreferences sharedPrefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity04);
		Log.v(TAG, "onCreate");

		// A "setting" extra must be present. The text before the first '#' becomes address, so
		// "abc#1#2" gives "abc".
		Intent mIntent4 = getIntent();
		String setting = mIntent4.getStringExtra("setting");
		log("onCreate" + setting);
		String[] separated = null;
		separated = setting.split("#");
		if (separated != null && separated.length >= 1) {
			address = separated[0];
		}

		// The drawable ids are handed to the camera library's static setters before any capture
		// starts.
		Camera.setCameraButtonImage(this,R.drawable.camera_button);
		Camera.setSwitchButtonImage(this,R.drawable.switch_button);
		Camera.setBackButtonImage(this,R.drawable.back_button);
		
		image = (ImageView) findViewById(R.id.image);
		btn_camera = (Button) findViewById(R.id.but_camera);
		btn_camera.setOnClickListener(cameraListener);
		// This must run after address is parsed, because the menu listeners capture its value at
		// this point.
		SetButtonTopMenu();
		// The matching unregisterReceiver call is in onDestroy.
		registerBoradcastReceiver();
	}

	/**
	 * The listener keeps only the latest reading of each axis. Any exception is swallowed, so
	 * without an accelerometer x, y and z stay 0 and calcSensor yields 2.
	 */
	private void initSensor() {
		try {
			sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
			SensorEventListener sensorListener = new SensorEventListener() {

				public void onAccuracyChanged(Sensor s, int accuracy) {
				}

				public void onSensorChanged(SensorEvent e) {
					x = (int) e.values[SensorManager.DATA_X];
					y = (int) e.values[SensorManager.DATA_Y];
					z = (int) e.values[SensorManager.DATA_Z];
				}

			};
			sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorMgr.registerListener(sensorListener, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
		}
	}

	/**
	 * The y test comes first, so it wins: y=-9 gives 4 even when x=7. Otherwise x=-8 gives 3, x=7
	 * gives 1, and all zeros give 2.
	 */
	private void calcSensor() {
		if (y <= -6) { // 竖拿，正
			cameraAngle = 4;
		} else if (x <= -6) {// 横拿，正
			cameraAngle= 3;
		} else if (x >= 5) { // 横拿，反
			cameraAngle = 1;
		} else {
			cameraAngle = 2;
		}
	}

	/**
	 * If external storage isn't mounted, a toast is shown but the camera still launches with no
	 * output extras. Either way this screen finishes right after the launch.
	 */
	void StartPhoto() {
		Intent intent = new Intent(this,
				org.valravia.camera.Camera.class);
		
		// 获取状态信息
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			Toast.makeText(this, R.string.alert_no_sdcard,Toast.LENGTH_LONG).show();
		} else {
			File f2=new File(Environment.getExternalStorageDirectory()
					+ "/doone/photos");
			if (!f2.exists()){
				f2.mkdirs();
			}
			
			// Every %1$t conversion reuses the one Calendar argument, so the name is 14 digits
			// (year, month, day, hour, minute, second) plus ".jpg". Two shots in the same second
			// share one name.
			String filename = Environment.getExternalStorageDirectory()
					+ "/doone/photos/"
					+ String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", Calendar
							.getInstance()) + ".jpg";
	        intent.putExtra(EXTRA_AUTO_ADJUST_DIRECTION, true);
			intent.putExtra(EXTRA_OUTPUT_FILE, filename);
		}
		startActivityForResult(intent,
				CAMERA_WITH_DATA);
		finish();// 关闭摄像头程序
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void onTakeCamera(Bitmap bitmap) {
		// 显示照片，不关闭程序
		image.setImageBitmap(bitmap);
	}

	/**
	 * While autoRecycle is false, bmpCurr isn't updated and nothing is recycled here.
	 */
	protected void afterTakeCamera(Bitmap bitmap) {
		if (isAutoRecycle()) {
			recycleBitmap(bmpCurr);
			bmpCurr = bitmap;
		}
	}

	public boolean isAutoRecycle() {
		return autoRecycle;
	}

	/**
	 * Null and already-recycled bitmaps are skipped, so repeated calls on the same bitmap are
	 * harmless.
	 */
	public void recycleBitmap(Bitmap bitmap) {
		if (null != bitmap && bitmap.isRecycled() == false) {
			bitmap.recycle();
		}
	}

	/**
	 * A sender must hold PERMISSION_NAME for its broadcast to reach this receiver. The null
	 * handler makes onReceive run on the main thread.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter, PERMISSION_NAME, null);
	}

	private void log(String txt) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy.MM.dd HH:mm:ss.SSS");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		System.out.println(str + " : 4_" + txt + "\n");
	}

	// 发送广播[Send broadcast]
	void SendB(String MessageJ) {
		Intent mIntent = new Intent(ACTION_NAME);
		mIntent.putExtra("Main", MessageJ);
		// 发送广播
		sendBroadcast(mIntent, PERMISSION_NAME);
	}

	// 监听广播[Listening Broadcast]
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 拿action做判断条件
			String action = intent.getAction();
			if (action.equals(ACTION_NAME)) {
				// The payload is read from the "Main" extra that SendB sets.
				String value = intent.getExtras().getString("Main");
				log(value);
			}
		}
	};

	public void SetButtonTopMenu() {
		// The listeners use this final copy, so any later change to address doesn't reach them.
		final String str = address;
		// Set Button T1
		ImageButton ButtonT1 = (ImageButton) findViewById(R.id.ImageButtonT01);
		ButtonT1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Message forms: "ToMainActivity#abc" here, and "ToActivity#NN#abc" for the
				// numbered buttons below.
				Activity04.this.SendB("ToMainActivity#" + str);
				Activity04.this.finish();
			}
		});
		// Set Button 1
		ImageButton Button01 = (ImageButton) findViewById(R.id.ImageButton01);
		Button01.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Activity04.this.SendB("ToActivity#01#" + str);
				Activity04.this.finish();
			}
		});
		// Set Button 2
		ImageButton Button02 = (ImageButton) findViewById(R.id.ImageButton02);
		Button02.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Activity04.this.SendB("ToActivity#02#" + str);
				Activity04.this.finish();
			}
		});
		// Set Button 3
		ImageButton Button03 = (ImageButton) findViewById(R.id.ImageButton03);
		Button03.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Activity04.this.SendB("ToActivity#03#" + str);
				Activity04.this.finish();
			}
		});
		// Set Button 5
		ImageButton Button05 = (ImageButton) findViewById(R.id.ImageButton05);
		Button05.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// ImageButton05 sends the 04 route.
				Activity04.this.SendB("ToActivity#04#" + str);
				Activity04.this.finish(); // 关闭摄像头程序
			}
		});
	}

	/*------------------------Take Picture part---------------------------*/
	private View createContentView() {
		Log.i(LOGTAG, "createContentView()...");

		RelativeLayout frame = new RelativeLayout(context);
		RelativeLayout.LayoutParams frameLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT);
		frame.setLayoutParams(frameLp);
		frame.setGravity(Gravity.CENTER);

		cameraView = new PreviewView(context);
		RelativeLayout.LayoutParams cameraViewLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT);
		cameraView.setLayoutParams(cameraViewLp);

		focusView = new TextView(context);
		RelativeLayout.LayoutParams focusViewLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		focusViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		focusView.setLayoutParams(focusViewLp);
		focusView.setTextSize(20);
		focusView.setText("+");
		focusView.setGravity(Gravity.CENTER);

		cameraButton = new ImageButton(context);
		RelativeLayout.LayoutParams cameraButtonLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		cameraButtonLp.addRule(RelativeLayout.CENTER_VERTICAL);
		cameraButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cameraButton.setLayoutParams(cameraButtonLp);
		cameraButton.setBackgroundColor(Color.TRANSPARENT);
		cameraButton.setScaleType(ScaleType.CENTER_INSIDE);
		// A stored 0 means no image was set, so the button keeps its default look.
		int resId = sharedPrefs.getInt(CAMERA_BUTTON_IMAGE, 0);
		if (0 != resId) {
			cameraButton.setImageResource(resId);
		}

		switchButton = new ImageButton(context);
		RelativeLayout.LayoutParams switchButtonLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		switchButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		switchButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		switchButton.setLayoutParams(switchButtonLp);
		switchButton.setBackgroundColor(Color.TRANSPARENT);
		switchButton.setScaleType(ScaleType.CENTER_INSIDE);
		int resSwitchId = sharedPrefs.getInt(SWITCH_BUTTON_IMAGE, 0);
		if (0 != resSwitchId) {
			switchButton.setImageResource(resSwitchId);
		}

		backButton = new ImageButton(context);
		RelativeLayout.LayoutParams backButtonLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		backButtonLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		backButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backButton.setLayoutParams(backButtonLp);
		backButton.setBackgroundColor(Color.TRANSPARENT);
		backButton.setScaleType(ScaleType.CENTER_INSIDE);
		int resBackId = sharedPrefs.getInt(BACK_BUTTON_IMAGE, 0);
		if (0 != resBackId) {
			backButton.setImageResource(resBackId);
		}

		// Add order sets drawing order, so each later view is drawn over the preview.
		frame.addView(cameraView);
		frame.addView(focusView);
		frame.addView(cameraButton);
		frame.addView(backButton);

		if (cameraView.getNumberOfCameras() > 1) {
			frame.addView(switchButton);
		}

		return frame;
	}

	/**
	 * commit writes synchronously, so createContentView sees the id as soon as this returns.
	 */
	public static void setCameraButtonImage(Context context, int resId) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		editor.putInt(CAMERA_BUTTON_IMAGE, resId);
		editor.commit();
	}

	public static void setSwitchButtonImage(Context context, int resId) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		editor.putInt(SWITCH_BUTTON_IMAGE, resId);
		editor.commit();
	}
	
	public static void setBackButtonImage(Context context, int resId) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		editor.putInt(BACK_BUTTON_IMAGE, resId);
		editor.commit();
	}

	/**
	 * Takes bytes from CameraCache and clears the cache. On a miss, the stored limit steps down
	 * one level (448K to 384K, 384K to 320K, then stays at 320K) and the bytes are read from
	 * mycamera.jpg instead. For example, a first miss with nothing stored reads the default 448K
	 * and writes 384K.
	 */
	public static byte[] getCamera(Context context) {
		byte[] ret = null;
		
		ret = CameraCache.getCamera(context);
		CameraCache.clearCamera(context);
		if (null == ret) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			int maxCameraSize = sharedPrefs.getInt(MAX_CAMERA_SIZE, 
					MAX_CAMERA_SIZE1);
			if (MAX_CAMERA_SIZE1 == maxCameraSize) {
				Editor editor = sharedPrefs.edit();
				editor.putInt(MAX_CAMERA_SIZE, MAX_CAMERA_SIZE2);
				editor.commit();
			} else if (MAX_CAMERA_SIZE2 == maxCameraSize) {
				Editor editor = sharedPrefs.edit();
				editor.putInt(MAX_CAMERA_SIZE, MAX_CAMERA_SIZE3);
				editor.commit();
			}

			String filepath = Environment.getExternalStorageDirectory().getPath() + "/mycamera.jpg";
			File file = new File(filepath);

			if (file.exists()) {
				FileInputStream fin = null;
				try {
					fin = new FileInputStream(file);
					// The buffer is sized from available() and filled with a single read call.
					int length = fin.available();
					byte[] buffer = new byte[length];
					fin.read(buffer);
					ret = buffer;
				} catch (IOException e) {
					Log.e(LOGTAG, "getCamera()...", e);
				} finally {
					if (null != fin) {
						try {
							fin.close();
							fin = null;
						} catch (IOException e) {
							Log.e(LOGTAG, "getCamera()...", e);
						}
					}
				}
			}
		}

		return ret;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown = false;

		Log.i(LOGTAG, "onKeyDown()...");
		try {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					Log.v(LOGTAG, "KeyEvent.KEYCODE_BACK");
					cancelCamera();
					isKeyDown = true;
					break;
				// With no break here, the camera key falls through and takes a picture just like
				// DPAD_CENTER.
				case KeyEvent.KEYCODE_CAMERA:
					Log.v(LOGTAG, "KeyEvent.KEYCODE_CAMERA");
				case KeyEvent.KEYCODE_DPAD_CENTER:
					takePicture();
					isKeyDown = true;
					break;
				default:
					isKeyDown = super.onKeyDown(keyCode, event);
					break;
			}
		} catch (Exception e) {
			Log.e(LOGTAG, "onKeyDown()...", e);
			isKeyDown = super.onKeyDown(keyCode, event);
		}

		return isKeyDown;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					autoFocus();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Log.e(LOGTAG, "onTouchEvent()...", e);
		}

		return super.onTouchEvent(event);
	}

	/**
	 * The buttons must already exist from createContentView. The back button sends
	 * "ToMainActivity" with no address, unlike the top-menu buttons.
	 */
	private void initView() {
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});

		switchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity04.this.SendB("ToMainActivity");
				Activity04.this.finish();
			}
		});
	}
	
	protected OnClickListener cameraListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			StartPhoto();
		}
	};
	// 拍照回调
	private PictureCallback pictureCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
			savePicture(data);
		}
	};
	
	/**
	 * The size test chooses the path. Bytes above the stored limit are decoded and resized, then
	 * rotated by cameraAngle if adjustment is on; smaller bytes are only decoded and rotated when
	 * adjustment is on. For the front camera with an even angle (2 or 4), a further rotation by 3
	 * is applied. Any new bitmap is recompressed under the limit, and the bytes then go to the
	 * requested file and to the cache, or to mycamera.jpg if the cache refuses them.
	 */
	private void savePicture(byte[] data) {
		try {
			Log.i(LOGTAG, "data size: " + data.length / 1024 + "KB");

			calcSensor();
			// degree keeps the angle from before the rotation, because cameraAngle is reset to 1
			// once a bitmap is rotated.
			int degree = cameraAngle;
			Bitmap lastbitmap = null;
			// This reads the extra from this activity's own intent, not from the one built in
			// StartPhoto.
			boolean adjustDirection = getIntent().getBooleanExtra(EXTRA_AUTO_ADJUST_DIRECTION, false);
			
			Bitmap bitmap = null;
			int maxCameraSize = sharedPrefs.getInt(Activity04.MAX_CAMERA_SIZE, 
					Activity04.MAX_CAMERA_SIZE1);
			if (data.length > maxCameraSize) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				lastbitmap = BitmapUtil.resizeBitmapAndRecycleRawBitmap(bitmap);

				if (adjustDirection) {
					lastbitmap = 
						BitmapUtil.adjustDirectionAndRecycleRawBitmap(lastbitmap, cameraAngle);
					cameraAngle = 1;
				}
			} else {
				if (adjustDirection) {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					lastbitmap = 
						BitmapUtil.adjustDirectionAndRecycleRawBitmap(bitmap, cameraAngle);
					cameraAngle = 1;
				}
			}
			if ("front".equals(cameraView.getCameraState()) 
					&& (0 == (degree % 2))) {
				if (null != lastbitmap) {
					lastbitmap = BitmapUtil.adjustDirectionAndRecycleRawBitmap(lastbitmap, 3);
				} else {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					lastbitmap = BitmapUtil.adjustDirectionAndRecycleRawBitmap(bitmap, 3);
				}
			}
			if (null != lastbitmap) {
				if (bitmap != lastbitmap) {
					// Quality 100 is passed along with maxCameraSize as the size bound.
					data = BitmapUtil.compressBitmap(lastbitmap, maxCameraSize, 100);
				}
				if (!lastbitmap.isRecycled()) {
					lastbitmap.recycle();
					lastbitmap = null;
				}
			}
			
			// The angle goes into the activity's own intent, which is passed to setResult below,
			// so the caller receives it.
			getIntent().putExtra("angle", cameraAngle);
			Log.i(LOGTAG, "data size: " + data.length / 1024 + "KB");
			
			// Output data to file.
			String outputFile = getIntent().getStringExtra(EXTRA_OUTPUT_FILE);
			if (null != outputFile) {
				outputDataToFile(outputFile, data);
			}
			
			// The result is OK if either the cache or the fallback file takes the data; otherwise
			// it is CANCELED, and any exception above also yields CANCELED.
			if (CameraCache.putCamera(context, data)) {
				setResult(RESULT_OK, getIntent());
			} else if (outputDataToFile(Environment.getExternalStorageDirectory().getPath() 
					+ "/mycamera.jpg", data)) {
				setResult(RESULT_OK, getIntent());
			} else {
				setResult(RESULT_CANCELED);
			}
		} catch (Exception e) {
			Log.e(LOGTAG, "savePicture()...", e);
			setResult(RESULT_CANCELED);
		}
	}
	
	/**
	 * Returns true only once the write and flush succeed; a null path or any exception gives
	 * false, and a failed close doesn't change the result.
	 */
	private boolean outputDataToFile(String file, byte[] data) {
		BufferedOutputStream bos = null;
		boolean ret = false;

		if (null != file) {
			try {
				File outputFile = new File(file);
				bos = new BufferedOutputStream(new FileOutputStream(outputFile));
				bos.write(data);
				bos.flush();
				ret = true;
			} catch (Exception e) {
				Log.e(LOGTAG, "outputDataToFile()...", e);
				ret = false;
			} finally {
				if (null != bos) {
					try {
						bos.close();
						bos = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			ret = false;
		}

		return ret;
	}
	// 自动对焦
	private void autoFocus() {
		if (null != focusView) {
			focusView.setVisibility(View.VISIBLE);
		}
		
		if (null != cameraView) {
			cameraView.autoFocus(new AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, android.hardware.Camera camera) {
					if (success) {
						if (null != focusView) {
							focusView.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}
	}

	/**
	 * The capture completes asynchronously through pictureCallback.
	 */
	private void takePicture() {
		Log.d(LOGTAG, "takePicture()...");
		if (null != cameraView) {
			cameraView.takePicture(pictureCallback);
		}
	}
	
	private void switchCamera() {
		Log.d(LOGTAG, "takePicture()...");
		if (null != cameraView) {
			cameraView.switchCamera();
		}
	}

	private void cancelCamera() {
		Log.d(LOGTAG, "cancelCamera()...");
		// The activity's own intent is returned with the cancel result.
		setResult(RESULT_CANCELED, getIntent());
		// 退出
		finish();
	}
	
	@Override
	public void onDestroy() {
		// Undoes the registration done in onCreate before the view and sensor references are
		// dropped.
		unregisterReceiver(mBroadcastReceiver);

		cameraButton = null;
		focusView = null;
		cameraView = null;
		sensorMgr = null;
		sensor = null;
		sharedPrefs = null;
		context = null;
		
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}
}
