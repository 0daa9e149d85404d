/*
 * Sends one POST per instance to a named API path on the configured server. The reply is either
 * parsed whole or streamed to a callback. The constructor connects at once with the stored session
 * cookie, and request or send then writes the body. request stores the reply through AppSettings
 * under the API name and renews the session cookie after GetRandomNumber. It succeeds only when
 * the parsed result code is "1", and it reports failures as false plus a ResponseParser message.
 */
package app.core;

import android.content.Context;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.device.AppSettings;
import app.listener.DataCallback;

public class HttpRequest {
    /**
     * Stays null when connect fails before openConnection returns; send and request check it.
     */
    private HttpURLConnection connection;
    private String cookie;
    private String apiName;
    private Context context;
    private DataCallback listener;

    public HttpRequest(Context context, String apiName){
        connect(apiName);
        this.context = context;
        this.apiName = apiName;
    }

    private void saveCookie(){
        String cookieStr = connection.getHeaderField("set-cookie");
        if (cookieStr != null){
            // Keeps only the pair before the first attribute. For example, "SID=ab12; Path=/"
            // becomes "SID=ab12", which is stored as the session id for later requests.
            cookieStr = cookieStr.substring(0, cookieStr.indexOf(";"));
            cookie = cookieStr;
            AppSettings.setSessionId(cookie);
        }
    }


    private void connect(String apiName){
        try {
            String defaultUrl = "http://203.0.113.10:21011/easytong_app";
            // A stored server address overrides the built-in default, and the API name becomes the
            // last path segment.
            String url = AppSettings.getServerAddress();
            if(url == null) {
                url = defaultUrl;
            }
            URL address = new URL(url + "/" + apiName);
            ActivityHelper.logDebug("address = " + address.toString());
            connection = (HttpURLConnection) address.openConnection();
            // The cookie header is set before connect, since request properties cannot change once
            // connected.
            applyCookie();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readResponse(HttpURLConnection connection){
        try {
            InputStream inputStream = connection.getInputStream();
            InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader inputReader = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = inputReader.readLine()) != null){
                // Lines are trimmed and joined with no separator, so line breaks and indentation
                // in the reply are lost.
                builder.append(line.trim());
            }
            inputReader.close();
            return builder.toString();
        } catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    public static String httpGet(String uri){
        try {
            URL address = new URL(uri);
            ActivityHelper.logDebug("address = " + address.toString());
            HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            connection.connect();
            return readResponse(connection);
        } catch (Exception e){
            e.printStackTrace();
        }
        // Failures before reading give null here, while readResponse failures give "".
        return null;
    }

    private void applyCookie(){
        cookie = AppSettings.getSessionId();
        if (cookie != null){
            connection.setRequestProperty("cookie", cookie);
        }
    }

    private void writeBody(String body){
        if (connection == null){
            return;
        }
        try {
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes());
            out.flush();
            out.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean send(String body){
        if (connection == null){
            return false;
        }

        try {
            writeBody(body);
            InputStream in = connection.getInputStream();
            int bytes;
            byte[] buffer = new byte[4096];
            // By this point the body is already written and the reply stream opened; finally still
            // disconnects.
            if(listener == null){
                return false;
            }

            while ((bytes = in.read(buffer)) != -1){
                // The same buffer is reused with the count of valid bytes, so the listener must
                // copy what it keeps before the next read overwrites it.
                listener.onData(buffer, bytes);
            }
            in.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        return false;
    }

    public boolean request(String body){
        if (connection == null){
            ResponseParser.setMessage(context.getString(R.string.can_not_connect_to_server));
            return false;
        }

        writeBody(body);

        // -1 means no status was read, so an IOException here takes the non-200 branch.
        int rsCode = -1;
        try {
            rsCode = connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (rsCode != HttpURLConnection.HTTP_OK){
            ResponseParser.setMessage(context.getString(R.string.can_not_connect_to_server));
            ActivityHelper.logDebug("rsCode = " + rsCode);
            return false;
        }

        String response = readResponse(connection);
        ActivityHelper.logDebug(response);

        if (response.equals("")){
            ResponseParser.setMessage(context.getString(R.string.can_not_connect_to_server));
            return false;
        }

        AppSettings.saveRequestResult(apiName, response);
        cookie = AppSettings.getSessionId();
        if (apiName.equals("GetRandomNumber")){
            saveCookie();
        }

        ResponseParser parser = new ResponseParser(apiName);
        parser.parseXml(response);
        String resultCode = parser.getCode();

        // True only for a result code of exactly "1"; a null or any other code gives false.
        return !(resultCode == null || !resultCode.equals("1"));
    }

    public void setListener(DataCallback listener) {
        this.listener = listener;
    }
}
