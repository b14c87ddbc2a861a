/*
 * Background service that checks every three minutes whether a Bluetooth headset is connected. It
 * starts ActivityMain with a "keepAction" extra of "automatic_on" when a connection appears, or
 * "automatic_off" when it drops. The static activityLaunched flag records which of the two was
 * sent last, so each change causes one launch. onDestroy clears running, so the loop stops at its
 * next check.
 */
package com.lorridex.inforadars;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

public class ServiceBt extends Service
{
	boolean	running;

	static boolean	activityLaunched;

	Thread	monitorThread;

	class BluetoothMonitorThread extends Thread
		{
			public void run()
			{
				try
				{
					while (running)
					{
						// Levantar actividad con el headset conectado si no lo está ya.
						if (isHeadsetConnected() && !activityLaunched)
						{
							ComponentName laComponente = new ComponentName(getPackageName(), "com.lorridex.inforadars.ActivityMain");

							Intent elIntentoPrincipal = new Intent(Intent.ACTION_MAIN);
							elIntentoPrincipal.setComponent(laComponente);

							elIntentoPrincipal.putExtra("keepAction", "automatic_on");

							elIntentoPrincipal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							elIntentoPrincipal.addCategory(Intent.CATEGORY_LAUNCHER);

							startActivity(elIntentoPrincipal);

							activityLaunched = true;
						}

						// Levantar actividad sin el headset conectado si no lo está ya.
						if (!isHeadsetConnected() && activityLaunched)
						{
							ComponentName laComponente = new ComponentName(getPackageName(), "com.lorridex.inforadars.ActivityMain");

							Intent elIntentoPrincipal = new Intent(Intent.ACTION_MAIN);
							elIntentoPrincipal.setComponent(laComponente);

							elIntentoPrincipal.putExtra("keepAction", "automatic_off");

							elIntentoPrincipal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							elIntentoPrincipal.addCategory(Intent.CATEGORY_LAUNCHER);

							startActivity(elIntentoPrincipal);

							activityLaunched = false;
						}

						// Waits 1000 × 60 × 3 = 180000 ms (three minutes) between checks; an
						// interrupt during this wait ends the thread through the catch below.
						Thread.sleep(1000 * 60 * 3);
					}
				}
				catch (InterruptedException elError)
				{
				}
			}
		}

	@Override
	public IBinder onBind(Intent intencion)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		running = false;
	}

	// ////////////////////
	// COMIENZA EL SERVICIO
	// ////////////////////
	@Override
	public int onStartCommand(Intent intencion, int flags, int idArranque)
	{
		// Each start command resets the flag and starts a new thread in place of the one before,
		// which the interrupt ends at its sleep.
		activityLaunched = false;
		running = true;
		if (monitorThread != null) monitorThread.interrupt();
		monitorThread = new BluetoothMonitorThread();
		monitorThread.start();

		return Service.START_STICKY;
	}

	public static boolean isHeadsetConnected()
	{
		BluetoothAdapter adaptadorBluetooth = null;
		adaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();

		// A missing adapter or Bluetooth being turned off counts as no headset.
		if ((adaptadorBluetooth == null) || !adaptadorBluetooth.isEnabled()) return false;

		// Only the HEADSET profile is checked, and any state other than connected, such as
		// connecting, counts as disconnected.
		return (adaptadorBluetooth.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
	}
}
