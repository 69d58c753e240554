/*
 * Uncaught exception handler that renders the throwable's stack trace into a string, then passes
 * the exception on to whichever handler was the default when this object was constructed.
 */
package settings;

import android.os.Environment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashLogger implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;
	
	public CrashLogger()
	{
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		
		String filename = Environment.getExternalStorageDirectory() + "/bdtuneup/"
                + System.currentTimeMillis() + ".log";
		
		// Forwarding lets the previous handler finish the crash as before.
		defaultHandler.uncaughtException(thread, ex);
		
	}

}
