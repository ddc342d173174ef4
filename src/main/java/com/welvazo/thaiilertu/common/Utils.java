package com.welvazo.thaiilertu.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.welvazo.thaiilertu.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Utils class.
 * <p>
 * Common functions for used in this application.
 * </p>
 */
public class Utils {

  /**
   * Generate Request Message.
   * 
   * @param type
   *          request type
   * @param prefs
   *          the current SharePreferences of user
   * @return request message for web service
   */
  public static String genRequestBody(String type, SharedPreferences prefs) {
    // With filter and datetime both empty, lastedUpdateDate is sent empty and nothing follows the
    // common block.
    return genRequestBody(type, prefs, "", "");
  }

  /**
   * Generate Request Message.
   * 
   * @param type
   *          request type
   * @param prefs
   *          the current SharePreferences of user
   * @param filter
   *          a request parameter
   * @return request message for web service
   */
  public static String genRequestBody(String type, SharedPreferences prefs, String filter) {
    // The filter goes in unescaped after the common block, so it must already be well-formed XML.
    // lastedUpdateDate is sent empty.
    return genRequestBody(type, prefs, filter, "");
  }

  /**
   * Generate Request Message.
   * 
   * @param type
   *          request type
   * @param prefs
   *          the current SharePreferences of user
   * @param filter
   *          a request parameter
   * @param datetime
   *          the date which would not fetch Emergencies Record of the previous
   *          of this date
   * @return request message for web service
   */
  public static String genRequestBody(String type, SharedPreferences prefs, String filter,
      String datetime) {
    // Credentials are escaped so they cannot break the XML structure
    return String.format(Constants.MSG, type,
        TextUtils.htmlEncode(prefs.getString(Constants.PREF_USER_NAME, "")),
        TextUtils.htmlEncode(prefs.getString(Constants.PREF_PASSWORD, "")),
        prefs.getString(Constants.PREF_LANGUAGE, Constants.DEFAULT_LANGUAGE),
        prefs.getString(Constants.PREF_COUNTRY, Constants.DEFAULT_COUNTRY), datetime, filter);
  }

  /**
   * New DocumentBuilderFactory for the web service's replies. It refuses DOCTYPE declarations,
   * so a reply can neither define entities nor pull in external ones; a parser without this
   * feature keeps its default behaviour.
   * 
   * @return a DocumentBuilderFactory
   */
  public static DocumentBuilderFactory newDocumentBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException ignored) {
      // feature not supported by this parser
    }
    return factory;
  }

  /**
   * Fetch Drawable.
   * 
   * @param src
   *          URL of that image
   * @return get Image from URI
   */
  public static Drawable getDrawableFromURL(String src) {
    Drawable drawable = null;
    try {
      // Get Image from URL

      InputStream input = (InputStream) new URL(src).getContent();
      drawable = Drawable.createFromStream(input, null);
      input.close();
    } catch (Exception e) {
      // Nothing to do. Return null. Error will be handled by caller method.
    }
    // Null for a bad URL, a network error or data that is not an image. LoadImageTask then shows
    // its placeholder.
    return drawable;
  }

  /**
   * Coverting Object type Drawable to Object type Bitmap.
   * 
   * @param drawable
   *          a Drawable object
   * @return return a Bitmap object
   */
  public static Bitmap drawableToBitmap(Drawable drawable) {
    Bitmap bitmap = null;

    if (drawable instanceof BitmapDrawable) {
      BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
      // A BitmapDrawable already holds a bitmap, so it is returned as is rather than drawn again.
      return bitmapDrawable.getBitmap();
    }

    // Drawables with no intrinsic size report -1, which createBitmap rejects with
    // IllegalArgumentException.
    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
        Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(bitmap);
    // The bounds must be set, or the drawable paints nothing onto the canvas.
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);

    return bitmap;
  }

  /**
   * Get all of Node Value from w3c.Element.
   * 
   * @param e
   *          an object type w3c.Element
   * @param tagName
   *          name of the node
   * @return value of xml node
   */
  public static String getNodeValue(Element e, String tagName) {
    String s = "";
    try {
      // Only the first matching descendant is read. A missing tag makes item(0) null, and the
      // caller then gets "".
      s = e.getElementsByTagName(tagName).item(0).getTextContent();
    } catch (Exception e1) {
      // Nothing to do. Return empty string. Error will be handled by caller
      // method.
    }
    return s;
  }

  /**
   * Show global alert on first of current activity's screen.
   * 
   * @param context
   *          the current context
   * @param msg
   *          a message which to be shown on alert's screen
   * @param alert
   *          an alert object
   */
  public static void alert(Context context, String msg, AlertDialog alert) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    // Not cancelable, so only the OK button closes the alert.
    alertDialogBuilder.setMessage(msg).setCancelable(false)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });

    alertDialogBuilder.create().show();
  }

  /**
   * Show error.
   * 
   * If error occurred server's error code will shown.
   * 
   * @param context
   *          the current context
   * @param doc
   *          a w3c.Document object
   * @param alert
   *          an alert object
   */
  public static void alertError(Context context, Document doc, AlertDialog alert) {
    NodeList listOfItems = doc.getElementsByTagName("error");
    // Nothing is shown when the reply has no error element.
    if (listOfItems.getLength() > 0) {
      Element entry = (Element) listOfItems.item(0);

      // The first error element must contain errorDesc, and only that text is shown.
      String errorDesc = entry.getElementsByTagName("errorDesc").item(0).getTextContent();

      // Show the error to the user
      alert(context, errorDesc, alert);
    }
  }

  /**
   * Check internet connectivity.
   * 
   * @param context
   *          the current context
   * @return true if current device has internet connectivity, otherwise false.
   */
  public static boolean checkConnection(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = null;

    // Wi-Fi, then mobile, then the active network are checked; any connected one is enough.
    networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (networkInfo != null && networkInfo.isConnected()) {
      return true;
    }

    networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    if (networkInfo != null && networkInfo.isConnected()) {
      return true;
    }

    networkInfo = cm.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isConnected()) {
      return true;
    }

    return false;
  }

  /**
   * Get Image's path from given Uri.
   * 
   * @param context
   *          the current context
   * @param contentUri
   *          a Uri that contains image
   * @return path of that image
   */
  public static String getPathFromURI(Context context, Uri contentUri) {
    // Stays null when the query gives no cursor or no rows.
    String path = null;
    String[] proj = { MediaStore.Images.Media.DATA };
    Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        // Throws IllegalArgumentException if the provider has no DATA column.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        path = cursor.getString(column_index);
      }

      cursor.close();
    }

    return path;
  }

  /**
   * Get Image's angle from given Uri
   * 
   * @param context
   *          the current context
   * @param contentUri
   *          a Uri that contains image
   * @return angle of that image (no rotate = 0)
   */
  public static int getImageAngle(Context context, Uri contentUri) {
    // Stays 0 when there is no cursor, no row or a null orientation. Otherwise it is the stored
    // orientation in degrees, such as 90.
    int rotateImage = 0;
    String[] projImg = { MediaStore.Images.Media.ORIENTATION };
    Cursor cursorImg = context.getContentResolver().query(contentUri, projImg, null, null, null);
    if (cursorImg != null) {
      int orientationColumnIndex = cursorImg.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

      if (cursorImg.moveToFirst()) {
        if (cursorImg.isNull(orientationColumnIndex)) {
          rotateImage = 0;
        } else {
          rotateImage = cursorImg.getInt(orientationColumnIndex);
        }
      }

      cursorImg.close();
    }

    return rotateImage;
  }

  /**
   * Get Bitmap Object from given path
   * 
   * @param context
   *          the current context
   * @param path
   *          a String of image path
   * @param angle
   *          of image (no rotate = 0)
   * @return a rotated Bitmap object, or null if the file can't be decoded
   */
  public static Bitmap getImageFromPath(Context context, String path, int angle) {
    File imgFile = new File(path);

    // The file is decoded at full resolution before any resizing.
    Bitmap photo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
    if (photo == null) {
      return null;
    }
    int width = photo.getWidth();
    int height = photo.getHeight();

    Matrix matrix = new Matrix();
    // The bitmap is rotated by angle degrees. At 90 or 270 the sides swap, so 4000x3000 becomes
    // 3000x4000.
    matrix.postRotate(angle);

    // Rotate bitmap
    Bitmap resizedBitmap = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);

    return resizedBitmap;
  }

  /**
   * Resize Bitmap with Max Height and Max Width.
   * 
   * @param photo
   *          a Bitmap object
   * @param maxWidth
   *          Max Width that would be resize
   * @param maxHeight
   *          Max Height that would be resize
   * @return a resized Bitmap object
   */
  public static Bitmap resizeImage(Bitmap photo, int maxWidth, int maxHeight) {
    Bitmap resizedBitmap = null;

    int width = photo.getWidth();
    int height = photo.getHeight();
    // When neither side reaches its maximum, the bitmap keeps its size.
    int newWidth = width;
    int newHeight = height;

    // Only the side along the longer dimension is pinned to its maximum, and the other follows the
    // ratio. With maxima of 600x600, 1200x800 gives a ratio of 1.5 and becomes 600x400. 800x1200
    // becomes 400x600. A square counts as landscape, so 900x900 becomes 600x600.
    if (height >= maxHeight || width >= maxWidth) {
      // Resize bitmap

      float ratio = (float) width / height;
      if (ratio < 1) // ORIENTATION_PORTRAIT
      {
        newHeight = maxHeight;
        newWidth = (int) (newHeight * ratio);
      } else {
        // ORIENTATION_LANDSCAPE
        newWidth = maxWidth;
        newHeight = (int) (newWidth / ratio);
      }
    }

    // A filter of false means nearest-neighbour scaling with no smoothing.
    resizedBitmap = Bitmap.createScaledBitmap(photo, newWidth, newHeight, false);
    return resizedBitmap;
  }

  /**
   * Save Login Information to SharedPreferences.
   * 
   * @param userElement
   *          a w3c.Element object that contain Login Information
   * @param prefs
   *          a SharedPreferences
   */
  public static void saveLoginInformation(Element userElement, SharedPreferences prefs) {
    SharedPreferences.Editor edit = prefs.edit();
    // getAttribute returns "" when there is no id attribute.
    edit.putString(Constants.PREF_USER_ID, userElement.getAttribute("id"));
    // Each of username, password, phone and sourceImageUrl must be present. A missing one throws
    // before commit, so nothing is saved. The stored user name and password go into every request
    // built by genRequestBody.
    edit.putString(Constants.PREF_USER_NAME, userElement.getElementsByTagName("username").item(0)
        .getTextContent());
    edit.putString(Constants.PREF_PASSWORD, userElement.getElementsByTagName("password").item(0)
        .getTextContent());
    edit.putString(Constants.PREF_USER_TEL_NO,
        userElement.getElementsByTagName("phone").item(0).getTextContent());
    edit.putString(Constants.PREF_USER_IMAGE, userElement.getElementsByTagName("sourceImageUrl")
        .item(0).getTextContent());
    // commit writes synchronously on the calling thread.
    edit.commit();
  }

  /**
   * Generate Marker Bitmap with User image and given maker.
   * 
   * @param markerBg
   *          Bitmap object of Marker's background
   * @param userImg
   *          Drawable object of User's pics
   * @return a combined Bitmap object
   */
  public static Bitmap getMarker(Bitmap markerBg, Drawable userImg) {
    int width = markerBg.getWidth(), height = markerBg.getHeight();

    Bitmap userImages = drawableToBitmap(userImg);
    // The user image is fitted to 80% of the marker. A 100x120 marker allows at most 80x96.
    userImages = Utils.resizeImage(userImages, (int) (width * 0.8), (int) (height * 0.8));

    int xPos = ((width - userImages.getWidth()) / 2);

    Bitmap b = Bitmap.createBitmap(markerBg.getWidth(), markerBg.getHeight(), markerBg.getConfig());

    Canvas mCanvas = new Canvas(b);
    mCanvas.drawBitmap(markerBg, 0, 0, null);
    // xPos is used for both x and y, so the top gap equals the side gap. An 80-wide image on a
    // 100-wide marker is drawn at (10, 10).
    mCanvas.drawBitmap(userImages, xPos, xPos, null);

    return b;

  }

}
