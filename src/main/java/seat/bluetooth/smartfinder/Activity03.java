/*
 * Shows the live distance of one paired device and lets the user jump to other screens. onCreate
 * reads the "setting" extra as "address#picName", draws the device picture, wires the buttons and
 * registers a receiver for the app's permission-guarded broadcast action. Each
 * "Rssi#address#rssi#distance" message for this address updates the distance text, the ring image
 * and the range indicator through SetView and ChangeDistance. Buttons reply on the same action
 * through SendB and then finish. onDestroy must unregister the receiver registered in onCreate.
 */
package seat.bluetooth.smartfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import seat.bluetooth.DB.MyDevice;

public class Activity03 extends Activity{
	
	private static final String TAG = "Activity03";
	boolean mbToConnect=false, mbToOtherActivity = false;
	
	MyDevice mData = new MyDevice();
	
	public void onCreate(Bundle savedInstanceState){	
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.activity03);   

		Log.v(TAG,"onCreate");
        
        String txt = getIntent().getStringExtra("setting"); 
        log("onCreate" + txt);		
		// With fewer than two "#" fields, mData keeps the address and picName it was constructed
		// with, and SetPic and the buttons run on those.
		String[] ss = txt.split("#");
		if (ss!=null && ss.length>=2){
			mData.address = ss[0];
			mData.picName = ss[1];
		}
		txt =  "onCreate " + mData.address +"#" +mData.picName;
		log(txt);

		// SetButtonTopMenu must come after the parse, because its listeners capture mData.address
		// at setup time.
		SetPic();
		SetButtonTopMenu();
        registerBoradcastReceiver();
	}
	
	void SetPic(){
		ImageView iv = (ImageView) findViewById(R.id.imageView1);
        // The foreground ring is reset to c0 before the background is chosen, so the screen starts
        // with no distance shown.
        int id = R.drawable.c0;
        iv.setImageResource(id);
		// A name shorter than three characters, or no name at all, falls back to the bundled bg
		// image.
		if (mData.picName == null || mData.picName.length() < 3) {
			iv.setBackgroundResource(R.drawable.bg);
			return;
		}
		
		if(mData.picName.equals("mid_a")){
			iv.setBackgroundResource(R.drawable.mid_a);
		}else{
			// Read where getDir(picName) points, without getDir, which would leave a folder there.
			File dir = new File(getApplicationInfo().dataDir, "app_" + mData.picName);
			String pathName = dir.getPath();
			// decodeFile yields null when the file is missing or is not a decodable image, which
			// lands in the bg fallback. For example, picName "dog" is looked up at
			// dataDir/app_dog.
			Bitmap bmp = BitmapFactory.decodeFile(pathName);
			if(bmp != null){
				Drawable drawable = new BitmapDrawable(bmp);
				iv.setBackgroundDrawable(drawable);
			}else{
				iv.setBackgroundResource(R.drawable.bg);
			}
		}
	}
	
    private BroadcastReceiver mBroadcastReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the shared app action is handled; the "Main" extra carries the "#"-separated
            // message text.
            if(intent.getAction().equals(ACTION_NAME)){
    			String s = intent.getExtras().getString("Main");
    			SetView(s);
            }
        }
    };
	
	public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ACTION_NAME);
        // Passing PERMISSION_NAME means only senders holding that permission can reach this
        // receiver.
        registerReceiver(mBroadcastReceiver, myIntentFilter, PERMISSION_NAME, null);
    }
    
	void SetView(String mStr){
		// Null or empty messages are dropped before splitting.
		if(mStr==null || mStr.equals("")) return;
		String Sp=null;
		String[] Ss = mStr.split("#");

		// Only four-field "Rssi" messages matter here. Navigation and other messages on the same
		// action, including this screen's own SendB output, fall through untouched.
		if(Ss.length==4 && Ss[0].equals("Rssi") ){
			log("Receiver " + mStr);
			String address     = Ss[1];
			// Readings for other devices return early, so they never overwrite this screen.
			if(!address.equals(mData.address)) return;
			String rssi        = Ss[2];
			String distanceStr = Ss[3];
			double distance = 0;
			try {
				// An unparsable distance leaves distance at 0, which then reads as NEAR, ring c8
				// and index 4.
				distance = Double.parseDouble(distanceStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			Sp = "Distance:  " + distanceStr;
			// For example, "6.2" gives "Distance:  6.2  NEAR", and 8 or more gives FAR.
			if(distance<8){	
				Sp=Sp+"  NEAR";
			}else{	
				Sp=Sp+"  FAR";
			}
			TextView tv = (TextView) findViewById(R.id.distance1);
			tv.setText(Sp);
	
			int id = R.drawable.c0;
			// Closer means a fuller ring: under 2 picks c8, 2.5 picks c7, 6.2 picks c4, and 15 or
			// more keeps c0.
			if(distance < 2)
				id = R.drawable.c8;
			else if(distance < 3)
				id = R.drawable.c7;
			else if(distance < 4)
				id = R.drawable.c6;
			else if(distance < 5)
				id = R.drawable.c5;
			else if(distance < 7)
				id = R.drawable.c4;
			else if(distance < 10)
				id = R.drawable.c3;
			else if(distance < 12)
				id = R.drawable.c2;
			else if(distance < 15)
				id = R.drawable.c1;
			
			ImageView iv = (ImageView) findViewById(R.id.imageView1);
			iv.setImageResource(id);	
			
			ChangeDistance(address , distance);
		}
	}
    
	/**
	 * Buckets distance into 0 to 4, with higher meaning closer: under 3 gives 4, under 5 gives 3,
	 * under 10 gives 2, under 15 gives 1, and anything else gives 0.
	 */
	int IndexPicDistance(double distance){
		int index=0;
		if(distance < 3){
			index = 4;
		}else if(distance < 5){
			index = 3;
		}else if(distance < 10){
			index = 2;
		}else if(distance < 15){
			index = 1;
		}
		return index;
	}	
	
	public void ChangeDistance(String address , double distance){
		log("ChangeDistance "+address + " " +distance);
		int index = IndexPicDistance(distance);
		
		// mData.iRange selects the alert limit: 1 gives 7, 2 gives 13, and any other value gives
		// 3.
		int iRange= 3;
		if(mData.iRange==1){
			iRange = 7;
		}else if(mData.iRange==2){
			iRange = 13;
		}
		
		boolean mbR = false;
		// The test is strictly greater, so a distance exactly at the limit still counts as within
		// range.
		if (distance > iRange) { 
			mbR = true;
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.imageView4);
		// Within range uses the r images and beyond it the s images; index 0 shows r0 in both. For
		// example, with the limit of 3, a distance of 6.2 is beyond and has index 2, so it shows
		// s2; with the limit of 7 it would show r2.
		if (!mbR) { 
			switch (index) {
			case 1:
				imageView.setImageResource(R.drawable.r1);
				break;
			case 2:
				imageView.setImageResource(R.drawable.r2);
				break;
			case 3:
				imageView.setImageResource(R.drawable.r3);				
				break;
			case 4:
				imageView.setImageResource(R.drawable.r4);
				break;
			default:
				imageView.setImageResource(R.drawable.r0);
				break;
			}
		} else {
			switch (index) {
			case 1:
				imageView.setImageResource(R.drawable.s1);
				break;
			case 2:
				imageView.setImageResource(R.drawable.s2);
				break;
			case 3:
				imageView.setImageResource(R.drawable.s3);			
				break;
			case 4:
				imageView.setImageResource(R.drawable.s4);
				break;
			default:
				imageView.setImageResource(R.drawable.r0);
				break;
			}

		}
	}

	/**
	 * Every outgoing message rides in the "Main" extra of the shared action and reaches only
	 * receivers holding PERMISSION_NAME, including this activity's own receiver.
	 */
	void SendB(String s){
		Intent mIntent = new Intent(ACTION_NAME);
		mIntent.putExtra("Main", s);
		sendBroadcast(mIntent, PERMISSION_NAME);
	}
    
	/**
	 * CameraActivity repeats both values verbatim; a receiver only sees messages whose action and
	 * permission match its own.
	 */
	private final String ACTION_NAME = "发送广播";	
	private final String PERMISSION_NAME = "seat.bluetooth.smartfinder.permission.BROADCAST";
	public void SetButtonTopMenu(){
		final String str = mData.address;
		ImageButton button = (ImageButton) findViewById(R.id.ImageButtonT01);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Navigation messages follow "<command>#<code>#<address>", and the activity
				// finishes right after sending.
				String txt="ToMainActivity#0#" + str;
				SendB(txt);
				Activity03.this.finish();
			}
		});	
		
		button = (ImageButton) findViewById(R.id.ImageButtonT03);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String sp="Delete " +mData.name +"？";
                  new AlertDialog.Builder(Activity03.this)
                  //标题
                  .setTitle(sp)
                  //图标
                  .setIcon(android.R.drawable.ic_dialog_info)
                  //确定按钮文本
                  .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                      	// The delete message is sent only on Yes; No just closes the dialog.
                      	String txt="DELETE#THIS#" + mData.address;
    					SendB(txt);
    					Activity03.this.finish();
                      }
                  })              
                  //取消按钮文本
                  .setNegativeButton("No", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                          
                      }
                  })
                  .show();				
			}
		});			
		
		button = (ImageButton) findViewById(R.id.ImageButton01);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String txt="ToActivity#01#"+str;
				SendB(txt);
				Activity03.this.finish();
			}
		});		
		
		button = (ImageButton) findViewById(R.id.ImageButton02);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String txt="ToActivity#02#"+str;
				SendB(txt);
				Activity03.this.finish();
			}
		});	
		
		button = (ImageButton) findViewById(R.id.ImageButton03);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String txt="ToActivity#03#"+str;
				SendB(txt);
				Activity03.this.finish();
			}
		});					
		
		button = (ImageButton) findViewById(R.id.ImageButton05);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String txt="ToActivity#04#"+str;
				SendB(txt);
				Activity03.this.finish();
			}
		});					
		
		final ImageView buttonMid = (ImageView) findViewById(R.id.imageButtonMid);
		buttonMid.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No connect request is sent for the all-zero address, but the press feedback
				// below still plays.
				if(!mData.address.equals("00:00:00:00:00:00")){
					SendB("CONNECT#ME#" +mData.address);
				}
				buttonMid.setImageResource(R.drawable.midh);
				// The Handler is created on the UI thread inside the click, so the restore from
				// midh back to mid runs there 200 ms later.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						buttonMid.setImageResource(R.drawable.mid);
					}
				}, 200); 
			}
		});					
	}
	
	
	@Override
	public void onStart(){
	    super.onStart();		
	    Log.v(TAG,"onStart");
	}
	
	@Override 
	public void onResume(){
		super.onResume();
		Log.v(TAG,"onResume");
	}	
	
	@Override 
	public void onPause(){
	    super.onPause();
	    Log.v(TAG,"onPause");
	}

	@Override 
	public void onStop(){
	    super.onStop();
	    Log.v(TAG,"onStop");
	}
	
	@Override
    public void onDestroy(){
		// Unregistering before super.onDestroy pairs with the registration in onCreate; skipping
		// it would leak the receiver.
		unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
        Log.v(TAG,"onDestroy");
    }

	@Override 
	public void onRestart(){
	    super.onRestart();
	    Log.v(TAG,"onReStart");
	}
	
	private void log(String txt){
		// A new formatter is built on each call, so no SimpleDateFormat is shared across threads.
		// The "3_" tag marks this screen's lines on standard output.
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss.SSS");
		Date now = new Date();
		String d = sdf1.format(now);
		System.out.println(d +" : 3_" + txt+ "\n");	
	}	
}
