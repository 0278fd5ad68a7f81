/*
 * Callbacks run on the LibFat handler's thread for errors and readings.
 */
package org.garlatia.libfat;

public interface OnMeasureListener {
	public void onException(Exception e);
	public void onMeasure(FatMeasureResult res);
}
