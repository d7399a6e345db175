import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Asynchronous HTTP client. <br>
 * - Runs each GET or POST request on a separate worker thread <br>
 * - Stores the response as text and bytes, or only as raw bytes in binary
 * mode <br>
 * - If enabled, prefixes the post data with 'b=' before sending it
 */

public final class HttpFetcher implements Runnable {
	// connection of the current request
	HttpConnection connection;

	// response stream of the connection, and stream for the post data
	InputStream input;

	/**
	 * Set only for POST requests; cancel() drops it to null together with the connection.
	 */
	OutputStream output;

	// http response as raw bytes
	public byte[] responseData;

	// http response as text
	public String responseText;

	// request is a POST, a request is running, the request was cancelled
	boolean post, busy, cancelled;

	String url, postData;

	// worker thread that runs the request
	Thread worker;

	public boolean failed;

	public int responseCode;

	/**
	 * flag to read the response into a buffer sized by the content length
	 * instead of collecting it as text
	 */
	boolean binary;

	/**
	 * flag to indicate if Post data contents must be prefixed with the
	 * substring 'b=' or not
	 */
	boolean wrapForm;

	/**
	 * User-Agent header sent with every request, if set
	 */
	public static String userAgent;

	public HttpFetcher() {
		this(true);
	}

	public HttpFetcher(boolean wrapForm) {
		this.wrapForm = wrapForm;
	}

	// returns true while a request is running
	public final boolean isBusy() {
		return busy;
	}

	// cancel the current request if its active, close all the currently open
	// connection handles
	public final synchronized void cancel() {
		// the worker's own cancel() closes what it opened after a cancel() from another thread
		if (!cancelled || worker == Thread.currentThread()) {

			cancelled = true;

			if (connection != null) {
				if (input != null) {
					try {
						synchronized (connection) {
							input.close();
						}

					} catch (Exception e) {
					}
				}
				if (connection != null) {
					try {

						synchronized (connection) {
							connection.close();
						}

					} catch (Exception e) {
					}
				}
				if (output != null) {
					try {

						synchronized (output) {
							output.close();
						}

					} catch (Exception e) {
					}
				}
				output = null;
			}

			input = null;
			connection = null;
			busy = false;

			// a cancel() from another thread keeps the worker, so request() waits for its end
			if (worker == Thread.currentThread()) {
				worker = null;
			}
		}
	}

	// reset the connection handle and response data
	private void reset() {
		cancel();
		responseText = null;
		responseData = null;
	}

	// starts a GET request for server + url, after the running request has
	// finished
	public final void request(String server, String url) {
		request(server, url, null);
	}

	// starts a POST of data for server + url, or a GET when data is null
	public final void request(String server, String url, String data) {
		this.post = data != null;
		this.postData = data;
		// Polls every 50 ms until the previous worker has ended, also after a cancel(), so only one
		// request per fetcher runs at a time.
		while (busy || worker != null) {
			try {
				synchronized (this) {
					wait(50);
				}
			} catch (Exception e) {
			}
		}
		// reset() runs cancel(), which sets cancelled to true; the flag must be cleared after it,
		// or the new worker would return at once.
		reset();
		busy = true;
		cancelled = false;
		this.url = server + url;

		// connection parameters appended to the URL
		this.url += ";DeviceSide=true;ConnectionUID=WAP2 trans";

		this.failed = false;

		this.worker = new Thread(this);
		this.worker.start();

	}

	/**
	 * Worker body. Any exit, normal or not, ends in cancel() from the finally block, which clears
	 * busy and closes every stream and the connection.
	 */
	public final void run() {

		if (this.url == null) {
			cancel();
			failed = true;
			busy = false;
			return;
		}

		if (post && postData == null) {
			cancel();
			failed = true;
			busy = false;
			return;
		}

		try {
			failed = false;

			if (cancelled) {
				busy = false;
				return;
			}

			connection = (HttpConnection) Connector.open(url,
					Connector.READ_WRITE);
			if (post) {
				connection.setRequestMethod(HttpConnection.POST);
			} else {
				connection.setRequestMethod(HttpConnection.GET);
			}

			connection.setRequestProperty("Connection", "close");

			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}

			if (post) {
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				String form;
				if (wrapForm) {
					form = "b=" + postData;
				} else {
					form = postData;
				}

				// The length counts the encoded bytes written, not the characters.
				byte[] body = form.getBytes();
				connection.setRequestProperty("Content-Length", String
						.valueOf(body.length));

				output = connection.openOutputStream();
				output.write(body, 0, body.length);
				output.flush();
			}

			// Reading the response code sends the request; any header change after this point has
			// no effect.
			responseCode = connection.getResponseCode();

			connection.getResponseMessage();
			connection.getDate();

			// Any status other than 200 counts as a failure, including other 2xx codes, and the
			// body is not read.
			if (responseCode != 200) {
				cancel();
				failed = true;
				busy = false;
				return;
			}

			// Checked again because cancel() may run on another thread while the request is under
			// way.
			if (cancelled) {
				busy = false;
				return;
			}

			synchronized (connection) {
				input = connection.openInputStream();
			}

			Thread.yield();

			ByteArrayOutputStream os = new ByteArrayOutputStream();

			int len = 0;

			int pos = 0;

			byte[] data = new byte[16];

			// in binary mode the response is limited to the content length,
			// if it is known
			int contentLength = -1;
			if (binary) {
				contentLength = (int) connection.getLength();
			}

			while (len != -1)
			{
				if (cancelled) {
					busy = false;
					return;
				}

				// clear the buffer before each read
				for (int i = 0; i < data.length; i++) {
					// The zeroed buffer is what lets the text path find where the data ends.
					data[i] = 0;
				}

				// read data from the server into the buffer
				len = input.read(data, 0, data.length);
				if (len == -1) {
					break;
				}

				// if not binary, drop the trailing zero bytes of the buffer
				if (!binary) {
					// In text mode the length comes from the last non-zero byte, not from read().
					// A chunk that really ends in zero bytes loses them, and leftover bytes after
					// a short read cannot occur because the buffer was zeroed.
					int i = data.length - 1;
					while (i >= 0 && data[i] == 0) {
						i--;
					}

					len = i + 1;
				}

				// text responses are collected in the output stream, binary
				// ones are collected up to the content length
				if (!binary) {
					os.write(data, 0, len);
				} else {
					if (len > 0)
					{
						// A contentLength of 0 or less (unknown) means no limit. With a known
						// length, a whole chunk that would go past it is dropped, for example pos
						// 10, len 16 and length 20.
						if (contentLength <= 0 || pos + len <= contentLength) {
							// write len bytes starting from this point
							os.write(data, 0, len);
							pos += len;
						}
					}

				}
			}

			// not binary, take the text and byte representation of the stream
			if (!binary) {
				// Decoded with the platform default charset.
				responseText = os.toString();
				responseData = os.toByteArray();
			} else {
				responseData = os.toByteArray();
			}

		} // if any exception occurs during request or receiving data,
		// indicate failure
		catch (Exception exception) {
			failed = true;
			busy = false;
		}

		finally {
			// free all connection objects used for the transaction
			cancel();
		}

	}
}
