/*
 * Keeps scanned BleDevice entries, at most one per address, in a list that the BaseAdapter
 * accessors index directly. Devices are added with addUnique and ordered with sort. None of the
 * mutators calls notifyDataSetChanged, so a bound view refreshes only when the caller notifies it.
 */
package ble.protocol;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LockListAdapter extends BaseAdapter {

    private ArrayList<BleDevice> items;

    public LockListAdapter() {
        items = new ArrayList<>();
    }

    /**
     * Returns the RSSI, the same value as getItemId.
     */
    public int getItemRssi(int position) {
        BleDevice lock = getLockItem(position);
        return lock.getRssi();
    }

    public BleDevice getLockItem(int position) {
        return items.get(position);
    }

    public void clear() {
        items.clear();
    }

    public void sort(Comparator<BleDevice> comparator) {
        Collections.sort(items, comparator);
    }

    /**
     * Scans the list linearly by address; a device whose address is already listed is dropped, so
     * its RSSI is not stored.
     */
    public void addUnique(BleDevice device) {

        boolean exists = false;
        for(BleDevice item : items) {
            if(item.getAddress().equals(device.getAddress())) {
                exists = true;
                break;
            }
        }

        if(!exists)
            items.add(device);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        BleDevice lock = items.get(position);
        return lock.getRssi();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This is simply a wrapper of the array which offers some useful methods
        return null;
    }
}
