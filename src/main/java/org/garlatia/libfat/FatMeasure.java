/*
 * Reads fixed 24-byte frames from a device stream on its own thread and decodes each into a
 * FatMeasureResult, which it posts to the Handler as message 1. A read error stops the loop and
 * posts message -1 with a DeviceDisconnectedException. The owner calls start(), then end() to
 * clear the volatile flag and wait for the thread.
 */
package org.garlatia.libfat;

import android.os.Handler;

import com.android.etcomm.sdk.DeviceDisconnectedException;

import java.io.IOException;
import java.io.InputStream;

public class FatMeasure extends Thread{
	private volatile boolean isRunning = false;
	private Handler handler = null;
	private InputStream stream = null;
	public boolean isRunning(){
		return isRunning;
	}
	public FatMeasure(Handler handler, InputStream stream){
		this.handler = handler;
		this.stream = stream;
		// Set before start, so that an end() that comes before run() still stops the loop.
		isRunning = true;
	}
	@Override
	public void run(){
		// Bytes from partial reads build up here until pos reaches 24, so a frame split across
		// several reads is rebuilt.
		byte[] result = new byte[24];
		int pos = 0;
		while(isRunning){
			try{
				int bytes;
				// Each read takes at most the room left in the frame, so the next frame's bytes
				// stay in the stream.
				while(pos < result.length && (bytes = stream.available()) > 0){
					byte[] chunk = new byte[Math.min(bytes, result.length - pos)];
					int i;
					if((i = stream.read(chunk)) > 0){
						for(int j = 0; j < i; j++){
							result[pos + j] = chunk[j];
						}
						pos += i;
					}
				}
				if(pos >= result.length){
					pos = 0;
					// the 19 payload bytes follow a 3-byte header
					int[] payload = new int[19];
					for(int i = 0; i < payload.length; i++){
						payload[i] = result[i+3] & 0xff;
					}
					int userid = payload[0];
					int height = payload[1];
					// Two-byte fields are low byte first; e.g. payload[2]=208, payload[3]=2 gives
					// (208+512)/10 = 72.0.
					float weight = (float)((payload[2] + payload[3]*256)/10.0);
					int age = payload[4];
					int gender = payload[5];
					int year = payload[6];
					int month = payload[7];
					int date = payload[8];
					int hours = payload[9];
					int minute = payload[10];
					float FatContent = (float)((payload[11] + payload[12]*256)/1000.0);
					float BMI = (float)((payload[13] + payload[14]*256)/10.0);
					float BMR = payload[15] + payload[16]*256;
					int BMIResult = payload[17];
					int FatResult = payload[18];
					FatMeasureResult fr = new FatMeasureResult(userid, height, weight,
							age, gender, year, month,date,hours, minute, FatContent, BMR, BMI, BMIResult, FatResult);
					handler.obtainMessage(1, fr).sendToTarget();
				}
			}catch(IOException e){
				isRunning = false;
				handler.obtainMessage(-1, new DeviceDisconnectedException()).sendToTarget();
			}
		}
	}
	/**
	 * Joins only if the loop is still running; after a read error it returns at once.
	 */
	public void end(){
		if(isRunning){
			isRunning = false;
			try{
				this.join();
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	}
}
