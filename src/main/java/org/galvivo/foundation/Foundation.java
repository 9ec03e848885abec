package org.galvivo.foundation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import com.velratec.base.UnityHost;

import java.io.File;

/**
 * The plug-ins' access to the Unity activity. Its shared members hand on to UnityHost; results of
 * activities and permission requests started here come back through the UnityHost fragment.
 */
public final class Foundation {

  private Foundation() {}

  public static Activity getRootActivity() {
    return UnityHost.getInstance().getRootActivity();
  }

  public static Application getApplication() {
    return UnityHost.getInstance().getApplication();
  }

  public static Context getApplicationContext() {
    return UnityHost.getInstance().getApplicationContext();
  }

  public static String getPackageName() {
    return UnityHost.getInstance().getPackageName();
  }

  public static int getNextRequestCode() {
    return UnityHost.getInstance().getNextRequestCode();
  }

  @Nullable
  public static String getApplicationPublicKey() {
    return UnityHost.getInstance().getApplicationPublicKey();
  }

  public static void addActivityLifecycleListener(@NonNull ActivityLifecycleListener listener) {
    UnityHost.getInstance().addListener(listener);
  }

  public static void removeActivityLifecycleListener(@NonNull ActivityLifecycleListener listener) {
    UnityHost.getInstance().removeListener(listener);
  }

  public static void startActivity(@NonNull Intent intent) {
    getRootActivity().startActivity(intent);
  }

  /**
   * Started from the UnityHost fragment, so the result reaches the listeners' onActivityResult.
   */
  public static void startActivityForResult(@NonNull Intent intent, int requestCode) {
    UnityHost.getInstance().startActivityForResult(intent, requestCode);
  }

  public static int checkPermission(@NonNull String permission) {
    return getApplicationContext().checkPermission(permission, Process.myPid(), Process.myUid());
  }

  /**
   * Asks through the UnityHost fragment. The handler gets, per permission, 1 granted, 0 not
   * granted, or 2 denied for good (not granted and no rationale to show).
   */
  public static void requestPermissions(@NonNull String[] permissions, @Nullable final RequestPermissionsHandler handler) {
    final UnityHost host = UnityHost.getInstance();
    final int code = host.getNextRequestCode();
    host.addListener(new ActivityLifecycleListener() {
      @Override
      public void onRequestPermissionsResult(int requestCode, @NonNull String[] perms, @NonNull int[] grantResults) {
        if (requestCode == code) {
          host.removeListener(this);
          int[] results = new int[perms.length];
          for (int i = 0; i < perms.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
              results[i] = 1;
            else
              results[i] = host.getRootActivity().shouldShowRequestPermissionRationale(perms[i]) ? 0 : 2;
          }
          if (handler != null)
            handler.onComplete(perms, grantResults, results);
        }
      }
      public void onActivityResult(int requestCode, int resultCode, Intent data) {}
      public void onCreate() {}
      public void onDestroy() {}
      public void onPause() {}
      public void onResume() {}
      public void onStart() {}
      public void onStop() {}
    });
    host.requestPermissions(permissions, code);
  }

  /**
   * A folder of the app for files handed to other apps.
   */
  @NonNull
  public static File getSharedStorage() {
    File folder = new File(getApplicationContext().getCacheDir(), "shared");
    folder.mkdirs();
    return folder;
  }

  /**
   * A content URI that other apps can read once granted, served by the app's FileProvider.
   */
  @NonNull
  public static Uri getUriForSharedFile(@NonNull File file) {
    return FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
  }
}
