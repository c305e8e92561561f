package com.telvorio.candidate.services;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

/**
 * A handler that registers and unregisters clients through a {@link Callback}.
 */
public class ClientRegistrationHandler extends Handler
{
	/**
	 * Message.what codes a client sends. The client's own Messenger must travel in replyTo,
	 * because that is what the callback receives.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;

	public interface Callback
	{
		/**
		 * Called by the {@link ClientRegistrationHandler} when the message {@link ClientRegistrationHandler#MSG_REGISTER_CLIENT}
		 * is received.
		 *
		 * @param client the Messenger associated with the client that registered
		 */
		void registerClient(Messenger client);

		/**
		 * Called by the {@link ClientRegistrationHandler} when the message {@link ClientRegistrationHandler#MSG_UNREGISTER_CLIENT}
		 * is received.
		 *
		 * @param client the Messenger associated with the client that un-registered
		 */
		void unregisterClient(Messenger client);
	}

	Callback callback;

	public ClientRegistrationHandler(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case MSG_REGISTER_CLIENT:
				// With a null callback, register and unregister messages are dropped silently.
				// Unknown codes still reach the base Handler.
				if (callback != null)
					callback.registerClient(msg.replyTo);
				break;
			case MSG_UNREGISTER_CLIENT:
				if (callback != null)
					callback.unregisterClient(msg.replyTo);
				break;
			default:
				super.handleMessage(msg);
		}
	}
}
