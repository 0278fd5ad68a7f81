/*
 * Tests LibFat under Robolectric against a shadow Bluetooth adapter and the shadow RFCOMM socket
 * at ADDR. Each test opens the device, then changes the socket or adapter state and checks what
 * reaches the listener from setUp, which collects results and exceptions into two lists. idleUntil
 * waits for reader-thread output by polling those lists while running the main looper. The reader
 * thread is read from LibFat's private measure field, and tearDown closes the device after every
 * test.
 */
package org.garlatia.libfat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.android.etcomm.sdk.BluetoothAdapterNotFoundException;
import com.android.etcomm.sdk.DeviceDisconnectedException;
import com.android.etcomm.sdk.ServiceDiscoveryFailedException;
import com.android.etcomm.sdk.UnableToStartServiceDiscoveryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibFatTest {
	private static final String ADDR = "00:11:22:33:44:55";
	/**
	 * Filled only by the listener; idleUntil counts these entries together with results.
	 */
	private final List<Exception> errors = new ArrayList<>();
	private final List<FatMeasureResult> results = new ArrayList<>();
	private LibFat fat;

	@Before
	public void setUp(){
		// Bluetooth starts switched on, so any test that needs it off or unsupported changes that
		// itself.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		fat = new LibFat();
		fat.setOnMeasureListener(new OnMeasureListener(){
			public void onException(Exception e){
				errors.add(e);
			}
			public void onMeasure(FatMeasureResult res){
				results.add(res);
			}
		});
	}

	@After
	public void tearDown(){
		fat.closeDevice();
	}

	/** The one socket that the shadow device hands out, which OpenDevice connects to. */
	private static BluetoothSocket scale() throws IOException{
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private FatMeasure reader(){
		// Read by reflection because the tests need the thread object to join it or check isAlive.
		return ReflectionHelpers.getField(fat, "measure");
	}

	private void idleUntil(int count) throws InterruptedException{
		// At most 500 rounds of 10 ms, roughly five seconds, then it returns without failing,
		// leaving the following asserts to catch a shortfall.
		for(int i = 0; i < 500 && results.size() + errors.size() < count; i++){
			Thread.sleep(10);
			// Runs whatever has been posted to the main looper, so listener calls delivered that
			// way arrive before the counts are checked.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void opensWhenBluetoothIsOn(){
		assertTrue(fat.OpenDevice(ADDR));
		assertTrue(fat.isOpen());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(errors.isEmpty());
	}

	@Test
	public void openErrorsReachTheListener() throws IOException{
		// The three failures are set up one after another, and the final assert checks that their
		// exceptions arrive in this order.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertFalse(fat.OpenDevice(ADDR));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The shadow socket is closed before OpenDevice connects, so the connect fails and must
		// surface as ServiceDiscoveryFailedException.
		scale().close();
		assertFalse(fat.OpenDevice(ADDR));
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(fat.OpenDevice(ADDR));
		assertFalse(fat.isOpen());
		assertEquals(List.of(UnableToStartServiceDiscoveryException.class, ServiceDiscoveryFailedException.class,
				BluetoothAdapterNotFoundException.class), errors.stream().map(Object::getClass).toList());
	}

	@Test
	public void lostLinkStopsTheReader() throws Exception{
		// The socket's stream is swapped for one whose available throws, which must end the reader
		// with exactly one DeviceDisconnectedException.
		ReflectionHelpers.setField(shadowOf(scale()), "inputStream", new InputStream(){
			public int read(){
				return -1;
			}
			public int available() throws IOException{
				throw new IOException("link lost");
			}
		});
		assertTrue(fat.OpenDevice(ADDR));
		idleUntil(1);
		reader().join(5000);
		assertFalse(reader().isAlive());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0) instanceof DeviceDisconnectedException);
	}

	@Test
	public void closeStopsTheReaderOnce(){
		assertTrue(fat.OpenDevice(ADDR));
		FatMeasure reader = reader();
		assertTrue(fat.closeDevice());
		assertFalse(reader.isAlive());
		assertFalse(fat.isOpen());
		// A second close on an already closed device returns false.
		assertFalse(fat.closeDevice());
	}

	/** One 24-byte frame per hour given: a 3-byte header, then the payload, userid counting from 1. */
	private static byte[] frames(int... hours){
		byte[] frames = new byte[24 * hours.length];
		for(int f = 0; f < hours.length; f++){
			// Index 9 holds the hour. The expected values in framesBecomeResults read two-byte
			// fields low byte first, so 208 + 2 × 256 = 720 gives weight 72.0, 250,1 gives 0.506,
			// 26,1 gives 28.2 and 64,6 gives 1600.
			int[] payload = {f + 1, 175, 208, 2, 30, 1, 26, 12, 16, hours[f], 45, 250, 1, 26, 1, 64, 6, 2, 3};
			for(int i = 0; i < payload.length; i++){
				frames[24 * f + 3 + i] = (byte)payload[i];
			}
		}
		return frames;
	}

	@Test
	public void framesBecomeResults() throws Exception{
		assertTrue(fat.OpenDevice(ADDR));
		OutputStream feeder = shadowOf(scale()).getInputStreamFeeder();
		feeder.write(frames(9, 21));
		idleUntil(2);
		assertEquals(2, results.size());
		FatMeasureResult r = results.get(0);
		assertArrayEquals(new float[]{1, 175, 72.0f, 30, 1, 26, 12, 16, 9, 45, 0.506f, 28.2f, 1600, 2, 3},
				new float[]{r.userid, r.height, r.weight, r.age, r.gender, r.year, r.month, r.date, r.hours,
						r.minutes, r.FatContent, r.BMI, r.BMR, r.BMIResult, r.FatResult}, 1e-4f);
		assertEquals(2, results.get(1).userid);
		assertEquals(21, results.get(1).hours);
		// one frame in two parts
		byte[] f = frames(7);
		// Only the first 10 bytes are sent, and after a pause no third result may appear; the last
		// 14 bytes must then complete the frame.
		feeder.write(f, 0, 10);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, results.size());
		feeder.write(f, 10, 14);
		idleUntil(3);
		assertEquals(3, results.size());
		assertEquals(7, results.get(2).hours);
	}
}
