/*
 * Signs users up and in against the remote account API by posting URL-encoded forms and turning
 * the JSON reply into a User. Both register and login share one path: check connectivity, build a
 * key/value map, post it, read the whole body, then branch on the status code. On success the
 * reply is turned by toMap and toValue into nested HashMaps, lists and Java scalars, which the
 * callers pull apart with casts. On any other status the body is read as an error map and its
 * "error" entry is thrown inside an Exception message.
 */
package unnamed;

import android.content.Context;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.parse.ParseInstallation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ApiClient {

    private String logTag = getClass().getSimpleName();

    /**
     * Creates an account and returns the server's view of the new user; it runs network I/O on the
     * calling thread, so it must not be called from the UI thread.
     */
    public User register(Context context, String fullName, String email, String password, String fbID, String authTokenType) throws Exception{
        // Fails fast with a localized message before any request is built when the device is
        // offline.
        if(!NetworkUtils.getInstance().isOnline(context)){
            throw new Exception(context.getString(R.string.please_check_internet_connection));
        }
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(context.getString(R.string.server_url) + "/marko/public/register");
        Map<String, String> paramMap = new HashMap<>();
        String lastName ="";
        // Only a name of exactly two space-separated words is split: "Ana Lopez" gives name "Ana"
        // and last_name "Lopez", while "Ana" or "Ana Maria Lopez" is sent whole as name with an
        // empty last_name.
        String first[] =fullName.split(" ");
        if(first.length ==2){
            fullName = first[0];
            lastName = first[1];
        }

        paramMap.put("email", email);
        paramMap.put("password", password);
        paramMap.put("name", fullName);
        paramMap.put("last_name", lastName);
        // fb_id is left out of the form entirely for a non-Facebook sign-up rather than sent
        // empty.
        if(fbID != null){
              paramMap.put("fb_id", fbID);
        }
        // The push installation id ties this device's installation to the account on the server
        // side.
        paramMap.put("UUID", ParseInstallation.getCurrentInstallation().getInstallationId());

        List<NameValuePair> nameValuePairs = new ArrayList<>(2);
        // Each map entry becomes one form field; HashMap order is unspecified, which does not
        // matter for a form body.
        for(String key: paramMap.keySet()){
            nameValuePairs.add(new BasicNameValuePair(key, paramMap.get(key)));
        }
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        HttpResponse response = httpclient.execute(httppost);
        // The body is read before the status is checked because both the success and the error
        // branch parse it.
        String jsonBody = readBody(response.getEntity().getContent());
        int responseCode = response.getStatusLine().getStatusCode();
        if(responseCode == 200){
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(jsonBody).getAsJsonObject();
            Map<String, Object> data = toMap(json);
            // The reply is expected as {"data":{"user":{...},"token":...}}; a missing level makes
            // these casts or lookups fail with an unchecked exception.
            HashMap<String, Object> userMap = (HashMap)((HashMap)data.get("data")).get("user");
            // The user id must arrive as a JSON string, since it is cast to String before parsing;
            // a bare JSON number would be a BigInteger here and the cast would throw.
            User user = new User((String)userMap.get("name"),(String)userMap.get("last_name"), (String)userMap.get("phone_number"),
                    (String)userMap.get("email"), (String)((HashMap)data.get("data")).get("token"),
                    Integer.parseInt((String)userMap.get("id")));
            if(userMap.containsKey("fb_id")){
            user.setFbID((String)userMap.get("fb_id"));
            }
            return user;
        }else{
            // An error reply is parsed with Gson into a map, giving a message such as "Error
            // signing-in [401] - ..." that callers show to the user.
            Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
            Gson gson = new Gson();
            HashMap<String, Object> error = gson.fromJson(jsonBody, type);
            throw new Exception("Error signing-in ["+responseCode+"] - "+error.get("error"));
        }
    }

    /**
     * Same request and parse path as register, but also stores the user's saved places locally and
     * marks which ones are home and work.
     */
    public User login(final Context context, String email, String password, String authTokenType) throws Exception{

        if (!NetworkUtils.getInstance().isOnline(context)) {
            throw new Exception(context.getString(R.string.please_check_internet_connection));
        }

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(context.getString(R.string.server_url) + "/marko/public/login");
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("email", email);
        paramMap.put("password", password);
        paramMap.put("platform", "1");
        paramMap.put("UUID", ParseInstallation.getCurrentInstallation().getInstallationId());


        List<NameValuePair> nameValuePairs = new ArrayList<>(2);
        for(String key: paramMap.keySet()){
            nameValuePairs.add(new BasicNameValuePair(key, paramMap.get(key)));
        }
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        HttpResponse response = httpclient.execute(httppost);
        String jsonBody = readBody(response.getEntity().getContent());
        int responseCode = response.getStatusLine().getStatusCode();
        if(responseCode == 200){
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(jsonBody).getAsJsonObject();
            Map<String, Object> data = toMap(json);
            HashMap<String, Object> userMap = (HashMap)((HashMap)data.get("data")).get("user");
            Logger.info("The result after login is %s", userMap);
            User user = new User((String)userMap.get("name"),(String)userMap.get("last_name"), (String)userMap.get("phone_number"),
                    (String)userMap.get("email"), (String)((HashMap)data.get("data")).get("token"),
                    Integer.parseInt((String)userMap.get("id")));
            if(userMap.containsKey("fb_id")){
                user.setFbID((String)userMap.get("fb_id"));
            }
            // "places" becomes a list of HashMaps through toValue, which is why the unchecked cast
            // to a collection of maps holds.
            if(userMap.containsKey("places")){
                for(HashMap<String, Object> placeMap : (Collection<HashMap<String, Object>>)userMap.get("places")) {
                     Place place = new Place(0L, "" + placeMap.get("name"), new PlaceGeometry(new PlaceLocation(toDouble(placeMap.get("latitude")), toDouble(placeMap.get("longitude")))),
                     "" + placeMap.get("address"), "" + placeMap.get("vicinity"), toInt(placeMap.get("id")), "" + placeMap.get("googlePlaceId"),
                         toInt(placeMap.get("priceLevel")), toDouble(placeMap.get("rating")) , 0, toInt(placeMap.get("radius")));
                    // Each place is saved to the local database before home or work is assigned,
                    // so places with neither role are still stored.
                    MarkoDatabaseHelper.getInstance(context).getPlaceDao().save(place);
                    // The pivot's type is sent as a string: "1" sets the place as home, "2" as
                    // work, and any other value sets neither.
                    if(((HashMap) placeMap.get("pivot")).containsKey("type")){
                        if (Integer.valueOf((String) ((HashMap) placeMap.get("pivot")).get("type")) == 1) {
                            user.setHome(place);
                        }
                        if (Integer.valueOf((String) ((HashMap) placeMap.get("pivot")).get("type")) == 2) {
                            user.setWork(place);
                        }
                    }
                }
            }
            return user;
        }else{
            Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
            Gson gson = new Gson();
            HashMap<String, Object> error = gson.fromJson(jsonBody, type);
            throw new Exception("Error signing-in ["+responseCode+"] - "+error.get("error"));
        }
    }

    /**
     * Reads the stream to the end as UTF-8; I/O errors are only printed, so a partial or empty
     * string can be returned.
     */
    private String readBody(InputStream in) {

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String line = null;
        try {
            // Lines are joined without separators, which leaves JSON meaning intact since line
            // breaks are insignificant there.
            while((line=reader.readLine()) != null) {
                sb.append(line);
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Converts one JSON object into a HashMap whose values come from toValue, recursing through
     * nested objects.
     */
    private Map<String, Object> toMap(JsonObject object){
        Map<String, Object> map = new HashMap<>();

        for(Map.Entry<String, JsonElement> entry : object.entrySet()){
            map.put(entry.getKey(), toValue(entry.getValue()));
        }

        return map;
    }



    /**
     * Maps a JSON tree to plain Java values: objects become HashMaps, arrays ArrayLists, null
     * stays null, and primitives become Boolean, String or a big number.
     */
    private Object toValue(JsonElement object){
        Object value;

        if (object.isJsonObject()) {
            value = toMap(object.getAsJsonObject());
        }
        else if (object.isJsonArray()) {
            JsonArray array = object.getAsJsonArray();
            List<Object> list = new ArrayList<>(array.size());
            for(JsonElement element : array){
                list.add(toValue(element));
            }

            value = list;
        }
        else if (object.isJsonNull()) {
            value = null;
        }
        else {
            JsonPrimitive p = object.getAsJsonPrimitive();
            if (p.isBoolean()) {
                value = p.getAsBoolean();
            }
            else if (p.isString()) {
                value = p.getAsString();
            }
            else {
                // Numbers try BigInteger first and fall back to BigDecimal: "42" gives BigInteger
                // 42, while "4.5" throws NumberFormatException and becomes BigDecimal 4.5.
                String s = p.getAsString();
                try {
                    value = new BigInteger(s);
                } catch (NumberFormatException e) {
                    value = new BigDecimal(s);
                }
            }
        }

        return value;
    }

    /**
     * Parses the value's string form, so both "3" and BigInteger 3 give 3; null gives 0, and "4.5"
     * would throw.
     */
    private int toInt(Object value){
        return value != null ? Integer.parseInt("" +value) : 0;
    }

    /**
     * Like toInt but for decimals: "41.99" or BigDecimal 41.99 gives 41.99, and null gives 0.0.
     */
    private double toDouble(Object value){
        return value != null ? Double.parseDouble("" +value) : 0;
    }

}
