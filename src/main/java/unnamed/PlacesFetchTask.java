/*
 * Runs a places HTTP GET on a background thread and parses the reply with Gson into the
 * GetPlacesResponse subclass that matches the search type. The same searchType picks both the URL
 * path and the response class, so the two switches must stay in step. The result is passed to the
 * PlacesCallback on the UI thread, but only when it is non-null. When offline, no request is made
 * and a response carrying only the connection message as its status is delivered instead.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.DetailsSearchResponse;
import com.alrero.unltd.mk.projectmarko.model.GetPlacesResponse;
import com.alrero.unltd.mk.projectmarko.model.NearbySearchResponse;
import com.alrero.unltd.mk.projectmarko.model.PlaceRequestParameters;
import com.alrero.unltd.mk.projectmarko.model.RadarSearchResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class PlacesFetchTask extends AsyncTask<Void, Void, GetPlacesResponse> {
    private PlaceRequestParameters parameters;
    private Context context;
    private PlacesCallback listener;
    /**
     * 0 selects details, 1 nearby search and 2 radar search. Any other value requests the bare
     * base URL and leaves the response null.
     */
    private int searchType;
    private final String tag = getClass().getSimpleName();

    public PlacesFetchTask(Context context, int searchType, PlaceRequestParameters parameters, PlacesCallback listener) {
        this.searchType = searchType;
        this.parameters = parameters;
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected GetPlacesResponse doInBackground(Void... params) {
        GetPlacesResponse response = null;
        if (NetworkUtils.getInstance().isOnline(context)){
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            try {
                String requestString;
                // For example, searchType 1 gives the base URL plus "nearbysearch/json?", to which
                // the encoded query is appended below.
                switch(searchType){
                    case 0 :
                        requestString = context.getString(R.string.places_url) + "details/json?";
                        break;
                    case 1 :
                        requestString = context.getString(R.string.places_url) + "nearbysearch/json?";
                        break;
                    case 2 :
                        requestString = context.getString(R.string.places_url) + "radarsearch/json?";
                        break;
                    default :
                        requestString = context.getString(R.string.places_url);
                        break;
                }
                List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
                // extract parameters into HttpParams
                for(String param : parameters.getParameters().keySet()){
                    requestParams.add(new BasicNameValuePair(param, parameters.getParameters().get(param)));
                }
                // URLEncodedUtils joins the pairs with "&" and percent-encodes them, so
                // {radius=500, location=1,2} becomes a query such as "radius=500&location=1%2C2".
                // The order follows the map's key iteration.
                requestString += URLEncodedUtils.format(requestParams, HTTP.UTF_8);
                request.setURI(new URI(requestString));
                HttpResponse serviceResponse = client.execute(request);
                InputStream resultStream = serviceResponse.getEntity().getContent();
                Gson gson = new Gson();
                // Parsing happens inside the try, before the finally block shuts the connection
                // down, because the stream is unreadable afterwards.
                switch(searchType){
                    case 0 :
                        response = gson.fromJson(new InputStreamReader(resultStream,"UTF-8"), DetailsSearchResponse.class);
                        break;
                    case 1 :
                        response = gson.fromJson(new InputStreamReader(resultStream,"UTF-8"), NearbySearchResponse.class);
                        break;
                    case 2 :
                        response = gson.fromJson(new InputStreamReader(resultStream,"UTF-8"), RadarSearchResponse.class);
                        break;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the connection, and with it the response stream, on every outcome.
                client.getConnectionManager().shutdown();
            }
        } else {
            // The offline case still delivers an object, letting the listener show the message
            // taken from the status field.
            response = new GetPlacesResponse();
            response.setStatus(context.getResources().getString(R.string.please_check_internet_connection));
        }

        return response;
    }

    @Override
    protected void onPostExecute(GetPlacesResponse result) {
        deliver(result);
    }

    /**
     * A null result is dropped without a callback; subclasses can override this to change
     * delivery.
     */
    protected void deliver(GetPlacesResponse result) {
        super.onPostExecute(result);
        if(result != null) {
            listener.onPlacesReceived(result);
        }
    }
}
