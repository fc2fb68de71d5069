/*
 * Turns image links in chat messages into clickable preview thumbnails laid out in FlowLayouts.
 * Fill looks up a stored preview for each original URL. Found previews become ImageViews loaded
 * with Glide. Missing ones are queued, and a single background worker requests a snippet for each
 * URL. When SetPreview later gets snippet data, it stores the preview and, on the UI thread,
 * refills the layout remembered for that URL. imagesMap records which URLs belong to which message
 * id, so a click can open ImageViewer with every known image and the index of the tapped one.
 */
package com.garbenia.metalk.core.face.chat;

import android.content.Intent;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.garbenia.metalk.App;
import com.garbenia.metalk.ImageViewer;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.MyJSONArray;
import com.garbenia.metalk.core.MyJSONObject;
import com.garbenia.metalk.core.db.ChatImagesDB;
import com.garbenia.metalk.core.face.chat.struct.StructPreviewImage;
import com.garbenia.metalk.core.query.API;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apmem.tools.layouts.FlowLayout;

import static com.garbenia.metalk.core.BuildVars.IMAGE_PREVIEW;

public class ChatImageViewer {

	/**
	 * Layout waiting for each original URL whose preview was not yet stored; a later wait for the
	 * same URL replaces the earlier layout.
	 */
	private final Map<String, FlowLayout> poolFlowLayout = new HashMap<>();
	/**
	 * Keyed by ImageView hash code so the click handler can find the preview the view was built
	 * for.
	 */
	private final SparseArray<StructPreviewImage> previewByImageView = new SparseArray<>();
	private final Object syncImagesMap = new Object();
	/**
	 * Maps a message id to that message's image URLs, keyed by counter values from setImagesMap.
	 */
	private final LongSparseArray<SparseArray<String>> imagesMap = new LongSparseArray<>();
	/**
	 * Maps an ImageView hash code to the message id the view belongs to, so a clicked image can be
	 * placed in the combined list.
	 */
	private final SparseArray<Long> imagesMapIdByIv = new SparseArray<>();
	/**
	 * URLs whose previews must be requested, taken oldest first by ImagePreviewMaker; access is
	 * guarded by locking on the list itself.
	 */
	private final List<StructPreviewImage> makeImagePreview = new ArrayList<>();
	private final ImagePreviewMaker previewMaker = new ImagePreviewMaker();
	/**
	 * A single thread, so snippet requests run one after another.
	 */
	private final ExecutorService es = Executors.newFixedThreadPool(1);
	/**
	 * User name the current state belongs to; ClearPoolView compares against it.
	 */
	private String username = "";

	private ChatImageViewer() {
	}

	/**
	 * Handles snippet data for an image: id holds the original URL and snipurl the preview URL.
	 * The preview is stored at 1.5 times the reported size, so 200x100 becomes 300x150; a zero
	 * size or an empty URL stores nothing.
	 */
	public void SetPreview(final MyJSONObject src) {
		if (!IMAGE_PREVIEW) return;
		String url = src.Get_str("snipurl");
		String imgurl = src.Get_str("id");
		MyJSONArray imageSize = src.Get_arr("image_size");
		int originalWidth = imageSize.Get_int(0, 0);
		int originalHeight = imageSize.Get_int(1, 0);
		int w = (int) (originalWidth * 1.5);
		int h = (int) (originalHeight * 1.5);
		if (imgurl.isEmpty() || url.isEmpty() || w == 0 || h == 0) {
			return;
		}
		ChatImagesDB.AddPreview(new StructPreviewImage(imgurl, url, w, h));
		// Layouts are touched only on the UI thread; if a layout waits for this URL, its messages
		// are refilled from the stored previews.
		AndroidUtilities.runOnUIThread(() -> {
			if (poolFlowLayout.get(imgurl) != null) {
				Fill(poolFlowLayout.get(imgurl), imgurl);
			}
		});
	}

	/**
	 * Adds the message's URLs to imagesMap, skipping any URL the message already lists; each new
	 * URL gets the next counter value as its key, starting from 1 in each call.
	 */
	private void setImagesMap(long id, List<String> images) {
		if (!IMAGE_PREVIEW) return;
		synchronized (syncImagesMap) {
			int c = 0;
			for (String img : images) {
				SparseArray<String> ar = imagesMap.get(id);
				if (ar == null) {
					ar = new SparseArray<>();
				}
				boolean f = false;
				if (ar.size() > 0) {
					for (int i = 0; i < ar.size(); i++) {
						if (img.equals(ar.get(ar.keyAt(i), ""))) {
							f = true;
							break;
						}
					}
				}
				if (!f) {
					c++;
					ar.put(c, img);
				}
				imagesMap.put(id, ar);
			}
		}
	}

	/**
	 * Links a preview view to its message so a click can find that message's images.
	 */
	private void setImagesMap(ImageView iv, long id) {
		if (!IMAGE_PREVIEW) return;
		synchronized (syncImagesMap) {
			imagesMapIdByIv.put(iv.hashCode(), id);
		}
	}

	private void clearImagesMap() {
		if (!IMAGE_PREVIEW) return;
		synchronized (syncImagesMap) {
			imagesMap.clear();
			imagesMapIdByIv.clear();
		}
	}

	/**
	 * Returns the message ids present in imagesMap, ordered with sortMessagesIds.
	 */
	private List<Long> getMessagesIds() {
		List<Long> ids = new ArrayList<>();
		if (!IMAGE_PREVIEW) return ids;
		synchronized (imagesMap) {
			for (int index = 0; index < imagesMap.size(); index++) {
				ids.add(imagesMap.keyAt(index));
			}
		}
		Collections.sort(ids, sortMessagesIds);
		return ids;
	}

	private void printImagesMap() {
		if (!IMAGE_PREVIEW) return;
		List<Long> ids = getMessagesIds();
		synchronized (imagesMap) {
			for (Long id : ids) {
				SparseArray<String> ar = imagesMap.get(id);
			}
		}
	}

	/**
	 * Returns each message id whose image list contains this URL; the break keeps every id to one
	 * entry.
	 */
	private List<Long> getMessagesIds(String url) {
		List<Long> ids = new ArrayList<>();
		if (!IMAGE_PREVIEW) return ids;
		synchronized (imagesMap) {
			for (int index = 0; index < imagesMap.size(); index++) {
				Long id = imagesMap.keyAt(index);
				SparseArray<String> ar = imagesMap.get(id);
				for (int i = 0; i < ar.size(); i++) {
					if (url.equals(ar.get(ar.keyAt(i), ""))) {
						ids.add(id);
						break;
					}
				}
			}
		}
		return ids;
	}

	/**
	 * Gives the index of the clicked image in the list getImagesMap builds. It walks the sorted
	 * ids, counting every image of other messages, then counts within the view's own message until
	 * the URL matches. With 3 images in the first message and the clicked one second in the next,
	 * pos reaches 2, then 3, then 4. It returns -1 if the view has no message or the URL is
	 * absent.
	 */
	private int getPositionFromImagesMap(ImageView iv, StructPreviewImage nf) {
		if (!IMAGE_PREVIEW) return -1;
		printImagesMap();
		Long id;
		synchronized (syncImagesMap) {
			id = imagesMapIdByIv.get(iv.hashCode());
		}
		if (id == null) return -1;
		int pos = -1;
		List<Long> ids = getMessagesIds();
		synchronized (syncImagesMap) {
			for (int index = 0; index < ids.size(); index++) {
				if (id.equals(ids.get(index))) {
					SparseArray<String> ar = imagesMap.get(id);
					if (ar != null) {
						for (int i = 0; i < ar.size(); i++) {
							pos++;
							String url = ar.get(ar.keyAt(i), "");
							if (nf.originalUrl.equals(url)) {
								return pos;
							}
						}
					}
				} else {
					SparseArray<String> ar = imagesMap.get(ids.get(index));
					if (ar != null) {
						for (int i = 0; i < ar.size(); i++) {
							pos++;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Builds the JSON list passed to ImageViewer: one object per non-empty URL in message-id
	 * order, holding the stored preview URL, or an empty preview when none is stored yet.
	 */
	private MyJSONArray getImagesMap() {
		List<Long> ids = getMessagesIds();
		MyJSONArray ja = MyJSONArray.create();
		if (!IMAGE_PREVIEW) return ja;
		synchronized (imagesMap) {
			for (Long id : ids) {
				SparseArray<String> ar = imagesMap.get(id);
				if (ar == null) continue;
				for (int i = 0; i < ar.size(); i++) {
					String url = ar.get(ar.keyAt(i), "");
					if (url.isEmpty()) continue;
					StructPreviewImage nf = ChatImagesDB.GetPreview(url);
					if (nf != null) {
						ja.Put(MyJSONObject.create()
								.Put("preview", nf.previewUrl)
								.Put("original", nf.originalUrl));
					} else {
						ja.Put(MyJSONObject.create()
								.Put("preview", "")
								.Put("original", url));
					}
				}
			}
		}
		return ja;
	}

	/**
	 * Creates a gray ImageView sized to the stored preview, with the bubble padding as right and
	 * bottom margin; returns null when there is no usable preview URL or size.
	 */
	private ImageView getImageView(StructPreviewImage p) {
		if (!IMAGE_PREVIEW) return null;
		if (p == null || p.previewUrl.isEmpty() || p.previewWidth == 0 || p.previewHeight == 0) return null;
		ImageView iv = new ImageView(App.applicationContext);
		FlowLayout.LayoutParams fp = new FlowLayout.LayoutParams(p.previewWidth, p.previewHeight);
		fp.rightMargin = (int) App.applicationContext.getResources().getDimension(R.dimen.padding_bubble_image_viewer);
		fp.bottomMargin = fp.rightMargin;
		iv.setLayoutParams(fp);
		iv.setBackgroundResource(R.color.gray_5);
		// The handler finds the preview through the clicked view rather than capturing p, so it
		// finds nothing once ClearPoolView empties the lookup.
		iv.setOnClickListener((View v) -> {
			ImageView curIv = (ImageView) v;
			StructPreviewImage p1 = previewByImageView.get(curIv.hashCode());
			if (p1 == null) return;
			// NEW_TASK is set because the activity is started from the application context, not
			// from an activity.
			Intent intent = new Intent(App.applicationContext, ImageViewer.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("images", getImagesMap().toString())
					.putExtra("position", getPositionFromImagesMap(curIv, p1));
			App.applicationContext.startActivity(intent);
		});
		previewByImageView.put(iv.hashCode(), p);
		return iv;
	}

	/**
	 * Refills every message that lists this URL, passing fromcache so imagesMap is not changed
	 * again.
	 */
	private void Fill(FlowLayout fl, String imgurl) {
		if (!IMAGE_PREVIEW) return;
		List<Long> ids = getMessagesIds(imgurl);
		for (Long id : ids) {
			Fill(id, fl, Arrays.asList(imgurl), true);
		}
	}

	/**
	 * Adds preview views for the message's URLs to the layout and returns VISIBLE if at least one
	 * was added, else GONE. URLs without a stored preview are queued for a request, and their
	 * layout is remembered for the refill.
	 */
	int Fill(long messageId, final FlowLayout fl, List<String> originalUrl, boolean fromcache) {
		if (!IMAGE_PREVIEW) return View.GONE;
		if (fl == null || originalUrl == null || originalUrl.isEmpty()) return View.GONE;
		if (!fromcache) {
			// Only fresh calls record the message's URLs; cache refills already have them.
			setImagesMap(messageId, originalUrl);
		}
		List<String> notfound = new ArrayList<>();
		boolean added = false;
		for (String url : originalUrl) {
			if (url == null || url.isEmpty()) continue;
			StructPreviewImage p = ChatImagesDB.GetPreview(url);
			if (p != null) {
				ImageView iv = getImageView(p);
				if (iv != null) {
					setImagesMap(iv, messageId);
					fl.addView(iv);
					Glide.with(App.applicationContext)
							.load(p.previewUrl)
							.thumbnail(0.5f)
							.transition(DrawableTransitionOptions.withCrossFade(500))
							.into(iv);
					// A refill adds views after the row was bound, so the adapter is told to
					// redraw.
					if (fromcache && ChatAdapter.Instance != null) {
						ChatAdapter.Instance.notifyDataSetChanged();
					}
					added = true;
				}
			} else {
				notfound.add(url);
			}
		}
		if (!notfound.isEmpty()) {
			for (String url : notfound) {
				synchronized (makeImagePreview) {
					makeImagePreview.add(new StructPreviewImage(url));
				}
				poolFlowLayout.put(url, fl);
			}
			// The isWork check uses the queue lock that getCur holds when it clears the flag, so a
			// queued URL is either picked up by the running loop or starts a new run.
			synchronized (makeImagePreview) {
				if (!previewMaker.isWork) {
					es.submit(previewMaker);
				}
			}
		}
		return added ? View.VISIBLE : View.GONE;
	}

	/**
	 * Drops all views, waiting layouts and image maps when the user name changes; a null name
	 * counts as empty, and the same name keeps everything.
	 */
	public void ClearPoolView(String username) {
		if (!IMAGE_PREVIEW) return;
		if (username == null) username = "";
		if (!this.username.equals(username)) {
			previewByImageView.clear();
			poolFlowLayout.clear();
			clearImagesMap();
			this.username = username;
		}
	}

	/**
	 * Background worker that drains makeImagePreview, requesting a snippet for each queued URL in
	 * order.
	 */
	private class ImagePreviewMaker implements Runnable {

		boolean isWork = false;

		/**
		 * Takes the oldest queued request; on an empty queue it clears isWork while still holding
		 * the lock, so Fill sees the worker as stopped.
		 */
		private StructPreviewImage getCur() {
			synchronized (makeImagePreview) {
				if (makeImagePreview.isEmpty()) {
					isWork = false;
					return null;
				}
				StructPreviewImage p = makeImagePreview.get(0);
				makeImagePreview.remove(0);
				return p;
			}
		}

		@Override
		public void run() {
			isWork = true;
			while (true) {
				StructPreviewImage p = getCur();
				if (p == null) {
					break;
				}
				// The request's result is not read here; the loop moves straight to the next URL.
				API.RequestSnippet(p.originalUrl, p.originalUrl);
			}
			isWork = false;
		}
	}

	private static ChatImageViewer Instance;

	/**
	 * Double-checked lazy creation under the class lock; the local copy avoids reading the field
	 * twice.
	 */
	public static ChatImageViewer getInstance() {
		ChatImageViewer localInstance = Instance;
		if (localInstance == null) {
			synchronized (ChatImageViewer.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new ChatImageViewer();
				}
			}
		}
		return localInstance;
	}

	/**
	 * Returns 0 when the first id is less than or equal to the second, otherwise 1.
	 */
	private final Comparator<Long> sortMessagesIds = (o1, o2) -> {
		return (o1.equals(o2) || o1 <= o2) ? 0 : 1;
	};
}
