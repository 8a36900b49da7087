/*
 * Talks to the FastShare server over HTTP to register, list, upload and download shared copies of
 * the program's data tree. doSynchronization is the entry point: it looks up the file uid stored
 * in Data.data on the server, then either uploads the whole tree as a new file or adopts an
 * existing file's uid. After that it optionally posts local changes and then downloads the latest
 * server version. Every request carries the same license values and sport as query parameters.
 * Callers pass a progress bar and a shared MutableBoolean, which the upload and download loops
 * check so that another thread can cancel them.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.license.License;
import com.wellarel.commons.license.LicenseManager;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.commons.util.HTTPUtils;
import com.wellarel.commons.util.MutableBoolean;
import com.wellarel.commons.util.ProgressBarInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class FastShare {

	// Exceptions................................................................

	public static class NothingToSyncException extends Exception {
	}

	// Classes...................................................................

	public static class FsbFile {
		/**
		 * Filled from one tab-separated server line in column order: id, uid, added as epoch
		 * milliseconds, description.
		 */
		public Integer id;
		public String uid;
		public String description;
		public Date added;

		/**
		 * Lets a combo box holding these objects show the description as the item text.
		 */
		public String toString() {
			return description;
		}
	}

	// Static methods - http operations on FastShare server......................

	public static FsbFile getFsbFile(String fileUid) throws IOException {
		// All query values except the fixed product name are URL-encoded; the reply is trimmed
		// before its prefix is checked.
		String result = HTTPUtils.fetchContent(String.format("%sgetFastShareFile.jsp" + "?version=%s" + "&secret=%s"
				+ "&uid=%s" + "&code=%s" + "&fileuid=%s" + "&product=%s" + "&feature=%s", LicenseManager
				.getInstance().getServerName(), HTTPUtils.urlEncode(License.getInstance().getProductVersion()),
				HTTPUtils.urlEncode(License.getInstance().getSecret()), HTTPUtils.urlEncode(License.getInstance()
						.getUID()), HTTPUtils.urlEncode(License.getInstance().getCode()), HTTPUtils.urlEncode(fileUid),
				"FastScout", HTTPUtils.urlEncode(Data.getSport().toString()))).trim();
		// The server answers in plain text; an "ERROR" reply becomes the exception message, which
		// the dialogs show to the user as it is, and "NULL" means the uid is not registered.
		if (result.startsWith("ERROR"))
			throw new IOException(result);
		if (result.startsWith("NULL"))
			return null;

		// Example: "7\tab12\t1000\tMaster File" gives id 7, uid "ab12", added 1000 ms after the
		// epoch, description "Master File"; fewer than four columns throws
		// ArrayIndexOutOfBoundsException.
		String[] arr = result.trim().split("\t");

		FsbFile f = new FsbFile();
		f.id = Integer.parseInt(arr[0]);
		f.uid = arr[1];
		f.added = new Date(Long.parseLong(arr[2]));
		f.description = arr[3];
		// Guards against the server returning a record for a different file than the one asked
		// for.
		if (!fileUid.equals(f.uid))
			throw new IOException("file uid mismatch");

		return f;
	}

	/**
	 * Lists the files the current license can join, one tab-separated record per line in the same
	 * four-column format as getFsbFile; blank lines are skipped and an empty reply gives an empty
	 * vector.
	 */
	public static Vector<FsbFile> queryFsbFiles() throws IOException {
		// http get
		String result = HTTPUtils.fetchContent(String.format("%squeryFastShareFiles.jsp" + "?version=%s"
				+ "&secret=%s" + "&uid=%s" + "&code=%s" + "&product=%s" + "&feature=%s", LicenseManager.getInstance()
				.getServerName(), HTTPUtils.urlEncode(License.getInstance().getProductVersion()), HTTPUtils
				.urlEncode(License.getInstance().getSecret()), HTTPUtils.urlEncode(License.getInstance().getUID()),
				HTTPUtils.urlEncode(License.getInstance().getCode()), "FastScout", HTTPUtils.urlEncode(Data.getSport()
						.toString()))).trim();

		// check error
		if (result == null || result.startsWith("ERROR"))
			throw new IOException(result);

		// parse file list
		String[] lines = result.trim().split("\n");
		Vector vfiles = new Vector();
		for (String line : lines) {
			line = line.trim();
			if (line.length() == 0)
				continue;
			String[] cols = line.split("\t");
			FsbFile f = new FsbFile();
			f.id = Integer.parseInt(cols[0]);
			f.uid = cols[1];
			f.added = new Date(Long.parseLong(cols[2]));
			f.description = cols[3];
			vfiles.add(f);
		}
		return vfiles;
	}

	/**
	 * Serializes an archive copy of the tree fully in memory first, so the byte count is known for
	 * the size parameter and the progress bar before any data is sent.
	 */
	public static void postChanges(DataTree data, String description, JProgressBar pbar, MutableBoolean cancelledRef)
			throws IOException, NothingToSyncException, CancelledException {
		// clone to archive
		DataTree d = new DataTree();
		// The data copied into the fresh tree d, not the caller's tree, is what gets written and
		// sent.
		d.copyFromArchive(data);

		// save tree to buffer in memory
		final int CHUNK_SIZE = 1024;
		// Initial capacity of 1,024,000 bytes; the buffer grows past that if the tree is larger.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(CHUNK_SIZE * 1000);
		d.write(new DataOutputStream(buffer));
		byte[] bytes = buffer.toByteArray();
		int size = bytes.length;

		// init progress bar
		pbar.setMinimum(0);
		// The bar's range is the byte count, so each setValue below shows the offset already sent.
		pbar.setMaximum(size);

		// define connection
		String url = String.format("%spostFastShareChanges.jsp" + "?version=%s" + "&secret=%s" + "&uid=%s"
				+ "&code=%s" + "&fileuid=%s" + "&size=%d" + "&description=%s" + "&product=%s" + "&feature=%s",
				LicenseManager.getInstance().getServerName(), HTTPUtils.urlEncode(License.getInstance()
						.getProductVersion()), HTTPUtils.urlEncode(License.getInstance().getSecret()),
				HTTPUtils.urlEncode(License.getInstance().getUID()),
				HTTPUtils.urlEncode(License.getInstance().getCode()), HTTPUtils.urlEncode(data
						.getString("file.uuid")), size, HTTPUtils.urlEncode(description), "FastScout",
				HTTPUtils.urlEncode(Data.getSport().toString()));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setAllowUserInteraction(false);
		connection.setUseCaches(false);
		// Chunked streaming sends the body as it is written instead of buffering it all inside the
		// connection, so the progress bar follows the real transfer.
		connection.setChunkedStreamingMode(CHUNK_SIZE);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/octet-stream");

		OutputStream output = connection.getOutputStream();
		try {
			// Example: 2500 bytes are sent as chunks at offsets 0, 1024 and 2048 with lengths
			// 1024, 1024 and 452; the cancel flag is checked before each chunk.
			for (int i = 0; i < size; i += CHUNK_SIZE) {
				if (cancelledRef.isTrue())
					throw new CancelledException();
				pbar.setValue(i);
				pbar.repaint();
				output.write(bytes, i, Math.min(CHUNK_SIZE, size - i));
			}

			// check response
			String response = HTTPUtils.fetchContent(connection.getInputStream());
			if (response.trim().equals("TRUNCATED"))
				throw new CancelledException();
		} finally {
			// Closing in finally releases the stream on a cancel or I/O error as well.
			if (output != null)
				output.close();
		}
	}

	/**
	 * The reply body is an 8-byte header holding the uncompressed size and then the compressed
	 * size, followed by that many deflate-compressed bytes, which inflate to a serialized
	 * DataTree.
	 */
	public static DataTree fetchLatestVersion(FsbFile file_obj, JProgressBar pbar, MutableBoolean cancelledRef)
			throws IOException, CancelledException, DataFormatException {
		// set target
		String url = String.format("%sgetFastShareLatestVersion" + "?version=%s" + "&secret=%s" + "&uid=%s"
				+ "&code=%s" + "&fileuid=%s" + "&product=%s" + "&feature=%s",
				LicenseManager.getInstance().getServerName(), HTTPUtils.urlEncode(License.getInstance()
						.getProductVersion()), HTTPUtils.urlEncode(License.getInstance().getSecret()),
				HTTPUtils.urlEncode(License.getInstance().getUID()),
				HTTPUtils.urlEncode(License.getInstance().getCode()), HTTPUtils.urlEncode(file_obj.uid), "FastScout",
				HTTPUtils.urlEncode(Data.getSport().toString()));
		InputStream zistream2 = new URL(url).openStream();

		// read header
		int uncompressed_size = 0;
		int compressed_size = 0;
		// Each size is 4 bytes, least significant first: bytes 0x10 0x27 0x00 0x00 give 0x2710 =
		// 10000, and a last byte of 0x80 or more makes the int negative, which is rejected below.
		for (int i = 0; i < 4; i++) {
			int b = zistream2.read();
			if (b < 0)
				throw new IOException("Incorrect file size.");
			uncompressed_size |= (b & 0xFF) << (8 * i);
		}
		for (int i = 0; i < 4; i++) {
			int b = zistream2.read();
			if (b < 0)
				throw new IOException("Incorrect file size.");
			compressed_size |= (b & 0xFF) << (8 * i);
		}
		if (uncompressed_size < 0 || compressed_size < 0)
			throw new IOException("Incorrect file size.");

		// init progress bar
		pbar.setMinimum(0);
		pbar.setValue(0);
		// The range is the compressed byte count; the wrapping ProgressBarInputStream is given the
		// bar and the cancel flag.
		pbar.setMaximum(compressed_size);

		// read compressed data
		InputStream zistream = null;
		DataInputStream zstream = null;
		try {
			zistream = new ProgressBarInputStream(zistream2, 10 * 1024, pbar, cancelledRef);
			int offset = 0;
			int bytes_read = 0;
			byte chunk[] = new byte[10 * 1024];
			ByteArrayOutputStream compressed = new ByteArrayOutputStream();
			// Each read asks for at most the bytes still missing, so when offset reaches
			// compressed_size the length is 0, read returns 0 and the loop ends; an early end of
			// stream returns -1 and is caught by the size check.
			while ((bytes_read = zistream.read(chunk, 0, Math.min(chunk.length, compressed_size - offset))) > 0) {
				compressed.write(chunk, 0, bytes_read);
				offset += bytes_read;
			}
			if (offset != compressed_size)
				throw new IOException("Incorrect file size.");
			byte buf[] = compressed.toByteArray();
			// uncompress data
			Inflater decompresser = new Inflater();
			decompresser.setInput(buf, 0, compressed_size);
			ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
			int bytes_decompressed = 0;
			// Inflation stops at the declared size, at the end of the deflate stream, or when the
			// inflater makes no progress because it needs more input or a dictionary; the size
			// check then rejects truncated data.
			while (bytes_decompressed < uncompressed_size && !decompresser.finished()) {
				int n = decompresser.inflate(chunk, 0, Math.min(chunk.length, uncompressed_size - bytes_decompressed));
				if (n == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
					break;
				decompressed.write(chunk, 0, n);
				bytes_decompressed += n;
			}
			// Frees the inflater's native memory before the buffer is parsed.
			decompresser.end();
			byte[] decompressed_buf = decompressed.toByteArray();
			if (bytes_decompressed != uncompressed_size)
				throw new IOException("Incorrect compression size.");
			// read uncompressed data
			ByteArrayInputStream bistream = new ByteArrayInputStream(decompressed_buf);
			zstream = new DataInputStream(bistream);

			// read
			return DataTree.read(zstream);
		} finally {
			if (zstream != null)
				zstream.close();
			if (zistream != null)
				zistream.close();
		}
	}

	// Static methods - main entry...............................................

	public static void doSynchronization(JProgressBar pbar, MutableBoolean cancelledRef) throws IOException,
			DataFormatException, NothingToSyncException {

		// get file uid
		pbar.setValue(0);
		// Runs on a worker thread; it takes the tree's stored file uid, or a fresh random UUID if
		// the tree has none yet.
		pbar.setString("Checking for updates");
		String file_uid = Data.data.getString("file.uuid", UUID.randomUUID().toString());

		// get file object
		FsbFile file_obj = getFsbFile(file_uid);
		// A cancel during the lookup returns quietly, with no message and no upload.
		if (cancelledRef.isTrue())
			return;

		// When the server does not know this uid, the uid is stored and the whole tree is flagged
		// for archiving so that the first upload carries everything.
		if (file_obj == null) {
			// prompt for new or join
			Data.data.put("file.uuid", file_uid);
			Data.data.markAllToArchive(true);
			// With the multishare preference the user picks in a modal dialog; its constructor
			// blocks until the dialog is closed, so its fields hold the choice when read here.
			if (Preferences.getBoolean("fastshare.multishare", false)) {
				FastShareNetworkDialog fsnd = new FastShareNetworkDialog(ApplicationFrame.getInstance());
				if (fsnd.cancelled) {
					JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Synchronization Cancelled.",
							Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// A new file is uploaded under the typed name, its archive flags are cleared and
				// the method ends without downloading.
				if (fsnd.newRadio.isSelected()) {
					pbar.setString("Uploading new file");
					postChanges(Data.data, fsnd.newNameField.getText(), pbar, cancelledRef);
					Data.data.markAllToArchive(false);

					// display dialog
					JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Synchronization Complete.",
							Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);

					return;
				}
				// Joining adopts the chosen file's uid and continues to the normal upload and
				// download steps below.
				if (fsnd.joinRadio.isSelected()) {
					file_obj = (FsbFile) fsnd.fsbChoice.getSelectedItem();
					Data.data.put("file.uuid", file_obj.uid);
				}
			} else {
				// Without multishare the choice is automatic: an empty server list uploads this
				// tree as "Master File", otherwise the first listed file is joined.
				Vector vf = queryFsbFiles();
				if (vf.size() == 0) {
					pbar.setString("Uploading new file");
					postChanges(Data.data, "Master File", pbar, cancelledRef);
					Data.data.markAllToArchive(false);

					// display dialog
					JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "Synchronization Complete.",
							Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);

					return;
				} else {
					file_obj = (FsbFile) vf.get(0);
					Data.data.put("file.uuid", file_obj.uid);
				}
			}
		}

		// upload data
		if (Preferences.getBoolean("fastshare.upload", true)) {
			pbar.setString("Uploading changes");
			try {
				postChanges(Data.data, "", pbar, cancelledRef);
			} catch (NothingToSyncException e) {
				// ignore
			}
			// The bar is filled to its maximum whether or not the upload sent anything.
			pbar.setValue(pbar.getMaximum());
		}

		// download data
		if (Preferences.getBoolean("fastshare.download", true)) {
			pbar.setString("Downloading Latest Version");
			final DataTree dt = fetchLatestVersion(file_obj, pbar, cancelledRef);
			dt.markAllToArchive(false);
			// copy into data
			pbar.setValue(pbar.getMaximum());
			// The downloaded tree replaces the program data on the Swing event thread, since this
			// method runs on a worker thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Data.replaceData(dt);
				}
			});
		}

		// display dialog
		JOptionPane.showMessageDialog(ApplicationFrame.getInstance(), "FastShare Complete.", Commons.getAppName(),
				JOptionPane.INFORMATION_MESSAGE);

	}
}
