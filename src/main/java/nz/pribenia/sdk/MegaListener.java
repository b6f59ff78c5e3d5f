/*
 * Wraps a native listener object so that native code can deliver account, backup, chat, mount,
 * node, request, set, sync, transfer, user and alert notifications to Java overrides. Every method
 * shares two fields, a long native handle and an ownership flag. delete frees the native object
 * only while the flag is set, and finalize calls it. Each callback hands megaJNI the handle, this,
 * and both the handle and the Java object of each argument. It picks one of two native entry
 * points by whether the runtime class is exactly MegaListener. The public constructor creates the
 * native object first and only then connects it back to this instance.
 */
package nz.pribenia.sdk;

class MegaListener {
  /**
   * True while this Java object must free the native object. swigRelease, swigReleaseOwnership,
   * swigDirectorDisconnect and delete clear it, and swigTakeOwnership sets it. It is transient, so
   * it is not serialized.
   */
  protected transient boolean swigCMemOwn;
  /**
   * Native address held as a long. 0 means there is no native object or it has already been
   * deleted, and delete resets it to 0 on every path that finds it non-zero.
   */
  private transient long swigCPtr;

  /**
   * Adopts an existing native handle as given. With cMemoryOwn true, a later delete or finalize
   * frees that native object; with false, they only drop the handle.
   */
  protected MegaListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper yields handle 0. Every callback below relies on this, so a null argument
   * reaches the native side as handle 0 next to a null Java reference.
   */
  protected static long getCPtr(MegaListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Hands the native object over to the caller: it returns the handle and leaves this wrapper
   * empty without freeing anything. A null wrapper returns 0. A wrapper that does not own its
   * object throws, so an object that is not owned cannot be passed on as owned.
   */
  protected static long swigRelease(MegaListener obj) {
    long ptr = 0;
    if (obj != null) {
      if (!obj.swigCMemOwn)
        throw new RuntimeException("Cannot release ownership as memory is not owned");
      ptr = obj.swigCPtr;
      // The flag must be cleared before delete() runs; otherwise delete would free the very native
      // object whose address is being returned.
      obj.swigCMemOwn = false;
      obj.delete();
    }
    return ptr;
  }

  @SuppressWarnings("deprecation")
  protected synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native delete so that a re-entrant or later call cannot
        // free the same object twice.
        swigCMemOwn = false;
        megaJNI.delete_MegaListener(swigCPtr);
      }
      // The handle is zeroed even when this wrapper never owned it, so later callbacks on this
      // instance pass 0 instead of a stale address.
      swigCPtr = 0;
    }
  }

  /**
   * Runs only when the garbage collector reclaims this wrapper, so an owned native object stays
   * alive until then unless delete is called earlier.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Dispatch rule shared by every callback: on a plain MegaListener the ordinary native entry
   * runs. On a subclass, which may override this method and call super, the SwigExplicit entry is
   * used so the native base implementation runs directly instead of dispatching back into the Java
   * override, which would recurse.
   */
  public void onAccountUpdate(MegaApi api) {
    // A null api is passed as handle 0 together with a null Java reference.
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onAccountUpdate(swigCPtr, this, MegaApi.getCPtr(api), api); else megaJNI.MegaListener_onAccountUpdateSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api);
  }

  /**
   * Takes three arguments; each of backup and error travels as its own handle plus its Java
   * object, in the same order as the parameters.
   */
  public void onBackupFinish(MegaApi api, MegaScheduledCopy backup, MegaError error) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onBackupFinish(swigCPtr, this, MegaApi.getCPtr(api), api, MegaScheduledCopy.getCPtr(backup), backup, MegaError.getCPtr(error), error); else megaJNI.MegaListener_onBackupFinishSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaScheduledCopy.getCPtr(backup), backup, MegaError.getCPtr(error), error);
  }

  public void onBackupStart(MegaApi api, MegaScheduledCopy backup) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onBackupStart(swigCPtr, this, MegaApi.getCPtr(api), api, MegaScheduledCopy.getCPtr(backup), backup); else megaJNI.MegaListener_onBackupStartSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaScheduledCopy.getCPtr(backup), backup);
  }

  public void onBackupStateChanged(MegaApi api, MegaScheduledCopy backup) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onBackupStateChanged(swigCPtr, this, MegaApi.getCPtr(api), api, MegaScheduledCopy.getCPtr(backup), backup); else megaJNI.MegaListener_onBackupStateChangedSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaScheduledCopy.getCPtr(backup), backup);
  }

  public void onBackupTemporaryError(MegaApi api, MegaScheduledCopy backup, MegaError error) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onBackupTemporaryError(swigCPtr, this, MegaApi.getCPtr(api), api, MegaScheduledCopy.getCPtr(backup), backup, MegaError.getCPtr(error), error); else megaJNI.MegaListener_onBackupTemporaryErrorSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaScheduledCopy.getCPtr(backup), backup, MegaError.getCPtr(error), error);
  }

  public void onBackupUpdate(MegaApi api, MegaScheduledCopy backup) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onBackupUpdate(swigCPtr, this, MegaApi.getCPtr(api), api, MegaScheduledCopy.getCPtr(backup), backup); else megaJNI.MegaListener_onBackupUpdateSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaScheduledCopy.getCPtr(backup), backup);
  }

  public void onChatsUpdate(MegaApi api, MegaTextChatList chatList) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onChatsUpdate(swigCPtr, this, MegaApi.getCPtr(api), api, MegaTextChatList.getCPtr(chatList), chatList); else megaJNI.MegaListener_onChatsUpdateSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaTextChatList.getCPtr(chatList), chatList);
  }

  public void onContactRequestsUpdate(MegaApi api, MegaContactRequestList requests) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onContactRequestsUpdate(swigCPtr, this, MegaApi.getCPtr(api), api, MegaContactRequestList.getCPtr(requests), requests); else megaJNI.MegaListener_onContactRequestsUpdateSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaContactRequestList.getCPtr(requests), requests);
  }

  /**
   * Generic events come through here with a single MegaEvent, converted to a handle the same way
   * as the other wrapper arguments.
   */
  public void onEvent(MegaApi api, MegaEvent event) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onEvent(swigCPtr, this, MegaApi.getCPtr(api), api, MegaEvent.getCPtr(event), event); else megaJNI.MegaListener_onEventSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaEvent.getCPtr(event), event);
  }

  public void onGlobalSyncStateChanged(MegaApi api) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onGlobalSyncStateChanged(swigCPtr, this, MegaApi.getCPtr(api), api); else megaJNI.MegaListener_onGlobalSyncStateChangedSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api);
  }

  /**
   * The mount callbacks pass mountPath and the int error code to megaJNI unchanged; only api is
   * converted to a handle.
   */
  public void onMountAdded(MegaApi api, String mountPath, int error) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onMountAdded(swigCPtr, this, MegaApi.getCPtr(api), api, mountPath, error); else megaJNI.MegaListener_onMountAddedSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, mountPath, error);
  }

  public void onMountChanged(MegaApi api, String mountPath, int error) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onMountChanged(swigCPtr, this, MegaApi.getCPtr(api), api, mountPath, error); else megaJNI.MegaListener_onMountChangedSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, mountPath, error);
  }

  public void onMountDisabled(MegaApi api, String mountPath, int error) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onMountDisabled(swigCPtr, this, MegaApi.getCPtr(api), api, mountPath, error); else megaJNI.MegaListener_onMountDisabledSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, mountPath, error);
  }

  public void onMountEnabled(MegaApi api, String mountPath, int error) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onMountEnabled(swigCPtr, this, MegaApi.getCPtr(api), api, mountPath, error); else megaJNI.MegaListener_onMountEnabledSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, mountPath, error);
  }

  public void onMountRemoved(MegaApi api, String mountPath, int error) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onMountRemoved(swigCPtr, this, MegaApi.getCPtr(api), api, mountPath, error); else megaJNI.MegaListener_onMountRemovedSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, mountPath, error);
  }

  /**
   * A null nodeList arrives at megaJNI as handle 0 by way of MegaNodeList.getCPtr.
   */
  public void onNodesUpdate(MegaApi api, MegaNodeList nodeList) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onNodesUpdate(swigCPtr, this, MegaApi.getCPtr(api), api, MegaNodeList.getCPtr(nodeList), nodeList); else megaJNI.MegaListener_onNodesUpdateSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaNodeList.getCPtr(nodeList), nodeList);
  }

  public void onReloadNeeded(MegaApi api) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onReloadNeeded(swigCPtr, this, MegaApi.getCPtr(api), api); else megaJNI.MegaListener_onReloadNeededSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api);
  }

  /**
   * The request family covers start, update, temporary error and finish, and only the error
   * variants take a MegaError. Each uses the same exact-class test to avoid re-entering a Java
   * override.
   */
  public void onRequestFinish(MegaApi api, MegaRequest request, MegaError e) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onRequestFinish(swigCPtr, this, MegaApi.getCPtr(api), api, MegaRequest.getCPtr(request), request, MegaError.getCPtr(e), e); else megaJNI.MegaListener_onRequestFinishSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaRequest.getCPtr(request), request, MegaError.getCPtr(e), e);
  }

  public void onRequestStart(MegaApi api, MegaRequest request) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onRequestStart(swigCPtr, this, MegaApi.getCPtr(api), api, MegaRequest.getCPtr(request), request); else megaJNI.MegaListener_onRequestStartSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaRequest.getCPtr(request), request);
  }

  public void onRequestTemporaryError(MegaApi api, MegaRequest request, MegaError e) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onRequestTemporaryError(swigCPtr, this, MegaApi.getCPtr(api), api, MegaRequest.getCPtr(request), request, MegaError.getCPtr(e), e); else megaJNI.MegaListener_onRequestTemporaryErrorSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaRequest.getCPtr(request), request, MegaError.getCPtr(e), e);
  }

  public void onRequestUpdate(MegaApi api, MegaRequest request) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onRequestUpdate(swigCPtr, this, MegaApi.getCPtr(api), api, MegaRequest.getCPtr(request), request); else megaJNI.MegaListener_onRequestUpdateSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaRequest.getCPtr(request), request);
  }

  public void onSetElementsUpdate(MegaApi api, MegaSetElementList elements) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onSetElementsUpdate(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSetElementList.getCPtr(elements), elements); else megaJNI.MegaListener_onSetElementsUpdateSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSetElementList.getCPtr(elements), elements);
  }

  public void onSetsUpdate(MegaApi api, MegaSetList sets) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onSetsUpdate(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSetList.getCPtr(sets), sets); else megaJNI.MegaListener_onSetsUpdateSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSetList.getCPtr(sets), sets);
  }

  /**
   * The sync callbacks each take one MegaSync. Only onSyncStatsUpdated takes a MegaSyncStats
   * instead.
   */
  public void onSyncAdded(MegaApi api, MegaSync sync) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onSyncAdded(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSync.getCPtr(sync), sync); else megaJNI.MegaListener_onSyncAddedSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSync.getCPtr(sync), sync);
  }

  public void onSyncDeleted(MegaApi api, MegaSync sync) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onSyncDeleted(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSync.getCPtr(sync), sync); else megaJNI.MegaListener_onSyncDeletedSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSync.getCPtr(sync), sync);
  }

  public void onSyncRemoteRootChanged(MegaApi api, MegaSync sync) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onSyncRemoteRootChanged(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSync.getCPtr(sync), sync); else megaJNI.MegaListener_onSyncRemoteRootChangedSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSync.getCPtr(sync), sync);
  }

  public void onSyncStateChanged(MegaApi api, MegaSync sync) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onSyncStateChanged(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSync.getCPtr(sync), sync); else megaJNI.MegaListener_onSyncStateChangedSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSync.getCPtr(sync), sync);
  }

  public void onSyncStatsUpdated(MegaApi api, MegaSyncStats stats) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onSyncStatsUpdated(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSyncStats.getCPtr(stats), stats); else megaJNI.MegaListener_onSyncStatsUpdatedSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaSyncStats.getCPtr(stats), stats);
  }

  /**
   * The transfer callbacks mirror the request ones: start and update take only the transfer, while
   * temporary error and finish also take a MegaError.
   */
  public void onTransferFinish(MegaApi api, MegaTransfer transfer, MegaError e) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onTransferFinish(swigCPtr, this, MegaApi.getCPtr(api), api, MegaTransfer.getCPtr(transfer), transfer, MegaError.getCPtr(e), e); else megaJNI.MegaListener_onTransferFinishSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaTransfer.getCPtr(transfer), transfer, MegaError.getCPtr(e), e);
  }

  public void onTransferStart(MegaApi api, MegaTransfer transfer) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onTransferStart(swigCPtr, this, MegaApi.getCPtr(api), api, MegaTransfer.getCPtr(transfer), transfer); else megaJNI.MegaListener_onTransferStartSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaTransfer.getCPtr(transfer), transfer);
  }

  public void onTransferTemporaryError(MegaApi api, MegaTransfer transfer, MegaError e) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onTransferTemporaryError(swigCPtr, this, MegaApi.getCPtr(api), api, MegaTransfer.getCPtr(transfer), transfer, MegaError.getCPtr(e), e); else megaJNI.MegaListener_onTransferTemporaryErrorSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaTransfer.getCPtr(transfer), transfer, MegaError.getCPtr(e), e);
  }

  public void onTransferUpdate(MegaApi api, MegaTransfer transfer) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onTransferUpdate(swigCPtr, this, MegaApi.getCPtr(api), api, MegaTransfer.getCPtr(transfer), transfer); else megaJNI.MegaListener_onTransferUpdateSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaTransfer.getCPtr(transfer), transfer);
  }

  public void onUserAlertsUpdate(MegaApi api, MegaUserAlertList userAlerts) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onUserAlertsUpdate(swigCPtr, this, MegaApi.getCPtr(api), api, MegaUserAlertList.getCPtr(userAlerts), userAlerts); else megaJNI.MegaListener_onUserAlertsUpdateSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaUserAlertList.getCPtr(userAlerts), userAlerts);
  }

  /**
   * The last callback follows the same pattern, converting the user list with
   * MegaUserList.getCPtr.
   */
  public void onUsersUpdate(MegaApi api, MegaUserList userList) {
    if (getClass() == MegaListener.class) megaJNI.MegaListener_onUsersUpdate(swigCPtr, this, MegaApi.getCPtr(api), api, MegaUserList.getCPtr(userList), userList); else megaJNI.MegaListener_onUsersUpdateSwigExplicitMegaListener(swigCPtr, this, MegaApi.getCPtr(api), api, MegaUserList.getCPtr(userList), userList);
  }

  /**
   * Clears ownership before delete so that only the handle is dropped and the native object is not
   * freed from this path.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * After this call, delete and finalize on this wrapper only zero the handle. megaJNI is also
   * told about the change with false.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    megaJNI.MegaListener_change_ownership(this, swigCPtr, false);
  }

  /**
   * Reverses swigReleaseOwnership: with the flag set again, delete or finalize frees the native
   * object, and megaJNI is told with true.
   */
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    megaJNI.MegaListener_change_ownership(this, swigCPtr, true);
  }

  /**
   * Creates a native object owned by this wrapper. director_connect must come after this(...)
   * because it needs the swigCPtr that the delegated constructor has just stored.
   */
  public MegaListener() {
    this(megaJNI.new_MegaListener(), true);
    megaJNI.MegaListener_director_connect(this, swigCPtr, true, true);
  }

}
