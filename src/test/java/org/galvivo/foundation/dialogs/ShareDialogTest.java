/*
 * Tests ShareDialog's three paths: sharing through the system chooser, saving media under the
 * public Pictures folder with storage-permission checks, and sharing directly to the Instagram app
 * once it is installed. The test answers the chooser and the permission request by delivering
 * results to the Unity activity, then idles so callbacks run. Both callbacks append to one list,
 * so the order of results is checked across calls. Files are expected as FileProvider content URIs
 * under the "shared", "files" and "cache" roots.
 */
package org.galvivo.foundation.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import ru.rendano.splash.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
  /**
   * The grants passed to answerPermissions follow this order: read first, then write.
   */
  private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
  private final List<Object> results = new ArrayList<>();
  private final AndroidCallbackProxy1<Integer> callback = new AndroidCallbackProxy1<Integer>() {
    public void onComplete(Integer result) {
      results.add(result);
    }
  };
  /**
   * The gallery callback records only the result code and ignores the saved path.
   */
  private final GalleryCallback gallery = new GalleryCallback() {
    public void onComplete(int result, String path) {
      results.add(result);
    }
  };
  private Activity unity;

  @Before
  public void launch() {
    GameHarness.launch();
    unity = GameHarness.unity.get();
  }

  private static File file(File folder, String name) throws Exception {
    File file = new File(folder, name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Every file gets three bytes, so the size of a copied file can be checked against 3.
      out.write(new byte[] {1, 2, 3});
    }
    return file;
  }

  private Intent chooserAnswered(int resultCode) {
    IntentForResult chooser = shadowOf(unity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
    // The chooser's result is delivered to the Unity activity. Idling then lets ShareDialog call
    // back and clean up.
    shadowOf(unity).receiveResult(chooser.intent, resultCode, null);
    GameHarness.idle();
    // The share intent itself travels inside the chooser as EXTRA_INTENT.
    return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  /** Answers the permission request made through the UnityHost fragment. */
  private void answerPermissions(int... grants) {
    IntentForResult request = shadowOf(unity).getNextStartedActivityForResult();
    // The permission request appears as an activity started for result. Its answer carries the
    // names and grant codes in STORAGE order.
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
    shadowOf(unity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    GameHarness.idle();
  }

  @Test
  public void sharedImageGoesToTheChooserAndIsDeletedAfterwards() {
    ShareDialog.shareTextAndImageData("Look", "My castle", new byte[] {9, 8, 7}, callback);
    File shared = new File(Foundation.getSharedStorage(), "shared.png");
    // Image bytes are written to shared.png in Foundation's shared storage before the chooser
    // opens.
    assertTrue(shared.exists());
    Intent share = chooserAnswered(Activity.RESULT_OK);
    assertEquals("My castle", share.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("image/png", share.getType());
    assertEquals(Uri.parse("content://ru.rendano.splash.fileprovider/shared/shared.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    // The read grant lets the receiving app open the content URI.
    assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Once the chooser is answered, the temporary shared.png is deleted.
    assertFalse(shared.exists());

    ShareDialog.shareTextAndBitmap("Look", "Pixels", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), callback);
    assertEquals("image/png", chooserAnswered(Activity.RESULT_CANCELED).getType());
    // A bitmap share uses the same temporary file and deletes it even when the chooser is
    // cancelled.
    assertFalse(shared.exists());
    assertEquals(List.of(ShareDialog.SHARE_DIALOG_RESULT_OK, ShareDialog.SHARE_DIALOG_RESULT_CANCELLED), results);
  }

  @Test
  public void textAndFileSharesKeepTheFileAndFailWithoutInput() throws Exception {
    ShareDialog.shareText("Hi", "Join me", callback);
    Intent text = chooserAnswered(Activity.RESULT_OK);
    assertEquals("text/plain", text.getType());
    // A text-only share carries no stream.
    assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));

    File save = file(unity.getFilesDir(), "save.dat");
    ShareDialog.shareTextAndFileAtPath("Save", "My save", save.getPath(), "application/octet-stream", callback);
    Intent file = chooserAnswered(Activity.RESULT_CANCELED);
    assertEquals(Uri.parse("content://ru.rendano.splash.fileprovider/files/save.dat"), file.getParcelableExtra(Intent.EXTRA_STREAM));
    // A share from a file path never deletes the caller's file.
    assertTrue(save.exists());
    File photo = file(unity.getCacheDir(), "photo-cache.png");
    ShareDialog.shareTextAndFileAtPath("Photo", "Mine", photo.getPath(), "image/png", callback);
    assertEquals(Uri.parse("content://ru.rendano.splash.fileprovider/cache/photo-cache.png"),
        chooserAnswered(Activity.RESULT_OK).getParcelableExtra(Intent.EXTRA_STREAM));

    ShareDialog.shareText("Hi", null, callback);
    ShareDialog.shareTextAndFileAtPath("Save", "x", new File(unity.getFilesDir(), "gone.dat").getPath(), null, callback);
    GameHarness.idle();
    // A null text and a missing file both fail without opening a chooser. Each adds
    // SHARE_DIALOG_RESULT_FAILED, which appear as the last two results.
    assertNull(shadowOf(unity).getNextStartedActivityForResult());
    assertEquals(List.of(ShareDialog.SHARE_DIALOG_RESULT_OK, ShareDialog.SHARE_DIALOG_RESULT_CANCELLED, ShareDialog.SHARE_DIALOG_RESULT_OK,
        ShareDialog.SHARE_DIALOG_RESULT_FAILED, ShareDialog.SHARE_DIALOG_RESULT_FAILED), results);
  }

  @Test
  public void galleryWritesUnderPicturesWhenPermitted() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    // With both permissions granted, the gallery saves below write without asking first.
    assertTrue(ShareDialog.checkPermissions());
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    ShareDialog.saveImageDataToGallery(new byte[] {1}, "Shots", "castle.png", gallery);
    ShareDialog.saveBitmapToGallery(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "Shots", null, gallery);
    File clip = file(unity.getFilesDir(), "clip.v2.mp4");
    ShareDialog.saveVideoFileToGallery(clip.getPath(), "Clips", gallery);
    ShareDialog.saveImageFileToGallery(file(unity.getFilesDir(), "pic.jpg").getPath(), null, gallery);
    // The only result recorded by the time the looper idles is this missing file's FAILED; the
    // four saves that succeed add nothing to results at that point.
    ShareDialog.saveImageFileToGallery(new File(unity.getFilesDir(), "none.jpg").getPath(), null, gallery);
    GameHarness.idle();

    // Sorting the scanned paths fixes their order. They are, in turn: the video in Clips named
    // mov_<digits>.mp4 (the "clip.v2" name is not kept), castle.png kept by name, the unnamed
    // bitmap as img_<digits>.png, and the jpg without an album straight in Pictures.
    String scanned = String.join("|", new TreeSet<>(ShadowMediaScannerConnection.getSavedPaths()));
    assertTrue(scanned, scanned.matches(java.util.regex.Pattern.quote(pictures.getPath())
        + "/Clips/mov_\\d+\\.mp4\\|.*/Shots/castle\\.png\\|.*/Shots/img_\\d+\\.png\\|.*/Pictures/img_\\d+\\.jpg"));
    // The first path is the saved video, and its three bytes show the source file was copied in
    // full.
    assertEquals(3, new File(scanned.substring(0, scanned.indexOf('|'))).length());
    assertEquals(List.of(ShareDialog.SHARE_DIALOG_RESULT_FAILED), results);

    ShareDialog.requestPermissions(callback);
    GameHarness.idle();
    // With permissions already granted, requestPermissions answers 1 without starting a request.
    assertEquals(1, results.get(1));
  }

  @Test
  public void galleryAsksForPermissionsThroughTheHost() {
    assertFalse(ShareDialog.checkPermissions());
    ShareDialog.saveImageDataToGallery(new byte[] {1}, "Shots", null, gallery);
    shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
    // Granting read while write is denied, with the rationale flag set, answers
    // SHARE_DIALOG_RESULT_UNAUTHORIZED.
    assertEquals(List.of(ShareDialog.SHARE_DIALOG_RESULT_UNAUTHORIZED), results);

    ShareDialog.saveImageDataToGallery(new byte[] {1}, "Shots", null, gallery);
    shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
    answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
    // Denying both with no rationale answers SHARE_DIALOG_RESULT_PERMISSION_DENIED.
    assertEquals(ShareDialog.SHARE_DIALOG_RESULT_PERMISSION_DENIED, results.get(1));

    ShareDialog.requestPermissions(callback);
    answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
    // A denied requestPermissions answers 2.
    assertEquals(2, results.get(2));
    // None of the denied saves wrote a file, so nothing was sent to the media scanner.
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
  }

  @Test
  public void instagramSharesOnlyOnceInstagramIsInstalled() throws Exception {
    File photo = file(unity.getFilesDir(), "photo.jpg");
    assertFalse(ShareDialog.canShareToInstagram());
    // Without the app installed, both calls answer false.
    assertFalse(ShareDialog.shareImageFileToInstagram(photo.getPath()));

    ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.share.ShareHandlerActivity");
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("image/*");
    filter.addDataType("video/*");
    shadowOf(unity.getPackageManager()).addActivityIfNotPresent(instagram);
    // After an activity in that package is registered with a SEND filter for image and video
    // types, canShareToInstagram answers true.
    shadowOf(unity.getPackageManager()).addIntentFilterForActivity(instagram, filter);

    assertTrue(ShareDialog.canShareToInstagram());
    assertTrue(ShareDialog.shareImageFileToInstagram(photo.getPath()));
    Intent started = shadowOf(unity).getNextStartedActivity();
    assertEquals(instagram, started.getComponent());
    assertEquals("image/*", started.getType());
    assertEquals(Uri.parse("content://ru.rendano.splash.fileprovider/files/photo.jpg"), started.getParcelableExtra(Intent.EXTRA_STREAM));

    assertTrue(ShareDialog.shareVideoFileToInstagram(file(unity.getCacheDir(), "clip.mp4").getPath()));
    started = shadowOf(unity).getNextStartedActivity();
    assertEquals("video/*", started.getType());
    assertEquals(Uri.parse("content://ru.rendano.splash.fileprovider/cache/clip.mp4"), started.getParcelableExtra(Intent.EXTRA_STREAM));
    assertTrue(ShareDialog.shareImageDataToInstagram(new byte[] {4}));
    assertEquals(Uri.parse("content://ru.rendano.splash.fileprovider/shared/shared.png"),
        shadowOf(unity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    assertTrue(ShareDialog.shareBitmapToInstagram(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
    assertFalse(ShareDialog.shareImageFileToInstagram(new File(unity.getFilesDir(), "none.jpg").getPath()));
    // A missing file or a null path answers false.
    assertFalse(ShareDialog.shareVideoFileToInstagram(null));
  }
}
