/*
 * Runs remote-storage work in the background: trashing or deleting files on Google Drive, Dropbox,
 * OneDrive and MEGA, syncing Komga, Kavita login and token refresh, and fetching server-side
 * covers for decodeImage. Each delete or sync entry method takes an idle task from that service's
 * pool, or makes one, sets its Uri and submits it to an executor inherited from PageLoader. When
 * the task finishes it clears its Uri and offers itself back to the pool. The two Kavita tasks are
 * created per call and send themselves to mainHandler, where handleMessage2 delivers their result.
 */
package app.core;

import android.net.Uri;
import android.os.Message;

import app.image.ImageFrame;

import com.galdenor.cdisplay.database.ComicDatabase;
import com.galdenor.cdisplay.database.ComicKavita;
import com.galdenor.cdisplay.database.ComicKomga;
import com.galdenor.cdisplay.database.MegaClient;
import com.galdenor.cdisplay.database.MegaDocumentFile;
import com.galdenor.cdisplay.database.OneDriveDocumentFile;
import com.galdenor.cdisplay.settings.KavitaAuth;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Queue;

import net.openid.appauth.AuthState;

import nz.pribenia.sdk.MegaNode;

import org.json.JSONObject;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

public class RemoteTaskRunner extends PageLoader
{
    /**
     * Receives the auth JSON from refreshKavitaToken: the unchanged input, the value from
     * ComicKavita.refreshAuth, or null after a parse error.
     */
    public interface TokenCallback
    {
        void onTokenReady(String accessToken);
    }

    /**
     * Pools of idle tasks, one per service; reset empties all five.
     */
    private final Queue<GoogleDriveTrashTask> googleQueue = new BoundedQueue<>();

    private final Queue<DropboxDeleteTask> dropboxQueue = new BoundedQueue<>();

    private final Queue<OneDriveDeleteTask> oneDriveQueue = new BoundedQueue<>();

    private final Queue<MegaTrashTask> megaQueue = new BoundedQueue<>();

    private final Queue<KomgaSyncTask> komgaQueue = new BoundedQueue<>();

    RemoteTaskRunner() {}

    /**
     * The inner task classes call these accessors with RemoteTaskRunner.this to hand themselves
     * back to the right pool.
     */
    static Queue<DropboxDeleteTask> getDropboxQueue(RemoteTaskRunner host)
    {
        return host.dropboxQueue;
    }

    static Queue<MegaTrashTask> getMegaQueue(RemoteTaskRunner host)
    {
        return host.megaQueue;
    }

    static Queue<GoogleDriveTrashTask> getGoogleQueue(RemoteTaskRunner host)
    {
        return host.googleQueue;
    }

    static Queue<KomgaSyncTask> getKomgaQueue(RemoteTaskRunner host)
    {
        return host.komgaQueue;
    }

    static Queue<OneDriveDeleteTask> getOneDriveQueue(RemoteTaskRunner host)
    {
        return host.oneDriveQueue;
    }

    @Override
    void reset()
    {
        // Tasks still running when the pools are cleared will offer themselves back after they
        // finish.
        googleQueue.clear();
        dropboxQueue.clear();
        oneDriveQueue.clear();
        megaQueue.clear();
        komgaQueue.clear();
        super.reset();
    }

    public void deleteFromGoogleDrive(Uri uri)
    {
        // Reuses a finished task if one is pooled. The Drive trash runs on renderExecutor, while
        // the other deletes and the Komga sync run on ioExecutor.
        GoogleDriveTrashTask task = googleQueue.poll();
        if (null == task)
        {
            task = new GoogleDriveTrashTask();
        }
        task.setUri(uri);
        renderExecutor.execute(task);
    }

    public void deleteFromDropbox(Uri uri)
    {
        DropboxDeleteTask task = dropboxQueue.poll();
        if (null == task)
        {
            task = new DropboxDeleteTask();
        }
        task.setUri(uri);
        ioExecutor.execute(task);
    }

    public void syncKomga(Uri uri)
    {
        KomgaSyncTask task = komgaQueue.poll();
        if (null == task)
        {
            task = new KomgaSyncTask();
        }
        task.setUri(uri);
        ioExecutor.execute(task);
    }

    public void deleteFromMega(Uri uri)
    {
        MegaTrashTask task = megaQueue.poll();
        if (null == task)
        {
            task = new MegaTrashTask();
        }
        task.setUri(uri);
        ioExecutor.execute(task);
    }

    public void deleteFromOneDrive(Uri uri)
    {
        OneDriveDeleteTask task = oneDriveQueue.poll();
        if (null == task)
        {
            task = new OneDriveDeleteTask();
        }
        task.setUri(uri);
        ioExecutor.execute(task);
    }

    public void loginKavita(Uri uri, String username, String password, KavitaAuth auth)
    {
        // Not pooled: each login gets a fresh task, which holds the screen only weakly.
        KavitaLoginTask task = new KavitaLoginTask();
        task.setArgs(uri, username, password, auth);
        decodeExecutor.execute(task);
    }

    /**
     * If the stored JWT is expired, the refresh runs on decodeExecutor and the callback gets the
     * new token later from mainHandler. If it is not expired, or the parse gives null, the
     * callback runs at once on the caller's thread with authJson unchanged. On IOException the
     * callback gets null, as for a failed refresh.
     */
    public void refreshKavitaToken(Uri uri, String authJson, TokenCallback callback)
    {
        Moshi mapper = new Moshi.Builder().build();
        JsonAdapter adapter = mapper.adapter(ComicKavita.AuthData.class);
        try
        {
            ComicKavita.AuthData authData = (ComicKavita.AuthData) adapter.fromJson(authJson);
            if (authData != null && authData.jwt.isExpired())
            {
                KavitaTokenRefreshTask task = new KavitaTokenRefreshTask();
                task.setArgs(uri, authData, callback);
                decodeExecutor.execute(task);
            } else
            {
                callback.onTokenReady(authJson);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            callback.onTokenReady(null);
        }
    }

    @Override
    public boolean decodeImage(Uri uri, int pageIndex, int screenWidth, ResultCallback callback)
    {
        // Only the Komga, Kavita and MEGA schemes are handled. For these, a cover that is found is
        // delivered as page 0 and the method returns true. A missing cover or any other scheme
        // returns false.
        String scheme = uri.getScheme();
        switch (scheme)
        {
            case "kmg":
            case "kmgs":
                ImageFrame komga = ComicKomga.getCover(uri, -1L);
                if (null != komga)
                {
                    callback.onPageReady(komga, 0);
                    return true;
                }
                break;
            case "kvt":
            case "kvts":
                ImageFrame kavita = ComicKavita.getCover(uri, -1L);
                if (null != kavita)
                {
                    callback.onPageReady(kavita, 0);
                    return true;
                }
                break;
            case "mega":
                ImageFrame mega = MegaClient.loadThumbnail(uri);
                if (null != mega)
                {
                    callback.onPageReady(mega, 0);
                    return true;
                }
                break;
        }
        return false;
    }

    private class GoogleDriveTrashTask extends MessageTask
    {
        private Uri uri = null;

        public void setUri(Uri uri)
        {
            this.uri = uri;
        }

        @Override
        public void run()
        {
            try
            {
                // The stored password for this Uri holds a serialized AuthState, whose access
                // token is sent as a bearer token; the Drive file id comes from the Uri's query.
                AuthState authState = AuthState.jsonDeserialize(ComicDatabase.getInstance(ReaderApplication.getInstance()).getPassword(uri));
                URL url = new URL("https://www.googleapis.com/drive/v2/files/" + uri.getQuery() + "/trash");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + authState.getAccessToken());
                // Reading the response code is what sends the request. The code itself is ignored,
                // and any failure ends only in the log.
                conn.getResponseCode();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Cleared and pooled in finally, so the task is reused even after an exception.
                uri = null;
                getGoogleQueue(RemoteTaskRunner.this).offer(this);
            }
        }
    }

    private class DropboxDeleteTask extends MessageTask
    {
        private Uri uri = null;

        public void setUri(Uri uri)
        {
            this.uri = uri;
        }

        @Override
        public void run()
        {
            try
            {
                // Same stored AuthState lookup as the Drive task, but the file is named by the
                // Uri's path in a JSON body.
                AuthState authState = AuthState.jsonDeserialize(ComicDatabase.getInstance(ReaderApplication.getInstance()).getPassword(uri));
                URL url = new URL("https://api.dropboxapi.com/2/files/delete_v2");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + authState.getAccessToken());
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // Dropbox uses a JSON body for this call
                JSONObject json = new JSONObject();
                json.put("path", uri.getPath()); // Dropbox path
                // Must be set before getOutputStream so that the connection accepts a request
                // body.
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes("UTF-8"));
                conn.getResponseCode();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            finally
            {
                uri = null;
                getDropboxQueue(RemoteTaskRunner.this).offer(this);
            }
        }
    }

    private class MegaTrashTask extends MessageTask
    {
        private Uri uri = null;

        public void setUri(Uri uri)
        {
            this.uri = uri;
        }

        @Override
        public void run()
        {
            try
            {
                // A Uri with no MEGA client is skipped without error.
                MegaClient client = MegaClient.getClient(uri);
                if (null != client)
                {
                    final boolean[] done = new boolean[1];
                    // The lookup and move run through client.runCallback while this worker blocks.
                    // As a result, the task returns to the pool only after the move has finished.
                    Runnable delete = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MegaNode node = MegaDocumentFile.resolveNode(client, uri);
                            if (null != node)
                            {
                                // Moves the node into the rubbish node instead of removing it. A
                                // Uri that resolves to no node still ends the wait.
                                client.moveNode(node, client.getRubbishNode());
                            }
                            // Locks the Runnable itself, the same object the worker waits on
                            // below, so notify reaches it.
                            synchronized (this)
                            {
                                done[0] = true;
                                notify();
                            }
                        }
                    };
                    client.runCallback(delete);
                    synchronized (delete)
                    {
                        // The loop covers spurious wakeups, and also the case where the Runnable
                        // finished before wait was reached.
                        while (!done[0])
                            delete.wait();
                    }
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            finally
            {
                uri = null;
                getMegaQueue(RemoteTaskRunner.this).offer(this);
            }
        }
    }

    private class OneDriveDeleteTask extends MessageTask
    {
        private Uri uri = null;

        @Override
        public void run()
        {
            try
            {
                // The whole delete is left to OneDriveDocumentFile; errors are logged and
                // swallowed like the other deletes.
                OneDriveDocumentFile.deleteItem(uri);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            finally
            {
                uri = null;
                getOneDriveQueue(RemoteTaskRunner.this).offer(this);
            }
        }

        public void setUri(Uri uri)
        {
            this.uri = uri;
        }
    }

    private class KomgaSyncTask extends MessageTask
    {
        private Uri uri = null;

        public void setUri(Uri uri)
        {
            this.uri = uri;
        }

        @Override
        public void run()
        {
            // The task goes back to its pool once sync returns.
            ComicKomga.sync(uri);
            getKomgaQueue(RemoteTaskRunner.this).offer(this);
        }
    }

    private class KavitaLoginTask extends MessageTask
    {
        private Uri uri = null;

        private String username = null;

        private String password = null;

        /**
         * Held weakly so that a closed login screen can be collected while the request runs.
         */
        private WeakReference authRef = null;

        ComicKavita.AuthData authData = null;

        public void setArgs(Uri uri, String username, String password, KavitaAuth auth)
        {
            this.uri = uri;
            this.username = username;
            this.password = password;
            authRef = new WeakReference(auth);
        }

        @Override
        public void run()
        {
            KavitaAuth auth = (KavitaAuth) authRef.get();
            // Skips the network login when the screen is gone or finishing. The message is still
            // sent, so handleMessage2 clears the task.
            if (null != auth && !auth.isFinishing())
            {
                authData = ComicKavita.login(uri, username, password);
            }
            mainHandler.obtainMessage(0, this).sendToTarget();
        }

        @Override
        public void handleMessage2(Message msg)
        {
            // A result is delivered only if login ran and returned data, and only to a screen that
            // still exists and is not finishing.
            if (null != authData)
            {
                KavitaAuth auth = (KavitaAuth) authRef.get();
                if (null != auth && !auth.isFinishing())
                {
                    auth.finishWithAuth(authData);
                }
            }
            // Credentials and the screen reference are dropped so that the finished task holds
            // neither.
            uri = null;
            username = null;
            password = null;
            authRef.clear();
            authRef = null;
        }
    }

    private class KavitaTokenRefreshTask extends MessageTask
    {
        private Uri uri;

        private ComicKavita.AuthData authData;

        private TokenCallback callback;

        private String token = null;

        public void setArgs(Uri uri, ComicKavita.AuthData authData, TokenCallback callback)
        {
            this.uri = uri;
            this.authData = authData;
            // Held until delivery: the caller's lambda is often held by nothing else.
            this.callback = callback;
        }

        @Override
        public void run()
        {
            // Runs on decodeExecutor. The token travels inside the task, and the message only
            // points back to it.
            token = ComicKavita.refreshAuth(uri, authData);
            mainHandler.obtainMessage(0, this).sendToTarget();
        }

        @Override
        public void handleMessage2(Message msg)
        {
            // Passes on whatever refreshAuth returned, then clears every field.
            callback.onTokenReady(token);

            callback = null;
            token = null;
            uri = null;
            authData = null;
        }
    }
}
