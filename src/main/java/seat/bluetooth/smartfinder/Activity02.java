/*
 * Shows one tracked device: it reads a '#'-separated setting string from the launching intent into
 * mData, turns the 'X'-separated history into a list, sets the toggle pictures, loads a local map
 * page into a WebView and draws the start position after two seconds. A broadcast receiver,
 * registered with a permission, takes "Rssi" messages to change the distance picture and
 * "Location" messages to store and show coordinates. The top buttons broadcast navigation or
 * delete commands and then finish. The GPS-lock and history toggles broadcast their new state, the
 * middle button adds the current position to the history, and any of these marks mData for saving
 * in onStop.
 */
package seat.bluetooth.smartfinder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import seat.bluetooth.DB.DatabaseUtilD;
import seat.bluetooth.DB.MyDevice;

@SuppressLint("JavascriptInterface")
public class Activity02 extends Activity  {
 	
 private static final String TAG = "Activity02";
    /**
     * The same action is both sent by SendB and received by mBroadcastReceiver, so this activity
     * also gets its own broadcasts; MessageGPS passes over them because their first field is
     * neither "Rssi" nor "Location".
     */
    private final String ACTION_NAME = "发送广播";
    /**
     * Used both when registering the receiver and when sending, so only broadcasts from holders of
     * this permission reach onReceive.
     */
    private final String PERMISSION_NAME = "seat.bluetooth.smartfinder.permission.BROADCAST";
	 /**
	  * Device record filled in onCreate, changed by the toggles and the middle button, and written
	  * by SaveData when mbChanged is set.
	  */
	 MyDevice mData = new MyDevice();
	 private Handler mHandler=new Handler(); 
 	 /**
 	  * History entries, each a "j,w,time" string, which ShowHistory splits on commas; loaded in
 	  * onCreate and appended to by the middle button.
 	  */
 	 List<String> mvGps = new ArrayList<String>();   
	 /**
	  * Latest coordinates as text, first from the intent and then from each "Location" message;
	  * the middle button records them and the lock toggle redraws them.
	  */
	 String mGps_j,mGps_w;
	 /**
	  * Position in mvGps of the history entry on the map; it is -1 when the list is empty, and
	  * ShowHistory clamps it before use.
	  */
	 int iGpsIndex = 0;
	 /**
	  * Set by the toggles and the middle button; SaveData writes to the database only when it is
	  * true, and it is never reset here.
	  */
	 boolean mbChanged = false;

	 private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {   //创建广播接收者
	        @Override
			public void onReceive(Context context, Intent intent) {
	           String action = intent.getAction();        //声明名为action的String类
	           if (action.equals(ACTION_NAME)) {          //判断action是不是我们发送的那条广播
	                Bundle bundle = intent.getExtras();   //创建名为bundle的包裹
	                // Reads the key that SendB writes, so every message on this action carries its
	                // text under "Main".
	                String strFM = bundle.getString("Main");    //从包裹中取出名为Main的数据
	                log("Receiver " + strFM);
	                MessageGPS(strFM);            
	            }
	        }
	    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity02);
		Log.v(TAG, "onCreate");
		
		Intent intent = getIntent();
    	String str = intent.getStringExtra("setting");
    	log("onCreate" + str);
    	// Expected form is address#gpsLock#gpsHistory#history#j#w; with fewer than six fields
    	// mData keeps its defaults and both coordinates stay empty, so the delayed ShowMap returns
    	// when parsing "" fails.
    	String[] vA =  str.split("#");
		String mygps_j = "";  
   	    String mygps_w = ""; 
   	    if (vA!=null && vA.length>=6)
   	    {
   	    	mData.address = vA[0];
			mData.iGpsLock = Integer.parseInt(vA[1]);
			mData.iGpsHistory = Integer.parseInt(vA[2]);
			mData.sHistory = vA[3];
			mygps_j = vA[4];
			mygps_w = vA[5];
			
   	    }
   		// Rebuilt only for the log, to show the fields as parsed.
   		str = "" + mData.address + "#" + mData.iGpsLock +  "#" + mData.iGpsHistory+"#" + mData.sHistory + "#" + mygps_j+"#" + mygps_w;
   		log(str); 
   		// Splitting on "X" can give empty or short pieces; only pieces longer than 10 characters
   		// are kept as history entries.
   		String vGps[] =  mData.sHistory.split("X");
   		log(""+vGps.length);
        for(int i=0;i<vGps.length;i++)
        {
        	String sGps = vGps[i];
        	log(sGps);
        	if (sGps!=null && sGps.length()>10)
	    	{
	    		log(sGps);
	    		mvGps.add(sGps);	    		
	    	}
        }
        // Points at the last entry, the newest, or -1 when nothing was kept.
        iGpsIndex = mvGps.size() - 1;   //the latest
    	mGps_j = mygps_j;  
   	    mGps_w = mygps_w; 
   	    ShowSetting();
   	    SetButtonTopMenu();
   	    registerBoradcastReceiver();  
   	    SetWeb();
   	    // The two-second delay gives the map page time to load before its showmap function is
   	    // called.
   	    DelayShowSetting( mygps_j,  mygps_w);
   	    
		
	}
	 /**
	  * A value of 2 means on for both flags and anything else means off; lock on enables the
	  * history and middle controls, history on shows the back/next arrows, otherwise they are
	  * GONE.
	  */
	 void ShowSetting() {
		 ImageView gpslock = (ImageView) findViewById(R.id.option_gpslock);
		 ImageView midbutton = (ImageView)findViewById(R.id.imageButtonMid) ;   
		 ImageView history = (ImageView) findViewById(R.id.option_history);
		 ImageButton back = (ImageButton) findViewById(R.id.imageViewBack);
		 ImageButton next = (ImageButton) findViewById(R.id.imageViewNext);
		  
		  if (mData.iGpsLock == 2)
		  {
 			  gpslock.setImageResource(R.drawable.p2); 
 			 
			  history.setActivated(true);
			  midbutton.setActivated(true);
			  midbutton.setImageResource(R.drawable.mid);
		  }
		  else
		  {
			  gpslock.setImageResource(R.drawable.p0); 
 			 
			  history.setActivated(false);
			  midbutton.setActivated(false);
			  midbutton.setImageResource(R.drawable.midh);
		   }
		  if (mData.iGpsHistory == 2)
		   {
			  history.setImageResource(R.drawable.p2); 
		  	  back.setVisibility(View.VISIBLE);
			  next.setVisibility(View.VISIBLE);
		   }
		   else
		   {
			   history.setImageResource(R.drawable.p0); 
			   back.setVisibility(View.GONE);
			   next.setVisibility(View.GONE);
		   }
  }
	 /**
	  * The Runnable keeps the values passed in, so coordinates that arrive during the two seconds
	  * are not the ones drawn.
	  */
	 void DelayShowSetting(final String gps_j, final String gps_w)
	 {
		    //2秒后显示地图
	        mHandler.postDelayed(new Runnable(){
	            public void run() {
	                ShowMap(gps_j, gps_w,"A");
	            }
	        }, 2000);
	 }
	 /**
	  * Registered once in onCreate and removed in onDestroy.
	  */
	 public void registerBoradcastReceiver(){  
			  IntentFilter myIntentFilter = new IntentFilter();  
			  myIntentFilter.addAction(ACTION_NAME);  
			  //注册广播
			  registerReceiver(mBroadcastReceiver, myIntentFilter, PERMISSION_NAME, null);  	 
	 }
	    
	/**
	 * Accepts "Rssi#address#x#value" (the third field is not read) and "Location#j#w"; any other
	 * field count or first word is ignored.
	 */
	void MessageGPS(String str)
	{
		if (str==null || str.equals("") )
			return;
    	String vAtt[] =  str.split("#"); 
    	
    	if (vAtt.length == 4) {
 			if (vAtt[0].equals("Rssi")) {
 				String address = vAtt[1];
 				// Signal reports for other devices are dropped.
 				if (address.equals(mData.address)) {
 					double dRssi = 0;
 					try {
 						// A value that fails to parse stays 0, which ChangeDistance treats as the
 						// nearest distance.
 						dRssi = Double.parseDouble(vAtt[3]);
 					} catch (NumberFormatException e) {
 					}
 					ChangeDistance(address, dRssi);
 				}
			}
 		} else if (vAtt.length == 3) {
 			if (vAtt[0].equals("Location")) {
 				final String gps_j = vAtt[1];
 				final String gps_w = vAtt[2];
 				mGps_j = gps_j;
 	  			mGps_w = gps_w;
 	  			// Coordinates are always stored, but the map is redrawn only when history mode is
 	  			// off, so a shown history entry is not replaced.
 	  			if (mData.iGpsHistory==0 )  //not history show
 	    			ShowMap(gps_j, gps_w,"A"); 
			}
		 }
    	 
		
	}
	/**
	 * Both values are parsed to doubles first, so only numbers reach the script;
	 * ShowMap("113.9","22.5","A") loads javascript:showmap(113.9, 22.5,'A'), and any error from
	 * loadUrl is ignored.
	 */
	void ShowMap(String gps_j, String gps_w,String title)
	{
		if (gps_j == null || gps_w == null)
			return;
		double dGpsJ, dGpsW;
		try {
			dGpsJ = Double.parseDouble(gps_j);
			dGpsW = Double.parseDouble(gps_w);
		} catch (NumberFormatException e) {
			return;
		}
		String str = "javascript:showmap("+dGpsJ+", "+dGpsW+",'"+escapeJsString(title)+"')";
		log(str);
		try {
			mWebView.loadUrl(str);
		} catch (Exception e) {
		}
	}
	private static String escapeJsString(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == ':' || c == ',' || c == '.')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}
	/**
	 * Smaller distances give higher indexes: 2.5 gives 4, 4 gives 3, 7 gives 2, 12 gives 1 and 20
	 * gives 0.
	 */
	int IndexPicDistance(double dDistance)
	{
		if (dDistance < 3)
			return 4;
		else if (dDistance < 5)
			return 3;
		else if (dDistance < 10)
			return 2;
		else if (dDistance < 15)
			return 1;
		else
			return 0;
	}
	/**
	 * The alarm range is 5, or 10 when iRange is 1 and 16 when it is 2; above the range the "s"
	 * pictures are used, otherwise the "r" ones, and index 0 shows r0 in both cases. For example
	 * 12 with iRange 1 gives index 1 and 12 > 10, so s1; with iRange 2 it gives r1.
	 */
	public void ChangeDistance(String address, double dDistance) {
		log("ChangeDistance " + address + " " + dDistance);
		int iIndex = IndexPicDistance(dDistance);
		int iRange = 5;
		if (mData.iRange == 1)
			iRange = 10;
		else if (mData.iRange == 2)
			iRange = 16;

		boolean bDistanceRed = false;
 		if (dDistance > iRange) {
 			bDistanceRed = true;
		}

		ImageView distanceImage = (ImageView) findViewById(R.id.imageView4);

 		if (bDistanceRed) {
			switch (iIndex) {
			case 0:
				distanceImage.setImageResource(R.drawable.r0);
				break;
			case 1:
				distanceImage.setImageResource(R.drawable.s1);
				break;
			case 2:
				distanceImage.setImageResource(R.drawable.s2);
				break;
			case 3:
				distanceImage.setImageResource(R.drawable.s3);
				break;
			case 4:
				distanceImage.setImageResource(R.drawable.s4);
				break;
			}
		} else {
			switch (iIndex) {
			case 0:
				distanceImage.setImageResource(R.drawable.r0);
				break;
			case 1:
				distanceImage.setImageResource(R.drawable.r1);
				break;
			case 2:
				distanceImage.setImageResource(R.drawable.r2);
				break;
			case 3:
				distanceImage.setImageResource(R.drawable.r3);
				break;
			case 4:
				distanceImage.setImageResource(R.drawable.r4);
				break;
			}
		}

	}
    private WebView mWebView;
    @SuppressLint("JavascriptInterface")
	void SetWeb() {
 		mWebView = (WebView) findViewById(R.id.webView);
 		mWebView.getSettings().setJavaScriptEnabled(true);
   		mWebView.loadUrl("file:///android_asset/map2c.html");
 		
 	}
	  @Override
	  public void onStart()
	  {
	    super.onStart();
	    Log.v(TAG, "onStart");
	  }
	    
		//自定义函数，可以在该类的任何位置调用.发送一条广播消息
		void SendB(String strm)  //发送广播函数
		{			
			Intent mIntent = new Intent(ACTION_NAME);     
			mIntent.putExtra("Main", strm);             
			sendBroadcast(mIntent, PERMISSION_NAME);
		}
		//自定义函数，可以在该类的任何位置调用.一些功能按键
		public void SetButtonTopMenu(){  
	    	
	    	
	    	// The address is taken once here, so the navigation messages use the address present
	    	// when the buttons were set up.
	    	final String str = mData.address;
	    	
	    	//到main 
	    	ImageButton buttonT1 = (ImageButton) findViewById(R.id.ImageButtonT01);  
	    	buttonT1.setOnClickListener(new OnClickListener() {  //里面有button的点击响应处理  
	            @Override  
	            public void onClick(View v) {  
	            	// Navigation messages have the form "ToMainActivity#0#address" or
	            	// "ToActivity#0N#address"; each one is sent before the activity finishes.
	            	SendB("ToMainActivity#0#"+str);
	            	Activity02.this.finish();  
	            }  
	        });
	    	
	    	//to delete
	    	
	    	ImageButton buttonT3= (ImageButton) findViewById(R.id.ImageButtonT03);   
		    buttonT3.setOnClickListener(new OnClickListener() { //里面有button的点击响应处理  
		            @Override  
		            public void onClick(View v) { 
		    			String strT = "Delete "+mData.name + "？";

		    			new AlertDialog.Builder(Activity02.this).setTitle(strT)

		    			.setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("Yes",

		    			new DialogInterface.OnClickListener() {

		    			    @Override
		    			    public void onClick(DialogInterface dialog,int which) {

		    			    	// The delete command carries the address; onStop still runs after
		    			    	// finish, so unsaved changes are written first.
		    			    	SendB("DELETE#THIS#"+mData.address);
			    				finish();

		    			    }

		    			}).setNegativeButton("No",

		    			new DialogInterface.OnClickListener() {

		    			    @Override

		    			    public void onClick(DialogInterface dialog,int which) {

		    			    };

		    			}).show();
		    		}

		        });
	    	
	    	ImageButton button1 =(ImageButton) findViewById(R.id.ImageButton01); 
	    	button1.setOnClickListener(new OnClickListener() {    	
				@Override
				public void onClick(View v) {
					SendB("ToActivity#01#"+str);
					Activity02.this.finish();  
				}			
	    	});
	    	// button2 
	    	ImageButton button2 =(ImageButton) findViewById(R.id.ImageButton02);  
	    	button2.setOnClickListener(new OnClickListener() {    	
				@Override
				public void onClick(View v) {
					SendB("ToActivity#02#"+str);
					Activity02.this.finish();  
				}			
	    	});
	    	 // button3 
	    	ImageButton button3 =(ImageButton) findViewById(R.id.ImageButton03);   	
	    	button3.setOnClickListener(new OnClickListener() {    	
				@Override
				public void onClick(View v) {
					SendB("ToActivity#03#"+str);
					Activity02.this.finish();  
				}			
	    	 });
	    	 
	    	ImageButton button5 = (ImageButton) findViewById(R.id.ImageButton05);    	
	    	button5.setOnClickListener(new OnClickListener() {    	
				@Override
				public void onClick(View v) {
					SendB("ToActivity#04#"+str);
					Activity02.this.finish();  
				}			
	    	});
	    	
	    	final ImageView gpslock = (ImageView) findViewById(R.id.option_gpslock);
	    	final ImageView midbutton = (ImageView)findViewById(R.id.imageButtonMid) ;    	
	    	final ImageView history = (ImageView) findViewById(R.id.option_history);
	    	final ImageButton back = (ImageButton) findViewById(R.id.imageViewBack);
	    	final ImageButton next = (ImageButton) findViewById(R.id.imageViewNext); 
	  	   	
	  	  // Switches between 0 and 2; switching on reloads the map and redraws the stored
	  	  // coordinates two seconds later, while switching off only updates the pictures and
	  	  // broadcasts.
	  	  gpslock.setOnClickListener(new OnClickListener() { 
	          @Override  
	          public void onClick(View v) { 
	        	  if (mData.iGpsLock == 0)
	     		  {
	     			 gpslock.setImageResource(R.drawable.p2);
	     			 mData.iGpsLock = 2;
	     			 midbutton.setActivated(true);
	     			 midbutton.setImageResource(R.drawable.mid);
	     			 history.setActivated(true);
	     			 SendB("GPS_LOCATION#2#" + mData.address); 
	     			SetWeb();
	     			 DelayShowSetting(mGps_j, mGps_w);
	     		  }
	        	  else
	     		  {
	     		     gpslock.setImageResource(R.drawable.p0); 
	     		     mData.iGpsLock = 0;
	     		     midbutton.setActivated(false);
 	     		     midbutton.setImageResource(R.drawable.midh);
	     		     history.setActivated(false);
	     		     SendB("GPS_LOCATION#0#" + mData.address);     		     
	     		  } 
	        	  mbChanged = true;
	        	  
	        	  
	          }});
	    
	    	  // Switching on jumps to the newest entry and shows it; switching off hides the
	    	  // arrows with INVISIBLE and leaves the map as it is until the next "Location"
	    	  // message.
	    	  history.setOnClickListener(new OnClickListener() {  
	          @Override  
	          public void onClick(View v) { 
	       
	        	  if (mData.iGpsHistory == 0)
	     		  {
	     			 history.setImageResource(R.drawable.p2);
	     			 mData.iGpsHistory = 2;
	     			 back.setVisibility(View.VISIBLE);
	     			 next.setVisibility(View.VISIBLE);  
	     			 SendB("GPS_HISTORY#2#" + mData.address);     			
	     			 iGpsIndex = mvGps.size() - 1;
	     			 ShowHistory();
	     		  }
	        	  else
	     		  {
	     		     history.setImageResource(R.drawable.p0); 
	     		     mData.iGpsHistory = 0;
	     		     back.setVisibility(View.INVISIBLE);
	     		     next.setVisibility(View.INVISIBLE);   		     
	     		     SendB("GPS_HISTORY#0#" + mData.address);     		     
	     		  }
	        	  mbChanged = true;
 	          }});
	    	  
	    	  // Works only while the lock is 2; it flashes the picture for 200 ms, and when both
	    	  // coordinate strings have at least five characters it appends "j,w,yyyy-MM-dd HH:mm"
	    	  // to the history.
	    	  midbutton.setOnClickListener(new OnClickListener() {  
		          @Override 
		          public void onClick(View v) { 
		        	  
		        	  if (mData.iGpsLock != 2)
		        	      return;
		        	  midbutton.setImageResource(R.drawable.midh);
		        	  Handler handler = new Handler();
		        	    final Runnable delayTask = new Runnable() {
		        	      public void run() {
		        	    	  midbutton.setImageResource(R.drawable.mid);
		        	      }
		        	    }; 
		        	    handler.postDelayed(delayTask, 200);
						if (mGps_j.length() < 5 || mGps_w.length() < 5)
		        	  {
		        		  return;
		        	  }
		        	  // When 10 entries are held, the oldest one is removed before appending, so the
		        	  // list never holds more than 10.
		        	  if (mvGps.size() >= 10)
		        	  {
		        		  mvGps.remove(0);
		        	  }
		        	  String tSave = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		        	  String sGpsNew = mGps_j+","+mGps_w+","+tSave;
		        	  mvGps.add(sGpsNew);
		        	  log("Record#"+sGpsNew);
		        	  
		        	  // Rejoins all entries with "X", the separator onCreate splits on, so entries
		        	  // A and B become "AXB"; the result goes into mData.sHistory and into the
		        	  // GPS_RECORD broadcast.
		        	  String str = mvGps.get(0);
		        	  for (int i=1;i<mvGps.size();i++)
		        	  {
		        		  str = str + "X"+mvGps.get(i);
		        	  }

		        	  mData.sHistory = str;
		        	  SendB("GPS_RECORD#0#" + mData.address+"#"+str);
		        	  mbChanged = true;
		        	  Toast.makeText(getApplicationContext(), "Saved Successfully  ", Toast.LENGTH_SHORT).show();
  		          }});
	    	  
	    	  
	    	  back.setOnClickListener(new OnClickListener() {  
		          @Override  
		          public void onClick(View v) {
		        	  if (mData.iGpsHistory == 0)
		        	     return;
  		        	  // Stops at 0, the oldest entry; next stops at the last, the newest.
  		        	  if (iGpsIndex>=1)
		        	      iGpsIndex--;
		        	  ShowHistory();
 	           }});
	    	
	    	  next.setOnClickListener(new OnClickListener() {  
		          @Override  
		          public void onClick(View v) {
		        	  if (mData.iGpsHistory == 0)
		        	     return;
		        	  int iSize = mvGps.size();
		        	  if (iSize < 1)
		        		  return;
  		        	  if (iGpsIndex < iSize -1 )
		        	      iGpsIndex++;
		        	  ShowHistory();
	            }});
	    	  
	  } 
	  
	 /**
	  * The index is clamped into the list range first; with an empty list it ends at -1 and
	  * nothing is drawn, and entries with fewer than three comma fields are skipped. The title
	  * shows the 1-based position and the saved time.
	  */
	 void ShowHistory()
	 {
		  int iSize = mvGps.size();
  		  if (iGpsIndex<0)
       	     iGpsIndex=0;  		        	  
		  if (iGpsIndex>=iSize)
     	     iGpsIndex=iSize-1;
		  
		  if (iGpsIndex>=0 && iGpsIndex<iSize)
		  {
		      String str = mvGps.get(iGpsIndex);
		      String[] vStr = str.split(",");
		      if (vStr.length>=3)
		      {
		      	String gps_j = vStr[0];
				String gps_w = vStr[1];
				String tSave = vStr[2];
				ShowMap(gps_j, gps_w,"History"+(iGpsIndex+1)+"   "+tSave);
		      }
		  }	
	 }
	  @Override
	  public void onResume()
	  {
	    super.onResume();
	    Log.v(TAG, "onResume");
	  }
	    
	  @Override
	  public void onPause()
	  {
	    super.onPause();
	    Log.v(TAG, "onPause");
	  }
	    
	  @Override
	  public void onStop()
	  {
		// Saving runs before super.onStop, whenever the activity stops, including after finish.
		SaveData();
	    super.onStop();
	    Log.v(TAG, "onStop");
	  }
	  void SaveData() { 
		if (mbChanged)
		{
			 DatabaseUtilD db = new DatabaseUtilD(this);
			 db.SaveData02Main(mData);
		}
	  }
	    
	  @Override
	  public void onDestroy()
	  {
		 // Removes the receiver registered in onCreate.
		 unregisterReceiver(mBroadcastReceiver); //注销接收者的onReceive函数 
	     super.onDestroy();
	     Log.v(TAG, "onDestroy");
	  }
	    
	  @Override
	  public void onRestart() 
	  {
	    super.onRestart();
	    Log.v(TAG, "onReStart");
	  }

	/**
	 * Writes to standard output with the time of day and a "2_" prefix, apart from the Log.v
	 * lifecycle messages.
	 */
	private void log(String txt) {
	String sDateTime = new SimpleDateFormat("HH:mm:ss.SSS")
				.format(new Date());
		System.out.println(sDateTime + " : 2_" + txt + "\n");
	}     
	 

}
