package seat.bluetooth.smartfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.valravia.camera.Camera;

import seat.bluetooth.DB.DatabaseUtilD;
import seat.bluetooth.DB.MyDevice;

/**
 * Settings of one tag: name, picture, alarm, range, ring tone and volume. Each change is sent to
 * MainActivity; the tag is stored when this screen stops.
 */
public class Activity01 extends Activity {

	private static final String TAG = "Activity01";
	private static final int TAKE_PICTURE = 1;
	private final String ACTION_NAME = "发送广播";
	private final String PERMISSION_NAME = "seat.bluetooth.smartfinder.permission.BROADCAST";

	MyDevice mData = new MyDevice();
	boolean mbDeleted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity01);
		Log.v(TAG, "onCreate");

		// address#deviceName#picName#name#action#range#ringTone#ringVolume
		String txt = getIntent().getStringExtra("setting");
		log("onCreate" + txt);
		String[] ss = txt.split("#");
		if (ss.length >= 8) {
			mData.address = ss[0];
			mData.deviceName = ss[1];
			mData.picName = ss[2];
			mData.name = ss[3];
			mData.iAction = Integer.parseInt(ss[4]);
			mData.iRange = Integer.parseInt(ss[5]);
			mData.iRingTone = Integer.parseInt(ss[6]);
			mData.iRingVolume = Integer.parseInt(ss[7]);
		}

		EditText editName = (EditText) findViewById(R.id.editName);
		editName.setText(mData.name);
		editName.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				mData.name = s.toString();
				SendB("NAME#" + mData.name + "#" + mData.address);
			}
		});

		SetPic();
		ShowSetting();
		SetButtonTopMenu();
		SetButtonOption();
	}

	/** The list's rule: no name or a short one shows bg, "mid_a" the bundled picture. */
	void SetPic() {
		ImageView iv = (ImageView) findViewById(R.id.imageView1);
		Bitmap bm = null;
		if (mData.picName != null && mData.picName.length() >= 3) {
			if (mData.picName.equals("mid_a")) {
				iv.setImageResource(R.drawable.mid_a);
				return;
			}
			bm = BitmapFactory.decodeFile(PicFile(mData.picName).getPath());
		}
		if (bm != null)
			iv.setImageBitmap(bm);
		else
			iv.setImageResource(R.drawable.bg);
	}

	/** Where DeviceAdapter (mPath + picName) and Activity03 (app_ + picName) read a picture. */
	File PicFile(String picName) {
		return new File(getApplicationInfo().dataDir, "app_" + picName);
	}

	int OptionPic(int i) {
		if (i == 1)
			return R.drawable.p1;
		if (i == 2)
			return R.drawable.p2;
		return R.drawable.p0;
	}

	void ShowSetting() {
		((ImageView) findViewById(R.id.option_function)).setImageResource(OptionPic(mData.iAction));
		((ImageView) findViewById(R.id.option_range)).setImageResource(OptionPic(mData.iRange));
		((ImageView) findViewById(R.id.option_ringtone)).setImageResource(OptionPic(mData.iRingTone));
		((ImageView) findViewById(R.id.option_ringvolume)).setImageResource(OptionPic(mData.iRingVolume));
	}

	void SetButtonOption() {
		findViewById(R.id.option_function).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mData.iAction = mData.iAction == 2 ? 0 : 2;
				SendB("ACTION#" + mData.iAction + "#" + mData.address);
				ShowSetting();
			}
		});
		findViewById(R.id.option_range).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mData.iRange = (mData.iRange + 1) % 3;
				SendB("RANGE#" + mData.iRange + "#" + mData.address);
				ShowSetting();
			}
		});
		findViewById(R.id.option_ringtone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mData.iRingTone = (mData.iRingTone + 1) % 3;
				SendB("RINGTONE#" + mData.iRingTone + "#" + mData.address);
				ShowSetting();
			}
		});
		findViewById(R.id.option_ringvolume).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mData.iRingVolume = (mData.iRingVolume + 1) % 3;
				SendB("RINGVOLUME#" + mData.iRingVolume + "#" + mData.address);
				ShowSetting();
			}
		});
		findViewById(R.id.toConnect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendB("CONNECT#ME#" + mData.address);
			}
		});
		findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Activity01.this, Camera.class), TAKE_PICTURE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != TAKE_PICTURE || resultCode != RESULT_OK)
			return;
		byte[] bytes = Camera.getCamera(this);
		if (bytes == null)
			return;
		String picName = "pic_" + mData.address.replace(":", "");
		try {
			FileOutputStream out = new FileOutputStream(PicFile(picName));
			out.write(bytes);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "onActivityResult", e);
			return;
		}
		mData.picName = picName;
		SetPic();
		SendB("PICNAME#" + picName + "#" + mData.address);
	}

	void SendB(String s) {
		Intent mIntent = new Intent(ACTION_NAME);
		mIntent.putExtra("Main", s);
		sendBroadcast(mIntent, PERMISSION_NAME);
	}

	public void SetButtonTopMenu() {
		final String str = mData.address;
		ImageButton button = (ImageButton) findViewById(R.id.ImageButtonT01);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendB("01ToMain#0#" + str);
				Activity01.this.finish();
			}
		});

		button = (ImageButton) findViewById(R.id.ImageButtonT03);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(Activity01.this)
						.setTitle("Delete " + mData.name + "？")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Not stored again when this screen stops.
								mbDeleted = true;
								SendB("DELETE#THIS#" + mData.address);
								Activity01.this.finish();
							}
						})
						.setNegativeButton("No", null)
						.show();
			}
		});

		int[] ids = { R.id.ImageButton01, R.id.ImageButton02, R.id.ImageButton03, R.id.ImageButton05 };
		final String[] targets = { "01", "02", "03", "04" };
		for (int i = 0; i < ids.length; i++) {
			final String target = targets[i];
			button = (ImageButton) findViewById(ids[i]);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SendB("ToActivity#" + target + "#" + str);
					Activity01.this.finish();
				}
			});
		}
	}

	@Override
	public void onStop() {
		if (!mbDeleted) {
			DatabaseUtilD db = new DatabaseUtilD(this);
			db.SaveData01Main(mData);
		}
		super.onStop();
		Log.v(TAG, "onStop");
	}

	private void log(String txt) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss.SSS");
		System.out.println(sdf1.format(new Date()) + " : 1_" + txt + "\n");
	}
}
