package app.core;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's ParcelFileDescriptor.detachFd: Robolectric leaves it to Android's libcore, which the host JVM lacks. Gives
 * the host descriptor to the caller (the native library), keeping the descriptor's owner reachable so that the JVM
 * does not close it under the caller.
 */
@Implements(ParcelFileDescriptor.class)
public class DetachableFd extends ShadowParcelFileDescriptor {
  private static final List<Object> detached = new ArrayList<>();

  @Implementation
  protected int detachFd() {
    synchronized (detached) {
      detached.add(this);
    }
    return getFd();
  }
}
