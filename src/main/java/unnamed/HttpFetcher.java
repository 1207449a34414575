/*
 * Each pass of run opens a connection, may send a body, and keeps the response only when the
 * status is 200 and the body lacks rejectMarker. Mode 0 goes through main.GameCanvas.gatewayHost
 * with the real host in an X-Online-Host header; other modes open the URL directly. kind selects
 * the method and headers in mode 0 and whether a body is read. Fields such as kind must be set
 * before start(); status and getData are read afterwards, and cancel stops further tries.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import main.DeviceInfo;

/**
 * Fetches one URL on its own thread and retries until data arrives or the attempts run out. Poll
 * status() for the outcome: 0 while running, 1 when data is set, 2 when every attempt failed.
 */
public final class HttpFetcher extends Thread {
    private byte state;
    private byte[] data;
    private byte[] postData;
    private String url;
    /**
     * 0 routes through the gateway; any other value connects to the URL as given.
     */
    private byte  connectionMode;
    /**
     * Counts tries started; cancel forces it to 3.
     */
    private byte  attempts;
    private String rejectMarker;
    private HttpConnection connection;
    private boolean checkMarker;
    /**
     * Public and read only inside run, so it must be set before the thread starts; -1 leaves
     * method and headers unset in mode 0.
     */
    public byte    kind;
    private byte   maxAttempts;

    /**
     * Mode 0 with no body, so the request goes through the gateway.
     */
    public HttpFetcher(String url) {
        this(url, null, (byte)0, "onenterforward");
    }

    public HttpFetcher(String url, byte[] body, byte mode) {
        this(url, body, mode, "onenterforward");
    }

    /**
     * The marker argument replaces the default assigned a few lines above.
     */
    private HttpFetcher(String url, byte[] postData, byte mode, String marker) {
        this.state = 0;
        this.data = null;
        this.url = null;
        this.connectionMode = 0;
        this.rejectMarker = "onenterforward";
        this.connection = null;
        this.checkMarker = true;
        this.kind = -1;
        this.maxAttempts = 2;
        this.url = url;
        this.connectionMode = mode;
        this.postData = postData;
        this.rejectMarker = marker;
    }

    public final byte status() {
        return this.state;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final void run() {
        while (true) {
            // The loop ends once data is set or attempts reaches maxAttempts, which is 2 by
            // default. cancel() sets attempts to 3, so no new try starts after it.
            if (this.attempts >= this.maxAttempts || this.data != null) {
                if (this.data == null) {
                    this.state = 2;
                    return;
                } else {
                    this.state = 1;
                    return;
                }
            }

            // Any exception from a try is swallowed by the catch at the end of the loop, and the
            // next pass starts.
            try {
                // Counted before connecting, so failed and rejected tries also use up an attempt.
                this.attempts++;
                String target = this.url;
                InputStream input = null;

                request: {
                    try {
                        StringBuffer address = new StringBuffer();
                        if (this.connectionMode == 0) {
                            // Go through the gateway and pass the real host in X-Online-Host
                            address.append("http://");
                            address.append(main.GameCanvas.gatewayHost);
                            String path = target.substring(7);
                            String host = path.indexOf(47) < 0 ? path : path.substring(0, path.indexOf(47));
                            if (path.indexOf(47) >= 0) {
                                path = path.substring(path.indexOf(47));
                            } else {
                                path = "/";
                            }

                            address.append(path);
                            this.connection = (HttpConnection)Connector.open(address.toString());
                            this.connection.setRequestProperty("X-Online-Host", host);
                            // With the default kind of -1, no method or headers are set
                            // here.
                            if (this.kind == 0) {
                                this.connection.setRequestMethod("GET");
                                this.connection.setRequestProperty("connection", "close");
                                this.connection.setRequestProperty("user-agent", DeviceInfo.userAgent());
                            } else if (this.kind == 1) {
                                this.connection.setRequestMethod("POST");
                                this.connection.setRequestProperty("connection", "close");
                                this.connection.setRequestProperty("user-agent", DeviceInfo.userAgent());
                                // The content length is the length of "900 Success", which is 11.
                                // This matches the body written below for kind 1.
                                this.connection.setRequestProperty("content-length", (new StringBuffer()).append((new StringBuffer()).append("900").append(" ").append("Success").toString().length()).append("").toString());
                                this.connection.setRequestProperty("content-type", "text/plain");
                                this.connection.setRequestProperty("accept", "*/*");
                            } else if (this.kind == 2) {
                                this.connection.setRequestMethod("GET");
                                this.connection.setRequestProperty("user-agent", DeviceInfo.userAgent());
                            }
                        } else {
                            this.connection = (HttpConnection)Connector.open(target);
                        }

                        // postData takes precedence over the kind 1 body, so only one of
                        // them is written.
                        if (this.postData != null) {
                            // Switches to POST even when kind chose GET; method and headers are
                            // all set before the body stream is opened.
                            this.connection.setRequestMethod("POST");
                            OutputStream output = this.connection.openOutputStream();
                            output.write(this.postData);
                            output.close();
                        } else if (this.kind == 1) {
                            String code = "900";
                            String message = (new StringBuffer()).append("").append("Success").toString();
                            StringBuffer body = new StringBuffer();
                            body.append(code);
                            body.append(" ");
                            String text = body.append(message).toString();
                            byte[] bytes = text.getBytes();
                            OutputStream output = this.connection.openOutputStream();
                            output.write(bytes);
                            output.close();
                        }

                        // getResponseCode sends the request if it has not gone yet. Any status but
                        // 200 skips the body and counts as a failed try.
                        if (this.connection.getResponseCode() != 200) {
                            break request;
                        }

                        // kind 2 reads no body. Instead it sets a fixed non-null value, so
                        // the loop ends in state 1.
                        if (this.kind != 2) {
                            input = this.connection.openInputStream();
                            int length = (int)this.connection.getLength();
                            byte[] received;
                            // HttpConnection.getLength returns -1 when the length is unknown; the
                            // body is then read byte by byte until end of stream.
                            if (length == -1) {
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                int read;

                                while ((read = input.read()) != -1) {
                                    buffer.write(read);
                                }

                                received = buffer.toByteArray();
                                buffer.close();
                            } else {
                                // With a known length, exactly that many bytes are read; an early
                                // end throws EOFException, which closes the connection and ends
                                // the try.
                                received = new byte[length];

                                for (int i = 0; i < length; ++i) {
                                    int read;
                                    if ((read = input.read()) == -1) {
                                        throw new EOFException();
                                    }
                                    received[i] = (byte)read;
                                }
                            }

                            // A response containing the marker text is not accepted as data
                            boolean rejected = false;
                            if (this.checkMarker && this.rejectMarker != null) {
                                int count = received.length;

                                // Tries every start offset. A match stops at the first differing
                                // byte or at the buffer's end, so a marker cut off at the end does
                                // not count. Signed bytes are compared with chars, so only
                                // characters below 128 can match.
                                for (int start = 0; start < count; ++start) {
                                    int matched;
                                    for (matched = 0; matched < this.rejectMarker.length() && matched + start < count && received[matched + start] == this.rejectMarker.charAt(matched); ++matched) {
                                    }

                                    if (matched == this.rejectMarker.length()) {
                                        rejected = true;
                                    }
                                }
                            }

                            // A rejected body leaves data null, so the loop tries again while
                            // attempts remain.
                            if (!rejected) {
                                this.data = received;
                            }
                            break request;
                        }

                        this.data = "jar sec".getBytes();
                        if (this.connection != null) {
                            this.connection.close();
                        }
                    } catch (Throwable t) {
                        // Closing here keeps a failed try from leaving the connection open before
                        // the exception reaches the outer catch.
                        if (input != null) {
                            input.close();
                        }

                        if (this.connection != null) {
                            this.connection.close();
                        }

                        throw t;
                    }

                    if (this.connection != null) {
                        this.connection.close();
                    }
                    // Returns to the top of the loop, where the non-null data ends the run with
                    // state 1.
                    continue;
                }

                // Reached after a non-200 status or after a body has been read, rejected or not.
                if (input != null) {
                    input.close();
                }

                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Closing the connection can make a blocked call inside run fail. run then stops at its next
     * check, with state 2 unless data was already set. If no connection exists yet, the resulting
     * exception is caught and printed.
     */
    public final void cancel() {
        try {
            this.attempts = 3;
            this.connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
