/*
 * Resolves image paths of two kinds. Plain local file paths are used as they are. Cache paths,
 * which start with logos, players or custom, live under an images folder in the working directory.
 * A missing cache image is queued as an ImageTask for one background thread, which downloads it
 * from serverURL, checks that it decodes, saves it and calls the task back on the Swing event
 * thread. The queue and currentDownload are guarded by the thread object's monitor, which
 * clearCache also uses to wait. Loaded icons are kept in imageCache, keyed by path or by path plus
 * size.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.Commons;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.awt.FileDialog;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Downloads and manages caches of images.
 */
public class ImageManager
{
	public static final String PLAYER_PREFIX = "players";
	public static final String LOGO_PREFIX = "logos";
	public static final String CUSTOM_PREFIX = "custom";

	private static final String imagesFolder = new File(System.getProperty("user.dir"), "images").getAbsolutePath();
	private static final int BUFFER = 9000;
	/**
	 * One buffer shared by every call of downloadImageData; the fetcher thread is the caller here.
	 */
	private static final byte [] buf = new byte[BUFFER];

	private static JFrame appFrame = null;
	private static String serverURL = null;

	public static class ImageTask
	{
		String path;

		/**
		 * The path is normalized by fixPath. A null path stays null, and prepImage then reports
		 * the image unavailable.
		 */
		public ImageTask(String path)
		{
			this.path = null == path ? null : fixPath(path);
		}

		/** Override me! */
		public void imageReady(boolean tryPrepImage)
		{ // empty on purpose
		}

		/** Override me! */
		public void imageUnavailable()
		{ // empty on purpose
		}

		/**
		 * Compares against the normalized path, so the argument should already be normalized to
		 * match; a null argument throws.
		 */
		public boolean samePath(String path)
		{
			return path.equals(this.path);
		}

		Runnable whenReady()
		{
			// Wrapped in Runnables so the fetcher can post the callbacks with
			// SwingUtilities.invokeLater, keeping them on the event thread.
			return new Runnable() {
				public void run()
				{
					imageReady(true);
				}
			};
		}

		Runnable whenUnavailable()
		{
			return new Runnable() {
				public void run()
				{
					imageUnavailable();
				}
			};
		}

        @Override
        public boolean equals(Object other)
        {
            // Tasks are equal only with the same path and the same concrete class, so two
            // different subclasses for one path are both queued.
            return other instanceof ImageTask 
                && path.equals(((ImageTask) other).path)
                && getClass() == other.getClass();
        }
	}

	private static final ArrayList<ImageTask> queue = new ArrayList<ImageTask>();

	private static File currentDownload = null;

	/**
	 * Runs forever, taking one task at a time from the head of the queue.
	 */
	private static final Thread imageFetcherThread = new Thread("Image Fetcher") {

		public void run()
		{
			while (true) {
				try {
					final ImageTask task;
					synchronized (imageFetcherThread) {
						assert currentDownload == null;
						// Sleeps until prepImage adds a task and calls notify.
						while (queue.size() == 0) {
							try {
								imageFetcherThread.wait();
							} catch (InterruptedException e) {
							}
						}
						task = queue.remove(0);
						// currentDownload is set under the lock so that clearCache can see a
						// download in progress and wait for it.
						currentDownload = new File(imagesFolder + "/" + task.path);
					}
					try {
						final String path = task.path;
						// The file check and the download run outside the lock, so prepImage is
						// not blocked meanwhile. An image that arrived through an earlier task for
						// the same path is not fetched again.
						if (!currentDownload.exists() || !currentDownload.canRead()) {
							if (!currentDownload.getParentFile().exists()) {
								if (!currentDownload.getParentFile().mkdirs()) {
									throw new IOException("Couldn't create image directory");
								}
							}
							byte[] imageData = downloadImageData(path);
							if (null == imageData) {
								throw new IOException("Invalid image data");
							}
							saveDownloadedImage(imageData, currentDownload);
						}
						SwingUtilities.invokeLater(task.whenReady());
					} catch (Exception e) {
						// Any failure, including a missing directory, a bad length or undecodable
						// data, ends in the task's imageUnavailable callback.
						SwingUtilities.invokeLater(task.whenUnavailable());
					} // catch
					finally {
						// Always clears the marker and wakes clearCache, even when the download
						// failed.
						synchronized (imageFetcherThread) {
							currentDownload = null;
							imageFetcherThread.notifyAll();
						}
					} // finally
				} catch (Exception e) {
					(new UnhandledExceptionHandler()).uncaughtException(e);
				} // catch
			} // while
		} // run 
	}; 

	static byte[] downloadImageData(String path) throws IOException {
		// The URL is serverURL followed by the path with spaces encoded as %20; init must have set
		// serverURL first.
		URLConnection urlc = new URL(serverURL + path.replace(" ", "%20")).openConnection();
		InputStream in = urlc.getInputStream();
		int length = urlc.getContentLength();
		// A declared Content-Length is required, because the byte count is checked against it.
		if (length < 0) {
			in.close();
			throw new IOException("Missing image content length");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sum = 0;
		int i = 0;
		try {
			while ((i = in.read(buf)) != -1) {
				// Example: length 20000 with reads of 9000, 9000 and 2000 ends with sum 20000. A
				// fourth read of any bytes would exceed the 0 remaining and throw.
				if (i > length - sum) {
					throw new IOException("Image data exceeds content length");
				}
				out.write(buf, 0, i);
				sum += i;
			}
		} finally {
			in.close();
		}
		byte [] data = out.toByteArray();
		// Returns null if fewer bytes arrived than declared or if the data does not decode as an
		// image.
		if (sum != length || !checkImage(data)) {
			data = null;
		}
		return data;
	}

	static void saveDownloadedImage(byte[] data, File file) throws IOException
	{
        try {
	        OutputStream writer = new FileOutputStream(file);
	        writer.write(data, 0, data.length);
	        writer.flush();
	        writer.close();
        } catch (IOException e) {
            // Deletes a partly written file, because the fetcher treats any readable existing file
            // as already cached.
            file.delete();
            throw e;
        }
	}

	static boolean checkImage(byte [] data)
	{
		ImageObserver io = new ImageObserver() {
			public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) 
			{
				return true;
			}
		};

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Image image = toolkit.createImage(data);
		// Toolkit decodes in the background, so the loop polls until the ALLBITS, ERROR or ABORT
		// flag appears.
		toolkit.prepareImage(image, -1, -1, io);

		int infoflags = 0;
		while (0 == ((infoflags = toolkit.checkImage(image, -1, -1, io)) & 
				(ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)));
		// Valid only if loading completed without ERROR or ABORT.
		return 0 == (infoflags & (ImageObserver.ERROR | ImageObserver.ABORT));
	}

	public static void init(JFrame appFrame, String _serverURL)
	{
		// Frame and URL are always stored. The fetcher starts only at the ADVANCED product level,
		// and since Thread.start cannot run twice, init may start it only once.
		ImageManager.appFrame = appFrame;
		ImageManager.serverURL = _serverURL;
		if (!License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)) {
			return;
		}
		imageFetcherThread.start();
	}

	private static String fixPath(String path)
	{
		// Example: ` logos\a "b".png ` becomes `logos/a 'b'.png`.
		return path.trim().replace('"', '\'').replace('\\', '/');
	}

	public static boolean isCachePath(String path)
	{
		// A plain prefix test, so a name such as logosX.png also counts as a cache path.
		return path.startsWith(LOGO_PREFIX) 
		|| path.startsWith(PLAYER_PREFIX)
		|| path.startsWith(CUSTOM_PREFIX);
	}

	/** Convenience wrapper around prepImage. */
	public static boolean register(String path)
	{
		return prepImage(new ImageTask(path));
	}

	/**
	 * Returns false if the image was queued for downloading, true if the
	 * request was handled right away (image ready or unavailable).
	 * ImageManager avoids queueing an image more than once.  Also takes cache
	 * paths and converts them to local file names or puts them in the queue
	 * for downloading.  All methods should use this to prep an image.
	 */
	public static boolean prepImage(ImageTask task)
	{
		String path = task.path;
		// Null or empty paths are answered at once through imageUnavailable.
		if (path == null || "".equals(path)) {
			task.imageUnavailable();
			return true;
		}
		if (!isCachePath(path)) {
			File file = new File(path);
			if (file.exists() && file.canRead()) {
				task.imageReady(false);
			} else {
				task.imageUnavailable();
			}
			return true;
		}
		// A cache path already on disk is ready without a download.
		if (getFile(path) != null) {
			task.imageReady(false);
			return true;
		}
		// Below ADVANCED the fetcher was never started, so queuing is refused.
		if (!License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)) {
			task.imageUnavailable();
			return true;
		}
		synchronized (imageFetcherThread) {
			for (ImageTask dup: queue) {
				// An equal task is already waiting, so this one is dropped and its callbacks never
				// fire; the queued task gets the result. A task equal to the one currently
				// downloading is not matched here, but the fetcher then finds the file present and
				// skips the download.
				if (dup.equals(task)) {
					return false;
				}
			}
			queue.add(task);
			// The fetcher is the only thread waiting on this monitor here, so notify is enough.
			imageFetcherThread.notify();
		}
		return false;
	}

	/**
	 * Gets the local file name of an image at a given cache path. 
	 * Returns null if the file hasn't been downloaded yet.
	 */
	public static File getFile(String path)
	{
		// Looks only in the cache folder; unlike getImageFile it has no plain-path fallback.
		String fixedPath = fixPath(path);
		File file = new File(imagesFolder + "/" + fixedPath);
		if (file.exists() && file.canRead()) {
			return file;
		}
		return null;
	}

	public static Image getImage(String path)
	{
		ImageIcon icon = getImageIcon(path);
		if (null != icon) {
			return icon.getImage();
		}
		return null;
	}

	/** HashMap of paths to ImageIcons */
	private static HashMap<String, ImageIcon> imageCache = new HashMap<String, ImageIcon>();

	public static ImageIcon getImageIcon(String path)
	{
		if (path == null) {
			return null;
		}
		// Keyed by the raw path as passed, not the fixed one, so paths that differ only in spacing
		// or slashes are cached separately.
		ImageIcon icon = imageCache.get(path);
		if (icon != null)  {
			return icon;
		}
		File file = getImageFile(path);
		if (file == null) {
			return null;
		}
		icon = new ImageIcon(file.getAbsolutePath());
		imageCache.put(path, icon);
		return icon;
	}

	private static File getImageFile(String path)
	{
		path = fixPath(path);
		// Is it in the image caches?
		File file = new File(imagesFolder + "/" + path);
		// A normalized path that is not in the cache folder is tried as an ordinary file path.
		if (!file.exists() || !file.canRead()) {
			// Otherwise treat it as a plain file path
			file = new File(path);
		}
		if (!file.exists() || !file.canRead()) {
			return null;
		}
		return file;
	}
   public static ImageIcon getImageIcon(String path, int maxdim)
   {
      // The key joins the path and the size, e.g. "logos/a.png" and 64 give "logos/a.png64".
      ImageIcon icon = imageCache.get(path + maxdim);
      if (icon != null) 
         return icon;

      icon = getImageIcon(path);
      if (icon == null) {
         return null;
      }
      int w = icon.getIconWidth();
      int h = icon.getIconHeight();
      
      boolean resample = false;
      
      // Scales to fit within maxdim while keeping the aspect ratio. Example: 200x100 at 64 gives h
      // = round(100/200*64) = 32 and w = 64. Example: 100x300 at 64 skips the first branch and
      // gives w = round(100/300*64) = 21 and h = 64.
      if (w > maxdim) {
         h = Math.round((float)h / w * maxdim);
         w = maxdim;
         resample = true;
      }
      if (h > maxdim) {
         w = Math.round((float)w / h * maxdim);
         h = maxdim;
         resample = true;
      }
      if (resample) {
         icon = new ImageIcon(icon.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
      }
      // An image already within bounds is cached unscaled under the sized key too.
      imageCache.put(path + maxdim, icon);
      return icon;
   }

	public static String browseImage(String title, String currentImage)
	{
		FileDialog dlg = new FileDialog(Commons.getAppFrame(), title, FileDialog.LOAD);
		if (currentImage == null) {
			currentImage = "";
		}
		// The dialog opens on the current image: plain paths are used directly, and cache paths or
		// an empty string are resolved under the images folder.
		if (!isCachePath(currentImage) && !currentImage.equals("")) {
			dlg.setFile(new File(currentImage.trim()).getAbsolutePath());
		} else {
			dlg.setFile(new File(imagesFolder + "/" + currentImage).getAbsolutePath());
		}

		// Only allow JPG,JPEG,PNG,or GIF images to be selected.
		dlg.setFilenameFilter(new FilenameFilter() {
			public boolean accept(File file, String filename) 
			{
				return filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg") || filename.toLowerCase().endsWith(".gif");
			}	
		});

		dlg.setVisible(true);
		// Cancelling returns the previous value, with null turned into "".
		if (dlg.getFile() == null) {
			dlg.dispose();
			return currentImage;
		}
		
		File chosenFile = new File(dlg.getDirectory(), dlg.getFile());
		
		boolean valid = true;
		if (!chosenFile.exists()) {
			JOptionPane.showMessageDialog(Commons.getAppFrame(), "The selected file does not exist.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
			valid = false;
		} else if (!chosenFile.canRead()) {
			JOptionPane.showMessageDialog(Commons.getAppFrame(), "You do not have permission to read this file.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
			valid = false;
		} else if (!dlg.getFilenameFilter().accept(new File(dlg.getDirectory()), dlg.getFile())) {
			JOptionPane.showMessageDialog(Commons.getAppFrame(), "Invalid file type.  Only JPG, JPEG, GIF or PNG images can be used.", Commons.getAppName(), JOptionPane.INFORMATION_MESSAGE);
			valid = false;
		} 
		
		if (valid) {
			currentImage = chosenFile.getAbsolutePath();
			// A file under the images folder is reduced to its relative path. It stays relative
			// only if that is a cache path, e.g. images/logos/x.png becomes logos/x.png; otherwise
			// it is rebuilt as an absolute path with a '/' separator.
			if (currentImage.startsWith(imagesFolder)) {
				currentImage = currentImage.substring(imagesFolder.length() +1);
				// Convert local file names into cache paths.
				if (!isCachePath(currentImage)) {
					currentImage = imagesFolder + "/" + currentImage;
				}
			}
		}
		dlg.dispose();
		return currentImage;
	}

	public static void clearCache()
	{
		// showConfirmDialog returns 0 for Yes; any other answer cancels.
		if (0 != JOptionPane.showConfirmDialog(appFrame, 
		   "<html>This will remove all cached team logos and player pictures " + 
		   "and force them to be reloaded from the server.<br><br>Are you sure you want to do this?<br>", 
		   appFrame.getName(), JOptionPane.YES_NO_OPTION)) 
		{
			return;
		}
		// Drop pending downloads and wait for the current one to finish
		// before deleting the cached files.
		synchronized (imageFetcherThread) {
			// Queued tasks are dropped without callbacks. wait(100) releases the lock, so the
			// fetcher can reach its finally block and clear currentDownload.
			queue.clear();
			while (currentDownload != null) {
				try {
					imageFetcherThread.wait(100);
				} catch (InterruptedException e) {
					// If interrupted while waiting, nothing is deleted.
					return;  
				}
			}
		}
		// Clearing the in-memory icons first stops later lookups from returning images whose files
		// are being deleted. The fetcher recreates the folders with mkdirs on its next download.
		imageCache.clear();
		boolean failed = false;
		try {
			if (!deleteDir(new File(imagesFolder))) {
    			failed = true;
    		}
	    } catch (SecurityException e) {
	    	failed = true;
	    }
	    if (failed) {
	    	JOptionPane.showMessageDialog(appFrame, 
	    	   "<html>FastScout was unable to clear the Image Cache.  You may not have sufficient" +
	    	   "<br>privileges to delete files in this location:<br><br>" + 
	    	   imagesFolder + 
	    	   "<br><br>Please contact your System Administrator or Customer Service <br>" +
	    	   "for further assistance.");
	    }
	}

	/**
	 * Delete a folder and everything beneath it, returning true if it 
	 * all went ok. 
	 * @param dir Directory to delete
	 * @return true if deleted, false if an error occurred.
	 */
	public static boolean deleteDir(File dir)
	{
	    // Depth-first: children are deleted before their directory. The first failure stops the
	    // walk and leaves the rest in place.
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	/**
	 * True if the URL can be opened for reading; any exception, including a malformed URL, gives
	 * false.
	 */
	public static boolean fileExistsOnServer(String serverURL, String file)
	{
		URL url;		
		try {
			url = new URL(serverURL + file.replace(" ", "%20"));
			InputStream in = url.openStream();
			in.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
