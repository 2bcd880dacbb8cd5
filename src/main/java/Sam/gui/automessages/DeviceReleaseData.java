package Sam.gui.automessages;

import com.google.gson.annotations.SerializedName;

/**
 * The row of swdist.device_release of this device: whether a new release waits to be installed.
 */
public class DeviceReleaseData {
	@SerializedName("bl_update_trigger") public boolean bl_update_trigger;
}
