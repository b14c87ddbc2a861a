package com.lorridex.inforadars;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorridex.inforadars.trial.R;

public class ServiceLocationGps extends Service
{
	/**
	 * No separator is added, e.g. "com.lorridex.inforadars.ServiceLocationGpsLocationBroadcast";
	 * receivers must use this constant.
	 */
	public static final String	LOCATION_BROADCAST_ACTION	= ServiceLocationGps.class.getName() + "LocationBroadcast";

	LocationManager				locationManager;
	LocationListener			locationListener			= new LocationListener()
															{
																@Override
																public void onLocationChanged(Location location)
																{
																	// Accuracy is rounded to whole metres, and every
																	// value is sent as a string.
																	String accuracy = String.valueOf(Math.round(location.getAccuracy()));
																	String laslats = String.valueOf(location.getLatitude());
																	String laslngs = String.valueOf(location.getLongitude());
																	// getSpeed is in m/s; times 3.6 gives km/h, e.g. 10
																	// m/s becomes 36.
																	String lavel = String.valueOf(Math.round(location.getSpeed() * 3.6));
																	// Rounded degrees; a fix without bearing reports 0.
																	String elrum = String.valueOf(Math.round(location.getBearing()));

																	ServiceLocationGps.this.broadcastLocation(accuracy, laslats, laslngs, lavel, elrum);
																}

																@Override
																public void onProviderDisabled(String provider)
																{
																}

																@Override
																public void onProviderEnabled(String provider)
																{
																}

																@Override
																public void onStatusChanged(String provider, int status, Bundle extras)
																{
																}
															};

	@Override
	public IBinder onBind(Intent intencion)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		// Stops the updates registered in onStartCommand.
		this.locationManager.removeUpdates(this.locationListener);
	}

	// ////////////////////
	// COMIENZA EL SERVICIO
	// ////////////////////
	@Override
	public int onStartCommand(Intent intencion, int flags, int idArranque)
	{
		// 1. Levanta la notificación de servicio activo para que no lo mate
		// Android.
		// 2. comienza a escuchar las coordenadas.

		// 1. Levantar la notificación de servicio activo.
		final int TIPO_NOTIFICACION = 1;

		String textoTitulo = this.getString(R.string.app_name);
		String textoMensaje = this.getString(R.string.gpsNotifTxt);

		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notif_gps);

		Intent intencionPrincipal = new Intent(this, ActivityMain.class);
		intencionPrincipal.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 1 with UPDATE_CURRENT reuses one PendingIntent across starts; Android 12+
		// requires an explicit mutability flag.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intencionPrincipal, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		// The channel "inforadars.service.gps" must exist before this runs on Android 8+, or
		// startForeground fails.
		Notification notification = new NotificationCompat.Builder(this, "inforadars.service.gps").setContentTitle(textoTitulo).setContentText(textoMensaje).setLargeIcon(bm).setSmallIcon(R.mipmap.ic_notif_gps_mini).setContentIntent(pendingIntent).build();

		// Comienza el foreground.
		startForeground(TIPO_NOTIFICACION, notification);

		// Obtener el manager para tener coordenadas cada x milisegundos y cada
		// y metros
		this.locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

		// Proveedor 'gps' activo por defecto.
		String proveedorString = LocationManager.GPS_PROVIDER;

		// Suscribirnos a los cambios de coordenadas.
		this.locationManager.requestLocationUpdates(proveedorString, 2000, 0, this.locationListener, Looper.getMainLooper());

		// El servicio se mantiene activo a cachaslanes.
		return START_STICKY;
	}

	private void broadcastLocation(String accuracy, String latAtual, String lngAtual, String velAtual, String vecAtual)
	{
		Intent i = new Intent(LOCATION_BROADCAST_ACTION);

		// Precisión
		i.putExtra("extra_accuraci", accuracy);

		// Coordenadas
		i.putExtra("extra_latitude", latAtual); // Latitud actual.
		i.putExtra("extra_longitude", lngAtual); // Longitud actual.

		// Velocidad
		i.putExtra("extra_speed", velAtual); // En Km./h.

		// Rumbo
		i.putExtra("extra_bearing", vecAtual); // En grados N.

		// Only receivers in this process registered for LOCATION_BROADCAST_ACTION get this. The
		// extra keys, including "extra_accuraci", must match the receiver exactly.
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

}
