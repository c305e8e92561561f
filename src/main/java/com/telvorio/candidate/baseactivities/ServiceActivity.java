package com.telvorio.candidate.baseactivities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.telvorio.api.logging.Log;
import com.telvorio.candidate.services.ClientRegistrationHandler;

/**
 * Provides you with a connection to a background service.
 */
public abstract class ServiceActivity extends BaseActivity {

    // =================================================
    // Fields
    // =================================================

    static final String TAG = ServiceActivity.class.getSimpleName();

    /** The service connection. */
    private ServiceConnection mConnection = null;

    /** The messenger for the UI to communicate with the bound service. */
    Messenger mMessenger = null;

    /** The bound background service. */
    Messenger mService = null;

    /** Are we bound to the service? */
    boolean mIsBound = false;

    // =================================================
    // Abstract methods
    // =================================================

    /**
     * Called when the UI receives a message from the service.
     * @param msg The received message.
     */
    protected abstract void onMessageReceived(final Message msg);

    // =================================================
    // Public Methods
    // =================================================

    @Override
    protected void onPause() {
        // Unbinding runs on every pause, so a subclass has to call bindToService again when it
        // resumes if it still needs the service.
        unbindFromService();

        super.onPause();
    }

    /**
     * Binds this activity to the given background service.
     * @param serviceClass The services class.
     * @return True if attaching to the service succeeded, false otherwise.
     */
    protected boolean bindToService(final Class<?> serviceClass) {
        // The same connection object is reused across binds, so unbindService always receives the
        // object that was bound.
        if (mConnection == null) {
            mConnection = new ServiceConnection() {
                // Called when the service class is attached to its process
                @Override
                public void onServiceConnected(final ComponentName className, final IBinder service) {
                    Log.d(TAG, "Attached to service " + className.toString());

                    // Register this client with the service
                    mService = new Messenger(service);
                    Message msg;
                    try {
                        // The replyTo messenger lets the service send messages back to this
                        // activity, where IncomingHandler receives them.
                        msg = Message.obtain(null, ClientRegistrationHandler.MSG_REGISTER_CLIENT);
                        msg.replyTo = mMessenger;
                        mService.send(msg);
                    } catch (RemoteException e) {
                        // The service is no longer reachable
                    }
                }

                // Called when the service dies
                @Override
                public void onServiceDisconnected(final ComponentName className) {
                    Log.d(TAG, "Disconnected from service " + className.toString());

                    mService = null;
                }
            };
        }
        // Cleared on every unbind, so each new bind gets a fresh messenger and handler.
        if (mMessenger == null) {
            mMessenger = new Messenger(new IncomingHandler(this));
        }

        // With flags 0 the service is not created by this call; the connection is delivered only
        // once the service is running.
        mIsBound = bindService(new Intent(this, serviceClass), mConnection, 0);

        return mIsBound;
    }

    // =================================================
    // Inner and Anonymous Classes
    // =================================================

    /**
     * Handles incoming messages from the service. Forwards them to the Activity.
     */
    static class IncomingHandler extends Handler {

        /** The linked activity. */
        private ServiceActivity mActivity;

        public IncomingHandler(final ServiceActivity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(final Message msg) {
            // If the activity is bound, inform it of the received message
            if (mActivity.mIsBound) {
                mActivity.onMessageReceived(msg);
            }
        }
    }

    /**
     * Unbinds from the service if the given service connection is active.
     */
    private void unbindFromService() {
        // The service is told about the disconnect only when a connection was actually delivered.
        if (mIsBound && (mService != null)) {
            try {
                // Send a message to notify the server that this client is
                // about to disconnect
                Message msg = Message.obtain(null, ClientRegistrationHandler.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // The service is no longer reachable
            }
        }

        if (mConnection != null) {
            unbindService(mConnection);

            Log.d(TAG, "Unbound from service");
        }

        mMessenger = null;
        mService = null;
        mIsBound = false;
    }

}
