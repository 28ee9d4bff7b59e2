/*
 * Round-cornered image view that shows a cached session file. setFile records the file info and
 * points the parent view at the local cached copy, found by the remote file id. Decoding is
 * overridden so that movies produce a video thumbnail and other files use the parent's decoding.
 */
package com.melvavan.client.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.AttributeSet;

import com.melvavan.client.models.FileCacheManager;
import com.melvavan.client.models.protocols.GetSessionContentTask;

public class PreviewView extends RoundCornerImageView {
	private GetSessionContentTask.ImageFileInfo imageFileInfo;

	public GetSessionContentTask.ImageFileInfo getImageFileInfo() {
		return imageFileInfo;
	}

	public PreviewView(Context context) {
		super(context);
	}

	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String getImageFilePath() {
		return imageFilePath;
	}

	@Override
	protected Bitmap decodeFile(String filePath, int targetWidth,
			int targetHeight) {
		
		// imageFileInfo must already be set; the MINI_KIND thumbnail ignores the requested width
		// and height.
		return imageFileInfo.fileType == GetSessionContentTask.FILE_TYPE.MOVIE ? 
				ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND) : super.decodeFile(filePath, targetWidth, targetHeight);
	}
	
	public void setFile(GetSessionContentTask.ImageFileInfo imageFileInfo) {
		this.imageFileInfo = imageFileInfo;

		// The remote file id selects the local cached copy that the parent loads.
		setImageFilePath(FileCacheManager.getInstance().getCachedFilePath(
				imageFileInfo.remoteFileInfo.fid));
	}
}
