/*
 * Shared base for device strategies. It adds a cash command, encoded for the configured machine
 * and sent through the device sender, and debug logging under one fixed tag.
 */
package tw.com.pelvivo.domain.strategies.command;

import android.util.Log;

import strategies.DeviceCommandOperator;

import tw.com.pelvivo.domain.models.CommandESC;

public abstract class DeviceStrategyOperator extends DeviceCommandOperator {
  protected static final String LOG_TAG = "DeviceStrategyOperator";

  public void cash() {
    this.device.sender.send(CommandESC.encode("&cash#", this.device.config.machine));
  }

  protected void consolePrint(String msg) {
    Log.d(DeviceStrategyOperator.LOG_TAG, msg);
  }
}
