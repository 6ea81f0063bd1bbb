/*
 * Turns a list of scanned Bluetooth devices into list rows that show a single name. Row views are
 * recycled, with a ViewHolder kept as the view tag. The shown name is the trimmed device name, or
 * the address when the name is null. A device named "Antilost", in any letter case, is shown under
 * an alias read from ConfigurationLoader.
 */
package com.ellenor.security.view;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellenor.security.R;
import com.ellenor.security.service.ConfigurationLoader;

import java.util.List;

public class BeaconLazyAdapter extends BaseAdapter {
 
    private static final String ANTILOST_NAME = "Antilost";

	private List<BluetoothDevice> data;
 
    private LayoutInflater inflater = null;
 
    /**
     * The list is kept by reference, not copied, so a caller that changes it must call
     * notifyDataSetChanged for the rows to redraw.
     */
    public BeaconLazyAdapter(Activity activity, List<BluetoothDevice> data) {
        this.data = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    @Override
    public int getCount() {
        return data.size ();
    }
 
    /**
     * Returns the position, not the device, so callers look the device up in their own list.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
 
        // A new row is inflated only when no recycled view is passed in; the holder is cached as
        // the tag, so findViewById runs once per row view.
        if (rowView == null) {
 
            rowView = inflater.inflate(R.layout.search_list_beacons_item, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.nameView);
            
            rowView.setTag(viewHolder);

        }
 
        
        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag ();

    	BluetoothDevice item = data.get(position);
    	
    	String name;
    	// For example, a name of " antilost " trims to "antilost", matches ignoring case and shows
    	// the alias. A null name falls back to a MAC address, which never equals the alias key.
    	if(item.getName()!=null) {
    		name = item.getName().trim();
    	} else {
    		name = item.getAddress();
    	}
    	
    	String displayName;
        if(name.equalsIgnoreCase(ANTILOST_NAME)) {
        	displayName = ConfigurationLoader.getInstance().getAntilostAlias();
        } else {
        	displayName = name;
        }
    	
		holder.nameView.setText(displayName);
       return rowView;
    }
    
    /**
     * Holds the row's child views, found once when the row is inflated.
     */
    static class ViewHolder {
		public TextView nameView;
    	public ImageView thumbnailView;
    }
    
}
