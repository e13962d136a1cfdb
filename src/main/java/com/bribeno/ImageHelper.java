/*
 * Decodes bitmaps from a resource, a content URI or a file path in two passes. A bounds-only pass
 * reads the image size, calculateInSampleSize turns that size into a power-of-two downsampling
 * factor, and a second pass decodes the reduced bitmap.
 */
package com.bribeno;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class ImageHelper
{
  /**
   * Doubles the factor while both halved dimensions divided by it stay above the request, so
   * neither decoded side drops to or below the requested size. For example, 2000x1600 with 500x500
   * has halves 1000 and 800, which pass at 1, giving 2; at 2, 500 is not above 500, so 2 is
   * returned and the result is 1000x800. An image that fits the request in both dimensions gets 1.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth)
    {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      while ((halfHeight / inSampleSize) > reqHeight
      && (halfWidth / inSampleSize) > reqWidth)
      {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
  {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(res, resId, options);
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeResource(res, resId, options);
  }

  public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight)
  {
    final ContentResolver resolver = context.getApplicationContext().getContentResolver();
    try
    {
      // The stream is opened twice because the bounds pass consumes the first one; any exception
      // in either pass, or a null first stream, ends in the null return below.
      InputStream in = resolver.openInputStream(uri);
      if (null != in)
      {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try
        {
          BitmapFactory.decodeStream(in, null, options);
        }
        finally
        {
          in.close();
        }
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        in = resolver.openInputStream(uri);
        options.inJustDecodeBounds = false;
        try
        {
          return BitmapFactory.decodeStream(in, null, options);
        }
        finally
        {
          in.close();
        }
      }
    }
    catch (Exception ex)
    {
    }
    return null;
  }

  public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight)
  {
    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(path, options);
  }
}
