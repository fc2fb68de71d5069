/*
 * Queues outgoing chat messages and file uploads, and drains them on a two-thread executor that
 * runs one Uploader task and one SendMessage task. A file upload is Base64-encoded and sent
 * through API.Upload. On success the message's text is replaced by a link description and it is
 * queued for sending with start(m), so a file ends up as a text message. Each request in flight
 * registers a Connection.Controller under the message's sid.hashCode(). cancle removes that
 * controller, and a worker that finds it gone after its network call drops the result. itemPool
 * lets workers push results into the adapter rows on screen, and both queues can be refilled once
 * from the database when their wasLoad flag is still false.
 */
package com.garbenia.metalk.core;

import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.garbenia.metalk.Chat;
import com.garbenia.metalk.G;
import com.garbenia.metalk.Main;
import com.garbenia.metalk.R;
import com.garbenia.metalk.core.db.UICollection;
import com.garbenia.metalk.core.db.UICollection.Message;
import com.garbenia.metalk.core.face.ForegroundDetector;
import com.garbenia.metalk.core.face.chat.AndroidUtilities;
import com.garbenia.metalk.core.face.chat.ChatAdapter;
import com.garbenia.metalk.core.query.API;
import com.garbenia.metalk.core.query.Connection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessagesSender {
	/**
	 * Adapter rows keyed by sid.hashCode(); workers copy finished message state into the row's m,
	 * resetView empties it, and SendMessage removes a row's entry after its final update.
	 */
	private final SparseArray<ChatAdapter.Item> itemPool = new SparseArray<ChatAdapter.Item>();
	/**
	 * Holds value 1 for each sid hash now queued, so a message is queued once; SparseIntArray.get
	 * returns 0 for absent keys. The entry is deleted when a worker takes the message, so it can
	 * be queued again later.
	 */
	private final SparseIntArray sendingPoolCheck = new SparseIntArray();
	private final SparseIntArray uploadingPoolCheck = new SparseIntArray();
	private final List<Message> uploadingPool = new ArrayList<Message>();
	private final List<Message> sendingPool = new ArrayList<Message>();
	/**
	 * A key is present only while its request is wanted; the worker checks for it after the
	 * network call returns and skips the result if it was removed.
	 */
	private final SparseArray<Connection.Controller> uploadingControllersPool = new SparseArray<Connection.Controller>();
	private final SparseArray<Connection.Controller> sendingControllersPool = new SparseArray<Connection.Controller>();
	private final SendMessage sendMessageTask;
	private final Uploader uploader;
	private static MessagesSender Instance = null;
	/**
	 * With two threads the uploader and the sender can run at the same time; each task's isWork
	 * flag keeps start() and upload() from submitting it while it runs.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Set once the database read has happened; until then start() submits the sender even with an
	 * empty queue, so that run() can load the stored rows.
	 */
	private boolean wasLoadSendingPool = false;
	private boolean wasLoadUploadingPool = false;

	/**
	 * Creates the single instance lazily, reading Instance again under the class lock so that two
	 * threads racing on the first call build only one object.
	 */
	public static MessagesSender getInstance() {
		MessagesSender localInstance = Instance;
		if (localInstance == null) {
			synchronized (MessagesSender.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new MessagesSender();
				}
			}
		}
		return localInstance;
	}

	public static void Start(ChatAdapter.Item item) {
		getInstance().start(item);
	}

	public static void Start() {
		getInstance().start();
	}

	public static void Start(Message m) {
		getInstance().start(m);
	}

	public static void AddView(ChatAdapter.Item item) {
		getInstance().addItem(item);
	}

	public static void Cancle(Message m) {
		getInstance().cancle(m);
	}

	public static void ResetView() {
		getInstance().resetView();
	}

	/**
	 * Pools are read here only when ForegroundDetector reports background; otherwise loading waits
	 * for the workers' run() methods.
	 */
	private MessagesSender() {
		sendMessageTask = new SendMessage();
		uploader = new Uploader();

		// Loading Pool
		if (ForegroundDetector.isBackground()) {
			loadUploadinPool();
			loadSendingPool();
		}
	}

	/**
	 * The row is registered before dispatch so the worker can find it by sid hash when the result
	 * arrives.
	 */
	private void start(ChatAdapter.Item item) {
		addItem(item);

		// status 4: file waiting to be uploaded
		if (item.m.status == Message.status_upload) {
			upload(item.m);
		} else {
			start(item.m);
		}
	}

	private void start(Message m) {
		addSending(m);
		start();
	}

	/**
	 * Sets bNext to false on any live upload or send controller for this message and removes it,
	 * so the worker's check after its call skips the result. start() then makes sure the sender
	 * keeps draining its queue.
	 */
	private void cancle(Message m) {
		synchronized (uploadingControllersPool) {
			if (uploadingControllersPool.get(m.sid.hashCode()) != null) {
				uploadingControllersPool.get(m.sid.hashCode()).bNext = false;
			}
		}
		removeUploadingController(m.sid.hashCode());

		synchronized (sendingControllersPool) {
			if (sendingControllersPool.get(m.sid.hashCode()) != null) {
				sendingControllersPool.get(m.sid.hashCode()).bNext = false;
			}
		}
		removeSendingController(m.sid.hashCode());

		start();
	}

	/**
	 * Returns early only when the database was already read and the queue is empty. Example: on a
	 * first call with wasLoadSendingPool false and no queued messages the task is still submitted,
	 * so run() can load stored messages.
	 */
	private void start() {
		synchronized (sendingPool) {
			if (wasLoadSendingPool && sendingPool.size() == 0) {
				return;
			}
			if (!sendMessageTask.isWork) {
				executor.submit(sendMessageTask);
			}
		}
	}

	private void addUploadingController(int key, Connection.Controller con) {
		synchronized (uploadingControllersPool) {
			uploadingControllersPool.put(key, con);
		}
	}

	private void addSendingController(int key, Connection.Controller con) {
		synchronized (sendingControllersPool) {
			sendingControllersPool.put(key, con);
		}
	}

	private void removeUploadingController(int key) {
		synchronized (uploadingControllersPool) {
			uploadingControllersPool.remove(key);
		}
	}

	private void removeSendingController(int key) {
		synchronized (sendingControllersPool) {
			sendingControllersPool.remove(key);
		}
	}

	private void addItem(ChatAdapter.Item item) {
		synchronized (itemPool) {
			itemPool.put(item.m.sid.hashCode(), item);
		}
	}

	/**
	 * Skips messages whose sid hash is already queued, so repeated Start calls for the same
	 * message add it once.
	 */
	private void addSending(Message m) {
		synchronized (sendingPool) {
			if (sendingPoolCheck.get(m.sid.hashCode()) != 1) {
				sendingPool.add(m);
				sendingPoolCheck.put(m.sid.hashCode(), 1);
			}
		}
	}

	private void resetView() {
		synchronized (itemPool) {
			itemPool.clear();
		}
	}

	/**
	 * isWork is read under the same uploadingPool lock that Uploader.get uses to clear it, so a
	 * message added just as the worker finds the pool empty still gets a new run.
	 */
	private void upload(Message m) {
		synchronized (uploadingPool) {
			if (uploadingPoolCheck.get(m.sid.hashCode()) != 1) {
				uploadingPool.add(m);
				uploadingPoolCheck.put(m.sid.hashCode(), 1);
			}
			if (!uploader.isWork) {
				executor.submit(uploader);
			}
		}
	}

	/**
	 * Returns without setting the flag while the database is not initialised, so a later call
	 * tries again. The flag is set before the empty check, so an empty result is not read again.
	 */
	private void loadUploadinPool() {
		if (wasLoadUploadingPool) return;

		List<Message> arr;
		synchronized (G.uiCollection) {
			if (!G.uiCollection.bInitDB) return;
			arr = G.uiCollection.GetMessages(4);
		}
		wasLoadUploadingPool = true;
		if (arr.isEmpty()) return;

		synchronized (uploadingPool) {
			for (Message m : arr) {
				if (uploadingPoolCheck.get(m.sid.hashCode()) != 1) {
					uploadingPool.add(m);
					uploadingPoolCheck.put(m.sid.hashCode(), 1);
				}
			}
		}
	}

	/**
	 * Same flow as loadUploadinPool, for the sending queue.
	 */
	private void loadSendingPool() {
		if (wasLoadSendingPool) return;

		List<Message> arr;
		synchronized (G.uiCollection) {
			if (!G.uiCollection.bInitDB) return;
			arr = G.uiCollection.GetMessages(1);
		}
		wasLoadSendingPool = true;
		if (arr.isEmpty()) return;


		synchronized (sendingPool) {
			for (Message m : arr) {
				if (sendingPoolCheck.get(m.sid.hashCode()) != 1) {
					sendingPool.add(m);
					sendingPoolCheck.put(m.sid.hashCode(), 1);
				}
			}
		}
	}


	private class Uploader implements Runnable {
		volatile boolean isWork = false;

		/**
		 * Takes the oldest message first and clears its check entry. On an empty pool it clears
		 * isWork inside the lock, which upload() reads before it decides whether to submit.
		 */
		private Message get() {
			synchronized (uploadingPool) {
				if (uploadingPool.size() == 0) {
					isWork = false;
					return null;
				}
				Message m = uploadingPool.get(0);
				uploadingPool.remove(0);
				uploadingPoolCheck.delete(m.sid.hashCode());
				return m;
			}
		}

		/**
		 * Streams the file in 8 KB chunks through a Base64OutputStream with DEFAULT flags into
		 * memory. Closing output64 writes the final padding before toString. A read error returns
		 * "", and a file that cannot be opened leaves encodedFile as "" through the outer catch.
		 */
		private String encodeFileToBase64Binary(File file) {
			String encodedFile = "";
			try {
				InputStream inputStream = new FileInputStream(file.getAbsolutePath());

				byte[] buffer = new byte[8192];
				int bytesRead;
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);
				try {
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						output64.write(buffer, 0, bytesRead);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return "";
				} finally {
					inputStream.close();
				}

				output64.close();
				encodedFile = output.toString();
			} catch (Exception e) {
			}
			return encodedFile;
		}

		@Override
		public void run() {
			isWork = true;

			loadUploadinPool();

			try {
				while (true) {
					Message m = get();
					if (m == null) break;

					try {
						Connection.Controller con = new Connection.Controller();
						// The controller is registered before the call so that cancle can reach it
						// during the upload.
						addUploadingController(m.sid.hashCode(), con);
						MyJSONObject obj = API.Upload(m.text, encodeFileToBase64Binary(new File(m.filePath)), con);
						// A missing controller means cancle ran; continue drops this result
						// without touching status, storage or the row.
						synchronized (uploadingControllersPool) {
							if (uploadingControllersPool.get(m.sid.hashCode()) == null) {
								continue;
							}
						}
						removeUploadingController(m.sid.hashCode());

						// On code "1" the message becomes type 1 with text "fullURL (filename,
						// formatted size)", e.g. "<url> (a.jpg, <size>)", and its filePath is
						// cleared. A missing or non-numeric size makes Long.parseLong throw, and
						// the catch below then marks the message as an error.
						if (obj.Get_str("code").equals("1")) {
							m.type = 1;
							m.status = Message.status_process;

							String text = String.format("%s (%s, %s)"
									, obj.Get_str("fullURL")
									, obj.Get_str("filename")
									, AndroidUtilities.formatFileSize(Long.parseLong(obj.Get_str("size")))
							);

							m.text = text;
							m.filePath = "";

							synchronized (G.uiCollection) {
								G.uiCollection.UpdateMess(m.user, m, m.sid);
								UICollection.User user = G.uiCollection.GetUser(m.user);
								if (user != null) user.Update(m);
							}
						} else {
							m.status = Message.status_error;
						}

						// Pushes the new state into the visible row, if the chat screen registered
						// one.
						int hash = m.sid.hashCode();
						synchronized (itemPool) {
							if (itemPool.get(hash) != null) {
								itemPool.get(hash).m.Update(m);
							}
						}

						// Runs on the UI thread: it refreshes the open chat only when it belongs
						// to this message's user, and it notifies the main listener in every case.
						AndroidUtilities.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								if (Chat.curUser != null && Chat.curUser.username.equals(m.user)) {
									Chat.curUser.Update(m);
									Main.hCmd(Main.cmd_chat_adapter_update_del_notif, 0, 0, new String[]{Chat.curUser.username});
								}
								Main.hListner(0, null);
							}
						});

						// Only a successful upload moves on to the sending queue.
						if (m.status != Message.status_error) {
							start(m);
						}
					} catch (Exception e) {
						// On this path the error status reaches only the in-memory row copy.
						m.status = Message.status_error;

						int hash = m.sid.hashCode();
						synchronized (itemPool) {
							if (itemPool.get(hash) != null) {
								itemPool.get(hash).m.Update(m);
							}
						}
					}
				}
			} catch (Exception e) {
				FileLog.e(e);
			}

			// get() has already cleared isWork on a normal exit; this line also clears it after an
			// exception in the outer try.
			isWork = false;
		}
	}


	private class SendMessage implements Runnable {
		volatile boolean isWork = false;

		private Message get() {
			synchronized (sendingPool) {
				if (sendingPool.size() == 0) {
					isWork = false;
					return null;
				}
				Message m = sendingPool.get(0);
				sendingPool.remove(0);
				sendingPoolCheck.delete(m.sid.hashCode());
				return m;
			}
		}

		@Override
		public void run() {
			isWork = true;

			try {
				// Loads stored messages on the worker thread the first time the database is ready.
				loadSendingPool(); // Loading from DB

				while (true) {
					Message m = get();
					if (m == null) break;

					try {
						// The original sid is kept because m.sid is replaced by the server id on
						// success, while UpdateMess and itemPool still need the old key.
						String sid = m.sid;
						int hash = sid.hashCode();
						Connection.Controller con = new Connection.Controller();
						addSendingController(hash, con);

						// Builds one request calling sendMessageToClient with user, text,
						// writeMessageToSenderChannel "1" and an optional answerVariantId.
						API api = new API(MyJSONObject.create(), con);
						MyJSONObject data = MyJSONObject.create()
								.Put("user", m.user)
								.Put("text", m.text)
								.Put("writeMessageToSenderChannel", "1");
						if (m.answerVariant != null) {
							data.Put("answerVariantId", m.answerVariant);
						}
						api.AddMethod("sendMessageToClient", data);
						// Loads the recipient from the database when the collection lacks it, so
						// the GetUser call after sending can find and update that user.
						synchronized (G.uiCollection) {
							if (G.uiCollection.GetUser(m.user) == null) {
								G.uiCollection.GetUserDB(m.user);
							}
						}
						api.Send();
						// A missing controller means cancle ran during the call; the result is
						// ignored.
						synchronized (sendingControllersPool) {
							if (sendingControllersPool.get(hash) == null) continue;
						}
						removeSendingController(hash);

						// The reply is read under the method name it was requested with; a missing
						// entry gives an empty object whose code is "", which counts as failure.
						MyJSONObject sendMessageToClient = api.data.Get_obj("sendMessageToClient");
						// On success the message gets the current time in pattern5, status -1 and
						// the server's id. On failure it keeps the server's descr, or a localized
						// connection message when descr is missing or empty.
						if (sendMessageToClient.Get_str("code").equals("1")) {
							m.SetTsId(new MySimpleDateFormat(MySimpleDateFormat.pattern5).Format(System.currentTimeMillis(), true), new MySimpleDateFormat(MySimpleDateFormat.pattern5));
							m.status = -1;
							m.sid = sendMessageToClient.Get_str("id");
							m.filePath = "";
						} else {
							m.status = Message.status_error;
							m.errorMessage = sendMessageToClient.Get_str("descr");
							if (m.errorMessage.isEmpty()) {
								m.errorMessage = LocaleController.getString("ne_udalos_podklyuchitsya_k_serveru", R.string.ne_udalos_podklyuchitsya_k_serveru);
							}
						}


						synchronized (G.uiCollection) {
							// Looked up by the old sid, since m.sid may already hold the server
							// id.
							G.uiCollection.UpdateMess(m.user, m, sid);

							UICollection.User user = G.uiCollection.GetUser(m.user);
							if (user != null) user.Update(m);
						}

						synchronized (itemPool) {
							if (itemPool.get(hash) != null) {
								itemPool.get(hash).m.Update(m);
								// The row entry is dropped after this final update; it stays keyed
								// by the old sid hash.
								itemPool.remove(hash);
							}
						}

						AndroidUtilities.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								if (Chat.curUser != null && Chat.curUser.username.equals(m.user)) {
									Chat.curUser.Update(m);
									Main.hCmd(Main.cmd_chat_adapter_update_del_notif, 0, 0, new String[]{Chat.curUser.username});
								}
								Main.hListner(0, null);
							}
						});
					} catch (Exception e) {
						FileLog.e(e);
					}
				}
			} catch (Exception e) {
				FileLog.e(e);
			}

			isWork = false;
		}
	}
}
