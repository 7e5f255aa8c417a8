/*
 * Runs a camera preview and takes photos, triggered either by the on-screen takepicture button or
 * by a "CHAR#..." message on the app's permission-guarded broadcast action. SurfaceCallback owns
 * the camera's lifetime: it opens the camera and starts preview when the surface appears, and
 * releases it when the surface goes, leaving the camera field null. Every capture path checks that
 * field. In photo mode one picture is taken; otherwise MyTimerTask runs a three-shot burst on the
 * shared Timer. MyPictureCallback writes each JPEG to DCIM/Camera and restarts preview, while the
 * top-menu buttons send navigation messages and finish.
 */
package seat.bluetooth.smartfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CameraActivity extends Activity {

	private View layout;
	private LinearLayout linearLayout;
	private Button switchpicture; // 切换摄像头
	/**
	 * Null whenever no surface exists or while switching; it is set only by surfaceCreated and
	 * switchCamera.
	 */
	private Camera camera;
	private Camera.Parameters parameters = null;
	private String cameraPath;
	/**
	 * One Timer thread serves every burst. It is cancelled in onDestroy, after which no task can
	 * be scheduled.
	 */
	private final Timer timer = new Timer();
	/**
	 * Holds the current burst so that a new trigger can cancel it before starting another.
	 */
	private TimerTask task;
	/**
	 * Counts burst ticks and is reset to 0 at each trigger.
	 */
	private int mCount = 0;
	int i = 0;
	/**
	 * True takes one picture per trigger and false starts a burst. The switch button flips it
	 * together with the camera.
	 */
	private boolean photoMode = true;// 默认为拍照
	int numberOfCameras = 0;
	/**
	 * The camera index that switchCamera advances from; GetIdCamera sets it to the last
	 * back-facing camera found.
	 */
	int defaultCameraId = 0;
	int cameraState = 0;
	int idCameraFront = 0;
	int idCameraBack = 0;
	Bundle bundle = null;
	String address = "";

	SurfaceHolder mHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycamera);

		Intent mIntent = getIntent();
		// Unlike Activity03, this screen takes the whole "setting" extra as the device address,
		// with no splitting.
		String txt = mIntent.getStringExtra("setting");
		log("onCreate" + txt);
		address = txt;

		layout = findViewById(R.id.buttonLayout);
		linearLayout = (LinearLayout) findViewById(R.id.linearlayout_images);

		switchpicture = (Button) findViewById(R.id.switchpicture);

		SurfaceView sView = (SurfaceView) findViewById(R.id.surfaceView);
		mHolder = sView.getHolder();
		sView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The surface buffer is fixed at 176x144 regardless of the view size.
		sView.getHolder().setFixedSize(176, 144); // 设置Surface分辨率
		sView.getHolder().setKeepScreenOn(true);// 屏幕常亮
		// The camera is opened only when this callback fires, so until then camera stays null and
		// triggers are ignored.
		sView.getHolder().addCallback(new SurfaceCallback());// 为SurfaceView的句柄添加一个回调函数

		bindMenuListener();

		SetButtonTopMenu();

		registerBoradcastReceiver();
	}
	
	private final String ACTION_NAME = "发送广播";
	private final String PERMISSION_NAME = "seat.bluetooth.smartfinder.permission.BROADCAST";

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		registerReceiver(mBroadcastReceiver, myIntentFilter, PERMISSION_NAME, null);
	}

	void MessageCome(String s) {
		if (s == null)
			return;
		String[] Ss = s.split("#");
		// A message needs at least two fields, "CHAR" first, and an open camera. Anything else on
		// the action is ignored, including this screen's own outgoing messages.
		if (Ss.length >= 2 && Ss[0].equals("CHAR") && camera != null) {

			if (photoMode) {
				camera.takePicture(null, null, new MyPictureCallback());
			} else {
				// Any running burst is cancelled and the count reset, so two bursts never overlap.
				mCount = 0;
				if (timer != null) {
					if (task != null)
						task.cancel();
				}
				task = new MyTimerTask();
				// The first shot comes after 100 ms, then one every 2000 ms. Ticks at 0.1 s, 2.1 s
				// and 4.1 s each take a shot, and the tick at 6.1 s finds mCount at 4 and cancels.
				timer.schedule(task, 100, 2000); // 等待片刻，开始拍照
			}
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_NAME)) {
				String mStr = intent.getExtras().getString("Main");
				log("Receiver " + mStr);
				MessageCome(mStr);
			}
		}
	};

	@Override
	public void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		// Stops pending burst ticks and ends the timer thread along with the activity.
		timer.cancel();
		super.onDestroy();
	}

	private void log(String txt) {
		// A fresh formatter is built on each call; the "D_" tag marks this screen's lines on
		// standard output.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
		Date now = new Date();
		String d = sdf1.format(now);
		System.out.println(d + " : D_" + txt + "\n");
	}

	void SendB(String s) {
		// Logs each outgoing message, then sends it under the "Main" extra with PERMISSION_NAME,
		// the same way Activity03 does.
		log(s);
		Intent mIntent = new Intent(ACTION_NAME);
		mIntent.putExtra("Main", s);
		sendBroadcast(mIntent, PERMISSION_NAME);
	}

	public void SetButtonTopMenu() {
		// The listeners capture the address once, after onCreate has read it.
		final String str = address;
		ImageButton button = (ImageButton) findViewById(R.id.ImageButtonT01);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String txt = "ToMainActivity#0#" + str;
				SendB(txt);
				CameraActivity.this.finish();
			}
		});

		button = (ImageButton) findViewById(R.id.ImageButtonT03);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This prompt carries no device name. Yes sends "DELETE#THIS#<address>", and No
				// only closes the dialog.
				String sp = "Delete " + "？";
				new AlertDialog.Builder(CameraActivity.this)
				// 标题
						.setTitle(sp)
						// 图标
						.setIcon(android.R.drawable.ic_dialog_info)
						// 确定按钮文本
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										String txt = "DELETE#THIS#" + address;
										SendB(txt);
										CameraActivity.this.finish();
									}
								})
						// 取消按钮文本
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			}
		});

		button = (ImageButton) findViewById(R.id.ImageButton01);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String txt = "ToActivity#01#" + str;
				SendB(txt);
				CameraActivity.this.finish();
			}
		});

		button = (ImageButton) findViewById(R.id.ImageButton02);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String txt = "ToActivity#02#" + str;
				SendB(txt);
				CameraActivity.this.finish();
			}
		});

		button = (ImageButton) findViewById(R.id.ImageButton03);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String txt = "ToActivity#03#" + str;
				SendB(txt);
				CameraActivity.this.finish();
			}
		});

		button = (ImageButton) findViewById(R.id.ImageButton05);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String txt = "ToActivity#04#" + str;
				SendB(txt);
				CameraActivity.this.finish();
			}
		});
	}

	public void bindMenuListener() {
		switchpicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The catch only prints the error, so photoMode flips even when switching
					// throws; each press therefore changes camera and capture mode together.
					switchCamera();
				} catch (IOException e) {
					e.printStackTrace();
				}
				photoMode = !photoMode;
			}
		});
	}

	protected void switchCamera() throws IOException {
		Log.e("switchCamera=", "in switch: " + Thread.currentThread().getId());
		if (camera != null) {
			// The current camera is stopped and released before the next one is opened, which
			// frees the hardware first.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Cycles through the cameras: with two cameras and id 0 the next is 1, then back to 0.
		// numberOfCameras is set by GetIdCamera during surfaceCreated.
		camera = Camera.open((defaultCameraId + 1) % numberOfCameras);
		defaultCameraId = (defaultCameraId + 1) % numberOfCameras;
		camera.setPreviewDisplay(mHolder);
		// The preview display and orientation must be set again on the new camera before its
		// preview starts.
		camera.setDisplayOrientation(getPreviewDegree(CameraActivity.this));
		camera.startPreview();
	}

	/**
	 * Maps display rotation to preview rotation: ROTATION_0 gives 90, ROTATION_90 gives 0,
	 * ROTATION_180 gives 270 and ROTATION_270 gives 180.
	 */
	public int getPreviewDegree(Activity activity) { // 让摄像头预览与屏幕保持一致
		int degree = 0;
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			degree = 90;
			break;
		case Surface.ROTATION_90:
			degree = 0;
			break;
		case Surface.ROTATION_270:
			degree = 180;
			break;
		case Surface.ROTATION_180:
			degree = 270;
			break;
		}
		return degree;
	}

	void GetIdCamera() {
		numberOfCameras = Camera.getNumberOfCameras();

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo(); // 获得摄像头信息
		// The loop keeps the last back-facing index. With no back camera, defaultCameraId and
		// cameraState keep their previous values.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				defaultCameraId = i; // 当前打开的摄像头ID号
				cameraState = i;
			}
		}
	}

	/**
	 * Only the takepicture id is handled, using the same single-shot or burst logic as
	 * MessageCome; nothing happens while the camera is closed.
	 */
	public void btnOnclick(View v) {
		if (camera != null) {
			switch (v.getId()) {
			case R.id.takepicture:
				if (photoMode) {
					camera.takePicture(null, null, new MyPictureCallback());
				} else {
					mCount = 0;
					if (timer != null) {
						if (task != null)
							task.cancel();
					}
					task = new MyTimerTask();
					timer.schedule(task, 100, 2000); // 等待片刻，开始拍照
				}
				break;
			}
		}
	}

	public void saveToSDCard(byte[] data) throws IOException {
		// The target is <DCIM>/Camera/IMG_<yyyyMMdd_HHmmssSSS>.jpg, and the millisecond stamp
		// keeps burst shots taken 2 s apart from sharing a name.
		String folderName = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getPath()
				+ File.separator
				+ "Camera"
				+ File.separator; // 获得存储的文件夹
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS"); // 时间格式化
		String fileName = "IMG_" + sdf.format(new Date()) + ".jpg"; // 文件名
		cameraPath = folderName + "/" + fileName;
		// The folder is created if absent, before the stream opens.
		new File(folderName).mkdirs();
		File jpgFile = new File(folderName, fileName); // 创建文件
		FileOutputStream outputStream = new FileOutputStream(jpgFile); // 文件输出流
		try {
			outputStream.write(data); // 写入sd卡中
		} finally {
			outputStream.close(); // 关闭输出流
		}
		// The scan makes the new file visible to gallery apps, and the toast shows the saved path.
		MediaScannerConnection.scanFile(this, new String[] { cameraPath }, null,
				null);
		Toast.makeText(getApplicationContext(),
				"Successfully take photo and save in  " + cameraPath,
				Toast.LENGTH_SHORT).show();
	}

	private final class MyPictureCallback implements Camera.PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				bundle = new Bundle();
				bundle.putByteArray("bytes", data); // 将图片字节数据保存在bundle当中
				// An exception from the save is printed and skips the preview restart below.
				saveToSDCard(data); // 保存图片到sd卡中
				// Preview stops after takePicture, so it has to restart before the next shot.
				camera.startPreview(); // 拍完照后，重新开始预览
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			if (camera == null) // no shot while the surface is gone; the burst goes on when it is back
				return;
			mCount++;
			if (mCount <= 3) // 拍照3张
			{
				camera.takePicture(null, null, new MyPictureCallback());
			} else {
				cancel();
			}
		}
	}

	private final class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// Returns without touching parameters until the camera is open.
			if (camera == null)
				return;
			parameters = camera.getParameters(); // 获取各项参数
			parameters.setPictureFormat(ImageFormat.JPEG); // 设置图片格式
			parameters.setPreviewSize(width, height); // 设置预览大小
			parameters.setPreviewFrameRate(5); // 设置每秒显示5帧
			parameters.setPictureSize(width, height); // 设置图片大小
			parameters.setJpegQuality(80); // 设置照片质量
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				GetIdCamera();
				// Camera.open() with no id opens the first back-facing camera; the defaultCameraId
				// computed above is used only by switchCamera.
				camera = Camera.open(); // 打开摄像头
				camera.setPreviewDisplay(holder);
				// This call resolves to SurfaceCallback's own getPreviewDegree, which applies the
				// same mapping as the outer method.
				camera.setDisplayOrientation(getPreviewDegree(CameraActivity.this));
				camera.startPreview(); // 开始预览
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Setting camera to null after release makes timer ticks, messages and button presses
			// skip capture until surfaceCreated reopens it.
			if (camera != null) {
				camera.stopPreview(); // 停止预览
				camera.release(); // 释放摄像头资源
				camera = null;
			}
		}

		public int getPreviewDegree(Activity activity) { // 让摄像头预览与屏幕保持一致
			int degree = 0;
			// 获得手机的方向
			int rotation = activity.getWindowManager().getDefaultDisplay()
					.getRotation();
			// 根据手机的方向计算相机预览画面应该选择的角度
			switch (rotation) {
			case Surface.ROTATION_0:
				degree = 90;
				break;
			case Surface.ROTATION_90:
				degree = 0;
				break;
			case Surface.ROTATION_270:
				degree = 180;
				break;
			case Surface.ROTATION_180:
				degree = 270;
				break;
			}
			return degree;
		}

	}
}
