/*
 * Sends batches of Message objects to one configured server URL and passes each decoded reply to
 * the controller, all on one background worker thread. Callers call configure, add messages with
 * enqueue or enqueueAll, then call startWorker; the worker drains the queue and, for each batch,
 * opens the connection, writes, reads and closes, trying a failed batch up to three times. The
 * volatile state field is shared by callers and the worker: 100 means stopped, and setState cannot
 * leave 100, so a cancel ends the loop. Failures are recorded in errorCode instead of being
 * thrown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpConnector {

    /**
     * Worker phase, read by the worker without a lock: 100 is stopped, and the worker sets 200
     * before opening, 300 before sending, 400 before reading and 500 before closing.
     */
    private volatile int state = 100;
    /**
     * Built as a category (1000 IOException, 2000 SecurityException, 3000
     * IllegalArgumentException, 4000 other) plus state plus a step; an IOException while decoding
     * the reply (state 400, step 3) gives 1403. The worker passes the last value to
     * controller.onError after three failed attempts.
     */
    private int errorCode = 0;
    private String url;
    /**
     * Batch sent in the current attempt; it is kept across retries and cleared when the batch ends
     * or on a soft cancel.
     */
    public Message[] outgoing;
    /**
     * Messages decoded from the last response, cleared at the same points as outgoing.
     */
    public Message[] incoming;
    /**
     * Parallel to headerValues, with one index per pair; every pair is sent on each later request
     * and pairs are never removed.
     */
    private Vector headerNames;
    private Vector headerValues;
    private boolean ready = true;
    /**
     * Only the value GET is treated specially: it moves the batch into the query string and skips
     * the request body.
     */
    private String method = "POST";
    /**
     * Receives every decoded reply message, and the error code after three failed attempts.
     */
    public AppCanvas controller;
    /**
     * Pending messages; enqueue and drainQueue lock this object, so a message added while the
     * worker drains is either in the taken batch or left for the next one.
     */
    public final Vector queue = new Vector();
    /**
     * Commands for the worker; only 1, a hard cancel, is ever posted.
     */
    private final Vector commands = new Vector();
    /**
     * Per-attempt resources, set by openConnection, handleResponse and writeRequest and reset to
     * null by closeStreams.
     */
    public HttpConnection connection = null;
    public DataInputStream input = null;
    public DataOutputStream output = null;
    /**
     * Rough progress marker: 20 opening, 40 sent, 70 read, 90 closing, 100 closed, 0 after cancel.
     */
    public int progress;
    private static HttpConnector instance;
    private int responseCode = -1;
    /**
     * JSESSIONID pair sent as the Cookie header; each response that reaches the cookie step
     * replaces it, with null if that response carries none.
     */
    private String cookie;

    private HttpConnector() {
    }

    /**
     * Creates both vectors on first use; the pair applies to every request sent afterwards.
     */
    public final void addHeader(String key, String value) {
        if (this.headerNames == null) this.headerNames = new Vector();
        if (this.headerValues == null) this.headerValues = new Vector();
        this.headerNames.addElement(key);
        this.headerValues.addElement(value);
    }

    public final synchronized void enqueue(Message message) {
        this.queue.addElement(message);
    }

    /**
     * A null array throws NullPointerException; the whole array is added under one lock, so the
     * worker takes all of it or none of it in a batch.
     */
    public final synchronized void enqueueAll(Message[] messageArray) {
        for (int i = 0; i < messageArray.length; ++i) {
            this.queue.addElement(messageArray[i]);
        }
    }

    private synchronized void postCommand(int command) {
        this.commands.addElement(new Integer(command));
    }

    /**
     * Lazily creates the single shared instance on the first call.
     */
    public final static HttpConnector getInstance() {
        if (instance == null)
            instance = new HttpConnector();
        return instance;
    }

    /**
     * action becomes the HTTP request method; serverUrl is used as is, with a query string
     * appended only for GET.
     */
    public final void configure(String serverUrl, String action) {
        this.url = serverUrl;
        this.method = action;
    }

    /**
     * Copies and clears the queue in one locked step; an empty queue yields an empty array.
     */
    public final synchronized Message[] drainQueue() {
        Message[] range = new Message[this.queue.size()];
        this.queue.copyInto(range);
        this.queue.removeAllElements();
        return range;
    }

    /**
     * The inner lock is on the same object and is re-entrant, so it adds nothing beyond the method
     * lock; all commands are removed even though the worker reads only the first.
     */
    public final synchronized Integer[] drainCommands() {
        Integer[] result;
        synchronized (this) {
            Integer[] commandsCopy = new Integer[this.commands.size()];
            this.commands.copyInto(commandsCopy);
            this.commands.removeAllElements();
            result = commandsCopy;
        }
        return result;
    }

    /**
     * For GET the encoded text of each outgoing message is appended after '?' with no separator,
     * so base U with messages encoding to a and b opens U?ab. Any failure sets errorCode from
     * state alone (an IOException at state 200 gives 1200) and leaves connection unchanged, null
     * unless a previous close failed, so sendRequest then fails.
     */
    public final synchronized void openConnection() {
        this.progress = 20;
        try {
            String url = this.url;
            if ("GET".equals(this.method)) {
                int i = 0;
                url = new StringBuffer().append(url).append("?").toString();
                while (i < this.outgoing.length) {
                    url = new StringBuffer().append(url).append(ResourceCodec.encode(this.outgoing[i].toString())).toString();
                    ++i;
                }
                System.out.println(new StringBuffer().append("httpConnection GET URL(").append(this.outgoing.length).append("): ")
                        .append(url).toString());
            }
            // true asks for timeout exceptions.
            this.connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        } catch (IOException e) {
            this.errorCode = 1000 + this.state;
            return;
        } catch (IllegalArgumentException e) {
            this.errorCode = 3000 + this.state;
            return;
        } catch (SecurityException e) {
            this.errorCode = 2000 + this.state;
            return;
        } catch (Exception e) {
            this.errorCode = 4000 + this.state;
            return;
        }
    }

    /**
     * Closes input, output and connection in that order; each failure adds its own offset (+10,
     * +20, +30), the next close is still tried, and a failed close leaves its field set. At state
     * 500 a failing output close gives 1520, overwriting any earlier code.
     */
    public final synchronized void closeStreams() {
        this.progress = 90;
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        } catch (IOException e) {
            this.errorCode = 1000 + this.state + 10;
        }
        try {
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
        } catch (IOException e) {
            this.errorCode = 1000 + this.state + 20;
        }
        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (IOException e) {
            this.errorCode = 1000 + this.state + 30;
        }
        this.progress = 100;
    }

    /**
     * progress becomes 70 whatever the outcome.
     */
    public final boolean readResponse(HttpConnection connection) {
        boolean success = this.handleResponse(connection);
        this.progress = 70;
        return success;
    }

    /**
     * step records how far it got for errorCode: 10 for a non-200 status, 1 cookie, 2 opening the
     * stream, 3 decoding and dispatching. A non-200 status at state 400 becomes 1410. A null
     * connection fails with errorCode untouched.
     */
    private boolean handleResponse(HttpConnection connection) {
        int step = 0;
        boolean success = true;
        try {
            if (connection == null) {
                success = false;
            } else {
                this.responseCode = connection.getResponseCode();
                if (this.responseCode != HttpConnection.HTTP_OK) {
                    step = 10;
                    throw new IOException(new StringBuffer().append("HTTP response code: ").append(this.responseCode).toString());
                }
                step = 1;
                this.cookie = this.findSessionCookie(connection);
                step = 2;
                this.input = new DataInputStream(connection.openInputStream());
                step = 3;
                // Cleared first so a failed decode leaves no earlier reply in place.
                this.incoming = null;
                this.incoming = ResourceCodec.read(this.input);
                for (int i = 0; i < this.incoming.length; i++) {
                    new StringBuffer().append("E<").append(this.incoming[i].command).toString();
                }
                // Each message goes to the controller in reply order; an exception from the
                // handler also fails the attempt, so the batch is sent again.
                if (this.incoming != null) {
                    for (int i = 0; i < this.incoming.length; i++) {
                        this.controller.handleMessage(this.incoming[i]);
                    }
                }
            }
        } catch (IOException e) {
            // Only the IOException path closes streams here; the other paths leave that to the
            // worker's close after the attempt.
            this.errorCode = 1000 + this.state + step;
            success = false;
            this.closeStreams();
        } catch (IllegalArgumentException e) {
            this.errorCode = 3000 + this.state + step;
            success = false;
        } catch (SecurityException e) {
            this.errorCode = 2000 + this.state + step;
            success = false;
        } catch (Exception e) {
            this.errorCode = 4000 + this.state + step;
            success = false;
            new StringBuffer().append("ERR:").append(e.toString()).toString();
        }
        return success;
    }

    /**
     * progress becomes 40 whatever the outcome.
     */
    public final boolean sendRequest(HttpConnection connection, Message[] messages) {
        boolean success = this.writeRequest(connection, messages);
        this.progress = 40;
        return success;
    }

    /**
     * A missing or empty batch or a null connection fails without setting errorCode.
     */
    private boolean writeRequest(HttpConnection connection, Message[] messages) {
        int step = 0;
        boolean success = true;
        try {
            if (messages == null || messages.length == 0 || connection == null) {
                success = false;
            } else {
                // Every request property is set before any stream is opened, as HttpConnection
                // accepts them only in its setup state.
                connection.setRequestMethod(this.method);
                connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (this.headerNames != null) {
                    for (int i = 0; i < this.headerNames.size(); i++) {
                        connection.setRequestProperty(this.headerNames.elementAt(i).toString(), this.headerValues.elementAt(i).toString());
                    }
                }
                if (this.cookie != null)
                    connection.setRequestProperty("Cookie", this.cookie);
                // GET carries the batch in the URL, so no body is written and the attempt counts
                // as sent.
                if ("GET".equals(this.method)) {
                    return true;
                }
                step = 2;
                this.output = new DataOutputStream(connection.openOutputStream());
                step = 3;
                for (int i = 0; i < messages.length; ++i) {
                    new StringBuffer().append("E>").append(messages[i].command).toString();
                }
                ResourceCodec.write(this.output, messages);
                step = 4;
            }
        } catch (EOFException e) {
            this.errorCode = 1000 + this.state + 10 + step;
            success = false;
        } catch (IOException e) {
            this.errorCode = 1000 + this.state + 20 + step;
            success = false;
        } catch (IllegalArgumentException e) {
            this.errorCode = 3000 + this.state + step;
            success = false;
        } catch (SecurityException e) {
            this.errorCode = 2000 + this.state + step;
            success = false;
        }
        return success;
    }

    // Returns the JSESSIONID pair from the first Set-Cookie header that carries one.
    public final String findSessionCookie(HttpConnection connection) throws IOException {
        for (int i = 0; ; i++) {
            String headerKey = connection.getHeaderFieldKey(i);
            if (headerKey == null)
                break;
            if (!headerKey.toLowerCase().equals("set-cookie"))
                continue;
            String fieldValue = connection.getHeaderField(i);
            // Walks the value one ';'-separated segment at a time; for "a=1; JSESSIONID=x9;
            // Path=/" it checks "a=1", then returns "JSESSIONID=x9". The header name match ignores
            // case, but the prefix match does not.
            while (fieldValue != null) {
                String[] cookieAttributes = new String[2];
                int nextParamIndex;
                if ((nextParamIndex = fieldValue.indexOf(';')) != -1) {
                    cookieAttributes[0] = fieldValue.substring(0, nextParamIndex).trim();
                    cookieAttributes[1] = fieldValue.substring(nextParamIndex + 1).trim();
                } else {
                    cookieAttributes[0] = fieldValue.trim();
                }
                // Null when no ';' remained, which ends the loop after this segment.
                fieldValue = cookieAttributes[1];
                if (cookieAttributes[0].startsWith("JSESSIONID="))
                    return cookieAttributes[0];
            }
        }
        return null;
    }

    private void notifyController() {
        // With no controller the error is dropped.
        if (this.controller != null) {
            this.controller.onError(this.errorCode);
        }
    }

    /**
     * interval is the sleep in milliseconds after each poll, whether or not a batch was sent. A
     * thread is started only when state is 100; otherwise the running worker keeps its own
     * interval and this call only clears commands.
     */
    public final void startWorker(final int interval) {
        synchronized (this) {
            // A new request revokes a pending hard cancel, or the running worker would exit and
            // leave the request in the queue.
            this.commands.removeAllElements();
            if (this.state != 100) return;
            // Checked and set under the lock, so two concurrent calls cannot both start a worker.
            this.state = 200;
        }

        // Worker loop: sends queued messages with up to three attempts until the state becomes 100.
        new Thread() {

            private final HttpConnector connector;

            {
                // Captures the connector, because inside run 'this' is the thread object.
                this.connector = HttpConnector.this;
            }

            public final void run() {
                int i;
                boolean error = true;
                while (true) {
                    // Polls until state is 100, set by a soft cancel or by command 1 below.
                    if (connector.getState(connector) != 100) {
                        // Locks the thread object, not the connector; drainCommands takes the
                        // connector lock itself.
                        synchronized (this) {
                            Integer[] commandQueue = connector.drainCommands();
                            if (0 < commandQueue.length) {
                                switch (commandQueue[0].intValue()) {
                                    case 1:
                                        // Hard cancel: state becomes 100, and continue leads
                                        // straight to the exit check.
                                        connector.setState(connector, 100);
                                        continue;
                                    default:
                                        throw new IllegalArgumentException();
                                }
                            }
                        }
                        // An empty queue only sleeps; messages enqueued during a batch wait for
                        // the next poll.
                        if (connector.queue.size() != 0) {
                            connector.outgoing = null;
                            connector.outgoing = connector.drainQueue();
                            // Up to three attempts with the same batch and no pause between them.
                            for (i = 1; i <= 3; i++) {
                                new StringBuffer().append("TO-").append(String.valueOf(System.currentTimeMillis() / 100 % 1000)).toString();
                                error = true;
                                if (!connector.isReady(connector)) {
                                    connector.setState(connector, 500);
                                    connector.closeStreams();
                                }
                                // Each attempt restarts the phase at 200.
                                connector.setState(connector, 200);
                                connector.openConnection();
                                new StringBuffer().append("TS-").append(String.valueOf(System.currentTimeMillis() / 100 % 1000)).toString();
                                connector.setState(connector, 300);
                                // A failed send skips the read; the attempt still closes below.
                                if (connector.sendRequest(connector.connection, connector.outgoing)) {
                                    new StringBuffer().append("TR-").append(String.valueOf(System.currentTimeMillis() / 100 % 1000)).toString();
                                    connector.setState(connector, 400);
                                    if (connector.readResponse(connector.connection)) {
                                        error = false;
                                        try {
                                            String contentLengthField = connector.connection.getHeaderField("Content-length");
                                            new StringBuffer().append("CLEN:").append(contentLengthField).toString();
                                        } catch (IOException e) {
                                        }
                                    } else {
                                        new StringBuffer().append("RetryB(").append(i).append(")").toString();
                                    }
                                } else {
                                    new StringBuffer().append("RetryC(").append(i).append(")").toString();
                                }
                                // Closes after every attempt, success or not, under state 500.
                                if (connector.isReady(connector)) {
                                    connector.setState(connector, 500);
                                    connector.closeStreams();
                                }
                                new StringBuffer().append("TC-").append(String.valueOf(System.currentTimeMillis() / 100 % 1000)).toString();
                                // Success, or a cancel during the attempt, ends the retries.
                                if (!error || connector.getState(connector) == 100) {
                                    break;
                                }
                                // After the third failure the controller gets the last errorCode,
                                // and the batch is dropped below.
                                if (i >= 3) {
                                    connector.notifyControllerStatic(connector);
                                }
                            }
                            // Resets to idle and drops the batch and reply whether or not the
                            // batch succeeded.
                            connector.setState(connector, 200);
                            connector.outgoing = null;
                            connector.incoming = null;
                        }
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                    break;
                }
            }

        }.start();
    }

    /**
     * A soft cancel (hard false) stops at once: state becomes 100 and the queue and current batch
     * are cleared. A hard cancel only posts command 1, so the worker exits at its next poll and
     * queued messages stay, unless a new request's startWorker revokes it first. The call does
     * nothing if the worker is already stopped, but progress resets to 0 either way.
     */
    public final synchronized void cancel(boolean hard) {
        this.progress = 0;
        if (this.state == 100) return;
        if (!hard) {
            this.state = 100;
            this.queue.removeAllElements();
            if (this.outgoing != null) {
                for (int i = 0; i < this.outgoing.length; ++i) {
                    this.outgoing[i] = null;
                }
                this.outgoing = null;
            }
            if (this.incoming != null) {
                for (int i = 0; i < this.incoming.length; ++i) {
                    this.incoming[i] = null;
                }
                this.incoming = null;
            }
        } else {
            this.postCommand(1);
        }
    }

    /**
     * Static accessors take the instance explicitly and use the same field the worker polls.
     */
    public static final int getState(HttpConnector self) {
        return self.state;
    }

    /**
     * Returns the value asked for. State 100 is kept, so a soft cancel stops the worker at its
     * next check; only startWorker leaves it.
     */
    public static final int setState(HttpConnector self, int state) {
        if (self.state != 100) self.state = state;
        return state;
    }

    public static final boolean isReady(HttpConnector self) {
        return self.ready;
    }

    public static final void notifyControllerStatic(HttpConnector self) {
        self.notifyController();
    }
}
