/*
 * Copies one show from its source provider into a destination provider on a background thread,
 * then may index and transcode the copied file with external tools. The owning TransferEngine
 * builds each Transfer and calls start(), which spawns a thread that runs run(). run() asks the
 * source to resume from the bytes already at the destination, copies in 64 KiB blocks, and reports
 * every state and progress change through the engine's transferStateChanged and
 * transferProgressChanged. stop() and postpone() are called from other threads and clear the
 * volatile running flag, which ends the copy loop or the transcode loop.
 */
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.torvatro.util.Debug;
import com.torvatro.util.TiVoFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class Transfer implements Runnable {
    /**
     * State codes held in state. isTransferring treats InProgress, Transcoding and Indexing as
     * active, isDone treats Completed, FatalError and Cancelled as final, and the engine drops a
     * transfer from its queue once it is done.
     */
    public static final int New = 0;
    public static final int InProgress = 1;
    public static final int Completed = 2;
    public static final int TransientError = 3;
    public static final int FatalError = 4;
    public static final int Waiting = 5;
	public static final int Cancelled = 6;
	public static final int Transcoding = 7;
    public static final int Indexing = 8;

 
	public final static String InProgressTransferIconName = "in-progress-transfer";
	public final static String SaveUntilIDeleteRecordingIconName = "save-until-i-delete-recording";
	public final static String NormalTransferQueueIconName = "icon_ball_selectonce";
	public final static String AutoTransferQueuedIconName = "icon_ball_2Checks";
	public final static String BlankIconName = "blank";

    private Show show;
    private ShowProvider dest;
    /**
     * Counts are in the source stream's coordinates. bytesTransferred starts at the resume offset
     * rather than zero, and stop() and postpone() zero both counts.
     */
    private long totalBytes = 0;
    private long bytesTransferred = 0;
    private Date startTime = null;
    /**
     * Volatile because stop() and postpone() clear it from other threads while run() polls it on
     * every loop pass.
     */
    private volatile boolean running = false;
    private int state = New;
    private TransferEngine engine;
    /**
     * Resume offset recorded when copying begins; the time estimate subtracts it so bytes that
     * were present before this run don't inflate the rate.
     */
    private long startingOffset = 0;
    private boolean lowPriority;
    private boolean shouldTranscode = false;
    private String portableDeviceName = "";
    private String portableDeviceEnabler = "";
    private String playerBundleIdentifier = "";
    /**
     * Kept on a 0 to 100 scale: each fraction the transcoding tool prints is multiplied by 100.
     */
    private double transcodePercentage = 0.0;


    /**
     * Starts in Waiting, not New, so the engine's next pass will start it. The portable-device and
     * player settings are read from user defaults once here, so later changes to them don't affect
     * this transfer.
     */
    public Transfer(Show s, ShowProvider destination, TransferEngine e, boolean lowPriorityFlag) {
		show = s;
		dest = destination;
		state = Waiting;
		engine = e;
		totalBytes = 0;
		bytesTransferred = 0;
		lowPriority = lowPriorityFlag;
		NSUserDefaults d = NSUserDefaults.standardUserDefaults();
		shouldTranscode = d.booleanForKey("PortableDeviceEnabled");
		portableDeviceName = d.stringForKey("PortableDeviceName");
		portableDeviceEnabler = d.stringForKey("PortableDeviceEnabler");
		playerBundleIdentifier = d.stringForKey("PlayerBundleIdentifier");
    }

	/**
	 * Whole seconds since run() set startTime, truncated by integer division, so 2999 ms gives 2.
	 * Returns 0 before run has set the start time.
	 */
	public long getElapsedTimeInSeconds()
	{
		if (startTime == null) {
			return 0;
		}
		Date currentTime = new Date();
		
		// Get time in milliseconds difference		
		long elapsedTimeInMilliseconds = currentTime.getTime() - startTime.getTime();
		
		long elapsedTimeInSeconds = elapsedTimeInMilliseconds/1000;
		
		return elapsedTimeInSeconds;
	}
	
	public long getEstimatedRemainingTimeInSeconds()
	{
		// Try to minimize div by zero errors
		if (((bytesTransferred - startingOffset) == 0) || (totalBytes == 0) || ((bytesTransferred - startingOffset) <= ((totalBytes - startingOffset)/1000))) {
			return -1;
		}
		long elapsedTimeInSeconds = getElapsedTimeInSeconds();

		// Scales the elapsed time by the ratio of bytes to fetch to bytes fetched. Example: offset
		// 0, totalBytes 1,000,000 and 250,000 bytes after 30 s give 30*1,000,000/250,000 = 120 s
		// in total, so 90 s remain.
		long estimatedTotalTimeInSeconds = elapsedTimeInSeconds * (totalBytes - startingOffset)
				/ (bytesTransferred - startingOffset);
		
		return estimatedTotalTimeInSeconds - elapsedTimeInSeconds;
	}

    /**
     * This overloads equals rather than overriding Object.equals, so Vector.indexOf and
     * removeElement still compare transfers by identity.
     */
    public boolean equals(Transfer otherTransfer) {
		return equals(otherTransfer.show, otherTransfer.dest);
    }

    /**
     * Matches when the shows are equal and either both come from the same provider or the other
     * show's provider is a FileProvider. A FileProvider show therefore matches regardless of this
     * transfer's source.
     */
    public boolean isTransferOfShow(Show otherShow) {
    	ShowProvider myProvider = show.getProvider();
    	ShowProvider otherProvider = otherShow.getProvider();
    	
    	if(	show.equals(otherShow) &&
    		( myProvider.equals(otherProvider) || otherProvider instanceof FileProvider )
    	) {
    		return true;
    	} else {
    		return false;
    	} 
    }
    
    
    /**
     * Identity used by the engine to reject duplicates: same destination and same show. The source
     * provider is not compared.
     */
    public boolean equals(Show otherShow, ShowProvider otherDest) {
		return dest.equals(otherDest) && show.equals(otherShow);
    }

    public ShowProvider getDestination() {
		return dest;
    }

    public Show getShow() {
		return show;
    }

     public long getBytesTransferred() {
		return bytesTransferred;
    }

    public long getTotalBytes() {
		return totalBytes;
    }

    /**
     * Clamped to 100 in case bytesTransferred passes totalBytes. Returns 0 while the size is
     * unknown (totalBytes is 0).
     */
    private double getTransferPercentageDone() {
		if (totalBytes > 0) {
			return Math.min(100.0, 100.0 * bytesTransferred / totalBytes);
		}
		return 0;
    }

    public double getTranscodePercentageDone() {
		return transcodePercentage;
    }

    /**
     * Reports the figure for the current phase: copy progress while InProgress and tool progress
     * while Transcoding. Every other state, including Indexing, reports 0.
     */
    public double getPercentDone() {
    	if(state == InProgress) {
    		return getTransferPercentageDone();
    	} else if(state == Transcoding) {
    		return getTranscodePercentageDone();
    	} else {
    		return 0;
    	}
    }

    private void setState(int state) {
		this.state = state;
    }

    public int getState() {
		return state;
    }
    
    public boolean isTransferring() {
        return state == InProgress || state == Transcoding || state == Indexing;
    }

	public boolean isNormalTransfer() {
		return ! isLowPriority();
	}

	public boolean isAutoTransfer() {
		return isLowPriority();
	}
	
	public boolean isDone() {
		return state == Completed || state == FatalError || state == Cancelled;
	}


	/**
	 * Active transfers get the in-progress icon. Queued transfers are told apart only by their
	 * priority flag.
	 */
	public String getIconFileName() {
		if (isTransferring()) {
				return InProgressTransferIconName + ".png";
			}
		if (isNormalTransfer()) {
			return NormalTransferQueueIconName + ".png";
		}
		if (isAutoTransfer()) {
			return AutoTransferQueuedIconName + ".png";
		}
		System.err.println("Transfer.getIconFileName() can not determine icon name.");
		
		 return null;
	}
    
    /**
     * Synchronized so two concurrent calls can't both pass the isTransferring check. The state
     * becomes InProgress before the thread exists, so a later engine pass won't call start again.
     */
    public synchronized void start() {
		if (isTransferring())
			return;

		setState(InProgress);
		Debug.println(2,"Transfer.start: Transferring " + show.getTitle() + " from " + show.getProvider().getName() + " to " + dest.getName());
	    new Thread(this, "Downloading " + show.getTitle() + " from " + show.getProvider().getName()).start();
    }

	public void run() {
		running = true;
		Debug.println(2, "Transfer.run: Transferring " + show.getTitle() + " from " + show.getProvider().getName() + " to " + dest.getName());

		OffsetInputStream is;
		OutputStream os = null;

		try {
			// If the sleep is interrupted, the pause just ends early and the run goes on.
			Thread.sleep(2000);
		}
		catch(InterruptedException sleepExc) {
		}

		postStateNotification();
		// Bytes already at the destination become the requested resume offset. Later steps read
		// the actual offset back from is.getOffset().
		long offset = dest.getShowSize(show);

		// Set before the source is opened, so elapsed time includes the connection setup.
		startTime = new Date();

		try {
			is = show.getProvider().getInputStream(show, offset);
		} catch(TransferException e) {
			running = false;
            String stateStr = "";
			// Maps the provider's reason codes to states: 4 gives TransientError, 1 gives
			// FatalError, 2 and 3 give Waiting, and any other code gives FatalError with a stack
			// trace. Only the FatalError cases are done, so the engine drops those transfers and
			// retries the others on a later pass.
			switch(e.reason) {
				case 4:
                    stateStr = "UnclassifiedTransient";
					setState(TransientError);
					break;
				case 1:
					stateStr = "Not Found";
					setState(FatalError);
					break;
				case 3:
                    stateStr = "Unavailable";
                    setState(Waiting);
					break;
				case 2:
                    stateStr = "ServerBusy";
                    setState(Waiting);
					break;
				default:
					setState(FatalError);
					e.printStackTrace();
			}
            Debug.println(5, "Transfer.run: caught an exception; setting state to " + state + " from reason " + e.reason + " string: " + stateStr);
			postStateNotification();
			return;
		}
		try {
            // The output stream is opened at the offset the source actually granted, not the one
            // requested.
            os = dest.getOutputStream(show, is.getOffset());
            String destinationFullPath = getDestinationFullPath();
            show.setDestinationFullPath(destinationFullPath);
            // Posted after the destination path is stored on the show, so observers of
            // ShowTransferStarted can read that path.
            NSNotificationCenter.defaultCenter().postNotification(new NSNotification("ShowTransferStarted", this));
            bytesTransferred = is.getOffset();
            startingOffset = bytesTransferred;
            totalBytes = is.getSize();
            byte buf[] = new byte[0x10000];
            int n = 0;
            Debug.println(5, "Transfer.run: starting actual transfer at offset " + is.getOffset() + " of " + totalBytes + " bytes");
            // Ends at end of stream, or when stop() or postpone() clears running. In both cases
            // the streams are closed and run continues to the final state check.
            while (running) {
                n = is.read(buf);
                if (n < 0)
                    break;
                os.write(buf, 0, n);
                bytesTransferred = bytesTransferred + n;

                // Posts progress on the first block and whenever the count crosses a multiple of
                // 500 bytes. Example: going from 1000 to 1600 bytes, 1000/500 = 2 is less than
                // 1600/500 = 3, so a notification goes out. Any block of 500 bytes or more always
                // crosses a multiple.
                if ((bytesTransferred - n == 0)  || ((bytesTransferred - n)/500) < (bytesTransferred/500))
                    postProgressNotification();
            }

            is.close();
            os.close();
        } catch(IOException e) {
			e.printStackTrace();
			try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException err) {
                Debug.println(1, "Transfer.run: IOException closing output stream in exception handler");
            }
            try {
                is.close();
            } catch (IOException err) {
                Debug.println(1, "Transfer.run: IOException closing input stream in exception handler");
            }

			
			running = false;
			setState(FatalError);
			postStateNotification();
			return;
		}

		Debug.println(2, "Transfer.run: Done transferring " + show.getTitle() + " from " + show.getProvider().getName() + " to " + dest.getName());
		// A postponed transfer (Waiting) skips validation and post-processing. It only clears the
		// path and notifies, and it stays queued so a later pass can resume it.
		if (state != Waiting) {
			// If the file fails validation, the partial file is deleted through the destination
			// provider.
			if (!isValidTransfer()) {
				removeTransferredFile();
				setState(FatalError);
			} else {
				// Post notification that the file has been copied.
				NSNotificationCenter.defaultCenter().postNotification(new NSNotification("TransferDone", getDestinationFullPath()));
                // Indexing and then transcoding run synchronously on this thread. Either may set
                // Indexing or Transcoding, which the final setState below overwrites.
                IndexFile();
				TranscodeFile();
			}
			running = false;
			// A transfer is Completed only if at least totalBytes arrived, totalBytes is nonzero
			// and the file was valid. stop() zeroes totalBytes, so a cancelled run always ends as
			// Cancelled here.
			setState(receivedExpectedNumberOfBytes() && state != FatalError ? Completed : Cancelled);
		}
		// Cleared on every path that reaches this point, including the postponed one.
		show.setDestinationFullPath(null);
		postStateNotification();
    }

	private boolean receivedExpectedNumberOfBytes() {
		// Example: totalBytes 1000 with 1000 or more bytes received is true. A totalBytes of 0
		// never counts as complete.
		return bytesTransferred >= totalBytes && totalBytes != 0;
	}

	private boolean isValidTransfer() {
		// A FatalError set earlier in this run skips the file check entirely.
		if (state == FatalError) {
			return false;
		}
		String filename = getDestinationFullPath();
		// The key comes from the com.torvatro.mak system property. Any exception while opening or
		// checking the file counts as an invalid transfer, which leads to deletion.
		String mak = System.getProperty("com.torvatro.mak");
		try {
			TiVoFile tivoFile = new TiVoFile(filename, mak);
			return tivoFile.isValid();
		} catch (Exception e) {
			return false;
		}			
	}
	
	private void removeTransferredFile() {
		dest.deleteShow(getShow());
	}
	
	
	/**
	 * The destination must be a FileProvider. The path is the provider's show directory plus the
	 * file name it gives for the show.
	 */
	private String getDestinationFullPath() {
		FileProvider provider = (FileProvider) dest;
		String fileName = provider.getFileName(getShow());
		return provider.getShowDir() + "/" + fileName;
	}
	
	/**
	 * Removes the last five characters of the file name and adds .m4v in the portable-device
	 * directory, so name.abcd becomes name.m4v. File names need at least five characters.
	 */
	private String getDestinationMpegFullPath() {
		FileProvider provider = (FileProvider) dest;
		String fileName = provider.getFileName(getShow());
		String fileLeaf = fileName.substring(0, fileName.length() - 5);
		String toFullPath = provider.getPortableDeviceDirectory() + "/" + fileLeaf + ".m4v";
		return toFullPath;
	}

	public boolean shouldTranscodeFile() {
		return shouldTranscode;
	}
	
	public void setShouldTranscode(boolean on) {
		shouldTranscode = on;
	}
	
	public boolean isQuickTimePlaybackEnabled() {
		// True only when the stored player bundle identifier matches this string exactly.
		return playerBundleIdentifier.equals("com.apple.quicktimeplayer");
	}

	public boolean isQuickTimeTranscodingEnabled() {
		return shouldTranscodeFile() && portableDeviceEnabler.equals("QuickTime");
	}
	
	public boolean isQuickTimeSupportPresent() {
		return isFilePresent("/Library/QuickTime/TiVo File Support.component");
	}

	private boolean isFilePresent(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * Looks first in the application bundle's resources, then in the installed component's Tools
	 * folder. Returns null if the tool is in neither place.
	 */
	public String getQTSupportTool(String toolName) {
		// See if the tool is bundled with the app
		String toolPath = NSBundle.mainBundle().resourcePath() + "/" + toolName;
		if (isFilePresent(toolPath)) {
			return toolPath;
		}
		
		// See if it is installed locally
		toolPath = "/Library/QuickTime/TiVo File Support.component/Contents/Resources/Tools/" + toolName;
		if (isFilePresent(toolPath)) {
			return toolPath;
		}
		
		return null;
	}
	
	public String getTranscodeToolPath() {
		return getQTSupportTool("MpegTranscode");
	}

	public String getMediaIndexingToolPath() {
		return getQTSupportTool("buildmediaindex");
	}
	
	
	private boolean shouldIndexFile() {
		// Indexing needs the support component installed, plus either QuickTime playback or
		// QuickTime transcoding enabled.
		return isQuickTimeSupportPresent() && (isQuickTimePlaybackEnabled() || isQuickTimeTranscodingEnabled());
	}
	
    /**
     * Announces the Indexing state before launching the tool, then blocks this thread until the
     * tool exits. The exit code is ignored, and a failed exec is only logged.
     */
    private void IndexFile() {
        if (!shouldIndexFile()) {
            Debug.println(2, "IndexFile: Indexing disabled.");
            return;
        }
        Debug.println(2, "IndexFile: Begin Indexing file: " + getDestinationFullPath());
        setState(Indexing);
        postStateNotification();
        postProgressNotification();
        
        // Build command
        String mediaIndexingToolPath = getMediaIndexingToolPath();
        String fromFullPath = getDestinationFullPath();
        // Passing an argument array instead of the joined string keeps paths with spaces as single
        // arguments. commandLine is used only for logging.
        String[] commandList = {mediaIndexingToolPath, fromFullPath};
        String commandLine = mediaIndexingToolPath + " " + fromFullPath;
        Debug.println(2, commandLine);

        // launch process
        Process child = null;
        try {
            child = Runtime.getRuntime().exec(commandList);
        }
        catch (Exception e) {
            System.err.println("IndexFile: Got an exception execing media indexing: " + e.getMessage());
        }


        try {
            child.waitFor();
        }
        catch (Exception e) {
        }

        Debug.println(2, "IndexFile: End Indexing file: " + getDestinationFullPath());
    }
	
	/* Placeholder for transcoding with Roxio support; only logs the file.
	 */
	private void transcodeUsingRoxioSupport() {
		System.err.println("Roxio Transcode would go here of file: " + getDestinationFullPath() );
	}
	
    /**
     * Thread that reads a stream line by line to its end and discards each line. The optional
     * redirect writer is only flushed, never written to.
     */
    private static class  StreamGobbler extends Thread
    {
        InputStream is;
        String type;
        OutputStream os;
        private final Transfer transfer;
		
        StreamGobbler(Transfer transfer, InputStream is, String type) {
            this(transfer, is, type, null);
        }
        StreamGobbler(Transfer transfer, InputStream is, String type, OutputStream redirect) {
            this.transfer = transfer;
			this.is = is;
            this.type = type;
            this.os = redirect;
        }
      
                         
        public void run() {
            try {
                PrintWriter pw = null;
                if (os != null)
                    pw = new PrintWriter(os);
                       
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line=null;
                // Drain the stream, discarding its lines
                while ( (line = br.readLine()) != null)
                    {
                    }     
                if (pw != null) {
					pw.flush();
				}
            } catch (IOException ioe)
                {
                ioe.printStackTrace();  
                }
        }
    }


	/* Use the provided QuickTime Support library to transode the MPEG file.
	 */
	private void transcodeUsingQuickTimeSupport() {
		// Build command
		String transcodeTool = getTranscodeToolPath();
		String fromFullPath = getDestinationFullPath();
		String toFullPath = getDestinationMpegFullPath();

		// The arguments are the source path, -o with the output path, -progress, and -device with
		// the configured device name. The loop below parses each line the tool prints on stdout as
		// a number.
		String[] commandList =
				{transcodeTool, fromFullPath, "-o", toFullPath, "-progress", "-device",  portableDeviceName};
		
		String commandLine = transcodeTool + " " +  fromFullPath + " -o " + toFullPath + " -progress -device " +  portableDeviceName;

		// launch process
		Debug.println(2, commandLine);
		
		Process child = null;
		try {
			child = Runtime.getRuntime().exec( commandList );
		}
		catch (Exception e) {
			System.err.println("Got an exception execing transcode: " + e.getMessage());
		}
		
		// The state switches to Transcoding and observers are notified even if exec failed. In
		// that case the method returns right after, and run goes on to set its final state.
		System.err.println("child has started: " + child);
		setState(Transcoding);
		postStateNotification();
		postProgressNotification();
		if (child == null) return;
		
		// Read and report status
		InputStream child_in = child.getInputStream();
		InputStreamReader isr = new InputStreamReader(child_in);
		BufferedReader br = new BufferedReader(isr);

		try {
			String line=null;
			try { Thread.currentThread().sleep(1); } catch(Exception e) {}
			// Each stdout line is parsed as a fraction and scaled to percent, so a line of 0.25
			// gives 25.0. After stop() clears running, the child process is destroyed once the
			// next line has been read.
			while((line = br.readLine()) != null)	 {
				if (!running) {
					// Kill other process
					child.destroy();
					return;
				}
				Double doubleValue = new Double(line);
				transcodePercentage = doubleValue.doubleValue() * 100.0;
				Debug.println(2, "transcodePercentage = " + transcodePercentage);
				postProgressNotification();
				try { Thread.currentThread().sleep(1); } catch(Exception e) {}
			}
		} catch (IOException e) {
			System.err.println(e);
		}
	}
	
	/**
	 * Picks the tool by the stored enabler: exactly "QuickTime" uses the external transcoding
	 * tool, and any other value goes to the branch that only logs.
	 */
	public void TranscodeFile() {
	    if (!shouldTranscodeFile()) {
	    	Debug.println(2, "TranscodeFile: Transcoding disabled.");

	        return;
	    }
		Debug.println(2, "TranscodeFile: Begin Transcoding with " + portableDeviceEnabler + " support.");

	    if (portableDeviceEnabler.equals("QuickTime")) {
			transcodeUsingQuickTimeSupport();
		} else {
			transcodeUsingRoxioSupport();
		}

    	Debug.println(2, "TranscodeFile: End Transcoding with " + portableDeviceEnabler + " support.");
	}
	
    /**
     * Called from another thread. Clearing running ends the copy or transcode loop, and zeroing
     * totalBytes makes run finish as Cancelled.
     */
    public void stop() {
		state = Cancelled;
		totalBytes = 0;
		bytesTransferred = 0;
		running = false;
    }

    /**
     * Goes through the engine, which removes this transfer and starts queued ones once it is done.
     */
    private void postStateNotification() {
		engine.transferStateChanged(this);
    }

    private void postProgressNotification() {
		engine.transferProgressChanged(this);
    }

    public boolean isLowPriority() {
		return lowPriority;
    }

    /**
     * Like stop(), but the state becomes Waiting. run then skips post-processing, and a later
     * engine pass restarts the transfer from the bytes already at the destination.
     */
    public void postpone() {
		state = Waiting;
		totalBytes = 0;
		bytesTransferred = 0;
		running = false;
    }

    public String getPortableDeviceName() {
    	return portableDeviceName;
    }
    

}
