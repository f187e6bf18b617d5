/*
 * Base for token objects that holds the PcscParam and the latest card reply, with a static listing
 * of the devices DeviceList reports for "gost".
 */
package kz.prilano.hardware.crypto.pcsc;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kz.prilano.hardware.crypto.DeviceList;
import kz.prilano.hardware.crypto.params.DeviceParameter;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.param.PcscParam;

public abstract class PcscGammaObject extends CryptoObject {
	protected PcscParam param;
	/**
	 * Subclasses overwrite it with each token command's reply.
	 */
	protected ResponceCard responceCard;

	/**
	 * Maps reader name to device name in reader-name order. A null list counts as zero devices, a
	 * repeated reader name keeps its last device, and a null reader name makes TreeMap throw
	 * NullPointerException.
	 */
	public static Map<String, String> devices() {

		List<DeviceParameter> resultList = DeviceList.listOfDevices("gost");

		Map<String, String> devicesMap = new TreeMap<>();
		StringBuilder stringBuilder = new StringBuilder();

		int devicesCount = 0;
		if (resultList != null) {
			devicesCount = resultList.size();
		}

		stringBuilder.append("Devices. ")
				.append(String.format("Count: %d.\n", devicesCount));
		for (int i = 0; i < devicesCount; i++) {
			DeviceParameter deviceParameter = resultList.get(i);
			devicesMap.put(deviceParameter.getReaderName(), deviceParameter.getGostDeviceName());
			stringBuilder.append("'")
					.append(deviceParameter.getReaderName())
					.append("' - '")
					.append(deviceParameter.getGostDeviceName())
					.append("'");
			if (i + 1 < devicesCount) {
				stringBuilder.append("\n");
			}
		}

		System.out.println(stringBuilder.toString());

		return devicesMap;
	}
}
