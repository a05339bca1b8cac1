/*
 * Sends one POST with login and pass to currentAddress + "/fastinfo.php" on OkHttp's own thread
 * and keeps the parsed reply as a string map, which callers poll through
 * getAnswerFastInfoFromGGGwithAddress. Callers set the address and credentials first; starting a
 * request cancels any earlier one, and the callback stores its result only while its call is still
 * the current one, so stopXML or a newer request makes a late answer vanish. A request does not
 * clear the previous answer, so reset must come first for error 0 to mean "not answered yet".
 * Every read or write of call and answer goes through synchronized methods of the single instance.
 */
package com.cymevia.cymevia.extensiones;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Process-wide singleton that asks a device for its fast info: a POST of login and pass to
 * ADDRESS/fastinfo.php, answered with &lt;fastinfo&gt; holding either &lt;name&gt; and
 * &lt;restricted&gt; (yes or no), or &lt;errorcode&gt; when the device refuses the login.
 */
public class XML {
    /**
     * Created lazily by createXML, which is synchronized so two threads cannot build two
     * instances.
     */
    private static XML SXML = null;
    /**
     * One client for every request. callTimeout limits the whole call, from connecting to reading
     * the body, to 15 s; a timeout ends in onFailure and so in CONNECTION_ERROR.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .callTimeout(15, TimeUnit.SECONDS).build();
    private String currentAddress = "";
    private String currentLogin = "";
    private String currentPass = "";
    /**
     * The latest result map. It is always replaced whole and never edited after it is stored, so a
     * map a caller already holds keeps its contents.
     */
    private HashMap<String, String> answer;
    /**
     * The request in flight, or null when there is none. setAnswer compares callbacks against it
     * to drop stale answers.
     */
    private Call call = null;

    private XML() {
        reset();
    }

    public static synchronized XML createXML() {
        if (SXML == null) {
            SXML = new XML();
        }
        return SXML;
    }

    public synchronized void reset() {
        // Builds a new map instead of clearing the old one, so callers holding the old map keep
        // it.
        answer = new HashMap<String, String>();
        answer.put("error", "0");
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(String currentAddress) {
        this.currentAddress = currentAddress;
    }

    public void setCurrentLogin(String currentLogin) {
        this.currentLogin = currentLogin;
    }

    public void setCurrentPass(String currentPass) {
        this.currentPass = currentPass;
    }

    /**
     * Drops the request in flight, so that its late answer is not taken.
     */
    public synchronized void stopXML() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    /**
     * Starts the request and returns at once; getAnswerFastInfoFromGGGwithAddress gives its answer.
     */
    public synchronized void getFastInfoFromGGGWithAddress() {
        // Cancels the previous call first; once call is replaced, that call's callback no longer
        // matches in setAnswer and its result is dropped.
        stopXML();
        Request request = new Request.Builder().url(currentAddress + "/fastinfo.php")
                .post(new FormBody.Builder().add("login", currentLogin).add("pass", currentPass).build())
                .build();
        // Kept final so each callback knows which call it belongs to.
        final Call thisCall = client.newCall(request);
        call = thisCall;
        thisCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                setAnswer(thisCall, failure("CONNECTION_ERROR"));
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                // Starts as ANSWER_ERROR, so a non-2xx status, a null body or any parse exception
                // all leave that code.
                HashMap<String, String> result = failure("ANSWER_ERROR");
                try {
                    if (response.isSuccessful()) {
                        result = parseFastInfo(response.body().string());
                    }
                } catch (Exception e) {
                    // an answer that can't be read stays ANSWER_ERROR
                } finally {
                    // Closed in finally so the connection is released even when reading or parsing
                    // throws.
                    response.close();
                }
                // Outside the try, so a result is stored whether or not parsing succeeded.
                setAnswer(thisCall, result);
            }
        });
    }

    /**
     * "error" is 0 while no answer has come, 1 or 2 (restricted) when the device accepted the
     * login, and below 0 when the request failed, with the code in "errorcode".
     */
    public synchronized HashMap<String, String> getAnswerFastInfoFromGGGwithAddress() {
        return answer;
    }

    /**
     * Maps an errorcode to a user message. Any other code, such as one sent by the device, is
     * shown as "Error: " followed by the code.
     */
    public String getErrorText(String code) {
        if ("LOGIN_ERROR".equals(code))
            return "Wrong login or password";
        if ("CONNECTION_ERROR".equals(code))
            return "Cymevia 2 is unreachable.\nIs Remote Access enabled?\nAre you connected to your home network?";
        if ("ANSWER_ERROR".equals(code))
            return "The Cymevia 2 answer could not be read";
        if ("Request Timeout".equals(code))
            return "The Cymevia 2 did not answer in time";
        return "Error: " + code;
    }

    private synchronized void setAnswer(Call from, HashMap<String, String> result) {
        // Reference comparison: an answer from a cancelled or replaced call leaves answer as it
        // was, for example still error 0 after reset.
        if (from == call) {
            answer = result;
            // Cleared so that a later stopXML does not cancel a call that has already finished.
            call = null;
        }
    }

    private static HashMap<String, String> failure(String code) {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("error", "-1");
        result.put("errorcode", code);
        return result;
    }

    private static HashMap<String, String> parseFastInfo(String body) throws Exception {
        HashMap<String, String> result = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(body));
        String tag = null;
        // Flat scan: each element's text is stored under its own tag name, nesting is ignored, and
        // a repeated tag overwrites the earlier value. For example, fastinfo holding name "Front
        // gate" and restricted "no" gives name=Front gate and restricted=no.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.TEXT && tag != null) {
                result.put(tag, parser.getText().trim());
            } else if (event == XmlPullParser.END_TAG) {
                // Cleared at every end tag, so whitespace between elements is not stored under the
                // tag that just closed.
                tag = null;
            }
        }
        // A device refusal wins over any other fields: the result becomes error -1 carrying the
        // device's own code.
        if (result.containsKey("errorcode")) {
            return failure(result.get("errorcode"));
        }
        // A reply without name counts as unreadable, even if it parsed.
        if (!result.containsKey("name")) {
            return failure("ANSWER_ERROR");
        }
        // Only the exact text "yes" gives 2 (restricted). "no", any other text or a missing
        // restricted tag gives 1.
        result.put("error", "yes".equals(result.get("restricted")) ? "2" : "1");
        return result;
    }
}
