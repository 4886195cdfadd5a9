/*
 * Performs a GET against an endpoint with the given parameters appended as a query string, and
 * parses the response as a JSON array. The query string, URL and raw body from each call stay in
 * fields afterwards. A non-200 response raises an exception before any body is read.
 */
package app.data;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;

public class JsonFetcher
{
  public URL url;
  public StringBuilder queryString;
  public StringBuilder responseBody;

  /**
   * Important: this is a synchronous method.
   * Use an AsyncTask to call this method from the main thread.
   */
  public JSONArray fetchJson (String endpoint, HashMap<String, String> params)
    throws Exception
    {
      this.queryString = new StringBuilder();
      int ctr = 0;
      for (String key : params.keySet())
      {
        if (ctr != 0)
          this.queryString.append("&");
        // Values are URL-encoded as UTF-8 but keys are not. For example {q: "a b"} yields q=a+b,
        // and pairs follow HashMap iteration order.
        this.queryString.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
        ctr++;
      }

      // With no parameters the endpoint is used unchanged, with no trailing question mark.
      if (this.queryString.length() != 0)
        endpoint += ("?" + this.queryString.toString());

      this.url = new URL(endpoint);

      HttpURLConnection connection = (HttpURLConnection)this.url.openConnection();
      connection.setDoOutput(false); // no request body
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Accept-Charset", "UTF-8");
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);

      connection.connect();


      int responseCode = connection.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK)
        throw new Exception("Unable to connect to " + endpoint + ".  Server returned HTTPS " + connection.getResponseCode() + ": " + connection.getResponseMessage() + ".");

      BufferedInputStream bufin = new BufferedInputStream(connection.getInputStream());
      BufferedReader br = new BufferedReader(new InputStreamReader(bufin));

      this.responseBody = new StringBuilder();

      String line;
      while ((line = br.readLine()) != null)
        this.responseBody.append(line);

      connection.disconnect();
      // This throws if the body's top-level value is not a JSON array, for example when it is an
      // object.
      return new JSONArray(this.responseBody.toString());
    }



}
