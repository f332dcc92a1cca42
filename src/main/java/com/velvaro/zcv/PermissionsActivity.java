/*
 * Asks the user for one runtime permission in a full-screen activity and returns whether it was
 * granted. launch() builds the intent for the camera permission, with title and description
 * strings found by resource name. onCreate sets a default result of not granted, builds the layout
 * from names looked up at run time, fills in the texts and makes the request. On a grant,
 * onRequestPermissionsResult finishes with true; otherwise it shows the denied view, whose Cancel
 * and Retry buttons are handled in onClick. A static flag records that a request has produced a
 * result, and cameraPermissionDenied depends on it; the static toast helpers stand on their own.
 */
package com.velvaro.zcv;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Serves as the click listener for its own Cancel and Retry buttons.
 */
public class PermissionsActivity extends Activity implements View.OnClickListener
{ 
  // args required when launching this activity
  public static final String EXTRA_TITLE = "title";               // string title
  public static final String EXTRA_DESCRIPTION = "description";   // string description
  public static final String EXTRA_PERMISSION = "permission";     // permission string

  // returned value will always have this extra: true if the permission was granted, otherwise false
  public static final String EXTRA_PERMISSION_GRANTED = "permissiongranted"; // boolean result

  private String mPermission;
  private View mTrying;
  private View mDenied;
  private Button mCancel;
  private Button mRetry;
  /**
   * Static, so it is shared by every instance for the life of the process. It is set after any
   * result, whether granted or not.
   */
  private static boolean mHasRequested = false;
  
  public PermissionsActivity()
  {
    mPermission = null;
    mTrying = null;
    mDenied = null;
    mCancel = null;
    mRetry = null;
  }

  /**
   * Resource names are resolved at run time. getIdentifier returns 0 for a missing name, and
   * getString(0) then throws Resources.NotFoundException.
   */
  public static void launch (Context aContext)
  {
    String packageName = aContext.getPackageName();
    Resources res = aContext.getResources();
    
    int title = res.getIdentifier("erCameraPermissionRequired", "string", packageName);
    int description = res.getIdentifier("erCameraPermissionDetail", "string", packageName);

    Intent i = new Intent(aContext, PermissionsActivity.class);
    i.putExtra(EXTRA_TITLE,res.getString(title));
    i.putExtra(EXTRA_DESCRIPTION,res.getString(description));
    i.putExtra(EXTRA_PERMISSION,Manifest.permission.CAMERA);

    // NEW_TASK lets a Context that is not an Activity start this activity; EXCLUDE_FROM_RECENTS
    // keeps it out of the recent-tasks list.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

    aContext.startActivity(i);
  }

  public static void permissionDeniedUI(Context context) {
    Toast.makeText(context, "Camera permission is required to access this augmented reality experience. If you'd like to continue, please grant access from your Settings app.",  Toast.LENGTH_LONG).show();
  }

  public static void err(Context context, String identity) {
    Toast.makeText(context, "Unlicensed - please register this app's identity (" + identity + ") at https://licensing.example/uar-licenses/. Disabling in 30 seconds.",  Toast.LENGTH_LONG).show();
  }

  /**
   * Context.checkSelfPermission needs API level 23 or later.
   */
  public static boolean cameraPermissionGranted(Context aContext)
  {
    return aContext.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Returns false until a request has produced a result in this process. A permission that has
   * never been asked for reads as DENIED from checkSelfPermission, but it is not reported as
   * denied here.
   */
  public static boolean cameraPermissionDenied(Context aContext)
  {
    if (!mHasRequested)
      return false;

    if (aContext.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
      return true;

    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  { 
    super.onCreate(savedInstanceState); 

    // The default result is set first, so Cancel, Back or any early finish returns granted=false.
    Intent result = new Intent();
    result.putExtra(EXTRA_PERMISSION_GRANTED, false);

    setResult(RESULT_OK, result);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    final String packageName = getPackageName();
    Resources res = this.getResources();

    // The layout and every view id are looked up by name, so renaming a resource breaks these
    // lookups at run time rather than at compile time.
    int layout = res.getIdentifier("erpermissionsactivity", "layout", packageName);
    this.setContentView(layout);

    int trying = res.getIdentifier("erPermissionTrying", "id", packageName);
    int denied = res.getIdentifier("erPermissionDenied", "id", packageName);

    mTrying = this.findViewById(trying);
    mDenied = this.findViewById(denied);

    int cancel = res.getIdentifier("erPermissionCancelButton", "id", packageName); 
    
    mCancel = this.findViewById(cancel);
    mCancel.setOnClickListener(this);

    int retry = res.getIdentifier("erPermissionRetryButton", "id", packageName);
    
    mRetry = this.findViewById(retry);
    mRetry.setOnClickListener(this);

    int title = res.getIdentifier("erCameraAccessDeniedText", "id", packageName);
    int description = res.getIdentifier("erPermissionsDetail", "id", packageName);

    TextView titleText = this.findViewById(title);
    TextView descriptionText = this.findViewById(description);

    Intent intent = this.getIntent();
    if (intent == null)
      finish();

    String titleString = intent.getStringExtra(EXTRA_TITLE);
    if (titleString != null)
      titleText.setText(titleString);

    String descriptionString = intent.getStringExtra(EXTRA_DESCRIPTION);
    if (descriptionString != null)
      descriptionText.setText(descriptionString);

    mPermission = intent.getStringExtra(EXTRA_PERMISSION);
    if (mPermission == null)
      finish();

    performRequest(); 
  }

  /**
   * INVISIBLE keeps the denied view's space in the layout. Request code 0 is not checked when the
   * result arrives.
   */
  private void performRequest()
  {
    mTrying.setVisibility(View.VISIBLE);
    mDenied.setVisibility(View.INVISIBLE);

    this.requestPermissions(new String[]{mPermission}, 0);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  { 
    // Only the first result is examined because exactly one permission is requested. An empty
    // array, which an interrupted request returns, is treated as a denial.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
      Intent result = new Intent();
      result.putExtra(EXTRA_PERMISSION_GRANTED, true);
      this.setResult(RESULT_OK, result);
      finish();
    }
    else
    {
      // GONE removes the trying view from the layout, unlike INVISIBLE in performRequest.
      mTrying.setVisibility(View.GONE);
      mDenied.setVisibility(View.VISIBLE);
    }

    // Set on both outcomes, so cameraPermissionDenied starts answering from the first result
    // onward.
    mHasRequested = true;

    // always call super for processing
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onClick(View view)
  {
    // Cancel finishes with the default granted=false result, and Retry requests the permission
    // again.
    if (view == mCancel)
    {
      finish();
    } else if (view == mRetry)
      performRequest();
  }
}
