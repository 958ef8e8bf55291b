/*
 * Static helpers shared by the app's screens: an emulator check on the build product, a runtime
 * permission request that reports each result to a PermissionListener, a modal alert dialog posted
 * to the UI thread with callbacks through DialogListener, and an ongoing location-service
 * notification whose channel is registered first on Android 8.0 and later. The class holds no
 * fields, so the helpers can be called in any order.
 */
package com.evbelor.jahtikarttalibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.jorma.jahtikartta.R;

import com.vanniktech.rxpermission.Permission;
import com.vanniktech.rxpermission.RealRxPermission;

import io.reactivex.functions.Consumer;

public abstract class AppUtils {

  /**
   * Any product string containing "sdk" matches, since the underscores are optional;
   * "sdk_gphone_x86" and "google_sdk" match, "sailfish" does not.
   */
  public static boolean isEmulator() {
    String product = Build.PRODUCT;
    return product.matches(".*_?sdk_?.*");
  }

  /**
   * requestEach emits one Permission per requested name, so the listener is called once for each
   * permission rather than once overall. Any state other than GRANTED goes to onDenied with
   * doNotAskAgain passed as true.
   */
  public static void requestPermissions(final String[] permissions, final FragmentActivity activity, final PermissionListener listener) {
    RealRxPermission.getInstance(activity.getApplication()).requestEach(permissions).subscribe(new Consumer<Object>() {
      @Override public void accept(final Object item) {

        final Permission permissionResult = (Permission) item;
        switch (permissionResult.state()) {
          case GRANTED:
            listener.onGranted();
            break;

          default:
            listener.onDenied(permissionResult.name(), true);
            break;
        }
      }
    });
  }


  /**
   * The context must be an Activity, because it is cast to one to post onto the UI thread. A null
   * context shows nothing. The dialog is not cancelable, so only its buttons close it. A null
   * listener means the buttons just close the dialog.
   */
  public static void showDialog(final Context context, final String title, final String message, final String positiveLabel, final String negativeLabel, final DialogListener listener) {
    if (context == null) return;

    ((Activity)context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        Drawable icon = context.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
        alertDialog
            .setTitle(title)
            .setMessage(message)
            .setIcon(icon)
            .setCancelable(false)
            .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null)
                  listener.onPositive();
              }
            });

        // A null negativeLabel leaves only the positive button, so onNegative can then never be
        // called.
        if (negativeLabel != null) {
          alertDialog.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              if (listener != null) {
                listener.onNegative();
              }
            }
          });
        }

        AlertDialog dialog = alertDialog.create();
        // The rounded background is applied before show(), so the dialog first appears with it.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
        dialog.show();
      }
    });
  }

  public interface PermissionListener {
    void onGranted();

    void onDenied(String permission, boolean doNotAskAgain);
  }

  public interface DialogListener {
    void onPositive();

    void onNegative();
  }

  /**
   * Builds the notification without posting it. The builder and the channel use the same id
   * string, so on Android 8.0 and later the notification goes to that channel. Below 8.0 the
   * channel step is skipped and the builder's priority applies.
   */
  public static Notification buildLocationNotification(Context context) {
    final String appName = context.getString(R.string.app_name);
    final String notificationChannelName = context.getString(R.string.notification_location_service);
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.jorma.jahtikartta");
    final String channelId = "com.jorma.jahtikartta";

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_NONE;
      NotificationChannel notificationChannel = new NotificationChannel(channelId, notificationChannelName, importance);
      notificationChannel.setLightColor(Color.BLUE);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    return builder
        .setOngoing(true)
        .setSmallIcon(R.drawable.jahtikartta_icon)
        .setContentTitle(context.getString(R.string.notification_title_location_service))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .build();

  }

}
