/*
 * Keeps at most one SinchClient per service instance. Bound screens get a Binder whose methods set
 * the user id and the listener and start the client. The client is built lazily on the first start
 * and reads mUserId at that moment, so setUsername has to come before it. A failed start clears
 * the client, so the next startClient builds a fresh one with the current user id.
 */
package dalrebex.partner.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;

/**
 * Bound service that owns the video-call client. Screens bind it (videocall.BaseActivity), set
 * the user name and a StartFailedListener, then start the client.
 */
public class SinchService extends Service {

    private static final String APP_KEY = "YOUR_SINCH_APPLICATION_KEY";
    private static final String ENVIRONMENT = "clientapi.sinch.com";

    /**
     * The same Binder instance is returned to every bind, so all bound screens share one client
     * and one listener.
     */
    private final SinchServiceInterface mSinchServiceInterface = new SinchServiceInterface();
    private SinchClient mSinchClient;
    private String mUserId;
    /**
     * Only one listener is kept; a later setStartListener replaces the earlier one.
     */
    private StartFailedListener mListener;

    public interface StartFailedListener {
        void onStartFailed(SinchError error);

        void onStarted();
    }

    public class SinchServiceInterface extends Binder {

        public void setStartListener(StartFailedListener listener) {
            mListener = listener;
        }

        public boolean isStarted() {
            // False before the first start and after a failure has cleared the client.
            return mSinchClient != null && mSinchClient.isStarted();
        }

        public void startClient() {
            start();
        }

        public void setUsername(String username) {
            mUserId = username;
        }
    }

    private void start() {
        if (mSinchClient == null) {
            // Built only when no client exists; otherwise the existing client is reused and
            // start() is called on it again.
            mSinchClient = Sinch.getSinchClientBuilder().context(getApplicationContext()).userId(mUserId)
                    .applicationKey(APP_KEY).environmentHost(ENVIRONMENT).build();
            mSinchClient.addSinchClientListener(new SinchClientListener() {
                @Override
                public void onClientStarted(SinchClient client) {
                    if (mListener != null) {
                        // The listener is read when the event fires, so one set after startClient
                        // still gets the callback if starting has not finished.
                        mListener.onStarted();
                    }
                }

                @Override
                public void onClientFailed(SinchClient client, SinchError error) {
                    // Clearing the field makes the next start build a new client instead of
                    // retrying the failed one.
                    mSinchClient = null;
                    if (mListener != null) {
                        mListener.onStartFailed(error);
                    }
                }
            });
        }
        mSinchClient.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSinchServiceInterface;
    }
}
