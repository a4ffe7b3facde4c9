/*
 * Shows each BluetoothDevice as one item_bluedevice row with its name and address. It marks the
 * row whose address equals the shared static BaseActivity.mnowAdress as connected. A tap on a row
 * is reported to the optional Listener by position.
 */
package com.privavio.bletank.Adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privavio.bletank.R;
import com.privavio.bletank.activitys.BaseActivity;

import java.util.List;

// 设备列表: one row a tank, with its name, its address and whether it is the connected one
public class BluedevicesAdapter extends ArrayAdapter<BluetoothDevice> {

    public interface Listener {
        void onSelected(int position);
    }

    /**
     * Null until setListener is called; until then, taps on rows do nothing.
     */
    private Listener mListener;

    public BluedevicesAdapter(Context context, List<BluetoothDevice> devices) {
        super(context, R.layout.item_bluedevice, devices);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the ListView offers one, so only a new row is inflated,
        // unattached, for the ListView to place.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bluedevice, parent, false);
        }
        BluetoothDevice device = getItem(position);
        ((TextView) convertView.findViewById(R.id.device_name)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.device_address)).setText(device.getAddress());
        // The device's address is on the left, so a null mnowAdress just gives false rather than
        // throwing.
        boolean connected = device.getAddress().equals(BaseActivity.mnowAdress);
        convertView.findViewById(R.id.device_state).setVisibility(connected ? View.VISIBLE : View.GONE);
        // A fresh listener is set on every bind because a recycled view would otherwise keep the
        // position of the row it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSelected(position);
                }
            }
        });
        return convertView;
    }
}
