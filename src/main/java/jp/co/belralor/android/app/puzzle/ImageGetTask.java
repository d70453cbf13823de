/*
 * Loads a picture for an ImageView in the background. It takes the image from ImageCache if there,
 * or else downloads and decodes the URL and caches a 50x50 copy. On completion the tag saved at
 * construction is compared with the view's current tag, so a view that now shows another item is
 * left alone. Fetches that share a context run one at a time.
 */
package jp.co.belralor.android.app.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageGetTask extends AsyncTask<String,Void,Bitmap> {

	private ImageView imageView;
	private Context context;
	private String tag;
	private ProgressBar progressBar;

	public ImageGetTask(Context context,ImageView imageView, ProgressBar progressBar) {
		this.context=context;
		this.imageView=imageView;
		this.progressBar=progressBar;
		// The view must already carry a tag; a null tag throws here.
		tag=imageView.getTag().toString();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		if(params[0]==null) return null;

		Bitmap bitmap = null;
		// Locking on context serializes tasks that share it, so a second task for the same URL
		// finds the cached copy instead of downloading again.
		synchronized (context) {
			try {
				bitmap=ImageCache.getImage(params[0]);

				if(bitmap==null){
					URL imageUrl = new URL(params[0]);
					InputStream imageIs = imageUrl.openStream();
					// The full-size bitmap is returned for display; only the 50x50 copy goes into
					// the cache, so a later cache hit returns the small version.
					bitmap = BitmapFactory.decodeStream(imageIs);
					imageIs.close();

					if(bitmap!=null){
						Bitmap smallImage = Bitmap.createScaledBitmap(bitmap, 50, 50, false);
						ImageCache.setImage(params[0], smallImage);
					}
				}
			} catch (MalformedURLException e) {
				Log.w("ImageGetTask_MALERR", e.toString(), e);
			} catch (IOException e) {
				Log.w("ImageGetTask_IOERROR", e.toString(), e);
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// 非同期でImageViewに画像のセットが正しく行なわれるか.
		if (tag.equals(imageView.getTag())) {
			// A null param, a bad URL, an I/O failure or content that is no picture all end here with a
			// system icon.
			if(result!=null)
				imageView.setImageBitmap(result);
			else
				imageView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_input_delete));
			progressBar.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		}
	}
}
