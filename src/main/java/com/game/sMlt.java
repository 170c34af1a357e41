/*
 * MIDlet entry point: the constructor loads device settings before reading the model, starts the
 * loading canvas on its own thread and shows it when the app starts. Pausing resets movement only
 * on the listed models.
 */
package com.game;

import com.game.device.DeviceConfig;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class sMlt extends MIDlet {
	public static MainCanvas app;
	private static Display display;
	public static sMlt instance;
	private LoadingCanvas resourceLoader;

	private String deviceName;

	private String[] deviceModels = { "E680", "E6", "E2", "V8"};

	public sMlt() {

		instance = this;

		DeviceConfig.init(this, "011", "LX");

		deviceName = DeviceConfig.deviceModel;
		resourceLoader = new LoadingCanvas(this);
		
		if(resourceLoader.thread == null)
		{
		   resourceLoader.thread = new Thread(resourceLoader);
		   resourceLoader.thread.start();
		}
		
		display = Display.getDisplay(this);
	}

	public static void exitApp() {
		if (instance != null) {
			instance.destroyApp(true);
			instance.notifyDestroyed();
			// Clearing instance makes later calls do nothing.
			instance = null;
		}
	}

	protected void startApp() {
		display.setCurrent(resourceLoader);
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {

		if (app != null) {
			for (int i = 0; i < deviceModels.length; i++) {

				if (deviceName.equals(deviceModels[i])) {
					app.resetMovement();
				}
			}
		}
	}
	
}
