/*
 * Static helpers for image files and user messages. They decode a content URI into a mutable
 * bitmap, with a sample size chosen from the image's dimensions against a share of the heap.
 * Others write a bitmap as JPEG into a folder and build a timestamped default name under the
 * public Pictures folder. The rest delete a media-store row by file path, check that storage is
 * mounted, join message ids into one toast and log memory use. Errors travel as string resource
 * ids in int arrays, where 0 means no error.
 */
package com.melteto.NeonTextOnPhoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

final class Util
{
	private static final String TAG = "Util";
	private static final boolean DBG = false;

	/**
	 * inSampleSize is passed in and written back with the chosen value; errMsg[0] receives an
	 * error id, and a nonzero value already present also makes the result null.
	 */
	static Bitmap GetImage(Context context, Uri uri, int[] inSampleSize, int[] errMsg)
	{
		Bitmap bmp = null;
		ShowMemory();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inMutable = true;
		opt.inSampleSize = inSampleSize[0];
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		
		try
		{
			// The stream is opened twice because reading the bounds consumes it.
			InputStream is = context.getContentResolver().openInputStream(uri);
			DecodeSize(is, opt);
			is.close();
			inSampleSize[0] = opt.inSampleSize;

			is = context.getContentResolver().openInputStream(uri);
			try
			{
				bmp = BitmapFactory.decodeStream(is, new Rect(), opt);
			}
			finally
			{
				is.close();
			}
		}
		catch (SecurityException e)
		{
			errMsg[0] = R.string.securityErr;
		}
		catch (IOException e)
		{
			errMsg[0] = R.string.imageLoadErr;
		}
		catch (OutOfMemoryError e)
		{
			errMsg[0] = R.string.outOfMemErr;
		}

		if (errMsg[0] != 0)
			bmp = null; // error가 있으면 bmp도 만들어졌어도 NULL로....
		return bmp;
	}

	// 이미지 크기를 읽어서 메모리에 맞는 sample size를 정한다.
	private static void DecodeSize(InputStream is, BitmapFactory.Options opt)
	{
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, opt);
		// Assumes 4 bytes per pixel. For example, a 4000x3000 image needs 48,000,000 bytes; with a
		// 128 MiB heap the limit is about 40,265,000 bytes, giving a scale of about 1.09, so the
		// sample size goes from 1 to 2.
		int szBytes = opt.outWidth*opt.outHeight*4;
		float scale = (float)Math.sqrt((float)szBytes/GetAllocMax());
		int inSampleSize = opt.inSampleSize;
		while (scale/inSampleSize > 1)
			inSampleSize*=2;
		opt.inSampleSize = inSampleSize;
		opt.inJustDecodeBounds = false;
		Log.i(TAG, "source bmp "+opt.outWidth+" x "+opt.outHeight+" : "+szBytes+" sample "+inSampleSize+" "+opt.outMimeType);
	}


	/**
	 * Each table entry is 30, so the result is 30% of the maximum heap; the index is clamped to 2
	 * for heaps of 40 MiB or more.
	 */
	private static long GetAllocMax()
	{
	   // 최대 heap의 일정 비율(%)을 bitmap 할당 한도로 사용한다.
	   int allocMax[] = { 30, 30, 30 };
	   long maxMem = Runtime.getRuntime().maxMemory();
	   long byte1Percent = maxMem/100;
	   int idx = (int)(maxMem/(20*1024*1024));
	   if (idx > allocMax.length-1)
		   idx = allocMax.length-1;
	
	   return (allocMax[idx]*byte1Percent);
	}

	static int[] WriteBitmapExternal(String dirName, String filePathName, Bitmap bm)
	{
	    // Two slots, because a failed compress and a failed close can both be recorded; idx moves
	    // to the next free slot.
	    int[] errMsg = new int[2];
		int idx = 0;
		if (dirName == null || filePathName == null)
		{
			errMsg[idx++] = R.string.fileNameErr;
			return errMsg;
		}
		FileOutputStream out = null;
		try
		{
			File dir = new File(dirName);
			if (!dir.isDirectory())
			{
				if (!dir.mkdirs()) // 상위 폴더를 포함해서 생성한다.
				{
					errMsg[idx++] = R.string.dirErr;
					return errMsg;
				}
			}
			File outFile = new File(dirName, filePathName);
			out = new FileOutputStream(outFile);
			// JPEG quality 95; an error id is recorded if compress returns false.
			if (bm.compress(Bitmap.CompressFormat.JPEG, 95, out) == false)
				errMsg[idx++] = R.string.imageCompressErr;
		}
		catch (FileNotFoundException e)
		{
			errMsg[idx++] = R.string.imageSaveErr;
		}
		catch (SecurityException e)
		{
			errMsg[idx++] = R.string.securityErr;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					errMsg[idx++] = R.string.imageCloseErr;
				}
			}
		}
		return errMsg;
	}

	/**
	 * Returns the folder under Pictures plus pathName, and namePrefix followed by a
	 * yyyyMMdd_HHmmss timestamp, with no extension.
	 */
	static String[] GetDefaultFileName(String pathName, String namePrefix)
	{
		String dirName = Environment.getExternalStoragePublicDirectory(
				  Environment.DIRECTORY_PICTURES
				  ).getAbsolutePath();
		dirName += File.separator + pathName;
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date time = new Date();
		String currentTime = dateFmt.format(time);
		return new String[] {dirName, namePrefix+currentTime};
	}

	static void DeleteImageUri(Context context, String targetFile)
	{
			// Single quotes are doubled to keep the SQL literal valid; for example, the path a'b
			// becomes 'a''b'.
			String where = MediaStore.Images.Media.DATA + "='" + targetFile.replace("'", "''") + "'";
			try {
				context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);
			}
			catch (RuntimeException e)
			{
				// 삭제 실패는 무시한다.
			}
	}
	static boolean isStorageDeviceAvailable()
	{
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Skips zero ids and joins the rest with newlines; if every id is zero, no toast is shown.
	 */
	static void ShowToastMessage(Context context, int[] msgs)
	{
		String msg = "";
		int count = 0;
		for (int i=0; i<msgs.length; i++)
		{
			if (msgs[i] != 0)
			{
				if (count++ > 0)
					msg += "\n";
				msg += context.getString(msgs[i]);
			}
		}
		if (!msg.isEmpty())
		{
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
	}

	static void ShowMemory()
	{
	   Log.i(TAG, "native heap: "+Debug.getNativeHeapAllocatedSize()+" / "+Debug.getNativeHeapSize());
	   // Java heap in use is total minus free, logged against the maximum heap.
	   long allocated = Runtime.getRuntime().totalMemory();
	   long free = Runtime.getRuntime().freeMemory();
	   Log.i(TAG, "runtime mem "+allocated+"(t) - " + free+"(f) = "+(allocated-free)+" / "+Runtime.getRuntime().maxMemory());
	}
}
