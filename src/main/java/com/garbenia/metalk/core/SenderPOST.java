/*
 * Sends a string body over HTTP to one URL and keeps the whole reply in postResult. The
 * constructor parses the URL once, and each Send opens a new connection, writes the data as UTF-8,
 * closes the writer, reads the reply as UTF-8 and then disconnects. No step throws to the caller:
 * each returns false and stores in curErrorMessage a message built by GenS from its step name and
 * the earlier message, so the text follows the chain of failing steps. Release clears every field,
 * including strGen after calling its own Release.
 */
package com.garbenia.metalk.core;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class SenderPOST {
	private String className = "SenderPOST";
	private String constructorStep = "constructor()";
	private String openConnectionStep = "OpenConnection()";
	private String setOutputStreamWriterStep = "SetOutPutStreamWriter()";
	private String setInputStreamReaderStep = "SetInputStreamReader()";
	private String readStreamStep = "ReadStream()";
	private String clearOutputStreamWriterStep = "ClearOutputStreamWriter()";
	private String clearInputStreamReaderStep = "ClearInputStreamReader()";
	private String sendStep = "Send()";
	/**
	 * Becomes false only when the constructor cannot parse the URL; Send does not check it.
	 */
	public boolean fInit = true;
	
	private StrGen strGen = new StrGen();
	private String className_constructorStep = strGen.GenS(className,
			" -> ", constructorStep);
	private String className_sendStep = strGen.GenS(className, " -> ",
			sendStep);
	
	private String url = null;
	private URL objURL = null; 
	private HttpURLConnection urlConnection = null;
	private OutputStreamWriter outputWriter = null;
	private InputStreamReader inputReader = null;
	private StringBuffer sb = null;
	/**
	 * Set only by a successful read and not cleared when Send starts, so after a failed Send it
	 * can still hold an earlier reply.
	 */
	public String postResult = null;

	public String curErrorMessage = null;
	
	public SenderPOST(String url) {
		this.url = url;
		try {
			// Only the URL syntax is checked here; no network access happens until Send.
			this.objURL = new URL(this.url);
		} catch (Exception e) {
			this.fInit = false;		
			this.curErrorMessage = this.strGen.GenS(
					this.className_constructorStep,
					" -> this.objURL = new URL(this.url) -> ", e.toString());
		}
	}
	private boolean OpenConnection() {
		boolean result = false;
		
		// The else branch reuses a connection left from an earlier call, but Send clears
		// urlConnection before it returns on each path that gets past OpenConnection.
		if(this.urlConnection == null){
			try {
		        this.urlConnection = (HttpURLConnection)this.objURL.openConnection();
		        // A 10-second connect timeout; no read timeout is set, so reading the reply can
		        // block without limit.
		        this.urlConnection.setConnectTimeout(10000); 
		        // With output enabled, HttpURLConnection sends a POST once the output stream is
		        // requested.
		        this.urlConnection.setDoOutput(true);
		        result = true;
			} catch (Exception e) {
				this.curErrorMessage = this.strGen.GenS(
						this.openConnectionStep, " -> ", e.toString());
			}
		}
		else
			result = true;
		
		return result;
	}
	private boolean SetOutputStreamWriter() {
		boolean result = false;
		
		
		try {
			this.outputWriter = null;
	        // getOutputStream makes the connection, so errors such as an unreachable host show up
	        // here.
	        this.outputWriter = new OutputStreamWriter(this.urlConnection.getOutputStream(), "UTF-8");
	        result = true;
		} catch (Exception e) {
			this.curErrorMessage = this.strGen.GenS(
					this.setOutputStreamWriterStep, " -> ", e.toString());
		}
		
		return result;
	}
	private boolean SetInputStreamReader(String encoding) {
		boolean result = false;
		
		
		try {
	        // getInputStream throws for an HTTP status of 400 or higher, so such replies end as a
	        // false return carrying the exception text.
	        this.inputReader = new InputStreamReader(this.urlConnection.getInputStream(), encoding);
	        result = true;
		} catch (Exception e) {
			this.curErrorMessage = this.strGen.GenS(
					this.setInputStreamReaderStep, " -> ", e.toString());
		}
		
		return result;
	}
	private boolean ReadStream(String encoding) {
		boolean result = this.SetInputStreamReader(encoding);		
		if(!result) {
			this.curErrorMessage = this.strGen.GenS(this.readStreamStep, " : result = SetInputStreamReader(encoding) -> ", this.curErrorMessage);
			return result;
		}
		
		this.sb = new StringBuffer();
		int curChar;
		try {
			// Reads one character at a time until read returns -1 at the end of the stream.
			do {				
					curChar = this.inputReader.read();
					if (curChar == -1) break;
					//	Convert the int to a character, then append to the StringBuffer
					this.sb.append((char)curChar);				
			} while(true);
			this.postResult = this.sb.toString();
			this.sb = null;
			result = true;
		} catch (Exception e) {
			this.curErrorMessage = this.strGen.GenS(this.readStreamStep, " -> ", e.toString());
			result = false;
		}
		
		// The reader is closed here only on success; on failure Send closes it.
		if(result)
			this.ClearInputStreamReader();
		
		return result;
	}
	private boolean ClearOutputStreamWriter() {
		boolean result = true;
		
		if(this.outputWriter != null) {
			try {
				// Flushing first pushes encoded characters still held by the writer to the
				// connection, and closing ends the request body.
				this.outputWriter.flush();
				this.outputWriter.close();
			} catch (Exception e) {
				this.curErrorMessage = this.strGen.GenS(this.clearOutputStreamWriterStep, " -> ", e.toString());
				result = false;
			}
			this.outputWriter = null;			
		}
		
		return result;
	}
	private boolean ClearInputStreamReader() {
		boolean result = true;
		
		if(this.inputReader != null) {
			try {
				this.inputReader.close();				
			} catch (Exception e) {
				this.curErrorMessage = this.strGen.GenS(this.clearInputStreamReaderStep, " -> ", e.toString());
				result = false;
			}
			this.inputReader = null;
		}
		
		return result;
	}
	
	public boolean Send(String data) {
		boolean result = this.OpenConnection();

		if(!result) { 
			this.curErrorMessage = this.strGen.GenS(
					this.className_sendStep, " : result = OpenConnection() -> ", this.curErrorMessage);
			return result;
		}
		
		try {
			result = this.SetOutputStreamWriter();
			
			if(!result) {
				this.urlConnection.disconnect();
				this.urlConnection = null;
				this.curErrorMessage = this.strGen.GenS(
						this.className_sendStep, " : result = SetOutPutStreamWriter() -> ", this.curErrorMessage);
				return result;
			}

			// The data is sent as given: for "a=1&b=2" the body is "a=1&b=2\r\n" in UTF-8, so any
			// form encoding is the caller's job.
			this.outputWriter.write(data);
			System.out.println("qs = " + data);
			this.outputWriter.write("\r\n");
			
			// The writer has to be closed before the reply is read; its return value is ignored,
			// so a failure here shows up only through ReadStream.
			this.ClearOutputStreamWriter();
			result = this.ReadStream("UTF-8");
			if(!result) {
				this.ClearInputStreamReader();
				this.urlConnection.disconnect();
				this.urlConnection = null;
				this.curErrorMessage = this.strGen.GenS(
						this.className_sendStep, " : result = ReadStream() -> ", this.curErrorMessage);
			}
		} catch(Exception e) {
			result = false;
			this.curErrorMessage = this.strGen.GenS(this.className_sendStep, "  -> ", e.toString());
		}
		
		// Any connection still open is dropped on every path that reaches here, success included,
		// so each Send opens a fresh one.
		if(urlConnection != null) {
			this.urlConnection.disconnect();
			this.urlConnection = null;
		}
		
		return result;
	}
	
	
	/**
	 * Any exception is swallowed, so this method never reports failure.
	 */
	public void Release() {
    	try {
    		if(this.url != null)
    			this.url = null;
    		
    		if(this.urlConnection != null)
    			this.urlConnection = null;
    		
    		if(this.objURL != null)
    			this.objURL = null;

    		this.ClearOutputStreamWriter();
    		this.ClearInputStreamReader();
    		
    		if(this.postResult != null)
    			this.postResult = null;
    		
    		if(this.sb != null)
    			this.sb = null;    		
    		
    		if(this.curErrorMessage != null) 
    			this.curErrorMessage = null;
    		
    		if(this.strGen != null) {
    			this.strGen.Release();
    			this.strGen = null;
    		}
    		
    		this.className = null;
    		this.constructorStep = null;
    		this.openConnectionStep = null;
    		this.setOutputStreamWriterStep = null;
    		this.setInputStreamReaderStep = null;
    		this.readStreamStep = null;
    		this.clearOutputStreamWriterStep = null;
    		this.clearInputStreamReaderStep = null;
    		this.sendStep = null;    		
    		this.className_constructorStep = null;
    		this.className_sendStep = null;
    	} catch(Exception e) {}
	}  
}
