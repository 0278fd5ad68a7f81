/*
 * Opens an RFCOMM serial connection to a device by address, starts a FatMeasure thread on its
 * input stream and passes that thread's messages to one OnMeasureListener through a Handler.
 * OpenDevice reports setup failures to the listener and returns false, so the listener should be
 * set first. closeDevice stops and joins the reader before it closes the socket.
 */
package org.garlatia.libfat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import com.android.etcomm.sdk.BluetoothAdapterNotFoundException;
import com.android.etcomm.sdk.CreateSocketFailedException;
import com.android.etcomm.sdk.CreateStreamFailedException;
import com.android.etcomm.sdk.ServiceDiscoveryFailedException;
import com.android.etcomm.sdk.UnableToStartServiceDiscoveryException;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class LibFat {
	private boolean isOpen = false;
	private BluetoothSocket socket = null;
	private OnMeasureListener measureListener = null;
	private FatMeasure measure = null;
	public boolean isOpen()
	{
		return isOpen;
	}
	private void onException(Exception e){
		if(measureListener != null){
			measureListener.onException(e);
		}
	}
	// -1: error reported by the reader thread, 1: a measurement result
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				LibFat.this.onException((Exception) msg.obj);
			} else if (msg.what == 1) {
				if (measureListener != null) {
					measureListener.onMeasure((FatMeasureResult)msg.obj);
				}
			}
		}
	};
	public boolean OpenDevice(String addr){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null){
			onException( new BluetoothAdapterNotFoundException());
			return false;
		}
		if(!adapter.isEnabled()){
			onException( new UnableToStartServiceDiscoveryException());
			return false;
		}
		BluetoothDevice device = adapter.getRemoteDevice(addr);
		try {				
			// Uses the standard Serial Port Profile UUID.
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		} catch (IOException e) {
			e.printStackTrace();
			onException( new CreateSocketFailedException());
			return false;
		}
		// Discovery is cancelled before connecting because a running discovery slows the
		// connection.
		adapter.cancelDiscovery();
		InputStream inStream = null;
		try {
			socket.connect();
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			onException( new ServiceDiscoveryFailedException());
			return false;
		}
		try {
			inStream = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			onException( new CreateStreamFailedException());
			return false;
		}       
		measure = new FatMeasure(handler, inStream);
		measure.start();
		// Set only after every step has succeeded, so after a failed open closeDevice does nothing
		// and returns false.
		isOpen = true;
		return true;
	}
	public boolean closeDevice(){
		if(!isOpen){
			return false;
		}
		if(measure != null && measure.isRunning()){
			measure.end();
		}
		measure = null;
		if(socket != null){
			try{
				socket.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		isOpen = false;
		return true;
	}
	
	/**
	 * Only the first non-null listener is kept; later calls are ignored while one is set.
	 */
	public void setOnMeasureListener(OnMeasureListener listener){
		if(measureListener == null){
			measureListener = listener;
		}
	}
}
