package org.garlatia.libfat;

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
	private final List<Exception> errors = new ArrayList<>();
	private final List<FatMeasureResult> results = new ArrayList<>();
	private LibFat fat;

	@Before
	public void setUp(){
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
		return ReflectionHelpers.getField(fat, "measure");
	}

	private void idleUntil(int count) throws InterruptedException{
		for(int i = 0; i < 500 && results.size() + errors.size() < count; i++){
			Thread.sleep(10);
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
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertFalse(fat.OpenDevice(ADDR));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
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
		assertFalse(fat.closeDevice());
	}
}
