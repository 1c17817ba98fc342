package it.telvevia.user.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Observable;

/**
 * Broadcast receiver personale, override di BroadcastReceiver 
 * utilizzato per notificare i cambi di stato della rete
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	/**
	 * One observable per receiver; observers added through getObservable hear every broadcast this
	 * receiver gets.
	 */
	private final NetworkObservable observable = new NetworkObservable();

	/**
	 * On receive notifica il cambio di stato della connessione
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.d("Connection status changed");  
		observable.connectionChanged();
	}

	public NetworkObservable getObservable() {
		return observable;
	}
	
	/**
	 * 
	 * Classe personale per gestire lo stato della connessione
	 *
	 */
	public class NetworkObservable extends Observable {

		/**
		 * Segnala che lo stato della connessione è cambiato
		 */
		public void connectionChanged() {
			// Observable.notifyObservers does nothing unless the changed flag is set first, and it
			// clears the flag after notifying.
			setChanged();
			notifyObservers();
		}
	}
}
