/*
 * Shows a folder browser inside an alert dialog and hands the folder the user selects back to the
 * fragment that opened it. The dialog keeps one current folder URI, and every navigation path goes
 * through changeFolder, which updates that URI, optionally pushes the old one onto a history
 * stack, and refreshes the up button. Navigation comes from the up button, the storage-root
 * buttons, list rows and the new-folder button. After each change the adapter reloads, clearing
 * its rows and asking the file helper for the folder's children, of which only directories are
 * shown, sorted by name. Folder, history, token and create flag are saved and restored with the
 * fragment state.
 */
package com.galdenor.cdisplay.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.ComicDatabase.Comic;
import com.galdenor.cdisplay.database.SourceRouter;
import com.galdenor.cdisplay.database.TreeDocumentFile;
import com.galdenor.cdisplay.database.UriHelper;
import com.galdenor.cdisplay.image.UiUtils;

import app.core.PageLoader;
import app.core.ReaderApplication;
import app.filename.DocumentFileUtils;
import app.filename.StorageVolumeReceiver;

import java.io.File;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * The class itself handles two kinds of click: the dialog's Select button and the storage-root
 * buttons. It also handles taps on list rows.
 */
public class FolderPickerDialog extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, View.OnClickListener {
   private ImageButton upButton;
   /**
    * Current folder. It is read by the up button, folder creation, loading and the Select button,
    * and it must be set before the content view is built.
    */
   private Uri folder;
   private TextView pathView;
   /**
    * Passed unchanged to every folder load and kept across state saves.
    */
   private String authToken;
   private FolderAdapter adapter = null;
   private ProgressBar progressBar;
   private boolean canCreate;
   /**
    * Primary external storage path, used only to choose the phone icon rather than the SD card
    * icon for a volume root.
    */
   private String storageRoot = Environment.getExternalStorageDirectory().getPath();
   /**
    * Folders to return to. Entries are pushed only when a tapped row's URI has a query string, and
    * a root button click clears the stack.
    */
   private Stack<Uri> history = new Stack<>();
   private ListView listView;

   /**
    * The opening fragment must implement this to receive the selection; otherwise Select does
    * nothing.
    */
   public interface OnFolderChosenListener {
      void onFolderChosen(Uri uri);
   }

   public FolderPickerDialog() {
   }

   /**
    * Sets the fields directly on the new instance, so the first onCreateDialog has no saved state
    * and uses them as given. The opening fragment becomes the target that receives the result.
    */
   public static void showFolderPicker(Fragment parentFragment, Uri target, String authToken, boolean canCreate) {
      FolderPickerDialog folderPicker = new FolderPickerDialog();
      folderPicker.folder = target;
      folderPicker.authToken = authToken;
      folderPicker.canCreate = canCreate;
      folderPicker.setTargetFragment(parentFragment, 0);
      folderPicker.show(parentFragment.getActivity().getSupportFragmentManager(), "");
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // After recreation the fields set by showFolderPicker are gone, so they are read back from
      // the keys written in onSaveInstanceState.
      if (savedInstanceState != null) {
         this.folder = savedInstanceState.getParcelable("folder");
         Parcelable[] parables = savedInstanceState.getParcelableArray("stack");
         if (parables != null) {
            // The array is stored bottom to top, so pushing in array order rebuilds the same
            // stack, with the last element ending up on top.
            for (Parcelable parcelable : parables) {
               history.push((Uri) parcelable);
            }
         }
         this.authToken = savedInstanceState.getString("auth");
         this.canCreate = savedInstanceState.getBoolean("can_create");
      }

      SourceRouter.applySavedLocale(getActivity());
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
      // The Select button routes to onClick(DialogInterface, int), while Cancel just dismisses the
      // dialog.
      builder.setPositiveButton(R.string.btnSelect, this)
              .setNegativeButton(R.string.cancel, null)
              .setView(createContentView());

      return builder.create();
   }

   private View createContentView() {
      View layout = LayoutInflater.from(getActivity()).inflate(R.layout.folder_picker, (ViewGroup) getView());
      this.upButton = layout.findViewById(R.id.btn_folder_picker_back);
      this.upButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Non-media URIs that carry a query are navigated by history, so up returns to the
            // folder saved when the row was entered. Every other URI goes up by trimming its path.
            if (!UriHelper.isMediaScheme(folder) && folder.getQuery() != null) {
               Uri popped = history.pop();
               if (popped != null) {
                  changeFolder(popped, false);
                  adapter.reload();
               }
            } else {
               // The path is rebuilt without its last segment and gets a trailing empty segment.
               // For example, segments [a, b, c] give the path /a/b/. A URI with no segments is
               // left as it is.
               Uri.Builder uriBuilder = folder.buildUpon();
               uriBuilder.path(null);
               List<String> segs = folder.getPathSegments();
               if (segs.size() > 0) {
                  for (int i = 0; i < segs.size() - 1; i++) {
                     uriBuilder.appendPath(segs.get(i));
                  }
                  uriBuilder.appendPath("");
                  changeFolder(uriBuilder.build(), false);
                  adapter.reload();
               }
            }
         }
      });
      // The up button's first visibility is set only after the folder is known, which is why
      // folder must be assigned before the view is built.
      updateUpButton();
      ImageButton mkdir = layout.findViewById(R.id.btn_folder_picker_new_folder);
      // The new-folder button is wired and shown only when creating is allowed; otherwise the
      // layout's own visibility applies.
      if (canCreate) {
         mkdir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Context ctx = getContext();
               if (ctx != null) {
                  SourceRouter.applySavedLocale(ctx);
                  androidx.appcompat.app.AlertDialog.Builder nameDlgBuilder = new androidx.appcompat.app.AlertDialog.Builder(ctx);
                  nameDlgBuilder.setTitle(R.string.folder_folder_name);
                  final EditText input = new EditText(ctx);
                  input.requestFocus();
                  nameDlgBuilder.setView(input)
                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialogInterface, int i) {
                                // Plain file folders are made with mkdirs. An existing folder with
                                // the same name is simply opened instead of being treated as an
                                // error.
                                if (UriHelper.isFileUri(folder)) {
                                   File newDir = new File(folder.getPath(), input.getText().toString());
                                   if (newDir.exists() || newDir.mkdirs()) {
                                      changeFolder(DocumentFileUtils.toUri(newDir), false);
                                      adapter.reload();
                                   }
                                } else if (UriHelper.isMediaScheme(folder)) {
                                   // With all-files access media folders are files, as in TreeDocumentFile; otherwise documents.
                                   Uri newDir = DocumentFileUtils.getOrCreateDirectory(ReaderApplication.getInstance(), UriHelper.hasAllFilesAccess() ? TreeDocumentFile.toFileUri(ctx, folder, null) : TreeDocumentFile.toDocumentUri(folder), input.getText().toString());
                                   if (newDir != null) {
                                      // The created directory is converted back to a media URI, so
                                      // the picker stays in the media scheme whichever form was
                                      // used to create it.
                                      changeFolder(UriHelper.isFileUri(newDir) ? TreeDocumentFile.toMediaUri(ctx, newDir, null) : TreeDocumentFile.documentToMediaUri(newDir, true), false);
                                      adapter.reload();
                                   }
                                }
                             }
                          }).setNegativeButton(android.R.string.cancel, null)
                          .create()
                          .show();
               }
            }
         });
         mkdir.setVisibility(View.VISIBLE);
      }
      // Root buttons are added to this panel: one per usable storage volume for media URIs, or a
      // single phone-icon button otherwise.
      LinearLayout rootPanel = layout.findViewById(R.id.folder_picker_root_host);
      if (UriHelper.isMediaScheme(this.folder)) {
         List<StorageVolumeReceiver.Volume> volumes = StorageVolumeReceiver.loadVolumes(getContext());
         if (volumes != null) {
            Iterator<StorageVolumeReceiver.Volume> iterator = volumes.iterator();
            while (true) {
               while (iterator.hasNext()) {
                  StorageVolumeReceiver.Volume volume = iterator.next();
                  // The volume's path is checked on the file system and compared with storageRoot
                  // to pick the icon.
                  String root = volume.getPath3();
                  File rootPath = new File(root);
                  // Only offer roots the picker can actually use.
                  if (rootPath.canRead() && (!this.canCreate || rootPath.canWrite())) {
                     ImageButton rootView = new ImageButton(rootPanel.getContext());
                     // Copying the up button's layout parameters makes each root button the same
                     // size as the up button.
                     LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(this.upButton.getLayoutParams());
                     rootView.setLayoutParams(blp);
                     rootView.setBackground(VectorDrawableCompat.create(this.getResources(), root.equals(this.storageRoot) ? R.drawable.ic_vd_smartphone : R.drawable.ic_vd_sdcard, this.getContext().getTheme()));
                     // The tag holds the destination, and onClick(View) reads it back when the
                     // button is tapped.
                     rootView.setTag(volume.toUri());
                     rootView.setOnClickListener(this);
                     rootPanel.addView(rootView);
                  }
               }
               break;
            }
         }
      } else {
         ImageButton rootView = new ImageButton(rootPanel.getContext());
         LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(this.upButton.getLayoutParams());
         rootView.setLayoutParams(blp);
         rootView.setBackground(VectorDrawableCompat.create(this.getResources(), R.drawable.ic_vd_smartphone, this.getContext().getTheme()));
         // For non-media URIs the root keeps only scheme and authority, with an empty path and an
         // empty query.
         rootView.setTag(folder.buildUpon().path("").query("").build());
         rootView.setOnClickListener(this);
         rootPanel.addView(rootView);
      }

      this.listView = layout.findViewById(android.R.id.list);
      this.listView.setOnItemClickListener(this);
      this.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
      this.pathView = layout.findViewById(R.id.folder_picker_path);
      this.progressBar = layout.findViewById(R.id.folder_refresh_progress);

      return layout;
   }

   private void updateUpButton() {
      // The button is hidden only when the current URI has a query and there is no history to
      // return to; in every other case it stays visible.
      this.upButton.setVisibility(folder.getQuery() != null && this.history.size() <= 0 ? View.INVISIBLE : View.VISIBLE);
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
         Fragment parentFragment = getTargetFragment();
         if (parentFragment instanceof OnFolderChosenListener) {
            ((OnFolderChosenListener) parentFragment).onFolderChosen(folder);
         }
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      FolderItem item = (FolderItem) adapter.getItem(position);
      if (item != null) {
         Uri newFolder = item.file.source.getUri2();
         changeFolder(newFolder, newFolder.getQuery() != null);
         adapter.reload();
      }
   }

   private void updatePathLabel() {
      pathView.setText(UiUtils.resolvePath(folder));
   }

   // When pushBack is set, the current folder is remembered so the up button can return to it.
   private void changeFolder(Uri newFolder, boolean pushBack) {
      if (pushBack) {
         history.push(folder);
      }
      folder = newFolder;
      updateUpButton();
   }

   @Override
   public void onResume() {
      super.onResume();
      // The adapter is created once. Its constructor starts the first load, so listing begins when
      // the dialog first resumes, not when the view is built.
      if (adapter == null) {
         adapter = new FolderAdapter(getActivity());
         listView.setAdapter(adapter);
      }
      updatePathLabel();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putParcelable("folder", folder);
      Parcelable[] stack = new Parcelable[history.size()];
      // Stack.get(0) is the bottom element, so the array keeps push order for the restore loop.
      for (int i = 0; i < history.size(); i++) {
         stack[i] = history.get(i);
      }
      outState.putParcelableArray("stack", stack);
      outState.putString("auth", authToken);
      outState.putBoolean("can_create", canCreate);
   }

   @Override
   public void onClick(View view) {
      // Jumping to a root starts a fresh navigation, so history from the previous location is
      // dropped.
      history.clear();
      changeFolder((Uri) view.getTag(), false);
      adapter.reload();
   }

   /**
    * One list row: the loaded entry, used for its icon and URI, and the label shown for it.
    */
   private static class FolderItem {
      Comic file;
      String name;

      FolderItem(Comic file, String name) {
         this.file = file;
         this.name = name;
      }

      void bindView(View view) {
         final TextView labelView = view.findViewById(R.id.txtLabel);
         final ImageView iconImage = view.findViewById(R.id.imgIcon);
         iconImage.setImageResource(file.getIconRes());
         labelView.setText(name);
      }

      /**
       * Reuses the recycled row when one is given and inflates directory_items only otherwise,
       * then binds this item's icon and label.
       */
      public View getView(View convertView, ViewGroup parent) {
         View row = convertView;
         if (row == null) {
            SourceRouter.applySavedLocale(parent.getContext());
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.directory_items, parent, false);
         }

         bindView(row);

         return row;
      }
   }

   /**
    * List of folders in the current location. Entries are replaced on every reload, and only the
    * most recent load's results are added.
    */
   private class FolderAdapter extends ArrayAdapter implements PageLoader.ListCallback {
      /**
       * Compares names after lowercasing, so "Beta" and "alpha" sort as alpha, Beta.
       */
      private Comparator<FolderItem> comparator;
      private PageLoader.ListCallback pendingLoad;

      FolderAdapter(Context context) {
         super(context, 0);
         comparator = new Comparator<FolderItem>() {
            public int compareItems(FolderItem first, FolderItem second) {
               return (first.name.toLowerCase().compareTo(second.name.toLowerCase()));
            }

            @Override
            public int compare(FolderItem left, FolderItem right) {
               return compareItems(left, right);
            }
         };
         // Loading starts at construction. Progress bar and list view must already exist, so the
         // adapter can only be built after createContentView.
         loadFolders();
      }

      private void addDirectory(Comic file) {
         addEntry(file, file.source.getTitle());
      }

      /**
       * Entries with a null comic or a null title are skipped silently.
       */
      private void addEntry(Comic file, String name) {
         if (file != null && name != null) {
            add(new FolderItem(file, name));
         }
      }

      /**
       * Rows are cleared before the new load starts, so results from the new folder are never
       * mixed with the old ones.
       */
      void reload() {
         updatePathLabel();
         clear();
         loadFolders();
         notifyDataSetChanged();
      }

      @Override
      public void onListLoaded(List result, boolean windows) {
         if (result != null) {
            for (int i = 0; i < result.size(); i++) {
               Comic child = (Comic) result.get(i);
               if (child.isDirectory()) {
                  addDirectory(child);
               }
            }
            sort(comparator);
         }
         progressBar.setVisibility(View.INVISIBLE);
      }

      void loadFolders() {
         androidx.fragment.app.FragmentActivity activity = getActivity();
         // Without an attached activity nothing is requested, and the progress bar stays as it
         // was.
         if (activity != null) {
            boolean isHidden = AppSettings.isHiddenFolders(activity);
            // Only the most recent load may deliver entries. The loader holds its callback weakly,
            // so the field keeps it.
            pendingLoad = new PageLoader.ListCallback() {
               @Override
               public void onListLoaded(List result, boolean windows) {
                  if (pendingLoad == this) {
                     FolderAdapter.this.onListLoaded(result, windows);
                  }
               }
            };
            // The hidden-folders and article-sorting options are read from settings at each load,
            // so changes take effect on the next navigation.
            ReaderApplication.getFileHelper().enqueueFileOperation(folder, authToken, true, 0, true, true, false, false, isHidden, true, AppSettings.isSortUsingArticle(activity), pendingLoad);
            progressBar.setVisibility(View.VISIBLE);
         }
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         return ((FolderItem) getItem(position)).getView(convertView, parent);
      }
   }
}
