/*
 * Keeps a list of MyDevice records, each found by its address string, and draws each record as a
 * list row with a picture, a name, a range label and three status icons. Most mutators find the
 * record through GetIndex, change fields and call notifyDataSetChanged when a drawn value changes,
 * so the ListView redraws. Distance and battery readings are reduced to icon buckets by
 * IndexPicDistance and IndexPicBattery, and getView maps those buckets to drawables. Records are
 * read from and written to '#'-separated strings by changeFrom01 and the getStringTo methods.
 * Calls for an address not in the list change nothing.
 */
package seat.bluetooth.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import seat.bluetooth.DB.MyDevice;
import seat.bluetooth.smartfinder.R;

public class DeviceAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Prefix that getView joins directly to picName when it decodes a picture file; no separator
	 * is added, so it must already end with one if the path needs it.
	 */
	public String mPath="";
	/**
	 * Public backing list; callers that edit it directly must call notifyDataSetChanged
	 * themselves.
	 */
	public ArrayList<MyDevice> mvDevices = new ArrayList<MyDevice>();

	public DeviceAdapter(Activity parent) {

		mInflater = parent.getLayoutInflater();

	}

	/**
	 * Each address is followed by '#', so devices "A" and "B" give "A#B#"; an empty list gives "".
	 */
	public String GetAllAddress() {
		String sAll = "";
		for (int i = 0; i < mvDevices.size(); i++) {
			MyDevice md = mvDevices.get(i);
			sAll += md.address + "#";
		}
		return sAll;

	}

	/**
	 * Linear scan returning the first exact address match, or -1; every address-based method here
	 * depends on it, and it assumes each stored address is non-null.
	 */
	int GetIndex(String addr) {
		for (int i = 0; i < mvDevices.size(); i++) {
			MyDevice md = mvDevices.get(i);
			if (md.address.equals(addr)) {
				return i;
			}

		}
		return -1;

	}

	/**
	 * Expects exactly seven '#' fields: address, picName, name, then action, range, ring tone and
	 * volume as integers. Any other count is ignored, and a non-numeric number field throws after
	 * the earlier fields are already assigned. Range is stored without updating iRangeDistance.
	 */
	public void changeFrom01(String sFrom01) {
		log(sFrom01);

		String vs[] = sFrom01.split("#");
		if (vs.length == 7) {

			int nIndex = GetIndex(vs[0]);
			if (nIndex >= 0) {
				MyDevice md = mvDevices.get(nIndex);
				md.address=vs[0];
				md.picName = vs[1];
				md.name = vs[2];
				md.iAction = Integer.parseInt(vs[3]);
				md.iRange = Integer.parseInt(vs[4]);
				md.iRingTone = Integer.parseInt(vs[5]);
				md.iRingVolume = Integer.parseInt(vs[6]);
				notifyDataSetChanged();
			}

		}
	}

	/**
	 * Eight fields, with deviceName second, a field changeFrom01 does not read; "" for an unknown
	 * address.
	 */
	public String getStringTo01(String address) {
		int nIndex = GetIndex(address);
		if (nIndex < 0)
			return "";

		MyDevice md = mvDevices.get(nIndex);
		return md.address + "#" + md.deviceName + "#" + md.picName + "#" + md.name + "#" + md.iAction + "#" + md.iRange + "#"
				+ md.iRingTone + "#" + md.iRingVolume;

	}

	/**
	 * Four fields: address, GPS lock state, GPS history flag and the history string.
	 */
	public String getStringTo02(String address) {
		int nIndex = GetIndex(address);
		if (nIndex < 0)
			return "";
		MyDevice md = mvDevices.get(nIndex);
		return md.address + "#" + md.iGpsLock + "#" + md.iGpsHistory + "#" + md.sHistory;

	}

	public String getStringTo03(String address) {
		int nIndex = GetIndex(address);
		if (nIndex < 0)
			return "";
		MyDevice md = mvDevices.get(nIndex);
		return md.address + "#" + md.picName;

	}

	/**
	 * Only action 0 resets the distance bucket and redraws; other values are stored without a
	 * redraw.
	 */
	public void changeAction(String address, int iAction) {
		log("changeAction " + address + " " + iAction);
		int nIndex = GetIndex(address);
		if (nIndex >= 0) {
			MyDevice md = mvDevices.get(nIndex);
			md.iAction = iAction;
			if (iAction == 0) {
				md.iIndexPicDistance = 0;
				notifyDataSetChanged();
			}

		}

	}

	/**
	 * Range code 1 gives a threshold of 10, code 2 gives 16, and any other code gives 5.
	 * ChangeDistance compares readings against this threshold.
	 */
	public void changeRange(String address, int iRange) {
		int nIndex = GetIndex(address);
		if (nIndex >= 0) {
			MyDevice md = mvDevices.get(nIndex);
			md.iRange = iRange;
			int nRange = 5;
			if (iRange == 1) {
				nRange = 10;
			} else if (iRange == 2) {
				nRange = 16;
			}

			md.iRangeDistance = nRange;
			log("changeRange " + address + " " + iRange + " " + nRange);
			notifyDataSetChanged();
		}

	}

	/**
	 * Stored without a redraw because getView does not draw the ring tone.
	 */
	public void changeRingTone(String address, int iRingTone) {
		log("changeRingTone " + address + " " + iRingTone);
		int nIndex = GetIndex(address);
		if (nIndex >= 0) {
			MyDevice md = mvDevices.get(nIndex);
			md.iRingTone = iRingTone;

		}

	}

	/**
	 * Returns 0 for an unknown address, which cannot be told apart from a stored 0.
	 */
	public int GetRingTone(String address) {
		int nIndex = GetIndex(address);
		if (nIndex >= 0) {
			MyDevice md = mvDevices.get(nIndex);
			return md.iRingTone;
		}
		return 0;

	}

	/**
	 * A step of 1 or more makes getView blink the status icon by parity; 0 or less brings back the
	 * distance icon.
	 */
	public void charComeChange(String address, int nStep) {
		int nIndex = GetIndex(address);
		if (nIndex < 0)
			return;
		MyDevice md = mvDevices.get(nIndex);
		md.stepCharCome = nStep;
		notifyDataSetChanged();
	}

	/**
	 * Stored without a redraw; getView does not show volume.
	 */
	public void changeRingVolume(String address, int iRingVolume) {
		log("changeRingVolume " + address + " " + iRingVolume);
		int nIndex = GetIndex(address);
		if (nIndex >= 0) {
			MyDevice md = mvDevices.get(nIndex);
			md.iRingVolume = iRingVolume;

		}

	}

	public void changePicName(String address, String picName) {
		log("changePicName " + address + " " + picName);
		int nIndex = GetIndex(address);
		if (nIndex >= 0) {
			MyDevice md = mvDevices.get(nIndex);
			md.picName = picName;
			notifyDataSetChanged();
		}

	}

	public void changeName(String address, String name) {
		log("changeName " + address + " " + name);
		int nIndex = GetIndex(address);
		if (nIndex >= 0) {
			MyDevice md = mvDevices.get(nIndex);
			md.name = name;
			notifyDataSetChanged();
		}

	}

	/**
	 * Only lock state 2 selects GPS icon 1 and every other value selects icon 0. The state is
	 * always stored, but the list redraws only when the icon index changes.
	 */
	public void changeGpsLocation(String address, int iGpsLock) {
		log("changeGpsLocation " + address + " " + iGpsLock);
		int nIndex = GetIndex(address);
		if (nIndex >= 0) {
			int iIndexPic = 0;
			if (iGpsLock == 2) {
				iIndexPic = 1;
			}

			MyDevice md = mvDevices.get(nIndex);
			md.iGpsLock = iGpsLock;
			if (md.iIndexPicGps != iIndexPic) {
				md.iIndexPicGps = iIndexPic;
				notifyDataSetChanged();
			}

		}

	}

	/**
	 * Stored only; used by getStringTo02.
	 */
	public void changeGpsHistory(String address, int iGpsHistory) {
		log("changeGpsHistory " + address + " " + iGpsHistory);
		int nIndex = GetIndex(address);
		if (nIndex >= 0) {
			MyDevice md = mvDevices.get(nIndex);
			md.iGpsHistory = iGpsHistory;

		}

	}

	/**
	 * Stored only; used by getStringTo02.
	 */
	public void changeGpsRecord(String address, String sGpsString) {
		log("changeGpsRecord " + address + " " + sGpsString);
		int nIndex = GetIndex(address);
		if (nIndex >= 0) {
			MyDevice md = mvDevices.get(nIndex);
			md.sHistory = sGpsString;

		}

	}

	/**
	 * Replaces the whole record at the index of the given address. The new record's own address is
	 * not checked against it.
	 */
	public void changeOneDevice(String address, MyDevice md) {

		int nIndex = GetIndex(address);

		if (nIndex >= 0) {
			mvDevices.set(nIndex, md);

			notifyDataSetChanged();
		}

	}

	public void deleteOneDevice(String address) {

		int nIndex = GetIndex(address);

		if (nIndex >= 0) {
			mvDevices.remove(nIndex);

			notifyDataSetChanged();
		}

	}

	/**
	 * Buckets: below 3 gives 4, below 5 gives 3, below 10 gives 2, below 15 gives 1, and anything
	 * else gives 0 (including NaN). For example, 7.2 gives 2.
	 */
	int IndexPicDistance(double dDistance) {
		int iIndexPicDistance = 0;

		if (dDistance < 3.0) {
			iIndexPicDistance = 4;
		} else if (dDistance < 5.0) {
			iIndexPicDistance = 3;
		} else if (dDistance < 10.0) {
			iIndexPicDistance = 2;
		} else if (dDistance < 15.0) {
			iIndexPicDistance = 1;
		}

		return iIndexPicDistance;
	}

	/**
	 * Returns the device's ring tone when the reading is above iRangeDistance, and -1 otherwise or
	 * for an unknown address. For example, with threshold 5, a reading of 6.0 returns the ring
	 * tone, turns the row red and sets bucket 2. A reading of exactly 5.0 stays not red.
	 */
	public int ChangeDistance(String address, double dDistance) {
		log("ChangeDistance " + address + " " + dDistance);
		int nRingTone = -1;
		int nIndex = GetIndex(address);
		if (nIndex < 0)
			return nRingTone;
		MyDevice md = mvDevices.get(nIndex);
		boolean bRedBefore = md.bDistanceRed;

		if (dDistance > md.iRangeDistance) {
			nRingTone = md.iRingTone;

			md.bDistanceRed = true;
		} else {
			md.bDistanceRed = false;
		}
		int iIndexPicDistance = IndexPicDistance(dDistance);

		// The list is redrawn only when the icon bucket or the red state changes, not on every
		// distance reading.
		if (md.iIndexPicDistance != iIndexPicDistance || md.bDistanceRed != bRedBefore) {
			md.iIndexPicDistance = iIndexPicDistance;
			notifyDataSetChanged();
		}

		return nRingTone;

	}

	/**
	 * Buckets: above 95 gives 7, above 80 gives 6, above 65 gives 5, above 45 gives 4, above 25
	 * gives 3, above 12 gives 2, above 0 gives 1, and 0 or less gives 0. For example, 50 gives 4.
	 */
	int IndexPicBattery(int iValue) {

		int iIndexPic = 0;
		if (iValue > 95) {
			iIndexPic = 7;
		} else if (iValue > 80) {
			iIndexPic = 6;
		} else if (iValue > 65) {
			iIndexPic = 5;
		} else if (iValue > 45) {
			iIndexPic = 4;
		} else if (iValue > 25) {
			iIndexPic = 3;
		} else if (iValue > 12) {
			iIndexPic = 2;
		} else if (iValue > 0) {
			iIndexPic = 1;
		}

		return iIndexPic;

	}

	/**
	 * Redraws only when the bucket moves. For example, a change from 50 to 48 stays in bucket 4,
	 * so there is no redraw.
	 */
	public void ChangeBattery(String address, int iValue) {
		log("ChangeBattery " + address + " " + iValue);

		int iIndexPic = IndexPicBattery(iValue);

		log("ChangeBattery" + address + " " + iValue + " " + iIndexPic);

		int nIndex = GetIndex(address);
		if (nIndex < 0)
			return;
		MyDevice md = mvDevices.get(nIndex);

		if (md.iIndexPicBattery != iIndexPic) {
			md.iIndexPicBattery = iIndexPic;
			notifyDataSetChanged();
		}

	}

	/**
	 * Same match as GetIndex, but returns the record itself, or null.
	 */
	public MyDevice getTheDevice(String address) {
		for (int i = 0; i < mvDevices.size(); i++) {

			MyDevice md = mvDevices.get(i);

			if (md.address.equals(address)) {
				return md;
			}

		}
		return null;
	}

	/**
	 * A record whose address is already listed is not added and the existing one is kept, though
	 * the list still redraws.
	 */
	public void addDevice(MyDevice md) {
		String address = md.address;
		int nIndex = GetIndex(address);
		if (nIndex < 0) {
			mvDevices.add(md);
		}

		notifyDataSetChanged();
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside the list.
	 */
	public MyDevice getDevice(int position) {
		return mvDevices.get(position);
	}

	/**
	 * Does not notify; callers must redraw the list themselves.
	 */
	public void clearList() {
		mvDevices.clear();
	}

	@Override
	public int getCount() {
		return mvDevices.size();
	}

	@Override
	public Object getItem(int i) {
		return getDevice(i);
	}

	/**
	 * The id is the position, so ids shift after a delete.
	 */
	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		FieldReferences fields;
		// Rows are recycled: child views are looked up only when a row is inflated and are kept in
		// its tag.
		if (view == null) {
			view = mInflater.inflate(R.layout.device_one, null);
			fields = new FieldReferences();
			fields.imageView1 = (ImageView) view.findViewById(R.id.imageView1);
			fields.deviceName = (TextView) view.findViewById(R.id.text_item1);
			fields.range = (TextView) view.findViewById(R.id.text_item2);
			fields.imageView2 = (ImageView) view.findViewById(R.id.imageView2);
			fields.imageView3 = (ImageView) view.findViewById(R.id.imageView3);
			fields.imageView4 = (ImageView) view.findViewById(R.id.imageView4);

			view.setTag(fields);
		} else {
			fields = (FieldReferences) view.getTag();
		}

		MyDevice md = (MyDevice) getItem(i);
		if (md != null) {
			fields.deviceName.setText(md.name);
			String sRange = "SHORT RANGE";
			if (md.iRange == 1) {
				sRange = "MEDIUM RANGE";
			} else if (md.iRange == 2) {
				sRange = "LONG RANGE";
			}
			fields.range.setText(sRange);

			ImageView iv1 = fields.imageView1;
			// A null picName or one under 3 characters shows bg, "mid_a" shows the bundled
			// drawable, and any other name is decoded from mPath plus the name, falling back to bg
			// if decoding fails.
			if (md.picName == null || md.picName.length() < 3) {
				iv1.setImageResource(R.drawable.bg);
			} else {
				if( md.picName.equals("mid_a")){
					iv1.setImageResource(R.drawable.mid_a);
				}else{
				Bitmap bm = BitmapFactory.decodeFile(mPath + md.picName);
				if (bm != null) {
					iv1.setImageBitmap(bm);
				} else {
					iv1.setImageResource(R.drawable.bg);
				}
				}
			}
			
			ImageView iv4 = fields.imageView4;
			// With no blink step, red rows use s1-s4 and normal rows use r1-r4; bucket 0 shows r0
			// in both cases.
			if (md.stepCharCome < 1) {

				if (md.bDistanceRed) {
					switch (md.iIndexPicDistance) {
					case 1:
						iv4.setImageResource(R.drawable.s1);
						break;
					case 2:
						iv4.setImageResource(R.drawable.s2);
						break;
					case 3:
						iv4.setImageResource(R.drawable.s3);
						break;
					case 4:
						iv4.setImageResource(R.drawable.s4);
						break;
					default:
						iv4.setImageResource(R.drawable.r0);
						break;

					}
				} else {
					switch (md.iIndexPicDistance) {
					case 1:
						iv4.setImageResource(R.drawable.r1);
						break;
					case 2:
						iv4.setImageResource(R.drawable.r2);
						break;
					case 3:
						iv4.setImageResource(R.drawable.r3);
						break;
					case 4:
						iv4.setImageResource(R.drawable.r4);
						break;
					default:
						iv4.setImageResource(R.drawable.r0);
						break;

					}
				}
			} else {
				// Odd steps show s4 and even steps show r0, so stepping 1, 2, 3 blinks the icon.
				if (md.stepCharCome % 2 == 0) {
					iv4.setImageResource(R.drawable.r0);
				} else {
					iv4.setImageResource(R.drawable.s4);
				}
			}

			ImageView iv3 = fields.imageView3;
			// Battery buckets 1-7 map to b1-b7; 0 or any other value shows b0.
			switch (md.iIndexPicBattery) {
			case 1:
				iv3.setImageResource(R.drawable.b1);
				break;
			case 2:
				iv3.setImageResource(R.drawable.b2);
				break;
			case 3:
				iv3.setImageResource(R.drawable.b3);
				break;
			case 4:
				iv3.setImageResource(R.drawable.b4);
				break;
			case 5:
				iv3.setImageResource(R.drawable.b5);
				break;
			case 6:
				iv3.setImageResource(R.drawable.b6);
				break;
			case 7:
				iv3.setImageResource(R.drawable.b7);
				break;

			default:
				iv3.setImageResource(R.drawable.b0);
				break;

			}

			ImageView iv2 = fields.imageView2;
			switch (md.iIndexPicGps) {
			case 1:
				iv2.setImageResource(R.drawable.g1);
				break;

			default:
				iv2.setImageResource(R.drawable.g0);
				break;

			}

		}

		return view;

	}

	// 加载本地图片
	public static Bitmap getLoacalBitmap(String url) {
		// Returns null when the file cannot be opened or decoded; an IOException is printed and
		// not rethrown.
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Holds a row's child views so recycled rows skip findViewById.
	 */
	private class FieldReferences {
		TextView deviceName;
		TextView range;
		ImageView imageView1;
		ImageView imageView2;
		ImageView imageView3;
		ImageView imageView4;
	}

	/**
	 * Writes to standard output with a time-of-day stamp and an "R_" prefix.
	 */
	private void log(String txt) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String timestamp = formatter.format(curDate);
		System.out.println(timestamp + " : R_" + txt + "\n");
	}
}
