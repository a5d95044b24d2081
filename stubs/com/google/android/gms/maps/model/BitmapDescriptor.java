// Stand-in for a maps marker image: keeps the drawable resource it was made from and decodes
// it when a map shows it.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

public final class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	/**
	 * Decodes the image (used by the stand-in map). Fails with IllegalArgumentException when the
	 * resource is not a bitmap.
	 */
	public Bitmap loadBitmap(Context context) {
		// An XML drawable (shape, selector, vector) is no bitmap, whatever a decoder answers for it.
		TypedValue value = new TypedValue();
		context.getResources().getValue(mResourceId, value, true);
		boolean xml = value.string != null && value.string.toString().endsWith(".xml");
		Bitmap bitmap = xml ? null : BitmapFactory.decodeResource(context.getResources(), mResourceId);
		if (bitmap == null) {
			throw new IllegalArgumentException("resource 0x" + Integer.toHexString(mResourceId)
					+ " is not a bitmap");
		}
		return bitmap;
	}
}
