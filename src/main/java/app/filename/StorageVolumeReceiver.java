/*
 * Lists the device's storage volumes by reflection on StorageManager and StorageVolume, keeps the
 * mounted ones, and answers whether a file path or URI lies on one of them. A static initializer
 * looks up the reflective handles once. ReflectedVolume wraps each system volume object and calls
 * those handles, while InternalVolume stands in when listing yields nothing. Each instance caches
 * the filtered list in getVolumes, and canAccessUri reads through that cache. As a
 * BroadcastReceiver, register subscribes to media mount, eject and removal broadcasts, and every
 * received broadcast or unregister call drops the cache so the next getVolumes call reloads it.
 */
package app.filename;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** Register and respond to changes in the storage system.
 *
 * This system will read the current list of mounted storage volumes, and
 * provide information on them.  */
public class StorageVolumeReceiver extends BroadcastReceiver
{
   /**
    * Filled in once by the static initializer below. All lookups share one try block, so a handle
    * stays null when its own lookup or any earlier one fails.
    */
   private static Method
      volumeListMethod=null,
      volumeStateMethod=null,
      getDescriptionMethod=null,
      getPathMethod=null,
      getRemovableMethod=null,
      getUuidMethod=null,
      getStateMethod=null;
   private static Method isEmulatedMethod=null;
   /**
    * Set only on API 30 and later, where the volume root is read from the mPath field;
    * getPathMethod stays null on that branch.
    */
   private static Field pathField=null;

   static
   {
      try
      {
         // The two-int overload is looked up on API 30 and later, and loadVolumes must pass
         // arguments matching whichever overload was found.
         if (Build.VERSION.SDK_INT>=30)
            volumeListMethod=
               StorageManager.class.getMethod("getVolumeList",
                  int.class, int.class);
         else
            volumeListMethod=
               StorageManager.class.getMethod("getVolumeList");
         volumeStateMethod=
            StorageManager.class.getMethod("getVolumeState", String.class);
         Class<?> storageVolumeClazz=
            Class.forName("android.os.storage.StorageVolume");
         if (Build.VERSION.SDK_INT>=30)
         {
            // setAccessible lets pathField.get read the field whatever its access modifier;
            // ReflectedVolume.getPath3 then derives the path from getDirectory.
            pathField=storageVolumeClazz.getDeclaredField("mPath");
            pathField.setAccessible(true);
         }
         else
            getPathMethod=storageVolumeClazz.getMethod("getPath");
         getDescriptionMethod=
            storageVolumeClazz.getMethod("getDescription", Context.class);
         getRemovableMethod=storageVolumeClazz.getMethod("isRemovable");
         isEmulatedMethod=storageVolumeClazz.getMethod("isEmulated");
         getUuidMethod=storageVolumeClazz.getMethod("getUuid");
         getStateMethod=storageVolumeClazz.getMethod("getState");
      }
      catch (Exception ignore)
      {
         // A failed lookup only prints the trace. The ReflectedVolume getters catch the exceptions
         // that null handles cause and return fallback values.
         ignore.printStackTrace();
      }
   }
   /**
    * Mounted volumes from the last getVolumes call; null means the next call reloads them. Read
    * and reset only inside synchronized methods, except register, which does not touch it.
    */
   private List volumeCache=null;
   /**
    * True between register and the next unregister, so repeated calls to either return early.
    */
   private boolean registered=false;

   /**
    * Common view of a storage volume: subclasses supply the raw properties, and the base class
    * derives free space, icon and a media: URI from them.
    */
   public static abstract class Volume
   {
      public abstract String getPath3();
      public abstract boolean isRemovable();
      public abstract boolean isEmulated();
      public abstract String getDescription(Context c);
      /** Root directory of the volume.  */
      public abstract File getDirectory();
      public abstract String getUuid();
      /** State of the volume, e.g. "mounted" or "mounted_ro".
       *
       * Only "mounted" and "mounted_ro" Volumes are deemed usable. */
      public abstract String getState(Context c);
      /**
       * Free bytes under the root directory; a null getDirectory result makes this throw a
       * NullPointerException.
       */
      public long getFreeSpace2()
      {
         return getDirectory().getFreeSpace();
      }
      /** Drawable resource id: one icon for removable volumes, another for
       * fixed ones.  */
      public int getIconResId()
      {
         if (isRemovable())
            return 2131230996;
         return 2131230893;
      }
      /**
       * The authority is compared against each volume's toUri() authority by the "media" case of
       * canAccessUri.
       */
      public Uri toUri()
      {
         return new Uri.Builder().scheme("media")
            .authority(isEmulated()?"primary":getUuid())
            .build();
      }
   }

   /**
    * Adapts one system StorageVolume object by invoking the reflected handles on it; each getter
    * turns any failure into a fallback value instead of throwing.
    */
   public static class ReflectedVolume extends Volume
   {
      @Override
      public String getPath3()
      {
         try
         {
            // On API 30 and later getPathMethod is never set, so the path comes from the File in
            // mPath through getDirectory.
            if (Build.VERSION.SDK_INT>=30)
               return getDirectory().getPath();
            return (String)getPathMethod.invoke(storageVolume);
         }
         catch (Exception ignore)
         {
            return null;
         }
      }
      @Override
      public boolean isRemovable()
      {
         try
         {
            // Any failure, including a null handle, reads as not removable.
            return (Boolean)getRemovableMethod.invoke(storageVolume);
         }
         catch (Exception ignore)
         {
            return false;
         }
      }
      @Override
      public boolean isEmulated()
      {
         try
         {
            // A failure reads as not emulated, which makes toUri use the UUID as authority.
            return (Boolean)isEmulatedMethod.invoke(storageVolume);
         }
         catch (Exception ignore)
         {
            return false;
         }
      }
      @Override
      public String getDescription(Context c)
      {
         try
         {
            return (String)getDescriptionMethod.invoke(storageVolume, c);
         }
         catch (Exception ignore)
         {
            return null;
         }
      }
      @Override
      public File getDirectory()
      {
         try
         {
            // Before API 30 a File is built from getPath3. If that returns null, new File throws,
            // and the catch turns this into a null return.
            if (Build.VERSION.SDK_INT>=30)
               return (File)pathField.get(storageVolume);
            return new File(getPath3());
         }
         catch (Exception ignore)
         {
            return null;
         }
      }
      @Override
      public String getUuid()
      {
         try
         {
            return (String)getUuidMethod.invoke(storageVolume);
         }
         catch (Exception ignore)
         {
            return null;
         }
      }
      @Override
      public String getState(Context c)
      {
         try
         {
            // Without a getState handle, the state is asked of StorageManager by path; a null
            // answer there makes getVolumes drop the volume.
            if (getStateMethod==null)
            {
               return getVolumeStateFor(c, getPath3());
            }
            return (String)getStateMethod.invoke(storageVolume);
         }
         catch (Exception ignore)
         {
            // Any exception reports mounted, so getVolumes keeps the volume rather than dropping
            // it.
            return "mounted"; // Fallback value
         }
      }

      /**
       * The StorageVolume instance taken from the array that getVolumeList returned.
       */
      private Object storageVolume;
      /**
       * Private, so only loadVolumes creates these, one per element of the system array.
       */
      private ReflectedVolume(Object obj)
      {
         storageVolume=obj;
      }
   }

   /** Fallback used when no Volume could be listed from the system.  */
   public static class InternalVolume extends Volume
   {
      @Override
      public String getPath3()
      {
         return internalDirectory.getPath();
      }
      @Override
      public boolean isRemovable()
      {
         return false;
      }
      @Override
      public boolean isEmulated()
      {
         return false;
      }
      @Override
      public String getDescription(Context c)
      {
         return "Internal Storage";
      }
      @Override
      public File getDirectory()
      {
         return internalDirectory;
      }
      @Override
      public String getUuid()
      {
         return "primary";
      }
      /**
       * Always mounted, so getVolumes never filters this fallback out.
       */
      @Override
      public String getState(Context c)
      {
         return Environment.MEDIA_MOUNTED;
      }

      private final File internalDirectory;
      public InternalVolume()
      {
         internalDirectory=Environment.getExternalStorageDirectory();
      }
   }

   /** Directly loads the list of Volume's.
    *
    * If no volume can be listed, the list holds only the internal storage
    * volume.
    *
    * {@link #getVolumes} returns a cached List of the mounted Volume's
    * instead.  */
   public static List loadVolumes(Context context)
   {
      List ret=new ArrayList();
      // With a null context nothing is listed, and the result is the single InternalVolume.
      if (context!=null)
      {
         StorageManager sm=(StorageManager)
            context.getSystemService(Context.STORAGE_SERVICE);
         Object[] arr;
         try
         {
            if (Build.VERSION.SDK_INT>=30)
            {
               // These arguments match the two-int overload looked up for API 30 and later.
               arr=(Object[])volumeListMethod.invoke(sm, 0, 1024);
            }
            else
               arr=(Object[])volumeListMethod.invoke(sm);
            if (arr!=null)
            {
               for (Object obj: arr)
               {
                  // Elements are wrapped in any state; only getVolumes filters by mount state.
                  ret.add(new ReflectedVolume(obj));
               }
            }
         }
         catch (Throwable ignore)
         {
            // Unsupported, reflection broken?
         }
      }
      // Reached on a null context, a failed or null listing, or an empty array, so the returned
      // list is never empty.
      if (ret.size()==0)
      {
         ret.add(new InternalVolume());
      }
      return ret;
   }

   /**
    * Maps a volume id to a path. primary and home have fixed answers. Any other id is matched
    * against volume UUIDs, and volumes are listed only when the caller passed none.
    */
   public static String resolveVolumePath(Context context,
      String volumeId, List volumes)
   {
      switch (volumeId)
      {
         case "primary":
            return Environment.getExternalStorageDirectory().getPath();
         case "home":
            // home resolves to the public Documents directory, not to a volume root.
            return Environment.getExternalStoragePublicDirectory(
               Environment.DIRECTORY_DOCUMENTS).getPath();
         default:
         {
            // A freshly loaded list includes volumes in any mount state, unlike the cached list
            // from getVolumes.
            if (volumes==null)
               volumes=loadVolumes(context);
            Iterator it=volumes.iterator();
            while (it.hasNext())
            {
               Volume volume=(Volume)it.next();
               if (volumeId.equals(volume.getUuid()))
               {
                  return volume.getPath3();
               }
            }
            // Example: an id ABCD-1234 that matches no UUID gives /storage/ABCD-1234, and that
            // path is not checked for existence.
            return "/storage/"+volumeId;
         }
      }
   }

   /**
    * Returns the first volume, in list order, whose path is a string prefix of file, or null when
    * none matches.
    */
   public static Volume findVolumeForPath(Context context,
      String file, List volumes)
   {
      if (volumes==null)
         volumes=loadVolumes(context);
      Iterator it=volumes.iterator();
      while (it.hasNext())
      {
         Volume volume=(Volume)it.next();
         // The first match wins, so when one volume path is a prefix of another's, list order
         // decides which volume is returned.
         if (file.startsWith(volume.getPath3()))
         {
            return volume;
         }
      }
      return null;
   }

   /** See {@link Volume#getState}. */
   static
   String getVolumeStateFor(Context context, String path)
   {
      // ReflectedVolume.getState calls this when StorageVolume offered no getState handle.
      return queryVolumeState(context, path);
   }

   private static
   String queryVolumeState(Context context, String path)
   {
      // A null context or any reflection failure yields null, which getVolumes treats as not
      // mounted.
      if (context==null)
         return null;
      StorageManager sm=(StorageManager)
         context.getSystemService(Context.STORAGE_SERVICE);
      try
      {
         return (String)volumeStateMethod.invoke(sm, path);
      }
      catch (Exception ignore)
      {
         return null;
      }
   }

   // Reflected access to android.os.storage.StorageVolume
   static Method getDescriptionMethod()
   {
      // These package-level accessors hand out the handles found by the static initializer; each
      // may be null if its lookup failed or was never reached.
      return getDescriptionMethod;
   }
   static Method getPathMethod()
   {
      return getPathMethod;
   }
   static Method getRemovableMethod()
   {
      return getRemovableMethod;
   }
   static Method getEmulatedMethod()
   {
      // Returns isEmulatedMethod under the name getEmulatedMethod.
      return isEmulatedMethod;
   }
   static Method getUuidMethod()
   {
      return getUuidMethod;
   }
   static Method getStateMethod()
   {
      return getStateMethod;
   }
   static Field getPathField()
   {
      return pathField;
   }

   /**
    * Builds the cache on first use, keeping only volumes whose state is mounted or mounted_ro.
    * Every later call returns that same list object until onReceive or unregister clears it.
    */
   public synchronized List getVolumes(Context context)
   {
      if (volumeCache!=null)
         return volumeCache;
      // The cache is assigned before loading, so with a null context the empty list stays cached
      // and is returned to later callers, even ones with a valid context, until the cache is
      // reset.
      volumeCache=new ArrayList();
      if (context==null)
         return volumeCache; // Empty list
      List vols=loadVolumes(context);
      if (vols!=null)
      {
         for (int i=0; i<vols.size(); i++)
         {
            Volume tmp=(Volume)vols.get(i);
            if (tmp==null)
               continue;
            // Example: a volume reporting unmounted, or a null state, is left out, while
            // InternalVolume always passes.
            String stat=tmp.getState(context);
            if (stat==null ||
                !(stat.equals("mounted_ro") || stat.equals("mounted")))
            {
               continue;
            }
            volumeCache.add((Volume)vols.get(i));
         }
      }
      return volumeCache;
   }

   /**
    * Decides by URI scheme. file paths must lie under a mounted volume's path. External-storage
    * document trees must name primary or a mounted volume's UUID. media URIs must match a mounted
    * volume's toUri authority. Any other scheme is refused.
    */
   public boolean canAccessUri(Context context, Uri uri)
   {
      // Loaded before the null checks, so even a rejected URI fills the cache.
      List volumes=getVolumes(context);
      String path;
      if (uri==null || uri.getScheme()==null)
         return false;
      switch (uri.getScheme())
      {
         case "file":
            path=uri.getPath();
            if (path!=null)
            {
               for (int i=0; i<volumes.size(); i++)
               {
                  // Example: /storage/emulated/0/DCIM/a.jpg passes when /storage/emulated/0 is the
                  // path of a mounted volume.
                  if (path.startsWith(((Volume)volumes.get(i)).getPath3()))
                     return true;
               }
            }
            return false;
         case "content":
            if ("com.android.externalstorage.documents"
               .equals(uri.getAuthority()))
            {
               // The part before the first colon is treated as the volume id, so primary:Pictures
               // gives primary and ABCD-1234:Music gives ABCD-1234.
               String docId=DocumentsContract.getTreeDocumentId(uri);
               // Decoding first turns an escaped %3A into a colon, so the split below finds it.
               docId=Uri.decode(docId);
               int i;
               // An id without any colon is accepted outright.
               if ((i=docId.indexOf(':'))<0)
                  return true;
               docId=docId.substring(0, i);
               // primary is accepted even when no mounted volume reports that UUID.
               if ("primary".equals(docId))
                  return true;

               for (i=0; i<volumes.size(); i++)
               {
                  if (docId.equals(((Volume)volumes.get(i)).getUuid()))
                     return true;
               }
               return false;
            }
            return true; // Other content providers are not checked
         case "media":
            // Compared with toUri authorities, so primary matches an emulated volume and any other
            // value must equal a mounted volume's UUID.
            String uuid=uri.getAuthority();
            if (uuid!=null)
            {
               for (int i=0; i<volumes.size(); i++)
               {
                  if (uuid.equals(((Volume)volumes.get(i)).toUri().getAuthority()))
                     return true;
               }
            }
            // A null authority or no matching volume authority ends in false.
            break;
      }
      return false;
   }

   /* Any media change clears the cache, so the next call to getVolumes()
    * reloads the list.  */
   @Override
   public synchronized void onReceive(Context context, Intent intent)
   {
      // The intent is not inspected, so each subscribed broadcast resets the cache in the same
      // way.
      volumeCache=null;
   }

   public synchronized void unregister(Context context)
   {
      // Returns early when not registered, so unregisterReceiver is never called for a receiver
      // that was not registered here.
      if (!registered)
         return;
      try
      {
         // If this throws, the local unregister below is skipped, yet finally still clears the
         // cache and the flag.
         context.unregisterReceiver(this);
         // On Android R and later the receiver was also registered locally
         if (Build.VERSION.SDK_INT>=30)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
      }
      catch (IllegalArgumentException ignore)
      {
         // One of the receivers couldn't be unregistered
      }
      finally
      {
         volumeCache=null;
         registered=false;
      }
   }

   /**
    * Subscribes to system media broadcasts and, on API 30 and later, to a smaller local set; each
    * delivery reaches onReceive and clears the cache.
    */
   public void register(Context context)
   {
      if (registered)
         return;
      IntentFilter intf=new IntentFilter();
      // An IntentFilter matches intents that carry data only if it lists their scheme, so these
      // broadcasts are matched on file.
      intf.addDataScheme("file");
      intf.addAction(Intent.ACTION_MEDIA_EJECT);
      intf.addAction(Intent.ACTION_MEDIA_REMOVED);
      intf.addAction(Intent.ACTION_MEDIA_MOUNTED);
      intf.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
      context.registerReceiver(this, intf);
      if (Build.VERSION.SDK_INT>=30)
      {
         // On Android R and later, also listen for local (in-process)
         // broadcasts
         intf=new IntentFilter();
         intf.addDataScheme("file");
         intf.addAction(Intent.ACTION_MEDIA_EJECT);
         intf.addAction(Intent.ACTION_MEDIA_MOUNTED);
         // The local filter lists only eject and mounted, so local removal broadcasts leave the
         // cache in place.
         LocalBroadcastManager.getInstance(context).registerReceiver(this, intf);
      }
      // Set after both registrations, so an exception from registerReceiver leaves the flag false.
      registered=true;
   }
}
