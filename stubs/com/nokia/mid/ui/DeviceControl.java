// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
// serves. The backlight is a device that is not rebuilt here: setting it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
  public static void setLights(int num, int level) {
  }
}
