package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI device API (no served package has it).
 * The emulated phone has no backlight to drive, so the call only records the last level asked for.
 */
public class DeviceControl {
	public static int lightLevel = -1;

	public static void setLights(int num, int level) {
		lightLevel = level;
	}
}
