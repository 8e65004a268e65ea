/*
 * Abstract SDK entry point: getInstance builds a JalvilixSdkImpl, keeps it as the single static
 * instance and returns it, while the public fields hold the API handles callers use. Events from
 * any thread go through the static publish methods, which append an EventHolder to the shared
 * eventQueue under its lock and submit one EventWorker to executor. Each worker takes the oldest
 * queued event and hands it to the current instance's dispatch method for its kind. executor must
 * be assigned before the first publish call, since notifyWorker uses it directly.
 */
package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.api.AnalyticsAPI;
import com.jalvilix.androidsdk.integration.api.JalvilixAPI;
import com.jalvilix.androidsdk.integration.api.CCastAPI;
import com.jalvilix.androidsdk.integration.api.NetworkAPI;
import com.jalvilix.androidsdk.integration.api.OfflineDownloadAPI;
import com.jalvilix.androidsdk.integration.api.VideoAPI;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

abstract public class JalvilixSDK {

	public VideoAPI video;
	public OfflineDownloadAPI offline;
	public AnalyticsAPI analytics;
	public NetworkAPI network;
	public JalvilixAPI jalvilix;
	public CCastAPI ccast;
	public JalvilixPlayerUI ui;

	private static final String LOG_TAG = JalvilixSDK.class.getSimpleName();
	/**
	 * Replaced on every getInstance call; workers always dispatch to whichever instance is current
	 * when they run.
	 */
	private static JalvilixSdkImpl instance = null;

	/** Executor where all the event publish will be performed at worker thread. */
	protected static ExecutorService executor;


	/**
	 * Each constructor sets exactly one of the three event fields, and the worker picks the
	 * dispatch path from that field.
	 */
	private static class EventHolder {
		private JalvilixGlobals.VideoEvent videoEvent;
		private SdkInfo.PlayerEvent internalEvent;
		private JalvilixGlobals.DataEvent dataEvent;
		private Bundle extras;
		private String message;

		private EventHolder(JalvilixGlobals.VideoEvent event , Bundle extras) {
			this.videoEvent = event;
			this.extras = extras;
		}

		private EventHolder(SdkInfo.PlayerEvent event , Bundle extras) {
			this.internalEvent = event;
			this.extras = extras;
		}

		private EventHolder(JalvilixGlobals.DataEvent event , String message , Bundle extras) {
			this.dataEvent = event;
			this.message = message;
			this.extras = extras;
		}

		/**
		 * Checks the fields in the same order as the worker, so the log text names the event kind
		 * that will be dispatched.
		 */
		public String toString() {
			if (videoEvent != null) {
				return videoEvent.toString();
			} else if (internalEvent!=null) {
				return internalEvent.toString();
			} else if (dataEvent!=null) {
				return dataEvent.toString();
			}
			return "Event is not set.";
		}
	}

	/** Jalvilix Player Event queue. */
	protected static final LinkedList<EventHolder> eventQueue = new LinkedList<>();

	/**
	 * A worker is not tied to the event that caused its submission; it takes whatever is at the
	 * head of the queue.
	 */
	private static class EventWorker implements Runnable {


		@Override
		public void run() {
			EventHolder event = null;
			// The queue is a plain LinkedList, so polling must hold the same lock that the publish
			// methods hold while offering.
			synchronized (eventQueue) {
				event = eventQueue.poll();
			}
			if (event == null) {
				AnvtLog.e(LOG_TAG, "Event list empty, cannot publish anything");
				return;
			}

			// With no instance yet, the event has already been removed from the queue, so it is
			// logged and lost.
			if (instance == null) {
				AnvtLog.e(LOG_TAG,"Jalvilix SDK is closed! Cannot publish event:" + event);
				return;
			}

			// Only one branch runs, because each EventHolder carries a single event kind.
			if (event.videoEvent != null) {
				instance.dispatchVideoEvent(event.videoEvent, event.extras);
			} else if ( event.internalEvent != null){
				instance.dispatchCommandEvent(event.internalEvent,event.extras);
			} else if (event.dataEvent != null) {
				instance.dispatchDataEvent(event.dataEvent, event.message, event.extras);
			}

		}
	}

	public static JalvilixSDK getInstance(Context context, JalvilixGlobals.JalvilixVideoEventListener videoEventListener, JalvilixGlobals.JalvilixDataEventListener dataEventListener) throws JalvilixSDKException {

		// Fails before building the implementation, so no instance is stored when the
		// configuration is missing.
		if (JalvilixConfig.getInstance() == null) {
			throw new JalvilixSDKException("JalvilixConfig instance cannot be null");
		}

		instance = new JalvilixSdkImpl(context, videoEventListener, dataEventListener);
		return instance;
	}

	public abstract void onDestroy();
	public abstract void onPause();
	public abstract void onResume();
	public abstract void onBackPressed();
	public abstract boolean close();



	/**
	 * Enqueue under the lock first, then submit the worker, so the worker always finds at least
	 * this event unless another worker took it.
	 */
	public static void publishVideoEvent(JalvilixGlobals.VideoEvent event , Bundle extras) {
		synchronized (eventQueue) {
			eventQueue.offer(new EventHolder(event, extras));
		}
		notifyWorker();
	}

	public static void publishInternalEvent(SdkInfo.PlayerEvent event , Bundle extras) {
		synchronized (eventQueue) {
			eventQueue.offer(new EventHolder(event, extras));
		}
		notifyWorker();
	}


	public static void publishDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle extras) {
		synchronized (eventQueue) {
			eventQueue.offer(new EventHolder(event, message, extras));
		}
		notifyWorker();
	}

	/**
	 * One task per published event keeps the number of workers equal to the number of events
	 * offered.
	 */
	private static void notifyWorker() {
		try {
			executor.execute(new EventWorker());
		} catch (RejectedExecutionException e) {
			// Executor rejected the task; the event stays queued.
		}
	}



	public static String getPlayerName() { return "Jalvilix Android SDK"; }
	public static String getSDKVersion() { return "6.3.1"; }
	/**
	 * Joins name and version with a slash, giving "Jalvilix Android SDK/6.3.1".
	 */
	public static String getSDKVersionLong() { return getPlayerName() + "/" + getSDKVersion(); }


}
