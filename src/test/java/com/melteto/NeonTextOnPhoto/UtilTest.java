/*
 * Checks Util's writing of a bitmap to a folder and its loading of a photo from a uri.
 * WriteBitmapExternal returns an int array whose first entry is an error string id, or all zeros
 * on success, for a null folder, a folder path under a file, a name taken by a directory and a
 * folder that must first be made. GetImage fills its sample and error arrays as out parameters.
 * blackPng and chunk write a greyscale PNG by hand, row by row, so the test can make a photo
 * larger than a bitmap may take from the heap without holding it in memory.
 */
package com.melteto.NeonTextOnPhoto;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

// The rules that opening and saving a photo rest on
@RunWith(RobolectricTestRunner.class)
public class UtilTest
{
	@Test
	public void writesABitmapOrGivesItsError() throws Exception
	{
		Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		File dir = Files.createTempDirectory("pictures").toFile();
		// A null folder path gives the file name error.
		assertEquals(R.string.fileNameErr, Util.WriteBitmapExternal(null, "a.jpg", bmp)[0]);
		File file = new File(dir, "file");
		assertTrue(file.createNewFile());
		// A folder can't be made below a plain file, so this gives the folder error.
		assertEquals(R.string.dirErr, Util.WriteBitmapExternal(new File(file, "sub").getPath(), "a.jpg", bmp)[0]);
		assertTrue(new File(dir, "taken.jpg").mkdir());
		assertEquals(R.string.imageSaveErr, Util.WriteBitmapExternal(dir.getPath(), "taken.jpg", bmp)[0]);
		// Success returns two zeros and makes the missing folder new.
		assertArrayEquals(new int[2], Util.WriteBitmapExternal(new File(dir, "new").getPath(), "a.jpg", bmp));
		assertTrue(new File(dir, "new/a.jpg").length() > 0);
	}

	// A black PNG of w x h, its rows written one by one
	private static Uri blackPng(int w, int h) throws IOException
	{
		File file = File.createTempFile("large", ".png");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			// The PNG signature.
			out.writeLong(0x89504E470D0A1A0AL);
			// Width, height and bit depth 8; the remaining zero bytes make colour type 0,
			// greyscale, with default compression, filter and interlace.
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).array());
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(idat))
			{
				// Each row is a filter byte 0 then w zero samples, so the image is black.
				for (int y = 0; y < h; y++)
					z.write(new byte[w + 1]);
			}
			chunk(out, "IDAT", idat.toByteArray());
			chunk(out, "IEND", new byte[0]);
		}
		return Uri.fromFile(file);
	}

	/**
	 * A PNG chunk: length, type, data, then the CRC of type and data.
	 */
	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
	{
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	@Test
	public void samplesDownAPhotoTooLargeForTheHeapShare() throws Exception
	{
		// Half as large again as the 30% share of the heap that a bitmap may take
		long pixels = Runtime.getRuntime().maxMemory() / 100 * 30 / 4 * 3 / 2;
		int w = 8000, h = (int) (pixels / w);
		int[] sample = { 1 }, err = { 0 };
		Bitmap bmp = Util.GetImage(RuntimeEnvironment.getApplication(), blackPng(w, h), sample, err);
		assertEquals(0, err[0]);
		// Sampling by 2 keeps a quarter of the pixels, which fits the share, and halves the width
		// to 4000.
		assertEquals(2, sample[0]);
		assertEquals(w / 2, bmp.getWidth());
		assertTrue(bmp.isMutable());

		// A missing file sets the error to the load error id.
		Util.GetImage(RuntimeEnvironment.getApplication(), Uri.fromFile(new File("/none.png")), sample, err);
		assertEquals(R.string.imageLoadErr, err[0]);
	}
}
