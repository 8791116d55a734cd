/*
 * Sends a form-encoded POST on a background thread, parses the JSON object it gets back into
 * nested Java maps, lists and values, and hands the outcome to an HttpCallback on the UI thread.
 * doInBackground records the HTTP status and an error message in fields. deliver later reads those
 * fields to choose between onSuccess and onError. Subclasses can override doInBackground or
 * deliver, and read getStatusCode and getContext after the request has run.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.alrero.unltd.mk.projectmarko.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class HttpPostTask extends AsyncTask<Void, Void, Map<String, Object>> {

	private Context context;

	private String url;
	private Map<String, String> params;
	private HttpCallback listener;
	private String tag = getClass().getSimpleName();
	/**
	 * Stays 100 until a response arrives, so being offline or failing before execute always sends
	 * deliver to onError.
	 */
	private int statusCode = 100;
	/**
	 * Only being offline replaces this default, so an HTTP error response is still reported with
	 * this text.
	 */
	private String errorMessage = "Http request fail";
    private String authToken;

	public HttpPostTask(Context context, String url, Map<String, String> params,HttpCallback listener) {
		super();
		this.context = context;
		this.url = url;
		this.params = params;
		this.listener = listener;
	}

	public HttpPostTask(Context context, String url,
			Map<String, String> params,
                        String authToken,
			HttpCallback listener) {
		super();
		this.context = context;
		this.url = url;
		this.params = params;
		this.authToken = authToken;
		this.listener = listener;
	}

	@Override
	protected Map<String, Object> doInBackground(Void... params) {
		Map<String, Object> result = null;
		if (NetworkUtils.getInstance().isOnline(context)) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			try {

				List<NameValuePair> formParams = new ArrayList<NameValuePair>(2);

				// Add your data
				for (String key : this.params.keySet()) {
					formParams.add(new BasicNameValuePair(key, this.params
							.get(key)));
				}

                // Only the constructor that takes authToken sets it, so tasks built with the
                // shorter constructor send no auth header.
                if(this.authToken != null){
                    httpPost.setHeader("X-Auth-Token", this.authToken);
                }

				httpPost.setEntity(new UrlEncodedFormEntity(formParams, HTTP.UTF_8));

				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httpPost);

				// The body is read in full before the status is taken; readStream drops line
				// breaks, which JSON parsing tolerates.
				String jsonString = this.readStream(response.getEntity()
						.getContent());
				Logger.debug("the response string is %s", jsonString);
                this.statusCode = response.getStatusLine().getStatusCode();
				// A body that is JSON but not an object, such as an array, throws here and is
				// caught below, leaving the result null.
				result = this.toMap(new JsonParser().parse(jsonString).getAsJsonObject());
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.errorMessage = context.getResources().getString(R.string.please_check_internet_connection);
		}

		return result;
	}

	@Override
	protected void onPostExecute(Map<String, Object> result) {
		deliver(result);
	}

	/**
	 * Success needs both status 200 and a non-null map. For example, a 404 with a JSON body calls
	 * onError(404, "Http request fail", map). The listener must be non-null.
	 */
	protected  void deliver(Map<String, Object> result){
		super.onPostExecute(result);

		if (this.statusCode == HttpStatus.SC_OK && result != null) {
			this.listener.onSuccess(result);
		} else {
			this.listener.onError(this.statusCode, this.errorMessage, result);
		}
	}

	private String readStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String line;
		try {
			// readLine strips line terminators, so a multi-line body comes back joined. An
			// IOException stops reading and returns the text read so far.
			while ((line = r.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private Map<String, Object> toMap(JsonObject object) {
		Map<String, Object> map = new HashMap<String, Object>();

		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			map.put(entry.getKey(), this.toJavaValue(entry.getValue()));
		}

		return map;
	}

	/**
	 * Converts JSON recursively: objects become HashMaps, arrays ArrayLists, JSON null becomes
	 * null, and booleans and strings map directly. Numbers become BigInteger when their text is
	 * integral, otherwise BigDecimal: 42 gives BigInteger 42, while 3.5 or 1e3 fails BigInteger
	 * parsing and gives BigDecimal.
	 */
	private Object toJavaValue(JsonElement element) {
		Object result;
		if (element.isJsonObject()) {
			result = this.toMap(element.getAsJsonObject());
		} else if (element.isJsonArray()) {
			JsonArray a = element.getAsJsonArray();
			List<Object> list = new ArrayList<Object>(a.size());
			for (JsonElement e : a)
				list.add(this.toJavaValue(e));
			result = list;
		} else if (element.isJsonNull())
			result = null;
		else {
			JsonPrimitive prim = element.getAsJsonPrimitive();
			if (prim.isBoolean())
				result = prim.getAsBoolean();
			else if (prim.isString())
				result = prim.getAsString();
			else {
				String s = prim.getAsString();
				BigInteger bi;
				try {
					bi = new BigInteger(s);
				} catch (NumberFormatException e) {
					result = new BigDecimal(s);
					return result;
				}
				result = bi;
			}
		}
		return result;
	}

	protected Context getContext() {
		return this.context;
	}

	/**
	 * Meaningful only after doInBackground has run; until a response arrives it reads 100.
	 */
	protected int getStatusCode(){
		return this.statusCode;
	}
}
