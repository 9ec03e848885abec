/*
 * Saves bitmaps, raw bytes or copies of image and video files into the public Pictures folder and
 * registers them with the media scanner. It also shares text and files through the system chooser
 * and hands media straight to the Instagram app. Gallery saves first pass through
 * ensureGalleryPermissions, which checks or requests both storage permissions; the save helpers
 * then write the file, and scanFileForGallery reports the outcome through notifyGallery on the
 * Unity thread. Chooser shares register a ShareDialogListener under a fresh request code before
 * starting the activity. Bitmap and byte shares all write the same shared.png, so each overwrites
 * the last.
 */
package org.galvivo.foundation.dialogs;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.RequestPermissionsHandler;
import org.galvivo.foundation.UnityThreadHandler;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;

public final class ShareDialog {

  /**
   * Result codes given to share and gallery callbacks. Code in this class itself sends OK, FAILED,
   * EMPTY_REQUEST, UNAUTHORIZED and PERMISSION_DENIED.
   */
  public static final int SHARE_DIALOG_RESULT_UNDEFINED = 0;
  public static final int SHARE_DIALOG_RESULT_OK = 1;
  public static final int SHARE_DIALOG_RESULT_CANCELLED = 2;
  public static final int SHARE_DIALOG_RESULT_FAILED = 3;
  public static final int SHARE_DIALOG_RESULT_NOT_SUPPORTED = 100;
  public static final int SHARE_DIALOG_RESULT_EMPTY_REQUEST = 101;
  public static final int SHARE_DIALOG_RESULT_UNAUTHORIZED = 102;
  public static final int SHARE_DIALOG_RESULT_PERMISSION_DENIED = 103;

  // Status codes handed to GalleryPermissionsCallback
  private static final int PERMISSIONS_NOT_GRANTED = 0;
  /**
   * These are private statuses, not the public result codes; the public save methods translate
   * them, but requestPermissions forwards them unchanged.
   */
  private static final int PERMISSIONS_GRANTED = 1;
  private static final int PERMISSIONS_DENIED = 2;

  private ShareDialog() {}

  @Nullable
  private static Intent createInstagramIntent(@Nullable File file, @Nullable String type) {
    if (file != null && !file.exists()) return null;

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType(type != null ? type : "*/*");

    if (file != null)
      shareIntent.putExtra(Intent.EXTRA_STREAM, Foundation.getUriForSharedFile(file));

    // setPackage narrows resolution to that package. The loop then makes the intent explicit with
    // the first matching activity, and an empty result list yields null.
    shareIntent.setPackage("com.instagram.android");

    List<ResolveInfo> availableActivities = Foundation.getApplication().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

    boolean success = false;
    for (ResolveInfo ri : availableActivities) {
      if (ri.activityInfo.packageName.startsWith("com.instagram.android")) {
        shareIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        success = true;
        break;
      }
    }

    return success ? shareIntent : null;
  }

  @NonNull
  private static File getPublicDirectory(@NonNull String type, @Nullable String directory) {
    File folder = Environment.getExternalStoragePublicDirectory(type);
    if (directory != null && !directory.isEmpty())
      folder = new File(folder, directory);
    folder.mkdirs();
    return folder;
  }

  @Nullable
  private static File createFile(@Nullable String name, @NonNull String defPrefix, @NonNull String defSuffix, @NonNull File folder) {
    File destFile = null;
    if (name != null && !name.isEmpty()) {
      destFile = new File(folder, name);
    } else {
      try {
        destFile = File.createTempFile(defPrefix, defSuffix, folder);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return destFile;
  }

  private static void scanFileForGallery(@Nullable File file, @Nullable final GalleryCallback callback) {
    if (file != null) {
      // The listener runs on a scanner thread once indexing ends; notifyGallery moves the report
      // to the Unity thread. The message is the content Uri's path, for example
      // /external/images/media/42, not the file path.
      MediaScannerConnection.scanFile(Foundation.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(final String path, final Uri uri) {
          if (uri != null)
            notifyGallery(callback, SHARE_DIALOG_RESULT_OK, uri.getPath());
          else
            notifyGallery(callback, SHARE_DIALOG_RESULT_FAILED, null);
        }
      });
    } else {
      // None of the save helpers in this class reach this branch, because they check destFile
      // before calling.
      notifyGallery(callback, SHARE_DIALOG_RESULT_EMPTY_REQUEST, null);
    }
  }

  /**
   * autoDelete is handed to the listener: callers pass true for text and the temporary shared.png,
   * and false for a caller-supplied path.
   */
  private static void startShareChooser(@Nullable String subject, @Nullable String message, @Nullable File file, @NonNull String type, boolean autoDelete, @Nullable AndroidCallbackProxy1<Integer> callback) {
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    // setTypeAndNormalize lowercases the MIME type, so Image/PNG becomes image/png.
    shareIntent.setTypeAndNormalize(type);

    if (message != null)
      shareIntent.putExtra(Intent.EXTRA_TEXT, message);

    if (file != null) {
      // The read grant lets the receiving app open the content Uri for the file.
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      shareIntent.putExtra(Intent.EXTRA_STREAM, Foundation.getUriForSharedFile(file));
    }

    // The request code ties this listener to this chooser's result, and it is registered before
    // startActivityForResult so it is already listening when the result comes back.
    int code = Foundation.getNextRequestCode();

    Foundation.addActivityLifecycleListener(new ShareDialogListener(code, file, autoDelete, callback));
    // The subject becomes the chooser's title, not a mail subject extra.
    Foundation.startActivityForResult(Intent.createChooser(shareIntent, subject), code);
  }

  private static void ensureGalleryPermissions(@Nullable final GalleryPermissionsCallback callback) {
    // When both permissions are already held, the callback runs synchronously on the calling
    // thread; otherwise it runs later from the permission handler.
    if (checkPermissions()) {
      if (callback != null)
        callback.onComplete(PERMISSIONS_GRANTED);
    } else {
      final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
      Foundation.requestPermissions(permissions, new RequestPermissionsHandler() {
        @Override
        public void onComplete(String[] permissions, int[] perms, int[] results) {
          // Each result is scanned in order: a 0 downgrades the status to NOT_GRANTED, a 2 sets
          // DENIED and stops, and other values leave it as is. So {1,0} gives NOT_GRANTED, {0,2}
          // gives DENIED and {1,1} stays GRANTED.
          int status = PERMISSIONS_GRANTED;
          for (int i = 0; i < permissions.length; ++i) {
            if (results[i] == PERMISSIONS_NOT_GRANTED) {
              status = PERMISSIONS_NOT_GRANTED;
            } else if (results[i] == PERMISSIONS_DENIED) {
              status = PERMISSIONS_DENIED;
              break;
            }
          }
          if (callback != null)
            callback.onComplete(status);
        }
      });
    }
  }

  private static boolean writeBitmapAsPng(@NonNull Bitmap source, @NonNull File file) {
    try {
      FileOutputStream out = new FileOutputStream(file);
      // PNG is lossless, so the quality value 100 has no effect.
      source.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  private static boolean copyFile(File srcFile, File destFile) {
    FileInputStream fis = null;
    FileOutputStream fos = null;
    FileChannel inChannel = null;
    FileChannel outChannel = null;

    boolean success = true;

    try {
      fis = new FileInputStream(srcFile);
      fos = new FileOutputStream(destFile);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      success = false;
    }

    if (success) {
      try {
        inChannel = fis.getChannel();
        outChannel = fos.getChannel();
        // A single transferTo copies from offset 0 through the source's size.
        inChannel.transferTo(0, inChannel.size(), outChannel);
      } catch (IOException e) {
        e.printStackTrace();
        success = false;
      }
    }

    // Each stream is closed if it was opened, even when the other failed to open. A failing close
    // on the input is ignored, but a failing close on the output reports failure.
    if (fis != null) {
      try {
        fis.close();
      } catch (IOException e) {
      }
    }
    if (fos != null) {
      try {
        fos.close();
      } catch (IOException e) {
        return false;
      }
    }

    return success;
  }

  private static boolean writeBytes(@NonNull byte[] data, @NonNull File file) {
    // try-with-resources closes the stream on both paths; any exception, including a failed open,
    // returns false.
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(data);
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  private static void saveBitmap(@NonNull final Bitmap bitmap, @Nullable String directory, @Nullable String name, @Nullable final GalleryCallback callback) {
    // A null or empty name falls back to a random img_….png in Pictures/directory.
    final File destFile = createFile(name, "img_", ".png", getPublicDirectory(Environment.DIRECTORY_PICTURES, directory));
    if (destFile != null && writeBitmapAsPng(bitmap, destFile)) {
      scanFileForGallery(destFile, callback);
    } else {
      notifyGallery(callback, SHARE_DIALOG_RESULT_FAILED, null);
    }
  }

  private static void notifyGallery(@Nullable final GalleryCallback callback, final int code, @Nullable final String message) {
    if (callback != null) {
      UnityThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          // Runs on the Unity thread; a null message arrives as an empty string.
          callback.onComplete(code, message != null ? message : "");
        }
      });
    }
  }

  private static void saveImageData(@NonNull byte[] bytes, @Nullable String directory, @Nullable String name, @Nullable GalleryCallback callback) {
    final File destFile = createFile(name, "img_", ".png", getPublicDirectory(Environment.DIRECTORY_PICTURES, directory));
    if (destFile != null && writeBytes(bytes, destFile)) {
      scanFileForGallery(destFile, callback);
    } else {
      notifyGallery(callback, SHARE_DIALOG_RESULT_FAILED, null);
    }
  }

  private static void saveImageFile(@NonNull String srcPath, @Nullable String directory, @Nullable final GalleryCallback callback) {
    File srcFile = new File(srcPath);
    if (!srcFile.exists()) {
      notifyGallery(callback, SHARE_DIALOG_RESULT_FAILED, null);
    } else {
      // The copy keeps the source extension taken from the last dot, so /x/photo.jpg gives .jpg. A
      // path with no dot makes lastIndexOf return -1, and substring then throws.
      File destFile = createFile(null, "img_", srcPath.substring(srcPath.lastIndexOf(".")), getPublicDirectory(Environment.DIRECTORY_PICTURES, directory));
      if (destFile == null || !copyFile(srcFile, destFile)) {
        notifyGallery(callback, SHARE_DIALOG_RESULT_FAILED, null);
      } else {
        scanFileForGallery(destFile, callback);
      }
    }
  }

  private static void saveVideoFile(@NonNull String srcPath, @Nullable String directory, @Nullable final GalleryCallback callback) {
    File srcFile = new File(srcPath);
    if (!srcFile.exists()) {
      notifyGallery(callback, SHARE_DIALOG_RESULT_FAILED, null);
    } else {
      // Videos also go under DIRECTORY_PICTURES, distinguished only by the mov_ prefix.
      File destFile = createFile(null, "mov_", srcPath.substring(srcPath.lastIndexOf(".")), getPublicDirectory(Environment.DIRECTORY_PICTURES, directory));
      if (destFile == null || !copyFile(srcFile, destFile)) {
        notifyGallery(callback, SHARE_DIALOG_RESULT_FAILED, null);
      } else {
        scanFileForGallery(destFile, callback);
      }
    }
  }

  /**
   * Saves only after permissions resolve. NOT_GRANTED maps to UNAUTHORIZED, and DENIED maps to
   * PERMISSION_DENIED. The three save methods below follow the same mapping.
   */
  public static void saveBitmapToGallery(@NonNull final Bitmap bitmap, @Nullable final String directory, @Nullable final String name, @Nullable final GalleryCallback callback) {
    ensureGalleryPermissions(new GalleryPermissionsCallback() {
      @Override
      public void onComplete(int code) {
        if (code == PERMISSIONS_GRANTED)
          saveBitmap(bitmap, directory, name, callback);
        else
          notifyGallery(callback, code == PERMISSIONS_NOT_GRANTED ? SHARE_DIALOG_RESULT_UNAUTHORIZED : SHARE_DIALOG_RESULT_PERMISSION_DENIED, null);
      }
    });
  }

  public static void saveImageDataToGallery(@NonNull final byte[] bytes, @Nullable final String directory, @Nullable final String name, @Nullable final GalleryCallback callback) {
    ensureGalleryPermissions(new GalleryPermissionsCallback() {
      @Override
      public void onComplete(int code) {
        if (code == PERMISSIONS_GRANTED)
          saveImageData(bytes, directory, name, callback);
        else
          notifyGallery(callback, code == PERMISSIONS_NOT_GRANTED ? SHARE_DIALOG_RESULT_UNAUTHORIZED : SHARE_DIALOG_RESULT_PERMISSION_DENIED, null);
      }
    });
  }

  public static void saveImageFileToGallery(@NonNull final String srcPath, @Nullable final String directory, @Nullable final GalleryCallback callback) {
    ensureGalleryPermissions(new GalleryPermissionsCallback() {
      @Override
      public void onComplete(int code) {
        if (code == PERMISSIONS_GRANTED)
          saveImageFile(srcPath, directory, callback);
        else
          notifyGallery(callback, code == PERMISSIONS_NOT_GRANTED ? SHARE_DIALOG_RESULT_UNAUTHORIZED : SHARE_DIALOG_RESULT_PERMISSION_DENIED, null);
      }
    });
  }

  public static void saveVideoFileToGallery(@NonNull final String srcPath, @Nullable final String directory, @Nullable final GalleryCallback callback) {
    ensureGalleryPermissions(new GalleryPermissionsCallback() {
      @Override
      public void onComplete(int code) {
        if (code == PERMISSIONS_GRANTED)
          saveVideoFile(srcPath, directory, callback);
        else
          notifyGallery(callback, code == PERMISSIONS_NOT_GRANTED ? SHARE_DIALOG_RESULT_UNAUTHORIZED : SHARE_DIALOG_RESULT_PERMISSION_DENIED, null);
      }
    });
  }

  /**
   * Writes the shared.png that all bitmap and byte shares reuse; false means either the write
   * failed or no Instagram activity resolved.
   */
  public static boolean shareBitmapToInstagram(@Nullable Bitmap bitmap) {
    if (null != bitmap) {
      File imgFile = new File(Foundation.getSharedStorage(), "shared.png");
      if (writeBitmapAsPng(bitmap, imgFile))
        return shareFileToInstagram(imgFile, "image/*");
    }
    return false;
  }

  public static boolean shareImageDataToInstagram(@Nullable byte[] bytes) {
    if (null != bytes) {
      File imgFile = new File(Foundation.getSharedStorage(), "shared.png");
      if (writeBytes(bytes, imgFile))
        return shareFileToInstagram(imgFile, "image/*");
    }
    return false;
  }

  /**
   * No existence check here: createInstagramIntent returns null for a missing file, which becomes
   * false.
   */
  public static boolean shareImageFileToInstagram(@Nullable String path) {
    if (null != path) {
      return shareFileToInstagram(new File(path), "image/*");
    }
    return false;
  }

  public static boolean shareVideoFileToInstagram(@Nullable String path) {
    if (null != path) {
      return shareFileToInstagram(new File(path), "video/*");
    }
    return false;
  }

  /**
   * Probes with no file and no type, so only the presence of a matching Instagram activity
   * decides.
   */
  public static boolean canShareToInstagram() {
    Intent shareIntent = createInstagramIntent(null, null);
    return shareIntent != null;
  }

  /**
   * Starts Instagram directly with no chooser; true means the activity was launched, not that
   * anything was posted.
   */
  public static boolean shareFileToInstagram(@NonNull File file, @NonNull String mimeType) {
    Intent intent = createInstagramIntent(file, mimeType);
    if (intent == null) {
      return false;
    } else {
      Foundation.startActivity(intent);
      return true;
    }
  }

  /**
   * Both storage permissions must be granted; one alone gives false.
   */
  public static boolean checkPermissions() {
    return (Foundation.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
        (Foundation.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Delivers the private 0/1/2 permission status on the Unity thread, not a SHARE_DIALOG_RESULT
   * code.
   */
  public static void requestPermissions(@Nullable final AndroidCallbackProxy1<Integer> callback) {
    ensureGalleryPermissions(new GalleryPermissionsCallback() {
      @Override
      public void onComplete(final int code) {
        UnityThreadHandler.post(callback, code);
      }
    });
  }

  public static void shareText(@Nullable String subject, @Nullable String message, @Nullable AndroidCallbackProxy1<Integer> callback) {
    // A null message fails right away without opening a chooser, while an empty string is still
    // shared.
    if (message == null)
      UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
    else
      startShareChooser(subject, message, null, "text/plain", true, callback);
  }

  public static void shareTextAndBitmap(@Nullable String subject, @Nullable String message, @Nullable Bitmap bitmap, @Nullable AndroidCallbackProxy1<Integer> callback) {
    // Without a bitmap this falls back to text only, so a null message as well still ends in
    // FAILED.
    if (bitmap == null) {
      shareText(subject, message, callback);
    } else {
      File imgFile = new File(Foundation.getSharedStorage(), "shared.png");
      if (writeBitmapAsPng(bitmap, imgFile))
        startShareChooser(subject, message, imgFile, "image/png", true, callback);
      else
        UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
    }
  }

  public static void shareTextAndFileAtPath(@Nullable String subject, @Nullable String message, @Nullable String filepath, @Nullable String filetype, @Nullable AndroidCallbackProxy1<Integer> callback) {
    if (filepath == null || filepath.isEmpty()) {
      shareText(subject, message, callback);
    } else {
      String type = filetype != null ? filetype : "*/*";
      File imgFile = new File(filepath);
      if (imgFile.exists())
        startShareChooser(subject, message, imgFile, type, false, callback);
      else
        UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
    }
  }

  public static void shareTextAndImageData(@Nullable String subject, @Nullable String message, @Nullable byte[] pngImageData, @Nullable AndroidCallbackProxy1<Integer> callback) {
    // An empty array counts as no image. The bytes are labeled image/png without being checked.
    if (pngImageData == null || pngImageData.length == 0) {
      shareText(subject, message, callback);
    } else {
      File imgFile = new File(Foundation.getSharedStorage(), "shared.png");
      if (writeBytes(pngImageData, imgFile))
        startShareChooser(subject, message, imgFile, "image/png", true, callback);
      else
        UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
    }
  }


}
