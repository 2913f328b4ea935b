/*
 * Supplies one shared Log implementation that writes messages to the Android log, and falls back
 * to the console streams when a class needed for that cannot be loaded. Both getLog overloads lead
 * into one synchronized lazy initializer, so the first caller's class name becomes the tag for
 * every later caller. Each single-argument level method checks its is*Enabled flag. It then prints
 * request, response and request-options objects as a banner with the command description followed
 * by the object's toString, and prints anything else as a String. AndFileLog keeps the same
 * formatting but appends timestamped lines to a per-day file, opening and closing that file on
 * each call.
 */
package org.apache.commons.logging;

import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestOptions;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class AndLogFactory {
	/**
	 * Created lazily by the first getLog call and never replaced afterwards. Both static
	 * synchronized getLog overloads take the class lock, so two threads racing on first use still
	 * share one instance.
	 */
	private static AndLogFactory sInst = null;

	/**
	 * Built once in the constructor and handed to every caller, so its tag stays the simple name
	 * of the class passed on first use.
	 */
	private final AndLog mLog;

	/**
	 * @param cls	Class object, which is using the log.
	 * @return Log object which can be used to output the log data.
	 */
	public synchronized static Log getLog(@SuppressWarnings("rawtypes") Class cls){
		// Only the first call builds the factory and later calls ignore cls. A logger requested
		// from class B after class A has already asked still carries A's tag.
		if(sInst == null){
			sInst = new AndLogFactory(cls);
		}
		return sInst.mLog;
	}

	/**
	 * @param clsName	Fully qualified class name, which is using the log.
	 * @return Shared logger instance; falls back to the Log class when the name cannot be resolved.
	 */
	public synchronized static Log getLog(String clsName){
		Log rtn = null;
		try {
			@SuppressWarnings("rawtypes")
			Class cls = Class.forName(clsName);
			rtn = getLog(cls);
		} catch (ClassNotFoundException e) {
			// If this is the very first request, the shared tag becomes "Log", the simple name of
			// Log.class. Otherwise the existing logger is returned unchanged.
			rtn = getLog(Log.class);
		}
		return rtn;
	}

	/**
	 * Private, so instances come only through getLog. getSimpleName drops the package, so a class
	 * named com.example.Foo yields the tag Foo.
	 */
	private AndLogFactory(@SuppressWarnings("rawtypes") Class cls){
		this.mLog = new AndLog(cls.getSimpleName());
	}

	/**
	 * Inner, non-static class, so constructing one needs an enclosing factory instance. Each
	 * single-argument method checks its level flag, tries android.util.Log, and on
	 * NoClassDefFoundError replays the whole message on a console stream.
	 */
	public class AndLog implements Log {
		String tag;
		/**
		 * The tag is stored as given and is passed unchanged to every android.util.Log call made
		 * by this instance.
		 */
		public AndLog(String tag){
			this.tag = tag;
		}

		@Override
		public void fatal(Object _msgObj) {
			// isFatalEnabled returns false, so with the shown level checks this body is skipped
			// and the call writes nothing.
			if(isFatalEnabled()){
				try{
					// The order of the instanceof checks picks the banner. An object that is both
					// an EASRequest and RequestOptions takes this first branch and gets the
					// "request" label.
					if(_msgObj instanceof EASRequest){
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, "     " + ((EASRequest)_msgObj).getCommand().description() + " request");
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, _msgObj.toString());
					}
					else if(_msgObj instanceof EASResponse){
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, "     " + ((EASResponse)_msgObj).getCommand().description() + " response");
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, _msgObj.toString());
					}
					else if(_msgObj instanceof RequestOptions){
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, "     " + ((RequestOptions)_msgObj).getCommand().description() + " request");
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, _msgObj.toString());
					}
					else{
						// Any message that is not one of the three handled types must be a String
						// or null. Another type throws ClassCastException, which neither catch
						// clause handles.
						android.util.Log.e(tag, (String)_msgObj);
					}
				}catch(NoClassDefFoundError ex){
					if(_msgObj instanceof EASRequest){
						// Fatal and error fall back to System.err, while warn, info, trace and
						// debug use System.out.
						System.err.println("================================================================================");
						System.err.println("     " + ((EASRequest)_msgObj).getCommand().description() + " request");
						System.err.println("================================================================================");
						System.err.println(_msgObj.toString());
					}
					else if(_msgObj instanceof EASResponse){
						System.err.println("================================================================================");
						System.err.println("     " + ((EASResponse)_msgObj).getCommand().description() + " response");
						System.err.println("================================================================================");
						System.err.println(_msgObj.toString());
					}
					else if(_msgObj instanceof RequestOptions){
						System.err.println("================================================================================");
						System.err.println("     " + ((RequestOptions)_msgObj).getCommand().description() + " request");
						System.err.println("================================================================================");
						System.err.println(_msgObj.toString());
					}
					else{
						System.err.println((String)_msgObj);
					}
				}
			}
		}

		@Override
		public void fatal(Object arg0, Throwable arg1) {
			throw new RuntimeException("Not yet implemeted...");
		}

		@Override
		public void error(Object _msgObj) {
			// Same layout as fatal and also at Android's error priority, so fatal and error
			// entries look the same in logcat.
			if(isErrorEnabled()){
				try{
					if(_msgObj instanceof EASRequest){
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, "     " + ((EASRequest)_msgObj).getCommand().description() + " request");
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, _msgObj.toString());
					}
					else if(_msgObj instanceof EASResponse){
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, "     " + ((EASResponse)_msgObj).getCommand().description() + " response");
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, _msgObj.toString());
					}
					else if(_msgObj instanceof RequestOptions){
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, "     " + ((RequestOptions)_msgObj).getCommand().description() + " request");
						android.util.Log.e(tag, "================================================================================");
						android.util.Log.e(tag, _msgObj.toString());
					}
					else{
						android.util.Log.e(tag, (String)_msgObj);
					}
				}catch(NoClassDefFoundError ex){
					if(_msgObj instanceof EASRequest){
						System.err.println("================================================================================");
						System.err.println("     " + ((EASRequest)_msgObj).getCommand().description() + " request");
						System.err.println("================================================================================");
						System.err.println(_msgObj.toString());
					}
					else if(_msgObj instanceof EASResponse){
						System.err.println("================================================================================");
						System.err.println("     " + ((EASResponse)_msgObj).getCommand().description() + " response");
						System.err.println("================================================================================");
						System.err.println(_msgObj.toString());
					}
					else if(_msgObj instanceof RequestOptions){
						System.err.println("================================================================================");
						System.err.println("     " + ((RequestOptions)_msgObj).getCommand().description() + " request");
						System.err.println("================================================================================");
						System.err.println(_msgObj.toString());
					}
					else{
						System.err.println((String)_msgObj);
					}
				}
			}
		}

		@Override
		public void error(Object arg0, Throwable arg1) {
			throw new RuntimeException("Not yet implemeted...");
		}

		@Override
		public void warn(Object _msgObj) {
			// Warn maps to Log.w, but its console fallback goes to System.out rather than
			// System.err.
			if(isWarnEnabled()){
				try{
					if(_msgObj instanceof EASRequest){
						android.util.Log.w(tag, "================================================================================");
						android.util.Log.w(tag, "     " + ((EASRequest)_msgObj).getCommand().description() + " request");
						android.util.Log.w(tag, "================================================================================");
						android.util.Log.w(tag, _msgObj.toString());
					}
					else if(_msgObj instanceof EASResponse){
						android.util.Log.w(tag, "================================================================================");
						android.util.Log.w(tag, "     " + ((EASResponse)_msgObj).getCommand().description() + " response");
						android.util.Log.w(tag, "================================================================================");
						android.util.Log.w(tag, _msgObj.toString());
					}
					else if(_msgObj instanceof RequestOptions){
						android.util.Log.w(tag, "================================================================================");
						android.util.Log.w(tag, "     " + ((RequestOptions)_msgObj).getCommand().description() + " request");
						android.util.Log.w(tag, "================================================================================");
						android.util.Log.w(tag, _msgObj.toString());
					}
					else{
						android.util.Log.w(tag, (String)_msgObj);
					}
				}catch(NoClassDefFoundError ex){
					if(_msgObj instanceof EASRequest){
						System.out.println("================================================================================");
						System.out.println("     " + ((EASRequest)_msgObj).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(_msgObj.toString());
					}
					else if(_msgObj instanceof EASResponse){
						System.out.println("================================================================================");
						System.out.println("     " + ((EASResponse)_msgObj).getCommand().description() + " response");
						System.out.println("================================================================================");
						System.out.println(_msgObj.toString());
					}
					else if(_msgObj instanceof RequestOptions){
						System.out.println("================================================================================");
						System.out.println("     " + ((RequestOptions)_msgObj).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(_msgObj.toString());
					}
					else{
						System.out.println((String)_msgObj);
					}
				}
			}
		}

		@Override
		public void warn(Object arg0, Throwable arg1) {
			throw new RuntimeException("Not yet implemeted...");
		}

		@Override
		public void info(Object _msgObj) {
			// Info maps to Log.i, and its console fallback also goes to System.out.
			if(isInfoEnabled()){
				try{
					if(_msgObj instanceof EASRequest){
						android.util.Log.i(tag, "================================================================================");
						android.util.Log.i(tag, "     " + ((EASRequest)_msgObj).getCommand().description() + " request");
						android.util.Log.i(tag, "================================================================================");
						android.util.Log.i(tag, _msgObj.toString());
					}
					else if(_msgObj instanceof EASResponse){
						android.util.Log.i(tag, "================================================================================");
						android.util.Log.i(tag, "     " + ((EASResponse)_msgObj).getCommand().description() + " response");
						android.util.Log.i(tag, "================================================================================");
						android.util.Log.i(tag, _msgObj.toString());
					}
					else if(_msgObj instanceof RequestOptions){
						android.util.Log.i(tag, "================================================================================");
						android.util.Log.i(tag, "     " + ((RequestOptions)_msgObj).getCommand().description() + " request");
						android.util.Log.i(tag, "================================================================================");
						android.util.Log.i(tag, _msgObj.toString());
					}
					else{
						android.util.Log.i(tag, (String)_msgObj);
					}
				}catch(NoClassDefFoundError ex){
					if(_msgObj instanceof EASRequest){
						System.out.println("================================================================================");
						System.out.println("     " + ((EASRequest)_msgObj).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(_msgObj.toString());
					}
					else if(_msgObj instanceof EASResponse){
						System.out.println("================================================================================");
						System.out.println("     " + ((EASResponse)_msgObj).getCommand().description() + " response");
						System.out.println("================================================================================");
						System.out.println(_msgObj.toString());
					}
					else if(_msgObj instanceof RequestOptions){
						System.out.println("================================================================================");
						System.out.println("     " + ((RequestOptions)_msgObj).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(_msgObj.toString());
					}
					else{
						System.out.println((String)_msgObj);
					}
				}
			}
		}

		@Override
		public void info(Object arg0, Throwable arg1) {
			throw new RuntimeException("Not yet implemeted...");
		}

		@Override
		public void trace(Object _msgObj) {
			// Trace has no Android level of its own, so it is written at verbose priority through
			// Log.v.
			if(isTraceEnabled()){
				try{
					if(_msgObj instanceof EASRequest){
						android.util.Log.v(tag, "================================================================================");
						android.util.Log.v(tag, "     " + ((EASRequest)_msgObj).getCommand().description() + " request");
						android.util.Log.v(tag, "================================================================================");
						android.util.Log.v(tag, _msgObj.toString());
					}
					else if(_msgObj instanceof EASResponse){
						android.util.Log.v(tag, "================================================================================");
						android.util.Log.v(tag, "     " + ((EASResponse)_msgObj).getCommand().description() + " response");
						android.util.Log.v(tag, "================================================================================");
						android.util.Log.v(tag, _msgObj.toString());
					}
					else if(_msgObj instanceof RequestOptions){
						android.util.Log.v(tag, "================================================================================");
						android.util.Log.v(tag, "     " + ((RequestOptions)_msgObj).getCommand().description() + " request");
						android.util.Log.v(tag, "================================================================================");
						android.util.Log.v(tag, _msgObj.toString());
					}
					else{
						android.util.Log.v(tag, (String)_msgObj);
					}
				}catch(NoClassDefFoundError ex){
					if(_msgObj instanceof EASRequest){
						System.out.println("================================================================================");
						System.out.println("     " + ((EASRequest)_msgObj).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(_msgObj.toString());
					}
					else if(_msgObj instanceof EASResponse){
						System.out.println("================================================================================");
						System.out.println("     " + ((EASResponse)_msgObj).getCommand().description() + " response");
						System.out.println("================================================================================");
						System.out.println(_msgObj.toString());
					}
					else if(_msgObj instanceof RequestOptions){
						System.out.println("================================================================================");
						System.out.println("     " + ((RequestOptions)_msgObj).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(_msgObj.toString());
					}
					else{
						System.out.println((String)_msgObj);
					}
				}
			}
		}

		@Override
		public void trace(Object arg0, Throwable arg1) {
			throw new RuntimeException("Not yet implemeted...");
		}

		@Override
		public void debug(Object _msgObj) {
			// Debug maps to Log.d and falls back to System.out like the other lower levels.
			if(isDebugEnabled()){
				try{
					if(_msgObj instanceof EASRequest){
						android.util.Log.d(tag, "================================================================================");
						android.util.Log.d(tag, "     " + ((EASRequest)_msgObj).getCommand().description() + " request");
						android.util.Log.d(tag, "================================================================================");
						android.util.Log.d(tag, _msgObj.toString());
					}
					else if(_msgObj instanceof EASResponse){
						android.util.Log.d(tag, "================================================================================");
						android.util.Log.d(tag, "     " + ((EASResponse)_msgObj).getCommand().description() + " response");
						android.util.Log.d(tag, "================================================================================");
						android.util.Log.d(tag, _msgObj.toString());
					}
					else if(_msgObj instanceof RequestOptions){
						android.util.Log.d(tag, "================================================================================");
						android.util.Log.d(tag, "     " + ((RequestOptions)_msgObj).getCommand().description() + " request");
						android.util.Log.d(tag, "================================================================================");
						android.util.Log.d(tag, _msgObj.toString());
					}
					else{
						android.util.Log.d(tag, (String)_msgObj);
					}
				}catch(NoClassDefFoundError ex){
					if(_msgObj instanceof EASRequest){
						System.out.println("================================================================================");
						System.out.println("     " + ((EASRequest)_msgObj).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(_msgObj.toString());
					}
					else if(_msgObj instanceof EASResponse){
						System.out.println("================================================================================");
						System.out.println("     " + ((EASResponse)_msgObj).getCommand().description() + " response");
						System.out.println("================================================================================");
						System.out.println(_msgObj.toString());
					}
					else if(_msgObj instanceof RequestOptions){
						System.out.println("================================================================================");
						System.out.println("     " + ((RequestOptions)_msgObj).getCommand().description() + " request");
						System.out.println("================================================================================");
						System.out.println(_msgObj.toString());
					}
					else{
						System.out.println((String)_msgObj);
					}
				}
			}
		}

		@Override
		public void debug(Object arg0, Throwable arg1) {
			throw new RuntimeException("Not yet implemeted...");
		}

		/**
		 * All six level checks return a constant false, so every single-argument message method
		 * does nothing. Enabling a level means changing its check here, and AndFileLog inherits
		 * these checks too.
		 */
		@Override
		public boolean isFatalEnabled() {
			return false;
		}

		@Override
		public boolean isErrorEnabled() {
			return false;
		}

		@Override
		public boolean isWarnEnabled() {
			return false;
		}

		@Override
		public boolean isInfoEnabled() {
			return false;
		}

		@Override
		public boolean isTraceEnabled() {
			return false;
		}

		@Override
		public boolean isDebugEnabled() {
			return false;
		}
	}

	/**
	 * Variant that overrides the single-argument methods to append to a per-day file instead of
	 * logcat. It inherits the level checks and the two-argument overloads from AndLog unchanged.
	 */
	public class AndFileLog extends AndLog {
		/**
		 * This prefix is joined directly to the file name, so it must keep its trailing slash. The
		 * resulting path has the form /sdcard/mailLog_ followed by eight date digits.
		 */
		private String mDataDir = "/sdcard/";

		public AndFileLog(String tag) {
			super(tag);
		}
		@Override
		public void fatal(Object _msgObj) {
			if(isFatalEnabled()){
				// The level string reaches makeLog, but the lines written there carry only the
				// timestamp and the message.
				makeLog("fatal", _msgObj);
			}
		}
		@Override
		public void error(Object _msgObj) {
			if(isErrorEnabled()){
				makeLog("error", _msgObj);
			}
		}
		@Override
		public void warn(Object _msgObj) {
			if(isWarnEnabled()){
				makeLog("warn", _msgObj);
			}
		}
		@Override
		public void info(Object _msgObj) {
			if(isInfoEnabled()){
				makeLog("info", _msgObj);
			}
		}
		@Override
		public void trace(Object _msgObj) {
			if(isTraceEnabled()){
				makeLog("trace", _msgObj);
			}
		}
		@Override
		public void debug(Object _msgObj) {
			if(isDebugEnabled()){
				makeLog("debug", _msgObj);
			}
		}

		/**
		 * The name depends only on the date, so all messages from one calendar day go to one file.
		 * Calendar.MONTH is zero-based, hence the +1: month index 2 and day 5 give "0305" after
		 * the four-digit year. Locale.US keeps the digits ASCII whatever the default locale is.
		 */
		private FileWriter makeFile(Calendar _cl) throws IOException{
			String dest = String.format(Locale.US, "mailLog_%04d%02d%02d",
					_cl.get(Calendar.YEAR),
					_cl.get(Calendar.MONTH) + 1,
					_cl.get(Calendar.DAY_OF_MONTH));
			return openOutput(dest, true);
		}
		/**
		 * The writer is opened in append mode, so the day's earlier entries are kept. FileWriter
		 * creates a missing file but throws FileNotFoundException if the directory is absent or
		 * not writable.
		 */
		private FileWriter openOutput(String dest, boolean mode) throws IOException{
			return new FileWriter(mDataDir + dest, true);
		}
		/**
		 * Each call writes one CRLF-terminated line. A multi-line message is written as it is, and
		 * only its end gets CRLF; a null message becomes the text "null".
		 */
		private void log(FileWriter fw, String msg) throws IOException{
			fw.append(String.format("%s\r\n", msg));
		}
		/**
		 * Synchronized on this AndFileLog instance, so concurrent calls on the same instance do
		 * not interleave their banner and body lines.
		 */
		private synchronized void makeLog(String level, Object _msgObj){
			FileWriter fw = null;
			// One Calendar reading feeds both the file name and the timestamp, so an entry written
			// at midnight lands in the file whose date matches its stamp.
			Calendar cl = Calendar.getInstance();
			try {
				fw = makeFile(cl);
				// Every field is zero-padded, so 9:05:03 in the morning prints as 09:05:03. This
				// string uses the default locale, unlike the file name.
				String timestamp = String.format("%04d-%02d-%02d %02d:%02d:%02d",
						cl.get(Calendar.YEAR),
						cl.get(Calendar.MONTH) + 1,
						cl.get(Calendar.DAY_OF_MONTH),
						cl.get(Calendar.HOUR_OF_DAY),
						cl.get(Calendar.MINUTE),
						cl.get(Calendar.SECOND));
				if(_msgObj instanceof EASRequest){
					log(fw, "================================================================================");
					log(fw, "     " + ((EASRequest)_msgObj).getCommand().description() + " request (" + timestamp + ")");
					log(fw, "================================================================================");
					log(fw, _msgObj.toString());
				}
				else if(_msgObj instanceof EASResponse){
					log(fw, "================================================================================");
					log(fw, "     " + ((EASResponse)_msgObj).getCommand().description() + " response (" + timestamp + ")");
					log(fw, "================================================================================");
					log(fw, _msgObj.toString());
				}
				else if(_msgObj instanceof RequestOptions){
					log(fw, "================================================================================");
					log(fw, "     " + ((RequestOptions)_msgObj).getCommand().description() + " request (" + timestamp + ")");
					log(fw, "================================================================================");
					log(fw, _msgObj.toString());
				}
				else{
					log(fw, (String)_msgObj);
				}
			} catch (NoClassDefFoundError ex) {
				System.out.println((String)_msgObj);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				// fw is still null if makeFile threw, so there is nothing to close. Otherwise
				// flush and close run even after a write error, which releases the file handle on
				// every call.
				if (fw != null) {
					try {
						fw.flush();
						fw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
