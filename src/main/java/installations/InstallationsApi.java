/*
 * Abstraction for fetching an installation id and an auth token as Play services Tasks.
 */
package installations;

import com.google.android.gms.tasks.Task;

public interface InstallationsApi {
    public Task getId();

    public Task fetchAuthToken(final boolean forceRefresh);
}
