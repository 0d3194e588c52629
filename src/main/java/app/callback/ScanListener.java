/*
 * Receives scan results: found devices as an untyped ArrayList, and updates as ScanEntry lists.
 */
package app.callback;

import java.util.ArrayList;
import java.util.List;

import model.ScanEntry;

public interface ScanListener {
	void onDevicesFound(ArrayList _devices);
	void onDevicesUpdated(List<ScanEntry> _devices);
}
