/*
 * Lists MyDeviceC entries as rows showing the device name, and shows the address only on rows
 * marked focused. FocusOn sets that mark for one address and redraws the list. addDevice and
 * clearList change the list without notifying, so callers must trigger the redraw. Rows are
 * recycled through a tag holding their child views.
 */
package seat.bluetooth.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import seat.bluetooth.DB.MyDeviceC;
import seat.bluetooth.smartfinder.R;

public class DeviceAdapterC extends BaseAdapter {
	private ArrayList<MyDeviceC> mvDevices = new ArrayList<MyDeviceC>();
	private LayoutInflater mInflater;

	public DeviceAdapterC(Activity parent) {

		mInflater = parent.getLayoutInflater();

	}

	/**
	 * Marks every entry whose address matches and unmarks all others; an address not in the list
	 * clears all focus.
	 */
	public void FocusOn(String address){
		for (int i = 0; i < mvDevices.size(); i++) {
			if( address.equals(mvDevices.get(i).address) ){
				mvDevices.get(i).bFocusOn = true;	
			}else{
				mvDevices.get(i).bFocusOn = false;
			}
		}
		notifyDataSetChanged();
	}
	
	public void addDevice(MyDeviceC ff) {
		// The duplicate check relies on MyDeviceC's equals; adding does not redraw the list.
		if (!mvDevices.contains(ff)) {
			mvDevices.add(ff);
			log(ff.deviceName + " " + ff.address);
		}
	}

	public MyDeviceC getDevice(int position) {
		return mvDevices.get(position);
	}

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

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		FieldReferences fields;
		if (view == null) {
			view = mInflater.inflate(R.layout.device_one_c, null);
			fields = new FieldReferences();
			fields.oneItem = (LinearLayout) view.findViewById(R.id.oneItem);
			fields.deviceName = (TextView) view.findViewById(R.id.text_item1);
			fields.address = (TextView) view.findViewById(R.id.text_item2);

			view.setTag(fields);
		} else {
			fields = (FieldReferences) view.getTag();
		}

		MyDeviceC ff = (MyDeviceC) getItem(i);
		log(ff.deviceName + " " + ff.address);
		if (ff != null) {
			fields.deviceName.setText(ff.deviceName);
			// INVISIBLE keeps the row's layout space. A recycled row keeps its old address text,
			// but it stays hidden until the row is focused again.
			if( ff.bFocusOn ){
				fields.address.setText(ff.address);
				fields.address.setVisibility(View.VISIBLE);
			} else {
			fields.address.setVisibility(View.INVISIBLE);
			}
		}

		return view;

	}

	private class FieldReferences {
		TextView deviceName;
		TextView address;
		LinearLayout oneItem;
	}

	/**
	 * Same as the other adapter's logger, but with a full date and a "DAC_" prefix.
	 */
	private void log(String txt) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy.MM.dd HH:mm:ss.SSS");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String timestamp = formatter.format(curDate);
		System.out.println(timestamp + " : DAC_" + txt + "\n");
	}
}
